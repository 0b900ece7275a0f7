/*
 * Defines a totally ordered logical timestamp that packs a 16-bit epoch into the top bits of a
 * long, with a 48-bit lamport value below it, plus a client number that breaks ties. Ordering
 * checks the epoch first, then the lamport value, then the client number.
 */
package com.naver.kaleido;

class PrivTimestamp {
  public static final class Timestamp implements Comparable<Timestamp> {
    /**
     * Holds the smallest epoch, a lamport value of zero and the minimum client number, so no
     * timestamp compares lower than it.
     */
    public static final Timestamp oldest = new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE);
    private final long epochLamport;
    private final int clientNum;

    public Timestamp(long epochLamport, int clientNum) {
      this.epochLamport = epochLamport;
      this.clientNum = clientNum;
    }

    public Timestamp(OperationId oid) {
      // For example, epoch 1 and lamport 5 give 0x0001000000000005. The lamport must fit in 48
      // bits and be non-negative, or it overwrites the epoch bits.
      this.epochLamport = (long) oid.getEpoch() << 48 | oid.getLamport();
      this.clientNum = oid.getClientNum();
    }

    @Override
    public boolean equals(Object obj) {
      boolean same = false;
      if (obj != null) {
        if (obj == this) {
          same = true;
        } else if (obj instanceof Timestamp) {
          Timestamp other = (Timestamp) obj;
          same = this.epochLamport == other.epochLamport && this.clientNum == other.clientNum;
        }
      }
      return same;
    }

    @Override
    public int compareTo(Timestamp other) {
      int result;
      // The result's magnitude tells which field differed: ±3 for epoch, ±2 for lamport, ±1 for
      // client number. Epochs compare as signed shorts.
      int epochDiff = (int) (this.epochLamport >> 48) - (int) (other.epochLamport >> 48);
      if (epochDiff != 0) {
        result = epochDiff > 0 ? 3 : -3;
      } else {
        long lamportDiff = (this.epochLamport & 0x0000FFFFFFFFFFFFL) - (other.epochLamport & 0x0000FFFFFFFFFFFFL);
        if (lamportDiff != 0) {
          result = lamportDiff > 0 ? 2 : -2;
        } else {
          // The difference is taken as a long so that extremes such as Integer.MIN_VALUE minus 1
          // cannot overflow and flip the sign.
          long clientNumDiff = (long) this.clientNum - other.clientNum;
          result = clientNumDiff != 0 ? clientNumDiff > 0 ? 1 : -1 : 0;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      short epoch = (short) (epochLamport >> 48);
      // Subtracting Short.MIN_VALUE shifts the printed epoch, so the stored -32768 appears as 0.
      return String.format("E%d L%d C%d", epoch - Short.MIN_VALUE, epochLamport & 0x0000FFFFFFFFFFFFL, clientNum);
    }

    public long getEpochLamport() {
      return this.epochLamport;
    }

    public short getEpoch() {
      return (short) (epochLamport >> 48);
    }

    public int getClientNum() {
      return this.clientNum;
    }

    @Override
    public int hashCode() {
      int hash = (int) (epochLamport >>> 32) + 13135;
      hash = hash * 37 + (int) (epochLamport);
      hash = hash * 37 + clientNum;
      return hash;
    }
  }
}
