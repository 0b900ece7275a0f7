/*
 * Maps each operation kind to a one-byte wire code and the Operation subclass that implements it.
 * Codes below META_MAX (10) are meta operations such as create, delete and snapshot. Data-specific
 * codes are grouped by tens per data type, for example 0x1F to 0x22 for the hash map, and
 * getGroupCode recovers that group. Lookups scan values() linearly. fromCode throws on an unknown
 * code, while getClass and getType return null.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;

class PrivOperationType {
    public enum OperationType {
        // Meta
        CREATE((byte)0x01, CreateOperation.class),
        DELETE((byte)0x02, DeleteOperation.class),
        ERROR((byte)0x03, ErrorOperation.class),
        SNAPSHOT((byte)0x04, SnapshotOperation.class),
        PROPERTY((byte)0x05, PropertyOperation.class),
        OPQUEUEPACK((byte)0x06, PrivOperations.OpQueuePackOperation.class),

        // Data-specific operations
        INTCNT_INC((byte)0x0B, KaleidoIntCnt.IncOperation.class),
        REALCNT_INC((byte)0x15, KaleidoRealCnt.IncOperation.class),
        HASHMAP_PUT((byte)0x1F, KaleidoHashMap.PutOperation.class),
        HASHMAP_REMOVE((byte)0x20, KaleidoHashMap.RemoveOperation.class),
        HASHMAP_MPUT((byte)0x21, KaleidoHashMap.MPutOperation.class),
        HASHMAP_MREMOVE((byte)0x22, KaleidoHashMap.MRemoveOperation.class),
        LIST_ADD((byte)0x33, KaleidoLinkedList.AddOperation.class),
        LIST_REMOVE((byte)0x34, KaleidoLinkedList.RemoveOperation.class),
        LIST_SET((byte)0x35, KaleidoLinkedList.SetOperation.class),
        LIST_MADD((byte)0x36, KaleidoLinkedList.MAddOperation.class),
        LIST_MREMOVE((byte)0x37, KaleidoLinkedList.MRemoveOperation.class),
        VARIABLE_SET((byte)0x3D, KaleidoVariable.SetOperation.class),
        ARRAY_SET((byte)0x47, KaleidoArray.SetOperation.class),
        ARRAY_MSET((byte)0x48, KaleidoArray.MSetOperation.class),
        ;

        /**
         * Serves both as the boundary between meta and data codes and as the divisor for group
         * codes.
         */
        private static int META_MAX = 10;

        private byte code;
        private Class<? extends Operation> clazz;

        OperationType(byte code, Class<? extends Operation> clazz) {
            this.code = code;
            this.clazz = clazz;
        }

        /**
         * Throws KaleidoRuntimeException for an unknown code instead of returning null like
         * getType.
         */
        public static OperationType fromCode(int code) {
            for (OperationType opType : OperationType.values()) {
                if (code == opType.getCode()) {
                    return opType;
                }
            }
            throw new KaleidoRuntimeException("There is no OperationType such that number " + code);
        }

        public static Class<? extends Operation> getClass(byte type) {
            for (OperationType t : values()) {
                if (t.getCode() == type) {
                    return t.getClazz();
                }
            }
            return null;
        }

        public static OperationType getType(byte type) {
            for (OperationType t : values()) {
                if (t.getCode() == type) {
                    return t;
                }
            }
            return null;
        }

        public boolean isMeta() {
            // For example, CREATE 0x01 is meta, while INTCNT_INC 0x0B (11) is not.
            return code < META_MAX;
        }

        public int getGroupCode() {
            // Integer division by 10. For example, LIST_SET 0x35 = 53 gives group 5,
            // HASHMAP_REMOVE 0x20 = 32 gives group 3, and every meta code gives group 0.
            return (this.code / META_MAX);
        }

        public byte getCode() {
            return this.code;
        }

        public Class<? extends Operation> getClazz() {
            return clazz;
        }
    }
}
