package com.naver.kaleido;

/**
 * Builds log line prefixes of the form "W<warp>|C<client>|[<opt>]|<tag>| ", e.g. warp 3, client 7,
 * type "Map", tag "sync" gives "W3|C7|[Map]|sync| ".
 */
class LogUtils {

    public static String headL(String tag, int warpId) {
        final LogHeader lh = new LogHeader(warpId, null, null);
        return lh.get(tag);
    }

    public static String headL(String tag, int warpId, int clientId, String typeName) {
        final LogHeader lh = new LogHeader(warpId, clientId, typeName);
        return lh.get(tag);
    }

    public static String headL(String tag, int warpId, String typeName) {
        final LogHeader lh = new LogHeader(warpId, null, typeName);
        return lh.get(tag);
    }

    public static String headL(String tag, int warpId, int clientId) {
        final LogHeader lh = new LogHeader(warpId, clientId, null);
        return lh.get(tag);
    }

    public static class LogHeader {

        String header;

        public LogHeader(Integer warpid, Integer clientId, String optid) {
            header = setHeader(warpid, clientId, optid);
        }

        public LogHeader(Integer warpid, Integer clientId) {
            header = setHeader(warpid, clientId, null);
        }

        public LogHeader(ClientId clientId) {
            this(clientId, "");
        }

        public LogHeader(ClientId clientId, String optid) {
            // A null ClientId becomes Integer.MIN_VALUE rather than null, so the header shows
            // "C-2147483648|" instead of "C?|"; the warp slot is always "SDK|".
            header = setHeader(null, clientId != null ? clientId.getNum() : Integer.MIN_VALUE, optid);
        }

        public LogHeader(Integer warpId) {
            header = setHeader(warpId, null, null);
        }

        /**
         * Each slot is always emitted, so prefixes keep the same shape: a missing warp gives
         * "SDK|", a missing client "C?|" and a missing opt id "[]|".
         */
        public static String setHeader(Integer wrapId, Integer clientId, String optId) {

            StringBuilder llog = new StringBuilder();

            /* wrap id */
            if (wrapId != null) {
                llog.append("W").append(wrapId).append("|");

            } else {
                llog.append("SDK|");
            }

            /* client id */
            if (clientId != null) {
                llog.append("C").append(clientId).append("|");
            } else {
                llog.append("C?|");
            }

            /* opt id */
            llog.append("[");
            if (optId != null)
                llog.append(optId);
            llog.append("]|");

            return llog.toString();
        }

        public String get(String tag) {
            return header + tag + "| ";
        }


        public String get() {
            // With no tag, the tag slot is left empty, giving "...]|||" followed by a space.
            return header + "|| ";
        }

        @Override
        public String toString() {
            return header + "|| ";
        }
    }


}
