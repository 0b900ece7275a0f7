/*
 * Decodes a MessagePack byte sequence one value at a time through a single MessageUnpacker. Each
 * read moves the shared cursor forward, so callers must read values in exactly the order and with
 * the types PrivSerializer wrote them. Composite readers build on the primitive ones: a date is a
 * long, a timestamp is a long then an int, ids go through the byte-array reader, and JSON goes
 * through the string reader. Every IOException from the unpacker is rethrown unchecked as
 * KaleidoRuntimeException.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

/**
 * Reads back, in the same order, what PrivSerializer wrote. Any integer reader takes an integer
 * written with any width, as long as its value fits.
 */
class PrivDeserializer {
    public static class Deserializer {
        private final MessageUnpacker unpacker;

        Deserializer(byte[] bytes) {
            // A null input is read as an empty stream, so hasMore reports false at once instead of
            // the constructor failing.
            unpacker = MessagePack.newDefaultUnpacker(bytes == null ? new byte[0] : bytes);
        }

        public boolean hasMore() {
            try {
                return unpacker.hasNext();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        /**
         * Takes any integer the packer wrote whose value fits in a byte; the unpacker rejects a
         * larger value.
         */
        public Byte readByte() {
            try {
                return unpacker.unpackByte();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Short readShort() {
            try {
                return unpacker.unpackShort();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Integer readInt() {
            try {
                return unpacker.unpackInt();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Long readLong() {
            try {
                return unpacker.unpackLong();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Double readDouble() {
            try {
                return unpacker.unpackDouble();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Boolean readBoolean() {
            try {
                return unpacker.unpackBoolean();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public String readString() {
            try {
                // tryUnpackNil consumes the next value only when it is nil, giving null; otherwise
                // the value is still there and is read as a string.
                return unpacker.tryUnpackNil() ? null : unpacker.unpackString();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public byte[] readByteArray() {
            try {
                // The binary header gives the payload length, then exactly that many bytes are
                // read; nil gives null.
                return unpacker.tryUnpackNil() ? null : unpacker.readPayload(unpacker.unpackBinaryHeader());
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public Date readDate() {
            // The long is milliseconds since the epoch, as PrivSerializer.write(Date) stores it.
            return new Date(readLong());
        }

        public JsonObject readJsonObject() {
            // The string is parsed as JSON text and must be an object, since getAsJsonObject
            // throws for any other kind of element.
            return JsonParser.parseString(readString()).getAsJsonObject();
        }

        public Timestamp readTimestamp() {
            // Java evaluates arguments left to right, so the epoch-lamport long is read before the
            // client-number int, which is the order PrivSerializer.write(Timestamp) uses.
            return new Timestamp(readLong(), readInt());
        }

        // nil gives Dtuid.nullOne
        public Dtuid readDtuid() {
            return Dtuid.fromBytes(readByteArray());
        }

        public Cuid readCuid() {
            // Unlike readDtuid, a nil here gives a null Cuid rather than a sentinel.
            return Cuid.fromBytes(readByteArray());
        }

        // an ACL entry: the code is a FullPermission
        public Ace readAce() {
            // The code byte is read before the timestamp, matching PrivSerializer.write(Ace);
            // fromCode throws KaleidoRuntimeException for an unknown code.
            return new Ace(FullPermission.fromCode(readByte()), readTimestamp());
        }

        // the public ACE: the code is a PublicPermission
        public Ace readPublicAce() {
            // The layout is the same as readAce, so the caller must know which kind of ACE comes
            // next: the byte alone does not tell, and code 1 is READ as a FullPermission but
            // ALL_NONE_LOGIN_READ as a PublicPermission.
            return new Ace(PublicPermission.fromCode(readByte()), readTimestamp());
        }
    }

    public static class DeserializerBuilder {
        public static Deserializer getDefault(byte[] bytes) {
            return new Deserializer(bytes);
        }
    }
}
