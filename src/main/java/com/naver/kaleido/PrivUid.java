/*
 * Generates and wraps fixed-size random ids drawn from one shared SecureRandom. Each Uid owns a
 * private byte array that is cloned on the way in and on the way out, so no caller can change a
 * stored id. Equality needs the same concrete class and the same bytes. Dtuid maps absent bytes to
 * a shared sentinel instance, while Cuid maps them to null.
 */
package com.naver.kaleido;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Unique ids of 16 random bytes, compared by value. The text form is lowercase hex, which
 * Dtuid.fromString reads back.
 */
class PrivUid {
    private static final int LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    abstract static class Uid {
        private final byte[] bytes;

        Uid() {
            bytes = new byte[LENGTH];
            random.nextBytes(bytes);
        }

        Uid(byte[] bytes) {
            // The clone keeps later changes to the caller's array out of this id.
            this.bytes = bytes.clone();
        }

        public byte[] toBytes() {
            return bytes.clone();
        }

        static byte[] parseHex(String s) {
            // Each pair of hex digits becomes one byte, so "0aff" gives {0x0a, (byte) 0xff}; an
            // odd trailing digit is dropped, and a pair that is not hex throws
            // NumberFormatException.
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Comparing with getClass rather than instanceof keeps a Dtuid from equalling a Cuid
            // with the same bytes; hashCode hashes the same array, so equal ids hash alike.
            return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((Uid) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    // Data type, user and group id
    public static final class Dtuid extends Uid {
        // "no owner"
        public static final Dtuid nullOne = new Dtuid(new byte[LENGTH]);

        public Dtuid() {
        }

        public Dtuid(byte[] bytes) {
            super(bytes);
        }

        // null gives nullOne
        public static Dtuid fromBytes(byte[] bytes) {
            return bytes == null ? nullOne : new Dtuid(bytes);
        }

        public static Dtuid fromString(String s) {
            return new Dtuid(parseHex(s));
        }
    }

    // Client id
    public static final class Cuid extends Uid {
        public Cuid() {
        }

        private Cuid(byte[] bytes) {
            super(bytes);
        }

        public static Cuid fromBytes(byte[] bytes) {
            return bytes == null ? null : new Cuid(bytes);
        }
    }
}
