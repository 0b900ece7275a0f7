/*
 * Describes a data type's key class, value class and array size, and gives them a compact byte
 * form. toBytes writes the generic-type code of the key, then of the value, then the size, and
 * fromBytes reads them back in the same order. equivalent compares generic types while equals
 * compares exact classes. So a spec read back from bytes is always equivalent to the one written,
 * but is equal only when each class is the one its generic type maps back to.
 */
package com.naver.kaleido;

import java.util.Objects;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivGenericType.FullGenericType;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;

class PrivDataTypeSpec {
    /**
     * The bytes carry the generic type of each class (and the size), not the class, so a spec read
     * back holds the class standing for each type and is equivalent, though not always equal, to
     * the one written.
     */
    public static final class FullDataTypeSpec implements DataTypeSpec {
        private final Class<?> keyClass;
        private final Class<?> valueClass;
        private final int size;

        /**
         * No classes and size 0, the shape of a counter.
         */
        public FullDataTypeSpec() {
            this(null, null, 0);
        }

        /**
         * A value class only, with no key and size 0.
         */
        public FullDataTypeSpec(Class<?> valueClass) {
            this(null, valueClass, 0);
        }

        /**
         * A key and a value class, the shape of a map.
         */
        public FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass) {
            this(keyClass, valueClass, 0);
        }

        /**
         * A value class and a fixed size, the shape of an array.
         */
        public FullDataTypeSpec(Class<?> valueClass, int size) {
            this(null, valueClass, size);
        }

        private FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass, int size) {
            this.keyClass = keyClass;
            this.valueClass = valueClass;
            this.size = size;
        }

        @Override
        public Class<?> getKeyClass() {
            return keyClass;
        }

        @Override
        public Class<?> getValueClass() {
            return valueClass;
        }

        @Override
        public int getSize() {
            return size;
        }

        private static FullGenericType typeOf(Class<?> clazz) {
            // A missing class is written as FullGenericType.NULL, so the empty slot survives a
            // round trip through bytes.
            return clazz == null ? FullGenericType.NULL : FullGenericType.fromClass(clazz);
        }

        public byte[] toBytes() {
            Serializer s = SerializerBuilder.getDefault();
            // The write order of key, value and size must match the read order in fromBytes.
            s.write(typeOf(keyClass).code);
            s.write(typeOf(valueClass).code);
            s.write(size);
            return s.finish();
        }

        // null gives the spec of a counter
        public static FullDataTypeSpec fromBytes(byte[] encoded) {
            if (encoded == null) {
                return new FullDataTypeSpec();
            }
            Deserializer d = DeserializerBuilder.getDefault(encoded);
            // Java evaluates arguments left to right, so the key byte is read first, then the
            // value byte, then the int size.
            return new FullDataTypeSpec(FullGenericType.fromCode(d.readByte()).clazz,
                    FullGenericType.fromCode(d.readByte()).clazz, d.readInt());
        }

        // same generic types and size
        public boolean equivalent(FullDataTypeSpec other) {
            // Two classes that map to the same generic type make specs that are equivalent here
            // yet unequal under equals.
            return typeOf(keyClass) == typeOf(other.keyClass) && typeOf(valueClass) == typeOf(other.valueClass)
                    && size == other.size;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FullDataTypeSpec)) {
                return false;
            }
            FullDataTypeSpec other = (FullDataTypeSpec) o;
            // Class objects are compared by identity, so the same class name loaded by two
            // different class loaders counts as different.
            return keyClass == other.keyClass && valueClass == other.valueClass && size == other.size;
        }

        @Override
        public int hashCode() {
            // This hashes the same three fields that equals compares, so equal specs get equal
            // hashes.
            return Objects.hash(keyClass, valueClass, size);
        }

        // e.g. <String,Integer>, <Long>[10], or nothing for a counter
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // A key class with no value class prints nothing, because the key is appended only
            // inside this branch.
            if (valueClass != null) {
                sb.append('<');
                if (keyClass != null) {
                    sb.append(keyClass.getSimpleName()).append(',');
                }
                sb.append(valueClass.getSimpleName()).append('>');
            }
            // A size of 0 or less adds no brackets.
            if (size > 0) {
                sb.append('[').append(size).append(']');
            }
            return sb.toString();
        }
    }
}
