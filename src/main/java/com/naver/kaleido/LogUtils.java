/*
 * Builds fixed-layout prefixes for log messages. Each prefix is a header made of a warp id or an
 * SDK marker, a client number and a bracketed optional id, followed by a tag. The static headL
 * overloads build a LogHeader, leave null any part they do not take, and append the tag with get.
 */
package com.naver.kaleido;

class LogUtils {

    public static String headL(String tag, int warpId) {
        return new LogHeader(warpId, null, null).get(tag);
    }

    public static String headL(String tag, int warpId, int clientId, String typeName) {
        return new LogHeader(warpId, clientId, typeName).get(tag);
    }

    public static String headL(String tag, int warpId, String typeName) {
        return new LogHeader(warpId, null, typeName).get(tag);
    }

    public static String headL(String tag, int warpId, int clientId) {
        return new LogHeader(warpId, clientId, null).get(tag);
    }

    public static class LogHeader {

        String header;

        public LogHeader(Integer warpId, Integer clientId, String optId) {
            header = setHeader(warpId, clientId, optId);
        }

        public LogHeader(Integer warpId, Integer clientId) {
            header = setHeader(warpId, clientId, null);
        }

        public LogHeader(ClientId clientId) {
            this(clientId, "");
        }

        public LogHeader(ClientId clientId, String optId) {
            // A null ClientId becomes Integer.MIN_VALUE, so the header reads "C-2147483648|"
            // rather than "C?|". The warp part is always null here, so the header starts with
            // "SDK|".
            header = setHeader(null, clientId != null ? clientId.getNum() : Integer.MIN_VALUE, optId);
        }

        public LogHeader(Integer warpId) {
            header = setHeader(warpId, null, null);
        }

        /**
         * Missing parts get placeholders and each part ends in "|". For example, warpId 3,
         * clientId 7 and optId "map" give "W3|C7|[map]|", and all nulls give "SDK|C?|[]|".
         */
        public static String setHeader(Integer warpId, Integer clientId, String optId) {

            StringBuilder sb = new StringBuilder();

            /* wrap id */
            if (warpId != null) {
                sb.append("W").append(warpId).append("|");

            } else {
                sb.append("SDK|");
            }

            /* client id */
            if (clientId != null) {
                sb.append("C").append(clientId).append("|");
            } else {
                sb.append("C?|");
            }

            /* opt id */
            sb.append("[");
            if (optId != null)
                sb.append(optId);
            sb.append("]|");

            return sb.toString();
        }

        /**
         * Continuing the example, tag "attach" yields "W3|C7|[map]|attach| ".
         */
        public String get(String tag) {
            return header + tag + "| ";
        }


        /**
         * Behaves as get with an empty tag, so the header is followed directly by "|| ".
         */
        public String get() {
            return header + "|| ";
        }

        @Override
        public String toString() {
            return header + "|| ";
        }
    }


}
