/*
 * Defines the binary messages exchanged between client and server, with one Request subclass for
 * each message type. Request.toBytes frames each message as a 12-byte header (short version, short
 * request number, int client number, int body length) followed by a body that the subclass writes
 * through a Serializer. Request.decode(byte[]) parses the header, rejects a different protocol
 * version, strips the 12 header bytes and switches on the request number to the subclass's
 * fromBytes. Each fromBytes reads fields with a Deserializer in the same order its toBodyBytes
 * wrote them, and the received header is then copied onto the new object. Client-sent types report
 * an HTTP path through getPath, while push-pull requests can be split per Dtuid and their replies
 * merged back with unite.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okio.PubBase64;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
class PrivProtocol {

    /**
     * Shared by all nested types; decode(byte[]) uses it to report a protocol version mismatch
     * before returning null.
     */
    static final Logger log = LoggerFactory.getLogger(PrivProtocol.class);

    /**
     * Numeric statuses kept beside the binary protocol. ERR_USER_NOT_FOUND and
     * ERR_INVALID_CLIENT_NUM share 404, so the number alone does not tell them apart;
     * SessionIOUrlReply.CODES.OK reuses OK.
     */
    public static final class HTTP_CODES {
        public static final int OK = 200;                               // client: ok
        public static final int ERR_BAD_REQUEST = 400;                  // client: invalid packet
        public static final int ERR_INVALID_AUTHENTICATION = 401;       // client: protected
        public static final int ERR_FORBIDDEN = 403;                    // client: permission denied
        public static final int ERR_USER_NOT_FOUND = 404;
        public static final int ERR_INVALID_CLIENT_NUM = 404;           // client: invalid client num
        public static final int ERR_NOT_ACCEPTABLE = 406;
        public static final int ERR_INVALID_SERVICE_ID_OR_KEY = 499;    // client: invalid service id
        public static final int ERR_INTERNAL_SERVER = 500;              // client: server error
    }
    /**
     * Base of every message type. Subclasses supply their body encoding and HTTP path, while this
     * class owns the header, the 12-byte framing in toBytes and the dispatch from request number
     * to subclass in decode.
     */
    public abstract static class Request {

        /**
         * Read once from Config when the class initializes. decode(byte[]) drops any binary whose
         * header carries a different protocol byte, and reply constructors use this byte alone as
         * their version number.
         */
        public static final byte  PROTOCOL_VERSION                      = Config.getProtocolVersion().byteValue();
        public static final byte  FEATURE_VERSION                       = Config.getFeatureVersion().byteValue();

        /**
         * Reply numbers are the request number plus 1000, e.g. CLIENT_PUSHPULL 301 is answered by
         * CLIENT_PUSHPULL_REPLY 1301. The values must stay distinct because decode switches on
         * them.
         */
        public static final short CLIENT_CREATE                         = 101;
        public static final short CLIENT_ACTIVATE                       = 102;
        public static final short CLIENT_INACTIVATE                     = 103;
        public static final short CLIENT_PUSHPULL                       = 301;
        public static final short CLIENT_USER_QUERY                     = 601;
        public static final short SESSION_IO_URL_REQUEST                = 701;
        public static final short SERVER_PUSHONLY                       = 401;  // Server Push Request
        public static final short SERVER_PING                           = 501;  // Server Push Request

        public static final short CLIENT_CREATE_REPLY                   = 1101;
        public static final short CLIENT_ACTIVATE_REPLY                 = 1102;
        public static final short CLIENT_PUSHPULL_REPLY                 = 1301;
        public static final short CLIENT_USER_QUERY_REPLY               = 1601;
        public static final short SESSION_IO_URL_REPLY                  = 1701;


        /**
         * Relative paths returned by getPath for messages the client sends; reply and server push
         * types return null instead.
         */
        public static final String PATH_CLIENT_CREATE                   = "clients/create";
        public static final String PATH_CLIENT_ACTIVATE                 = "clients/activate";
        public static final String PATH_CLIENT_INACTIVATE               = "clients/inactivate";
        public static final String PATH_CLIENT_PUSHPULL                 = "clients/pushpull";
        public static final String PATH_CLIENT_USER_QUERY               = "clients/query/user";
        public static final String PATH_SESSION_IO_URL_REQUEST          = "session_io/url";

        /**
         * Holds the version, request number, client number and body length. Constructors set the
         * length to 0, and decode copies the received header in.
         */
        final RequestHeader header;

        /**
         * Client-side constructor: packs FEATURE_VERSION and PROTOCOL_VERSION into one short via
         * RequestHeader.createRequestVersion.
         */
        protected Request(short requestNum, int clientNum) {
            this(RequestHeader.createRequestVersion(FEATURE_VERSION, PROTOCOL_VERSION), requestNum, clientNum);
        }

        /**
         * Used by reply and push types, which pass PROTOCOL_VERSION widened to short directly
         * instead of the combined feature-plus-protocol value. requestLen starts at 0, so toString
         * prints no byte count until a decoded header is copied in.
         */
        protected Request(short versionNum, short requestNum, int clientNum) {
            this.header = new RequestHeader(versionNum, requestNum, clientNum, 0);
        }

        /**
         * For messages sent before a client number exists. ClientCreate uses it, so its header
         * carries Integer.MIN_VALUE as the client number until a decoded header replaces it.
         */
        protected Request(short requestNum) {
            this(requestNum, Integer.MIN_VALUE);
        }

        /**
         * Rebuilds a message from an already parsed header and its body. The caller chooses T and
         * the cast is unchecked: assigning a decoded ClientPushPullReply to a ClientCreate
         * variable fails with ClassCastException at the call site. An unknown request number
         * throws KaleidoRuntimeException.
         */
        public static <T extends Request> T decode(RequestHeader header, byte[] body) {

            Request request;
            switch (header.requestNum) {
                case CLIENT_CREATE                 : request = ClientCreate.fromBytes(body); break;
                case CLIENT_ACTIVATE               : request = ClientActivate.fromBytes(header.clientNum, body); break;
                case CLIENT_INACTIVATE             : request = ClientInactivate.fromBytes(header.clientNum, body); break;
                case CLIENT_PUSHPULL               : request = ClientPushPull.fromBytes(header.clientNum, body); break;
                case CLIENT_USER_QUERY             : request = ClientUserQuery.fromBytes(header.clientNum, body); break;
                case SESSION_IO_URL_REQUEST        : request = SessionIOUrlRequest.fromBytes(header.clientNum, body); break;

                case SERVER_PUSHONLY               : request = ServerPushOnly.fromBytes(header.clientNum, body); break;

                case CLIENT_CREATE_REPLY           : request = ClientCreateReply.fromBytes(header.clientNum, body); break;
                case CLIENT_ACTIVATE_REPLY         : request = ClientActivateReply.fromBytes(header.clientNum, body); break;
                case CLIENT_PUSHPULL_REPLY         : request = ClientPushPullReply.fromBytes(header.clientNum, body); break;
                case CLIENT_USER_QUERY_REPLY       : request = ClientUserQueryReply.fromBytes(header.clientNum, body); break;
                case SESSION_IO_URL_REPLY          : request = SessionIOUrlReply.fromBytes(header.clientNum, body); break;
                default : throw new KaleidoRuntimeException("Unrecognized request");
            }
            // The constructors above built a fresh header, and the one read from the wire is
            // passed to copy on it so the object reflects the received values, including
            // requestLen.
            request.header.copy(header);
            return (T) request;
        }

        /**
         * Parses a full binary. Null input, a protocol version other than PROTOCOL_VERSION, or an
         * IOException from header parsing each give null rather than an exception, so callers must
         * check the result. An unknown request number still throws from decode(header, body).
         */
        public static <T extends Request> T decode(byte[] encoded) {

            Request request = null;

            if (encoded != null) {
                try {
                    RequestHeader header = RequestHeader.decode(encoded);
                    if (header.getProtocolVersion() != PROTOCOL_VERSION) {
                        log.error("Version of request binary is not matched with decoder's: binary v{} vs. decoder v{}",
                                  header.getProtocolVersion(), PROTOCOL_VERSION);
                    } else {
                        // Everything after the 12-byte header is taken as the body, whatever the
                        // length field says: a 20-byte array gives an 8-byte body from offsets 12
                        // to 19.
                        byte[] body = Arrays.copyOfRange(encoded, 12, encoded.length);
                        request = Request.decode(header, body);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return (T) request;
        }

        public short getRequestNum() {
            return header.requestNum;
        }

        public int getClientNum() {
            return header.clientNum;
        }

        public short getVersionNum() {
            return header.versionNum;
        }

        public byte getFeatureVersion() {
            return header.getFeatureVersion();
        }

        public byte getProtocolVersion() {
            return header.getProtocolVersion();
        }

        /**
         * Writes the header fields in DataOutputStream big-endian order, 2+2+4+4 bytes, and these
         * are the 12 bytes that decode(byte[]) skips. A 30-byte body gives a 42-byte array.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                // The body is built before any header byte is written because its length goes into
                // the header.
                byte[] body = toBodyBytes();
                out.writeShort(header.versionNum);
                out.writeShort(header.requestNum);
                out.writeInt(header.clientNum);
                out.writeInt(body.length);
                out.write(body);
            } catch (IOException e) {
                // On failure the stack trace is printed and the bytes written so far are still
                // returned.
                e.printStackTrace();
            }
            return baos.toByteArray();
        }

        /**
         * Lists the runtime class's own instance fields by reflection, so fields added to a
         * subclass appear without changes here. The header, declared in Request, appears only
         * through the prefix. setAccessible lets private fields such as those of SessionIOUrlReply
         * be read.
         */
        @Override
        public String toString() {
            String protocolName = getClass().getSimpleName();
            Field[] fields = getClass().getDeclaredFields();
            StringBuilder builder = new StringBuilder();

            long client = header.clientNum;
            // requestLen is above 0 only after decode has copied in a received header, and the
            // printed size adds the 12 header bytes: a 30-byte body prints as 42bytes.
            if (header.requestLen > 0)
                builder.append(String.format("[C%d-%s(%d:%dbytes) {", client, protocolName, header.requestNum, header.requestLen + 12));
            else {
                builder.append(String.format("[C%d-%s(%d) {", client, protocolName, header.requestNum));
            }

            Object value;
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    String name = field.getName();
                    try {
                        value = field.get(this);
                    } catch (IllegalAccessException e) {
                        throw new KaleidoRuntimeException("Failed to parse request");
                    }
                    // Lists show their size in the key, e.g. "opQueuePacks[2]":[...].
                    if (value instanceof List) {
                        builder.append(String.format("\"%s[%d]\":%s, ", name, ((List) value).size(), value) );
                    } else {
                        builder.append(String.format("\"%s\":%s, ", name, value) );
                    }
                }
            }

            // The builder is never empty here, so two characters are always cut. Normally these
            // are the trailing ", " of the last field, but for a type with no instance fields the
            // " {" of the prefix goes, giving e.g. "[C5-ClientInactivate(103) }]".
            if (builder.length() > 0)
                builder = builder.delete(builder.length() - 2, builder.length());
            builder.append(" }]");

            return builder.toString();
        }

        /**
         * Returns null for reply and server push types, except ClientActivateReply.
         */
        public String getPath() { return getProtocolPath(); }

        protected abstract byte[] toBodyBytes();
        protected abstract String getProtocolPath();
    }
    /**
     * First message a client sends, before it has a client number. It carries the client's Cuid,
     * its sync type and a JSON string describing the runtime environment.
     */
    public static final class ClientCreate extends Request {
        /**
         * JVM system property keys copied into sysInfo. Each becomes a JSON key with dots turned
         * into underscores, e.g. os.name becomes os_name.
         */
        private static final String[] deviceInfo = {
                "os.name",
                "os.version",
                "os.arch",
                "user.country",
                "user.language",
                "java.version"
        };

        public final Cuid cuid;
        public final byte syncType;
        public final String sysInfo;

        /**
         * Takes sysInfo as given. fromBytes uses this constructor, so a decoded message keeps the
         * sender's JSON rather than the local machine's.
         */
        public ClientCreate(Cuid cuid, byte syncType, String sysInfo) {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            this.sysInfo = sysInfo;
        }

        /**
         * Builds sysInfo from the local JVM properties and Config, so the value depends on the
         * machine this runs on.
         */
        public ClientCreate(Cuid cuid, byte syncType) {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;

            // Init the device information part of sysInfo.
            JsonObject json = new JsonObject();
            for(String key : deviceInfo) {
                json.addProperty(key.replace(".", "_"), System.getProperty(key));
            }

            // Kaleido information
            json.addProperty("kaleido_library", Config.getLibrary());
            json.addProperty("kaleido_library_version", Config.getSdkVersion());
            json.addProperty("kaleido_protocol_version", Config.getProtocolVersion());
            json.addProperty("java_init_class", KaleidoManager.getInitializedClassName());

            sysInfo = json.toString();
        }

        /**
         * Takes no client number; the constructor's Integer.MIN_VALUE is replaced when decode
         * copies the received header.
         */
        static ClientCreate fromBytes(byte[] bytes) {
            Deserializer d= DeserializerBuilder.getDefault(bytes);
            return new ClientCreate(
                    d.readCuid(),
                    d.readByte(),
                    d.readString()
            );
        }

        @Override
        protected byte[] toBodyBytes() {
            // The write order cuid, syncType, sysInfo must match the reads in fromBytes.
            Serializer s = SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(sysInfo);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_CREATE;
        }
    }
    /**
     * Activates an existing client number, sending the Cuid, sync type and owner Dtuid in that
     * order; fromBytes reads them back in the same order.
     */
    public static final class ClientActivate extends Request {
        public final Cuid cuid;
        public final byte syncType;
        public final Dtuid owner;

        public ClientActivate(int clientNum, Cuid cuid, byte syncType, Dtuid owner) {
            super(CLIENT_ACTIVATE, clientNum);
            this.cuid = cuid;
            this.syncType = syncType;
            this.owner = owner;
        }

        static ClientActivate fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            return new ClientActivate(
                    clientNum,
                    d.readCuid(),
                    d.readByte(),
                    d.readDtuid()
            );
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(owner);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_ACTIVATE;
        }
    }
    /**
     * Carries only the header. The body is whatever an empty Serializer produces, and fromBytes
     * ignores the body bytes.
     */
    public static final class ClientInactivate extends Request {

        public ClientInactivate(int clientNum) {
            super(CLIENT_INACTIVATE, clientNum);
        }

        static ClientInactivate fromBytes(int clientNum, byte[] bytes) {
            return new ClientInactivate(clientNum);
        }

        @Override
        protected byte[] toBodyBytes() {
            return SerializerBuilder.getDefault().finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_INACTIVATE;
        }
    }
    public static final class ClientUserQuery extends Request {
        public final String userId;
        public final boolean makeIfNotExist;

        public ClientUserQuery(int clientNum, String userId, boolean makeIfNotExist) {
            super(CLIENT_USER_QUERY, clientNum);
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;
        }

        /**
         * makeIfNotExist is read only if bytes remain, so a body holding just the userId decodes
         * with false.
         */
        static ClientUserQuery fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            return new ClientUserQuery(
                    clientNum,
                    d.readString(),
                    d.hasMore() ? d.readBoolean() : false
            );
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(userId);
            s.write(makeIfNotExist);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_USER_QUERY;
        }
    }
    /**
     * The body is pushPullId, a pack count, then each OpQueuePack's own bytes written as a byte
     * array. fromBytes reads the count and then that many arrays, so the count and the packs must
     * stay in step.
     */
    public static final class ClientPushPull extends Request {

        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        public ClientPushPull(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks) {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Wraps one pack in a new ArrayList; separateRequests builds one of these per pack.
         */
        public ClientPushPull(int clientNum, int pushPullId, OpQueuePack opqp) {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = new ArrayList<>();
            opQueuePacks.add(opqp);
        }

        static ClientPushPull fromBytes(int clientNum, byte[] bytes) {

            Deserializer d = DeserializerBuilder.getDefault(bytes);
            int pushPullId = d.readInt();
            int size = d.readInt();

            List<OpQueuePack> opQueuePacks = new ArrayList<>();
            // A count of 0 or below gives an empty list.
            for (int i = 0; i < size; i++) {
                opQueuePacks.add(OpQueuePack.fromBytes(d.readByteArray()));
            }

            return new ClientPushPull(clientNum, pushPullId, opQueuePacks);
        }

        /**
         * True as soon as any pack has queued operations or a create or delete bit set. An empty
         * pack list, or packs with none of these, give false.
         */
        public boolean requireLock() {
            boolean required = false;
            for (OpQueuePack opqp : opQueuePacks) {
                if (opqp.getOpQueue().size() > 0 || opqp.hasCreateBit() || opqp.hasDeleteBit()) {
                    required = true;
                    break;
                }
            }
            return required;
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(pushPullId);
            s.write(opQueuePacks.size());
            for (OpQueuePack opqp : opQueuePacks)
                s.write(opqp.toBytes());
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_PUSHPULL;
        }

        /**
         * Gives one entry per distinct Dtuid; if two packs share a Dtuid, the later pack's
         * checkpoint replaces the earlier one.
         */
        public Map<Dtuid, CheckPoint> getCheckPoints() {
            Map<Dtuid, CheckPoint> map = new HashMap<>();
            for (OpQueuePack opqp : opQueuePacks) {
                map.put(opqp.getDtuid(), opqp.getCheckPoint());
            }
            return map;
        }

        // Splits into one request per pack, keyed by the pack's dtuid
        public Map<String, ClientPushPull> separateRequests() {
            // Packs whose dtuid strings are equal collapse to the last one. Each piece repeats
            // this request's client number and pushPullId but gets a freshly built header, so its
            // requestLen is 0.
            Map<String, ClientPushPull> map = new HashMap<>();

            for (OpQueuePack pack : opQueuePacks) {
                map.put(pack.getDtuid().toString(), new ClientPushPull(this.getClientNum(), this.pushPullId, pack));
            }

            return map;
        }
    }
    /**
     * Server answer to ClientCreate: a result code from CODES, a creation time and the owner
     * Dtuid.
     */
    public static final class ClientCreateReply extends Request {

        public static class CODES {
            public static final byte OK                                         = 1;
            public static final byte ERR_INVALID_SYNCAGENT                      = -101;
            public static final byte ERR_NOT_MATCHED_AUTHENTICATION             = -102;

        }

        public final byte code;
        public final long createTime;
        public final Dtuid owner;

        public ClientCreateReply(int clientNum, byte code, long createTime, Dtuid owner) {
            super(PROTOCOL_VERSION, CLIENT_CREATE_REPLY, clientNum);
            this.code = code;
            this.createTime = createTime;
            this.owner = owner;
        }

        /**
         * owner is read only if bytes remain after createTime, so a body that ends there decodes
         * with a null owner.
         */
        static ClientCreateReply fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            byte code = d.readByte();
            long createTime = d.readLong();
            Dtuid owner = null;
            if (d.hasMore()) {
                owner = d.readDtuid();
            }
            return new ClientCreateReply(clientNum, code, createTime, owner);

        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            s.write(createTime);
            // A null owner is written as Dtuid.nullOne, so the encoded body always has an owner
            // field. A decoded copy then holds whatever readDtuid returns for it, not null.
            if (owner != null) {
                s.write(owner);
            }else{
                s.write(Dtuid.nullOne);
            }
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
    /**
     * Carries only a result code from CODES.
     */
    public static final class ClientActivateReply extends Request {

        public static final class CODES {
            public static final byte OK                     = 1;
            public static final byte ERR_INVALID_SYNCAGENT  = -1;
            public static final byte ERR_INVALID_CUID       = -2;
            public static final byte ERR_NOT_MATCHED_CUID   = -3;
            public static final byte ERR_NOT_MATCHED_OWNER  = -4;
        }

        public final byte code;

        public ClientActivateReply(int clientNum, byte code) {
            super(PROTOCOL_VERSION, CLIENT_ACTIVATE_REPLY, clientNum);
            this.code = code;
        }

        static ClientActivateReply fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            return new ClientActivateReply(clientNum, d.readByte());
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            // Unlike the other reply types, returns the activation path rather than null.
            return PATH_CLIENT_ACTIVATE;
        }
    }
    /**
     * Uses the same body layout as ClientPushPull: pushPullId, pack count, then each pack as a
     * byte array.
     */
    public static final class ClientPushPullReply extends Request {
        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        public ClientPushPullReply(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks) {
            super(PROTOCOL_VERSION, CLIENT_PUSHPULL_REPLY, clientNum);
            this.pushPullId   = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        public ClientPushPullReply(int clientNum, int pushPullId, OpQueuePack opQueuePack) {
            // The double-brace initializer builds an anonymous ArrayList subclass holding just
            // this pack.
            this(clientNum, pushPullId, new ArrayList<OpQueuePack>() {{ add(opQueuePack); }});
        }

        static ClientPushPullReply fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            int pushPullId = d.readInt();
            int size = d.readInt();
            
            List<OpQueuePack> packs = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                packs.add(OpQueuePack.fromBytes(d.readByteArray()));
            }
            
            return new ClientPushPullReply(clientNum, pushPullId, packs);
        }

        /**
         * Joins the packs of every queued reply, in queue order, into one reply that uses the
         * given clientNum and pushPullId rather than any reply's own. The queue is only iterated,
         * not drained. ConcurrentLinkedQueue's iterator is weakly consistent, so replies added
         * during the loop may or may not be included. An empty queue gives a reply with no packs.
         */
        public static ClientPushPullReply unite(ConcurrentLinkedQueue<ClientPushPullReply> replies, int clientNum, int pushPullId) {

            List<OpQueuePack> opQueuePacks = new ArrayList<>();

            for (ClientPushPullReply cppr : replies) {
                for (OpQueuePack pack : cppr.opQueuePacks) {
                    opQueuePacks.add(pack);
                }
            }

            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(pushPullId);
            s.write(opQueuePacks.size());
            for (OpQueuePack pack : opQueuePacks)
                s.write(pack.toBytes());
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
    /**
     * The body is the user's Dtuid followed by the userId string, read back in the same order.
     */
    public static final class ClientUserQueryReply extends Request {

        public final Dtuid uid;
        public final String userId;

        public ClientUserQueryReply(int clientNum, Dtuid uid, String userId) {
            super(PROTOCOL_VERSION, CLIENT_USER_QUERY_REPLY, clientNum);
            this.uid = uid;
            this.userId = userId;
        }

        static ClientUserQueryReply fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            Dtuid uid = d.readDtuid();
            String userId = d.readString();
            return new ClientUserQueryReply(clientNum, uid, userId);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(uid);
            s.write(userId);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
    /**
     * Server answer holding a status code, URL, auth string and web hook id. The fields are
     * private with getters, and toString reaches them through setAccessible.
     */
    public static final class SessionIOUrlReply extends Request {
        @SuppressWarnings("WeakerAccess")
        public static final class CODES {
            /**
             * The int constant 200 fits in a short, so the compile-time constant narrows without a
             * cast.
             */
            public static final short OK                                      = HTTP_CODES.OK;
            public static final short ERR_FAILURE                             = -1;
        }

        private short code;
        private String url;
        private String auth;
        private String webHookId;

        public SessionIOUrlReply(int clientNum, short code, String url, String auth, String webHookId) {
            super(PROTOCOL_VERSION, SESSION_IO_URL_REPLY, clientNum);

            this.code = code;
            this.url = url;
            this.auth = auth;
            this.webHookId = webHookId;
        }

        public short getCode() { return code; }
        public String getUrl() { return url; }
        public String getAuth() { return auth; }
        public String getWebHookId() { return webHookId; }

        static SessionIOUrlReply fromBytes(int clientNum, byte[] bytes) {

            short code;
            String url;
            String auth;
            String webHookId;

            Deserializer d = DeserializerBuilder.getDefault(bytes);
            // The read order code, url, auth, webHookId mirrors toBodyBytes. The code is a short,
            // unlike the byte codes of the other replies.
            code = d.readShort();
            url = d.readString();
            auth = d.readString();
            webHookId = d.readString();

            return new SessionIOUrlReply(clientNum, code, url, auth, webHookId);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            s.write(url);
            s.write(auth);
            s.write(webHookId);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
    /**
     * Asks for a session URL with an empty body; fromBytes ignores the bytes and keeps only the
     * client number.
     */
    public static final class SessionIOUrlRequest extends Request {

        static SessionIOUrlRequest fromBytes(int clientNum, byte[] bytes) {
            return new SessionIOUrlRequest(clientNum);
        }

        public SessionIOUrlRequest(int clientNum) {
            super(SESSION_IO_URL_REQUEST, clientNum);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = SerializerBuilder.getDefault();
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_SESSION_IO_URL_REQUEST;
        }
    }
    /**
     * Server-initiated delivery of packs. The body is a pack count followed by each pack as a byte
     * array, without the pushPullId that push-pull messages carry.
     */
    public static final class ServerPushOnly extends Request {
        /**
         * A List, read and written in order by toBodyBytes and fromBytes.
         */
        public final List<OpQueuePack> opQueuePackMap;

        // To decode binary
        public ServerPushOnly(int clientNum, List<OpQueuePack> opQueuePacks) {
            super(PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = opQueuePacks;
        }

        // Starts with an empty pack list
        public ServerPushOnly(int clientNum) {
            super(PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = new ArrayList<>();
        }

        static ServerPushOnly fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);

            int size = d.readInt();
            List<OpQueuePack> opQueuePacks = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                opQueuePacks.add(OpQueuePack.fromBytes(d.readByteArray()));
            }

            return new ServerPushOnly(clientNum, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes() {

            Serializer s = SerializerBuilder.getDefault();
            s.write(opQueuePackMap.size());
            for (OpQueuePack pack : opQueuePackMap)
                s.write(pack.toBytes());
            return s.finish();
        }

        /**
         * Encodes the whole framed message from toBytes, header included, not just the body.
         */
        public String encodeBase64() {
            // Convert the request to a string via base64 encoding
            return Base64.encodeBase64String(toBytes());
        }

        /**
         * Only turns text into bytes; building a request from them is a separate call.
         */
        public static byte[] decodeBase64(String encoded) {
            return PubBase64.decode(encoded);
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
}
