package com.naver.kaleido;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PrivGenericType {
    /**
     * The kinds of value a data type holds. The code is written before each value on the wire and
     * in storage, and the class stands for the kind when a type spec is read back.
     */
    public enum FullGenericType {
        NULL(0, null),
        BOOLEAN(1, Boolean.class),
        INTEGER(2, Integer.class),
        LONG(3, Long.class),
        DOUBLE(4, Double.class),
        STRING(5, String.class),
        BYTES(6, byte[].class),
        DATE(7, Date.class),
        JSON(8, JsonObject.class),
        OBJECT(9, Object.class);

        public final byte code;
        final Class<?> clazz;

        FullGenericType(int code, Class<?> clazz) {
            // Codes 0 to 9 fit a byte. A stored code read back after the table changes gives
            // another kind or throws.
            this.code = (byte) code;
            this.clazz = clazz;
        }

        static FullGenericType fromCode(byte code) {
            for (FullGenericType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new KaleidoRuntimeException("Unknown generic type code: " + code);
        }

        /**
         * JSON elements, maps and collections are JSON; any other class not listed is an OBJECT,
         * stored as the JSON Gson makes of it.
         */
        static FullGenericType fromClass(Class<?> clazz) {
            for (FullGenericType type : values()) {
                // A null class matches NULL, whose class is null. JSON and OBJECT are left to the
                // checks below, which also accept subclasses.
                if (type.clazz == clazz && type != JSON && type != OBJECT) {
                    return type;
                }
            }
            // The loop matches exact classes only, so subclasses of Date are caught here.
            if (Date.class.isAssignableFrom(clazz)) {
                return DATE;
            }
            if (JsonElement.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)
                    || Collection.class.isAssignableFrom(clazz)) {
                return JSON;
            }
            return OBJECT;
        }
    }
}
