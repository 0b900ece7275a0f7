/*
 * Helpers that turn values into text: a SHA-256 digest as hex, and a byte count with a binary or
 * decimal unit prefix.
 */
package com.naver.kaleido;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class PrivTransform {
    public static final class Transform {
        // lowercase hex of the SHA-256 of the UTF-8 bytes
        static String sha256(String s) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Config.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Each byte gives two hex digits, high nibble first, and masking with 0xf
                    // drops the sign bits, so byte -1 gives "ff" and the 32-byte digest always
                    // gives 64 characters.
                    sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        // e.g. 1536 gives "1.5 KiB", or "1.5 kB" with si
        static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) {
                return bytes + " B";
            }
            // exp is how many whole powers of unit fit in bytes: 1536 with 1024 gives log 1536 /
            // log 1024 ≈ 1.06, so exp is 1 and charAt(0) picks "K", to which "i" is added.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    }
}
