package com.naver.kaleido;

/**
 * OperationId
 *
 */
final class OperationId implements Comparable<OperationId> {
    /**
     * Epoch and seq start at their type's minimum, so toString shows offsets from that start, e.g.
     * the initial seq prints as 0.
     */
    public static final short EPOCH_INIT_VALUE = Short.MIN_VALUE;
    public static final short LAMPORT_INIT_VALUE = 0;
    public static final int CLIENT_INIT_VALUE = Integer.MIN_VALUE;
    public static final int SEQ_INIT_VALUE = Integer.MIN_VALUE;

    /**
     * Serialized size in bytes: 8 for epoch and lamport packed together, 4 for client number, 4
     * for seq.
     */
    public static  int LENGTH = 16;
    private short epoch;
    private long lamport;
    private int clientNum;
    private int seq;

    /**
     * Simple constructor
     */
    public OperationId () {
        this.epoch = EPOCH_INIT_VALUE;
        this.lamport = LAMPORT_INIT_VALUE;
        this.clientNum = CLIENT_INIT_VALUE;
        this.seq = SEQ_INIT_VALUE;
    }

    /**
     * Basic OperationId full filled constructor.
     *
     * @param epoch
     * @param lamport
     * @param clientNum
     * @param seq
     */
    public OperationId (short epoch, long lamport, int clientNum, int seq) {
        this.epoch = epoch;
        this.lamport = lamport;
        this.clientNum = clientNum;
        this.seq = seq;
    }

    /**
     * Parses byte array into OperationId
     *
     * @param bytes
     * @return OperationId
     */
    public static OperationId fromBytes(byte[] bytes) {
        PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        long epochAndLamport = deserializer.readLong();
        // The top 16 bits hold the epoch and the lower 48 the lamport clock; the arithmetic shift
        // keeps the epoch's sign.
        short epoch = (short)(epochAndLamport >> 48);
        long lamport = epochAndLamport & 0x0000ffffffffffffL;
        int clientNum = deserializer.readInt();
        int seq = deserializer.readInt();
        return new OperationId(epoch, lamport, clientNum, seq);
    }

    /**
     * Return next operationId based on lamport clock.
     *
     * @return next operationId based on lamport clock
     */
    public OperationId next() {
        // Moves this id forward as well as returning a copy, so calling it twice advances by two.
        return new OperationId(this.epoch, ++this.lamport, this.clientNum, ++this.seq);
    }

    /**
     * Return rollbacked operationId based on lamport clock.
     *
     * @return rollbacked operationId based on lamport clock
     */
    public OperationId rollback() {
        // Also steps this id back; it reverses a single next().
        return new OperationId(this.epoch, --this.lamport, this.clientNum, --this.seq);
    }

    /**
     * Synchronizes the Lamport clock with another clock value.
     *
     * @param lamportClockOfTheOther
     * @return updated Lamport clock.
     *
     */
    public long syncLamport(long lamportClockOfTheOther) {
        if (this.lamport < lamportClockOfTheOther) {
            // Takes the other clock as it is, without adding one; the two clocks end up equal.
            return this.lamport = lamportClockOfTheOther;
        } else {
            return ++this.lamport;
        }
    }

    public short getEpoch() {
        return epoch;
    }

    public void setEpoch(short epoch) {
        this.epoch = epoch;
    }

    public long getLamport() {
        return lamport;
    }

    public void setLamport(long lamportClock) {
        this.lamport = lamportClock;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Return byte array form of OperationId
     *
     * @return byte array
     */
    public byte[] toBytes() {
        PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
        // The lamport value must fit in 48 bits; larger values overlap the epoch bits and do not
        // read back the same. A negative epoch also sets the top bits through sign extension.
        long epochAndLamportClock = (long)this.epoch << 48 | this.lamport;
        serializer.write(epochAndLamportClock);
        serializer.write(this.clientNum);
        serializer.write(this.seq);
        return serializer.finish();
    }

    /**
     * Return OperationId's string form
     *
     * @return formated string
     */
    @Override
    public String toString() {
        // Subtracting as long avoids overflow; for example seq Integer.MIN_VALUE+5 prints as 5.
        return String.format("(%d, %d, %d, %d)", this.epoch - EPOCH_INIT_VALUE, this.lamport, this.clientNum, this.seq - (long) SEQ_INIT_VALUE);
    }

    /**
     * Compare OperationId with other object
     *
     * @param obj
     * @return true if it is equal to other
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null) {
            if (obj == this) {
                equal = true;
            } else if (obj instanceof OperationId) {
                OperationId other = (OperationId)obj;
                equal = this.epoch == other.epoch &&
                        this.lamport == other.lamport &&
                        this.clientNum == other.clientNum &&
                        this.seq == other.seq;
            }
        }
        return equal;
    }

    /**
     * Compare OperationId with other OperationId
     * by epoch first, then by lamport clock.
     *
     * @param other
     * @return result value of comparing with other
     */
    @Override
    public int compareTo (OperationId other) {
        int ret;
        // Short subtraction cannot overflow an int, so the sign is safe to return.
        if ((ret = this.epoch - other.epoch) != 0) {
            return ret;
        }

        long diff = this.lamport - other.lamport;
        // Ordering looks only at epoch and lamport, so ids from different clients or seqs can
        // compare as 0 while equals returns false.
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    /**
     * Return hash code of OperationId
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        int hash = 355;

        hash = hash * 37 + this.epoch;
        hash = hash * 37 + this.clientNum;
        hash = hash * 37 + this.seq;
        hash = hash * 37 + (int)(this.lamport ^ (this.lamport >>> 32));
        return hash;
    }
}
