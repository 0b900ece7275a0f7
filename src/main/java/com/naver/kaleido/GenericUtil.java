/*
 * Checks, copies, sizes and serializes the generic values that data types hold. A value goes
 * through forStore on the way in, which rejects barred classes and copies mutable ones, and
 * through forReturn on the way out, which copies it again and converts JSON into the requested
 * class. forPrint builds a shortened form for logs, and encode and decode write and read one value
 * as a type code followed by its payload. All of them dispatch on PrivGenericType.FullGenericType
 * and share the static Gson and JsonParser.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class GenericUtil {

    /**
     * Boxed types barred both as values and as keys; both check methods consult this set.
     */
    private static final HashSet<Class<?>> inhibitedClasses = new HashSet<>(
            Arrays.asList(Short.class, Character.class, Float.class, Byte.class)
    );

    static Gson gson = new Gson();

    static JsonParser parser = new JsonParser();

    /**
     * Key rules are stricter than value rules: any array, byte[] included, is rejected, as are
     * Boolean and any class mapped to JSON.
     */
    public static void checkPermitableKeyClass(final Object obj, final Class<?> clazz) {
        if (clazz.isArray() == true) {
            throw new KaleidoRuntimeException("no array type class is allowed : " + clazz
                    + ((obj == null) ? "" : " (" + obj + ")"));
        }
        if (inhibitedClasses.contains(clazz) == true
                || Boolean.class == clazz
                || PrivGenericType.FullGenericType.fromClass(clazz) == PrivGenericType.FullGenericType.JSON) {
            throw new KaleidoRuntimeException("Integer, Long, " +
                    "Double, String, Byte[], Date class types are only allowed for the hash key : "
                    + clazz + ((obj == null) ? "" : "(" + obj + ")"));
        }
    }

    /**
     * byte[] is the only array class accepted, and Boolean passes here although it is barred as a
     * key.
     */
    public static void checkPermitableClass(final Object obj, final Class<?> clazz) {
        if (clazz.isArray() == true) {
            if (clazz != byte[].class) {
                throw new KaleidoRuntimeException("Except byte[], no array type class is allowed : " + clazz
                        + ((obj == null) ? "" : " (" + obj + ")"));
            }

        } else if (inhibitedClasses.contains(clazz) == true) {
            throw new KaleidoRuntimeException("Short, Character, Float, and Byte class types are not allowed : " + clazz
                    + ((obj == null) ? "" : "(" + obj + ")"));
        }
    }

    /**
     * Immutable values are kept as given, while byte[] and Date are cloned so later changes by the
     * caller do not reach the stored value. OBJECT and JSON values are turned into a JsonObject
     * tree through Gson; a value whose JSON form is not an object makes getAsJsonObject throw.
     */
    static Object forStore(Object v) {
        if (v == null) {
            v = null;

        } else {
            checkPermitableClass(v, v.getClass());

            PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());

            switch (type) {
                case BOOLEAN:
                case INTEGER:
                case LONG:
                case DOUBLE:
                case STRING:
                    // immutable values are stored as they are
                    break;

                case BYTES:
                    v = ((byte[]) v).clone();
                    break;

                case DATE:
                    v = ((Date) v).clone();
                    break;

                case OBJECT:
                case JSON:
                    v = parser.parse(gson.toJson(v)).getAsJsonObject();
                    break;

                default:
                    v = null;
                    break;
            }
        }

        return v;
    }

    /**
     * Returns a log-friendly form and never the stored value itself for byte[], Long or JSON.
     * Other types go through forReturn, so a Date here is a copy.
     */
    static Object forPrint(Object v, Class<?> clazz) {

        Object o;

        if (v == null) {
            o = null;

        } else {
            PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());

            if (type == PrivGenericType.FullGenericType.BYTES) {
                byte[] bytes = ((byte[]) v);
                // Characters outside the allowed set become '?'. Past 129 characters only the
                // first and last 64 are kept: a 200-character output prints as 64 + 5 + 64 = 133
                // characters.
                String output = new String(bytes, Config.UTF_8).replaceAll("[^가-힣xfe0-9a-zA-Z]", "?");
                if (output.length() > 129) {
                    output = output.substring(0, 64) + " ... " + output.substring(output.length() - 64, output.length());
                }
                o = PrivTransform.Transform.humanReadableByteCount(bytes.length, false) + " binary[" + output + "]";

            } else if (type == PrivGenericType.FullGenericType.LONG) {
                o = ((Long) v).longValue() + "L"; // 로그 구분을 위해

            } else if (type == PrivGenericType.FullGenericType.JSON && v instanceof JsonObject) {

                JsonObject json = (JsonObject) v;
                JsonElement je;
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    je = e.getValue();

                    // An array longer than 64 elements is replaced by a size summary; addProperty
                    // writes into the JsonObject passed in, so the caller's value changes too.
                    if (je instanceof JsonArray) {
                        JsonArray ja = (JsonArray) je;
                        if (ja.size() > 64) {
                            json.addProperty(e.getKey(),
                                    PrivTransform.Transform.humanReadableByteCount(ja.size(), false) + " array");
                        }
                    }
                }

                // The JSON is turned into a plain map, and each non-null entry is then passed back
                // through forPrint with its own class, which shortens nested values as well.
                Map map = gson.fromJson(json, new TypeToken<Map<String, Object>>() {
                }.getType());
                o = map;

                Object value;
                for (String key : (Set<String>) map.keySet()) {
                    value = map.get(key);
                    if (value != null) {
                        map.put(key, forPrint(value, value.getClass()));
                    } else {
                        map.put(key, null);
                    }
                }

            } else {
                o = forReturn(v, clazz);
            }
        }

        return o;
    }

    // returns a copy of the stored value, converting JSON into the requested class
    static <V> V forReturn(Object v, Class<V> clazz) {
        V out = null;

        if (v != null) {

            PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());

            switch (type) {
                case BOOLEAN:
                case INTEGER:
                case LONG:
                case DOUBLE:
                case STRING:
                    break;

                case BYTES:
                    v = ((byte[]) v).clone();
                    break;

                case DATE:
                    v = ((Date) v).clone();
                    break;

                case JSON:
                    try {
                        if (clazz == Object.class) {
                            v = gson.fromJson(v.toString(), JsonObject.class);

                        } else {
                            if ((v instanceof Collection<?>) == false && !(v instanceof Map)) {
                                v = gson.fromJson(v.toString(), clazz);
                            }
                        }

                    } catch (Exception e) {
                        throw new KaleidoRuntimeException("Not compatible class");
                    }

                    break;

                default:
                    v = null;
                    break;
            }

            out = (V) v;
        }

        return out;
    }

    /**
     * Fixed-width types count their primitive size: Integer 4, Long, Date and Double 8, Boolean 1.
     * Strings, OBJECT and JSON count the bytes of their text in Config.UTF_8. A null value, or a
     * type with no case, counts 0.
     */
    static int getSizeInByte(Object v) {
        int size = 0;
        if (v != null) {
            checkPermitableClass(v, v.getClass());
            PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());

            switch (type) {
                case BOOLEAN:
                    size = 1;
                    break;
                case INTEGER:
                    size = 4;
                    break;
                case LONG:
                case DATE:
                    size = 8;
                    break;
                case DOUBLE:
                    size = 8;
                    break;
                case STRING:
                    size = ((String) v).getBytes(Config.UTF_8).length;
                    break;
                case BYTES:
                    size = ((byte[]) v).length;
                    break;
                case OBJECT:
                    size = gson.toJson(v).getBytes(Config.UTF_8).length;
                    break;
                case JSON:
                    size = v.toString().getBytes(Config.UTF_8).length;
                    break;
            }
        }
        return size;
    }


    /**
     * A null writes only the NULL code, with no payload. For any other value the type code comes
     * first, which decode depends on to choose how to read the payload.
     */
    public static void encode(PrivSerializer.Serializer s, Object v) {
        if (v == null) {
            s.write(PrivGenericType.FullGenericType.NULL.code);

        } else {
            PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());

            s.write(type.code);

            switch (type) {
                case BOOLEAN:
                    s.write((Boolean) v);
                    break;

                case INTEGER:
                    s.write(((Integer) v).intValue());
                    break;

                case LONG:
                    s.write(((Long) v).longValue());
                    break;

                case DOUBLE:
                    s.write(((Double) v).doubleValue());
                    break;

                case STRING:
                    s.write((String) v);
                    break;

                case BYTES:
                    s.write((byte[]) v);
                    break;

                case DATE:
                    s.write((Date) v);
                    break;

                case JSON:
                    s.write((JsonObject) v);
                    break;
            }
        }
    }

    /**
     * Reads in the same order encode writes: one code byte, then a payload for the listed types.
     * NULL and any code without a case return null and read nothing more.
     */
    public static Object decode(PrivDeserializer.Deserializer d) {
        Object o = null;

        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromCode(d.readByte());

        switch (type) {
            case BOOLEAN:
                o = d.readBoolean();
                break;

            case INTEGER:
                o = d.readInt();
                break;

            case LONG:
                o = d.readLong();
                break;

            case DOUBLE:
                o = d.readDouble();
                break;

            case STRING:
                o = d.readString();
                break;

            case BYTES:
                o = d.readByteArray();
                break;

            case DATE:
                o = d.readDate();
                break;

            case JSON:
                o = d.readJsonObject();
                break;
        }

        return o;
    }
}
