/*
 * Maps the numeric result codes of the protocol to named outcomes with a readable message.
 * Positive codes mean success, and zero or negative codes mean an error.
 */
package com.naver.kaleido;

class PrivDataResult {

    public enum FullDataResult {
        OK(1, "Success"),

        ERR_NOT_EXIST(-1, "No datatype exists"),
        ERR_NOT_ATTACHED(-3, "datatype is not attached"),
        ERR_NOT_ATTACHED_NO_AUTHORTY(-4, "not permitted for the datatype"),

        ERR_CREATE_KEY_USED(-11, "Key is already used"),
        ERR_CREATE_DUPLICATE_DTUID(-12, "KaleidoDataType UID already exists"),

        ERR_ATTACH_WRONG_TYPE(-23, "Wrong datatype information is provided"),

        ERR_NO_AUTHORITY_TO_READ(-31, "No authority to read"),
        ERR_NO_AUTHORITY_TO_WRITE(-32, "No authority to write"),
        ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE(-33, "No authority to create or delete"),

        ERR_OPERATION_SIZE_LIMIT_EXCEEDED(-41, "The size of the operation exceeded the limit"),

        /**
         * The lowest int is used so this code cannot collide with the small negative codes above;
         * isError treats it as an error.
         */
        ERR_PROTOCOL_VIOLATION(Integer.MIN_VALUE, "Protocol violation");

        int code;
        String message;

        FullDataResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Scans every constant. An unknown number throws KaleidoRuntimeException instead of
         * returning null.
         */
        static public FullDataResult fromNum(int code) {
            for (FullDataResult result : values()) {
                if (code == result.code) {
                    return result;
                }
            }
            throw new KaleidoRuntimeException("There is no FullDataResult such that number " + code);
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public boolean isOK() {
            // OK is the only constant with a positive code, and isError is the exact complement.
            return code > 0;
        }

        public boolean isError() {
            return code <= 0;
        }
    }
}
