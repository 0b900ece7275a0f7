/*
 * Builds one MessagePack byte array from a sequence of write calls on a single buffer packer, and
 * finish returns the result. The caller chooses the order, and PrivDeserializer must read in that
 * same order. Composite values are flattened into primitives: a date into a long, a JSON object
 * into its text, a timestamp into a long and an int, ids into byte arrays, and an ACE into its
 * code byte and timestamp. Each IOException from the packer is rethrown as
 * KaleidoRuntimeException.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Date;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * Writes values one after another in MessagePack, with no count or trailer around them. Integers
 * take their smallest form whatever their declared width, so a byte written reads back as an int
 * too. Strings, byte arrays and ids carry their length; a null one is written as nil.
 */
class PrivSerializer {
    public static class Serializer {
        private final MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();

        public void write(byte v) {
            try {
                packer.packByte(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(short v) {
            try {
                packer.packShort(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(int v) {
            try {
                packer.packInt(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(long v) {
            try {
                packer.packLong(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(double v) {
            try {
                packer.packDouble(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(boolean v) {
            try {
                packer.packBoolean(v);
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(String v) {
            try {
                if (v == null) {
                    packer.packNil();
                } else {
                    packer.packString(v);
                }
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(byte[] v) {
            try {
                if (v == null) {
                    packer.packNil();
                } else {
                    packer.packBinaryHeader(v.length);
                    packer.writePayload(v);
                }
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        // milliseconds since the epoch
        public void write(Date v) {
            // This writer has no nil form, unlike the string and id writers, so the date must not
            // be null; getTime is called on it directly.
            write(v.getTime());
        }

        // the JSON text
        public void write(JsonObject v) {
            write(v.toString());
        }

        public void write(Timestamp v) {
            // Epoch-lamport first, client number second; readTimestamp reads in this order.
            write(v.getEpochLamport());
            write(v.getClientNum());
        }

        public void write(Dtuid v) {
            // A null id is written as nil, which readDtuid turns into Dtuid.nullOne and readCuid
            // into null.
            write(v == null ? null : v.toBytes());
        }

        public void write(Cuid v) {
            write(v == null ? null : v.toBytes());
        }

        // the same bytes as a state-form ACL entry: code, then timestamp
        public void write(Ace v) {
            // getCode returns a byte, so this call resolves to write(byte) and the code takes one
            // MessagePack integer.
            write(v.getCode());
            write(v.getTimestamp());
        }

        public byte[] finish() {
            // Returns every byte written so far as a new array; toByteArray flushes the packer
            // first.
            return packer.toByteArray();
        }
    }

    public static class SerializerBuilder {
        public static Serializer getDefault() {
            return new Serializer();
        }
    }
}
