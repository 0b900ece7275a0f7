/*
 * Holds a checkpoint made of a long sseq and an int cseq, with chainable setters and adders that
 * change the instance in place. fromBytes and toBytes encode the pair as a long followed by an
 * int, so the read order must match the write order. Equality and hashing use both fields.
 */
package com.naver.kaleido;

class PrivCheckPoint {
	public static final class CheckPoint implements Cloneable {

		/**
		 * A single shared instance built with the default values (0, Integer.MIN_VALUE).
		 */
		public static final CheckPoint newest = new CheckPoint();
		long sseq;
		int cseq;

		public CheckPoint() {
			// cseq starts at the lowest int, so toString shows a new checkpoint as (0, 0).
			this(0, Integer.MIN_VALUE);
		}

		public CheckPoint(long sseq, int cseq) {
			this.sseq = sseq;
			this.cseq = cseq;
		}

		public static CheckPoint fromBytes(byte[] encoded) {
			if (encoded == null) {
				return null;
			}
			PrivDeserializer.Deserializer de = PrivDeserializer.DeserializerBuilder.getDefault(encoded);
			// Reads the long before the int, matching the order toBytes writes them.
			return new CheckPoint(de.readLong(), de.readInt());
		}

		public byte[] toBytes() {
			PrivSerializer.Serializer se = PrivSerializer.SerializerBuilder.getDefault();
			se.write(sseq);
			se.write(cseq);
			return se.finish();
		}

		@Override
		public CheckPoint clone() {
			return new CheckPoint(sseq, cseq);
		}

		@Override
		public String toString() {
			// The cast to long avoids int overflow: cseq = MIN_VALUE + 5 prints 5, and cseq =
			// MAX_VALUE prints 4294967295.
			return String.format("(%d, %d)", sseq, cseq - (long) Integer.MIN_VALUE);
		}

		public long getSseq() {
			return sseq;
		}

		public CheckPoint setSseq(long sseq) {
			this.sseq = sseq;
			return this;
		}

		public CheckPoint addSseq(long sseq) {
			this.sseq += sseq;
			return this;
		}

		public int getCseq() {
			return cseq;
		}

		public CheckPoint setCseq(int cseq) {
			this.cseq = cseq;
			return this;
		}

		public CheckPoint addCseq(int cseq) {
			this.cseq += cseq;
			return this;
		}

		public CheckPoint syncCseq(int cseq) {
			// Only ever raises cseq. Syncing 3 with 7 gives 7, and syncing 7 with 3 leaves 7.
			if (this.cseq < cseq) {
				this.cseq = cseq;
			}
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			if (!(o instanceof CheckPoint)) {
				return false;
			}
			CheckPoint cp = (CheckPoint) o;
			return (cp.sseq == this.sseq && cp.cseq == this.cseq);
		}

		private static final int hashSeed = 13135;
		private static final int hashFactor = 37;

		@Override
		public int hashCode() {
			// XORs the high and low halves of sseq to fold it into an int, the same way
			// Long.hashCode does.
			return (hashSeed + cseq) * hashFactor + (int) (sseq ^ (sseq >>> 32));
		}
	}
}
