/*
 * Fixed 12-byte header of push-pull messages. decode reads it in ByteBuffer's default big-endian
 * order, and the version field packs a feature version and a protocol version into one short.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

/**
 * request header in ClientPushPull and ServerPushPull
 */
final class RequestHeader {
    // 2 bytes for versionNum
    // 2 bytes for requestNum
    // 4 bytes for clientNum
    // 4 bytes for requestLen
    public static final int SIZE = 12;

    short versionNum;
    short requestNum;
    int clientNum;
    int requestLen; // length of requestPush size

    public RequestHeader(short versionNumber, short requestNumber, int clientNumber, int
            requestLength)
    {
        versionNum = versionNumber;
        requestNum = requestNumber;
        clientNum = clientNumber;
        requestLen = requestLength;
    }

    public static RequestHeader decode(byte[] bytes) throws IOException {
        // Input shorter than 12 bytes fails with a hex dump in the message; bytes past the twelfth
        // are ignored.
        if (bytes.length < SIZE) {
            throw new IOException(String.format("Not enough length of request header bytes(length: %d, hex: %s)", bytes.length, DatatypeConverter.printHexBinary(bytes)));
        }

        // Each wrap starts at its offset, so every get reads its own field.
        return new RequestHeader(
                ByteBuffer.wrap(bytes, 0, 2).getShort(),
                ByteBuffer.wrap(bytes, 2, 2).getShort(),
                ByteBuffer.wrap(bytes, 4, 4).getInt(),
                ByteBuffer.wrap(bytes, 8, 4).getInt()
        );
    }

    public byte getFeatureVersion() {
        return extractFeatureVersion(this.versionNum);
    }

    public byte getProtocolVersion() {
        return extractProtocolVersion(this.versionNum);
    }

    public static short createRequestVersion(byte featureVersion, byte protocolVersion) {
        // Feature goes in the high byte and protocol in the low byte; the mask stops a negative
        // protocol byte from sign-extending over the feature bits. Example: feature 2 and protocol
        // 5 give 0x0205, which is 517.
        return (short)((featureVersion << 8) | (protocolVersion & 0xff));
    }

    public static byte extractFeatureVersion(short requestVersion) {
        // Reverses the packing: 517 shifted right by 8 gives 2, and 517 masked with 0xff gives 5.
        return (byte) ((requestVersion >> 8) & 0xff);
    }

    public static byte extractProtocolVersion(short requestVersion) {
        return (byte)(requestVersion & 0xff);
    }

    @Override
    public String toString() {
        return String.format("RequestHeader(feature: %d, protocol: %d, client: #%d, req: #%d, length: %d)", getFeatureVersion(), getProtocolVersion(), clientNum, requestNum, requestLen);
    }

    public void copy(RequestHeader source) {
        // Copies in place, so holders of this object see the source's values.
        this.versionNum = source.versionNum;
        this.requestNum = source.requestNum;
        this.clientNum = source.clientNum;
        this.requestLen = source.requestLen;
    }
}
