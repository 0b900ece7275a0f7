/*
 * Holds an access-control entry as a permission byte code paired with a Timestamp. A later
 * timestamp wins: update replaces both fields only when the given timestamp compares greater than
 * the stored one, so updates applied in any order settle on the newest permission. Equality and
 * hashing cover both code and timestamp. clone gives a shallow copy that shares the Timestamp
 * object.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivTimestamp.Timestamp;

class PrivKaleidoAce {
    // Kaleido Ace
    public final static class Ace implements Cloneable {
        private byte code;
        private Timestamp ts;

        public Ace(KaleidoPermission permission) {
            // The entry starts at Timestamp.oldest; update overwrites it only when a newer
            // timestamp compares greater than that.
            this(permission, Timestamp.oldest);
        }

        public Ace(KaleidoPermission permission, Timestamp ts) {
            this.code = permission.getCode();
            this.ts = ts;
        }

        public byte getCode() {
            return code;
        }

        public Timestamp getTimestamp() {
            return ts;
        }

        public Ace setTimestamp(Timestamp ts) {
            this.ts = ts;
            return this;
        }

        // Update permission code and timestamp if the given ts is later
        // than the current ts.
        public boolean update(KaleidoPermission permission, Timestamp ts) {
            boolean updated;
            // Only a strictly later timestamp wins. An equal timestamp leaves the entry unchanged
            // and returns false, so re-applying the same update does nothing.
            if (this.ts.compareTo(ts) < 0) {
                this.code = permission.getCode();
                this.ts = ts;
                updated = true;
            } else {
                updated = false;
            }
            return updated;
        }

        @Override
        public Ace clone() {
            Ace ace;
            try {
                ace = (Ace) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                ace = null;
            }
            return ace;
        }

        @Override
        public String toString() {
            return ("(" + code + "@" + ts + ")");
        }

        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else {
                if (o instanceof Ace) {
                    Ace ace = (Ace) o;
                    if (code == ace.getCode()) {
                        result = ts.equals(ace.getTimestamp());
                    }
                }
            }
            return result;
        }

        public int hashCode() {
            // The byte code is widened to int. For example, code 3 with a timestamp hash of 100
            // gives 3*31+100 = 193.
            int result = code;
            result = result*31 + ts.hashCode();
            return result;
        }
    }
}
