/*
 * Each constant's code is a bit set of read and write grants, one pair for logged-in users and one
 * for all users. The four has methods each test a single bit of it. Only six combinations exist:
 * none grants write without read, and none gives all users more than it gives logged-in users.
 * fromCode rejects every other code.
 */
package com.naver.kaleido;

/**
 * Permission of everyone on a data type: ALL_x is given to all users, anonymous ones included,
 * and LOGIN_y to the users who are not anonymous.
 */
public enum PublicPermission implements KaleidoPermission {
    ALL_NONE_LOGIN_NONE(0),
    ALL_NONE_LOGIN_READ(Bits.LOGIN_READ),
    ALL_NONE_LOGIN_READ_WRITE(Bits.LOGIN_READ | Bits.LOGIN_WRITE),
    ALL_READ_LOGIN_READ(Bits.ALL_READ | Bits.LOGIN_READ),
    /**
     * ALL_READ | LOGIN_READ | LOGIN_WRITE is 4 | 1 | 2, giving code 7.
     */
    ALL_READ_LOGIN_READ_WRITE(Bits.ALL_READ | Bits.LOGIN_READ | Bits.LOGIN_WRITE),
    ALL_READ_WRITE_LOGIN_READ_WRITE(Bits.ALL_READ | Bits.ALL_WRITE | Bits.LOGIN_READ | Bits.LOGIN_WRITE);

    private static final class Bits {
        static final int LOGIN_READ = 1;
        static final int LOGIN_WRITE = 2;
        static final int ALL_READ = 4;
        static final int ALL_WRITE = 8;
    }

    private final byte code;

    PublicPermission(int code) {
        this.code = (byte) code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    static PublicPermission fromCode(byte code) {
        for (PublicPermission permission : values()) {
            if (permission.code == code) {
                return permission;
            }
        }
        // A bit set that no constant has ends here: for example code 2, login write without login
        // read, throws.
        throw new KaleidoRuntimeException("Unknown public permission code: " + code);
    }

    public boolean hasAllUsersReadPermission() {
        return (code & Bits.ALL_READ) != 0;
    }

    public boolean hasAllUsersWritePermission() {
        return (code & Bits.ALL_WRITE) != 0;
    }

    public boolean hasAllLoginUsersReadPermission() {
        return (code & Bits.LOGIN_READ) != 0;
    }

    public boolean hasAllLoginUsersWritePermission() {
        return (code & Bits.LOGIN_WRITE) != 0;
    }
}
