/*
 * Maps each user or group permission to a one-byte code and back; the code is the form that ACL
 * entries write through the serializer, and fromCode rejects unknown codes with
 * KaleidoRuntimeException.
 */
package com.naver.kaleido;

class PrivPermission {
    // Permission of a user or group; NONE takes a permission away.
    public enum FullPermission implements KaleidoPermission {
        NONE(0),
        READ(1),
        READ_WRITE(2);

        private final byte code;

        FullPermission(int code) {
            this.code = (byte) code;
        }

        @Override
        public byte getCode() {
            return code;
        }

        static FullPermission fromCode(byte code) {
            for (FullPermission permission : values()) {
                if (permission.code == code) {
                    return permission;
                }
            }
            throw new KaleidoRuntimeException("Unknown permission code: " + code);
        }

        static FullPermission fromPermission(Permission permission) {
            // Matches by constant name, so each Permission constant needs a FullPermission
            // constant of the same name, or valueOf throws IllegalArgumentException.
            return valueOf(permission.name());
        }
    }
}
