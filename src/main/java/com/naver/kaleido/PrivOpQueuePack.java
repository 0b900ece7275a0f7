/*
 * Bundles an operation queue with the state it belongs to: a Dtuid, key, type byte, epoch,
 * CheckPoint, summary bit flags and type spec. toBytes writes summary, dtuid, type, epoch, the
 * checkpoint's sseq and cseq, and the encoded queue, in that order. It adds key and type spec only
 * when the create, attach or error bit is set. fromBytes reads in the same order and takes the
 * optional tail whenever bytes remain. The summary byte is a bit set that isBitSet queries and
 * addSummary and removeSummary change.
 */
package com.naver.kaleido;

import java.util.List;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivOpQueuePack {
    // Operation Queue Pack
    public static final class OpQueuePack {
        private Dtuid dtuid;
        private String key;
        private short epoch;
        private CheckPoint cp;
        private OpQueue opQ;
        private byte type;
        private byte summary;
        private FullDataTypeSpec typeSpec;
        /**
         * Single-bit flags combined in summary. BIT_NORMAL is zero and stands for no flag set.
         */
        public static final byte BIT_NORMAL = 0x00;
        public static final byte BIT_CREATE = 0x01;
        public static final byte BIT_ATTACH = 0x02;
        public static final byte BIT_DETACH = 0x04;
        public static final byte BIT_DELETE = 0x08;
        public static final byte BIT_SNAPSHOT = 0x10;
        public static final byte BIT_ERROR = 0x20;

        /**
         * Passes the same references along, so the new pack shares its OpQueue, CheckPoint and
         * type spec with the source.
         */
        public OpQueuePack(OpQueuePack opqp) {
            this(opqp.getDtuid(), opqp.getKey(), opqp.getType(),
                    opqp.getEpoch(), opqp.getOpQueue(),
                    opqp.getCheckPoint(), opqp.getSummary(),
                    opqp.getTypeSpec());
        }

        public OpQueuePack(Dtuid dtuid, String key, byte type, short epoch,
                           OpQueue q, CheckPoint cp) {
            this(dtuid, key, type, epoch, q, cp, BIT_NORMAL,
                    new FullDataTypeSpec());
        }

        public OpQueuePack(Dtuid dtuid, String key, byte type, short epoch,
                           OpQueue q, CheckPoint cp, byte summary,
                           FullDataTypeSpec typeSpec) {
            this.summary = summary;
            this.dtuid = dtuid;
            this.type = type;
            this.epoch = epoch;
            this.cp = cp;
            this.opQ = q;
            // A null key or type spec is replaced with a default, because equals, hashCode and
            // toBytes call methods on both fields without null checks.
            if (key == null) {
                this.key = "";
            } else {
                this.key = key;
            }
            if (typeSpec == null) {
                this.typeSpec = new FullDataTypeSpec();
            } else {
                this.typeSpec = typeSpec;
            }
        }

        public static OpQueuePack fromBytes(byte[] encoded) {
            Deserializer deserializer = DeserializerBuilder.getDefault(
                    encoded);
            byte summary = deserializer.readByte();
            Dtuid dtuid = deserializer.readDtuid();
            byte type = deserializer.readByte();
            short epoch = deserializer.readShort();
            // Reads must mirror the write order in toBytes: sseq first, then cseq.
            CheckPoint cp = new CheckPoint(deserializer.readLong().longValue()
                    , deserializer.readInt().intValue());
            OpQueue opQueue = OpQueue.fromByteArray(deserializer
                    .readByteArray());
            String key = null;
            FullDataTypeSpec typeSpec = null;
            // Key and type spec are present only when the writer had the create, attach or error
            // bit set. Otherwise they stay null here, and the constructor fills in an empty key
            // and a default spec.
            if (deserializer.hasMore()) {
                key = deserializer.readString();
                typeSpec = FullDataTypeSpec.fromBytes(deserializer
                        .readByteArray());
            }
            return new OpQueuePack(dtuid, key, type, epoch, opQueue,
                    cp, summary, typeSpec);
        }

        public boolean hasCreateBit() {
            return isBitSet(BIT_CREATE);
        }

        public boolean hasAttachBit() {
            return isBitSet(BIT_ATTACH);
        }

        public boolean hasDetachBit() {
            return isBitSet(BIT_DETACH);
        }

        public boolean hasDeleteBit() {
            return isBitSet(BIT_DELETE);
        }

        public boolean hasSnapshotBit() {
            return isBitSet(BIT_SNAPSHOT);
        }

        public byte[] toBytes() {
            Serializer serializer = SerializerBuilder.getDefault();
            serializer.write(summary);
            serializer.write(dtuid);
            serializer.write(type);
            serializer.write(epoch);
            serializer.write(cp.getSseq());
            serializer.write(cp.getCseq());
            serializer.write(opQ.toBytes());

            // Must stay in step with fromBytes, which reads these two fields only when bytes
            // remain after the queue.
            if (hasCreateBit() || hasAttachBit() || hasErrorBit()) {
                serializer.write(key);
                serializer.write(typeSpec.toBytes());
            }
            return serializer.finish();
        }

        public boolean hasErrorBit() {
            return isBitSet(BIT_ERROR);
        }

        public Dtuid getDtuid() {
            return dtuid;
        }

        public void setDtuid(Dtuid dtuid) {
            this.dtuid = dtuid;
        }

        public String getKey() {
            return key;
        }

        public byte getType() {
            return type;
        }

        public short getEpoch() {
            return epoch;
        }

        public void setEpoch(short epoch) {
            this.epoch = epoch;
        }

        public CheckPoint getCheckPoint() {
            return cp;
        }

        public void setCheckPoint(CheckPoint cp) {
            this.cp = cp;
        }

        public OpQueue getOpQueue() {
            return opQ;
        }

        public void setOpQueue(OpQueue opq) {
            this.opQ = opq;
        }

        List<Operation> getOperations() {
            return opQ.asList();
        }

        public FullDataTypeSpec getTypeSpec() {
            return typeSpec;
        }

        /**
         * Drops the first skip operations. Polling an empty queue returns null, so a skip larger
         * than the queue just empties it.
         */
        public void exclude(int skip) {
            for (int i = 0; i < skip; i++) {
                opQ.poll();
            }
        }

        public Operation peek() {
            return opQ.peek();
        }

        public Operation poll() {
            return opQ.poll();
        }

        public boolean isBitSet(byte bit) {
            boolean result = true;
            // BIT_NORMAL is zero and cannot be tested by masking, so it is true only when summary
            // has no flag at all. Any other argument needs every one of its bits set. For example,
            // summary 0x03 gives true for 0x01 and 0x03 but false for 0x05.
            if (bit == BIT_NORMAL) {
                if (summary != BIT_NORMAL) {
                    result = false;
                }
            } else {
                if ((summary & bit) != bit) {
                    result = false;
                }
            }
            return result;
        }

        public byte getSummary() {
            return summary;
        }

        public void addSummary(byte bit) {
            summary |= bit;
        }

        public void removeSummary(byte bit) {
            // Clears only the given bits. For example, 0x03 with bit 0x01 becomes 0x02.
            summary &= ~bit;
        }

        public String getSummaryString() {
            String[] codes = {
                    "cr", "at", "dt", "de", "sn", "er"
            };

            StringBuilder sb = new StringBuilder();
            sb.append("( ");
            for (int i = 0; i < 6; i++) {
                // Bit i maps to codes[i] in the same order as the BIT_ constants, from bit 0 (CR,
                // create) to bit 5 (ER, error). For example, summary 0x05 prints "( CR DT )".
                byte bitSet = (byte) ((this.summary >> i) & 1);
                if (bitSet == 1) {
                    sb.append(codes[i].toUpperCase()).append(" ");
                }
            }
            sb.append(")");
            String summaryString = sb.toString();
            // With no flags the builder holds "( )", which has length 3, so it is replaced by "( -
            // )".
            if (summaryString.length() <= 3) {
                summaryString = "( - )";
            }
            return summaryString;
        }

        public String toString() {
            String strType;
            // Type 0 is shown as UNKNOWN rather than looked up in FullDataType.
            if (type == 0x00) {
                strType = "UNKNOWN";
            } else {
                strType = FullDataType.fromCode(type).name();
            }
            // Epoch is a signed short printed shifted by -Short.MIN_VALUE, so a stored -32768
            // prints as 0 and a stored 0 prints as 32768.
            return "["
                    + strType + " \"" + key + "\""
                    + " dtuid: " + dtuid
                    + " epoch: " + (epoch - Short.MIN_VALUE)
                    + " CP: " + cp
                    + " " + getSummaryString()
                    + " " + opQ.toShortString()
                    + "] ";
        }

        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null) {
                if (obj == this) {
                    result = true;
                } else {
                    if (obj instanceof OpQueuePack) {
                        OpQueuePack other = (OpQueuePack) obj;
                        // typeSpec is left out of equality. hashCode uses a subset of these
                        // fields, omitting epoch, so equal packs still hash alike.
                        if (this.dtuid.equals(other.dtuid)
                                && this.key.equals(other.key)
                                && this.type == other.type
                                && this.epoch == other.epoch
                                && this.cp.equals(other.cp)
                                && this.summary == other.summary
                                && this.opQ.equals(other.opQ)) {
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        public int hashCode() {
            int result = dtuid.hashCode() + 13135;
            result = result * 37 + key.hashCode();
            result = result * 37 + type;
            result = result * 37 + opQ.hashCode();
            result = result * 37 + cp.hashCode();
            result = result * 37 + summary;
            return result;
        }
    }
}
