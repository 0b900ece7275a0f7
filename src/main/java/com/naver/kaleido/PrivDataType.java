/*
 * Ties each protocol data type to its one-byte wire code, the public DataType value and the
 * implementing class, and checks which operation group each type accepts. fromCode, fromDataType
 * and fromClass scan every constant and throw KaleidoRuntimeException when none matches.
 */
package com.naver.kaleido;

/**
 * This represents the data type in the protocol and defines valid behavior of them.
 */
class PrivDataType {

    public enum FullDataType {
        INTCNT((byte) 1, DataType.INTCNT, KaleidoIntCnt.class)
      , REALCNT((byte) 2, DataType.REALCNT, KaleidoRealCnt.class)
      , VARIABLE((byte) 3, DataType.VARIABLE, KaleidoVariable.class)
      , ARRAY((byte) 4, DataType.ARRAY, KaleidoArray.class)
      , HASHMAP((byte) 5, DataType.HASHMAP, KaleidoHashMap.class)
      , LINKEDLIST((byte) 6, DataType.LINKEDLIST, KaleidoLinkedList.class)
      ;
        /**
         * Wire codes run 1 to 6, one per constant, so fromCode finds at most one match.
         */
        public final byte code;
        public final DataType type;
        public final Class<? extends PrivKaleidoData.KaleidoDataTypeImpl> clazz;

        FullDataType(byte code, DataType type, Class<? extends PrivKaleidoData.KaleidoDataTypeImpl> clazz) {
            this.code = code;
            this.type = type;
            this.clazz = clazz;
        }

        public static FullDataType fromCode(byte code) {
            for (FullDataType type : values()) {
                if (type.code == code) return type;
            }
            throw new KaleidoRuntimeException("Not supported DataType");
        }

        public static FullDataType fromDataType(DataType dType) {
            for (FullDataType type : values()) {
                if (type.type == dType) return type;
            }
            throw new KaleidoRuntimeException("Not supported DataType");
        }

        /**
         * Classes are compared by identity, so a subclass of an implementing class is not matched
         * and throws.
         */
        public static <T extends KaleidoDataType> FullDataType fromClass(Class<T> clazz) {
            for (FullDataType type : values()) {
                if (type.clazz == clazz) return type;
            }
            throw new KaleidoRuntimeException("Not supported DataType");
        }

        /**
         * Each type accepts exactly one operation group: INTCNT 1, REALCNT 2, HASHMAP 3,
         * LINKEDLIST 5, VARIABLE 6 and ARRAY 7. For example, ARRAY with a group-3 operation
         * returns false. Any DataType without a case falls to default and accepts nothing.
         */
        public boolean hasOperation(PrivOperationType.OperationType operationType) {
            boolean result = true;
            switch (type) {
                case INTCNT:
                    if (!(operationType.getGroupCode() == 1)) result = false;
                    break;
                case REALCNT:
                    if (!(operationType.getGroupCode() == 2)) result = false;
                    break;
                case VARIABLE:
                    if (!(operationType.getGroupCode() == 6)) result = false;
                    break;
                case ARRAY:
                    if (!(operationType.getGroupCode() == 7)) result = false;
                    break;
                case HASHMAP:
                    if (!(operationType.getGroupCode() == 3)) result = false;
                    break;
                case LINKEDLIST:
                    if (!(operationType.getGroupCode() == 5)) result = false;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    }
}
