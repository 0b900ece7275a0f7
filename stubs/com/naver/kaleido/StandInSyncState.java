package com.naver.kaleido;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.websocket.api.Session;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientActivateReply;
import com.naver.kaleido.PrivProtocol.ClientCreate;
import com.naver.kaleido.PrivProtocol.ClientCreateReply;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.PrivProtocol.ClientUserQuery;
import com.naver.kaleido.PrivProtocol.ClientUserQueryReply;
import com.naver.kaleido.PrivProtocol.HTTP_CODES;
import com.naver.kaleido.PrivProtocol.Request;
import com.naver.kaleido.PrivProtocol.ServerPushOnly;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Stand-in for the Kaleido sync server, which can't be had: what the stand-in server keeps in
 * memory and how it answers each request. It numbers clients, keeps users per service, stores the
 * operations of each data type per workspace (raw, as the clients encoded them) and, on push-pull,
 * accepts a client's new operations and returns the others'. One lock guards everything.
 */
final class StandInSyncState {
    static final String SERVICE_ID = "X-KALEIDO-service-id";
    static final String AUTH_TYPE = "X-KALEIDO-auth-type";
    static final String USER_ID = "X-KALEIDO-user-id";

    private static final byte SYNC_REALTIME = 1;
    private static final byte SYNC_MANUAL = 2;

    static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Client {
        final int num;
        final Cuid cuid;
        final Dtuid owner;
        final long createTime = System.currentTimeMillis();
        boolean active;

        Client(int num, Cuid cuid, Dtuid owner) {
            this.num = num;
            this.cuid = cuid;
            this.owner = owner;
        }
    }

    /** A data type on the server: its log of raw operations and who pushed each. */
    private static final class Datatype {
        final Dtuid dtuid;
        final String key;
        final byte type;
        final short epoch;
        final byte[] typeSpec;
        final List<byte[]> log = new ArrayList<>();
        final List<Integer> pushedBy = new ArrayList<>();
        final Map<Integer, Integer> lastCseq = new HashMap<>();
        final Map<Integer, Integer> sentSseq = new HashMap<>();
        final Set<Integer> subscribers = new LinkedHashSet<>();
        final int creator;
        Integer deletedBy;

        Datatype(Pack p, int creator) {
            this.dtuid = p.dtuid;
            this.key = p.key;
            this.type = p.type;
            this.epoch = p.epoch;
            this.typeSpec = p.typeSpec;
            this.creator = creator;
        }

        int cseqOf(int clientNum) {
            Integer cseq = lastCseq.get(clientNum);
            return cseq == null ? Integer.MIN_VALUE : cseq;
        }

        /** Appends the ops not yet accepted from the client; a resent op is skipped. */
        void accept(Pack p, int clientNum) {
            for (byte[] op : p.ops) {
                int seq = seqOf(op);
                if (seq > cseqOf(clientNum)) {
                    log.add(op);
                    pushedBy.add(clientNum);
                    lastCseq.put(clientNum, seq);
                }
            }
        }

        /** The ops after position from, without those of the client when onlyOthers. */
        OpQueue opsFrom(long from, int clientNum, boolean onlyOthers) {
            OpQueue q = new OpQueue();
            for (int i = (int) Math.max(from, 0); i < log.size(); i++) {
                if (!onlyOthers || pushedBy.get(i) != clientNum) {
                    q.append(new RawOperation(log.get(i)));
                }
            }
            return q;
        }

        /** A reply pack for the client, remembering how far the client has been told. */
        OpQueuePack pack(byte summary, int clientNum, OpQueue ops) {
            sentSseq.put(clientNum, log.size());
            return new OpQueuePack(dtuid, key, type, epoch, ops, new CheckPoint(log.size(), cseqOf(clientNum)),
                    summary, typeSpec == null ? null : FullDataTypeSpec.fromBytes(typeSpec));
        }
    }

    private static final class Workspace {
        final Map<String, Datatype> liveByKey = new HashMap<>();
        final Map<Dtuid, Datatype> byDtuid = new HashMap<>();
    }

    /** An OpQueuePack as sent by a client, with its operations kept as raw bytes. */
    private static final class Pack {
        byte summary;
        Dtuid dtuid;
        byte type;
        short epoch;
        long sseq;
        int cseq;
        final List<byte[]> ops = new ArrayList<>();
        String key = "";
        byte[] typeSpec;

        /** Mirrors OpQueuePack.toBytes without decoding the operations. */
        static Pack fromBytes(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            Pack p = new Pack();
            p.summary = d.readByte();
            p.dtuid = d.readDtuid();
            p.type = d.readByte();
            p.epoch = d.readShort();
            p.sseq = d.readLong();
            p.cseq = d.readInt();
            Deserializer q = DeserializerBuilder.getDefault(d.readByteArray());
            while (q.hasMore()) {
                p.ops.add(q.readByteArray());
            }
            if (d.hasMore()) {
                p.key = d.readString();
                p.typeSpec = d.readByteArray();
            }
            return p;
        }

        boolean has(byte bit) {
            return (summary & bit) != 0;
        }
    }

    /** An operation relayed as the bytes its client encoded; only toBytes is ever called. */
    static final class RawOperation extends Operation {
        private final byte[] raw;

        RawOperation(byte[] raw) {
            super(OperationType.fromCode(raw.length > 0 ? DeserializerBuilder.getDefault(raw).readByte() : 0));
            this.raw = raw;
        }

        @Override
        public byte[] toBytes() {
            return raw;
        }

        @Override
        byte[] getSnapshot() {
            return raw;
        }

        @Override
        void setSnapshot(byte[] bytes) {
        }

        @Override
        String toStringOfParams() {
            return "raw";
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            return null;
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
            return null;
        }
    }

    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<Cuid, Client> clientsByCuid = new HashMap<>();
    private final Map<String, Map<String, Dtuid>> usersByService = new HashMap<>();
    private final Map<String, Dtuid> masterByService = new HashMap<>();
    private final Map<String, Workspace> workspaces = new HashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private int lastClientNum = 0;

    static int seqOf(byte[] op) {
        Deserializer d = DeserializerBuilder.getDefault(op);
        d.readByte();
        d.readByte();
        return OperationId.fromBytes(d.readByteArray()).getSeq();
    }

    /** Answers one request of an authenticated caller: 400 when it can't be read. */
    synchronized Answer handle(String workspace, StandInSyncServer.HeaderSource headers, byte[] bytes) {
        try {
            RequestHeader header = RequestHeader.decode(bytes);
            if (header.getProtocolVersion() != Request.PROTOCOL_VERSION) {
                return new Answer(HTTP_CODES.ERR_BAD_REQUEST, null);
            }
            switch (header.requestNum) {
                case Request.CLIENT_CREATE:
                    return create((ClientCreate) Request.decode(bytes), headers);
                case Request.CLIENT_ACTIVATE:
                    return activate((ClientActivate) Request.decode(bytes), headers);
                case Request.CLIENT_INACTIVATE:
                    return inactivate(header.clientNum);
                case Request.CLIENT_PUSHPULL:
                    return pushPull(workspace, header.clientNum, Arrays.copyOfRange(bytes, RequestHeader.SIZE, bytes.length));
                case Request.CLIENT_USER_QUERY:
                    return queryUser((ClientUserQuery) Request.decode(bytes), headers);
                default:
                    return new Answer(HTTP_CODES.ERR_BAD_REQUEST, null);
            }
        } catch (Exception e) {
            StandInSyncServer.log.warn("cannot read a request: {}", e.toString());
            return new Answer(HTTP_CODES.ERR_BAD_REQUEST, null);
        }
    }

    private static Answer ok(Request reply) {
        return new Answer(HTTP_CODES.OK, reply.toBytes());
    }

    /** The user the caller authenticates as; a new one for each anonymous client. */
    private Dtuid ownerOf(StandInSyncServer.HeaderSource headers) {
        String service = headers.get(SERVICE_ID);
        String type = headers.get(AUTH_TYPE);
        if ("MASTER".equals(type)) {
            Dtuid master = masterByService.get(service);
            if (master == null) {
                masterByService.put(service, master = new Dtuid());
            }
            return master;
        } else if ("NORMAL".equals(type)) {
            return userOf(service, headers.get(USER_ID), true);
        }
        return new Dtuid();
    }

    private static boolean isAnonymous(StandInSyncServer.HeaderSource headers) {
        String type = headers.get(AUTH_TYPE);
        return !"MASTER".equals(type) && !"NORMAL".equals(type);
    }

    private Dtuid userOf(String service, String userId, boolean make) {
        Map<String, Dtuid> users = usersByService.get(service);
        if (users == null) {
            usersByService.put(service, users = new HashMap<>());
        }
        Dtuid uid = users.get(userId);
        if (uid == null && make) {
            users.put(userId, uid = new Dtuid());
        }
        return uid;
    }

    private static boolean isValidSyncType(byte syncType) {
        return syncType == SYNC_REALTIME || syncType == SYNC_MANUAL;
    }

    private Answer create(ClientCreate req, StandInSyncServer.HeaderSource headers) {
        if (!isValidSyncType(req.syncType)) {
            return ok(new ClientCreateReply(Integer.MIN_VALUE, ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT, 0, null));
        }
        Client client = clientsByCuid.get(req.cuid);
        if (client == null) {
            client = new Client(++lastClientNum, req.cuid, ownerOf(headers));
            clients.put(client.num, client);
            clientsByCuid.put(client.cuid, client);
        } else if (!isAnonymous(headers) && !client.owner.equals(ownerOf(headers))) {
            return ok(new ClientCreateReply(Integer.MIN_VALUE,
                    ClientCreateReply.CODES.ERR_NOT_MATCHED_AUTHENTICATION, 0, null));
        }
        StandInSyncServer.log.info("client #{} created for {}", client.num, client.owner);
        return ok(new ClientCreateReply(client.num, ClientCreateReply.CODES.OK, client.createTime, client.owner));
    }

    private Answer activate(ClientActivate req, StandInSyncServer.HeaderSource headers) {
        Client client = clients.get(req.getClientNum());
        byte code;
        if (!isValidSyncType(req.syncType)) {
            code = ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT;
        } else if (client == null) {
            code = ClientActivateReply.CODES.ERR_INVALID_CUID;
        } else if (!client.cuid.equals(req.cuid)) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID;
        } else if (!client.owner.equals(req.owner)
                || (!isAnonymous(headers) && !client.owner.equals(ownerOf(headers)))) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER;
        } else {
            client.active = true;
            code = ClientActivateReply.CODES.OK;
        }
        return ok(new ClientActivateReply(req.getClientNum(), code));
    }

    /** Answers with an empty body: the protocol has no inactivate reply. */
    private Answer inactivate(int clientNum) {
        Client client = clients.get(clientNum);
        if (client == null) {
            return new Answer(HTTP_CODES.ERR_INVALID_CLIENT_NUM, null);
        }
        client.active = false;
        return new Answer(HTTP_CODES.OK, new byte[0]);
    }

    private Answer queryUser(ClientUserQuery req, StandInSyncServer.HeaderSource headers) {
        Dtuid uid = userOf(headers.get(SERVICE_ID), req.userId, req.makeIfNotExist);
        if (uid == null) {
            return new Answer(HTTP_CODES.ERR_USER_NOT_FOUND, null);
        }
        return ok(new ClientUserQueryReply(req.getClientNum(), uid, req.userId));
    }

    /**
     * Body: int pushPullId, int n, n packs. The reply has one pack for every pack received, and one
     * more for every other data type of the client whose log has grown since it was last told.
     */
    private Answer pushPull(String workspaceKey, int clientNum, byte[] body) {
        if (!clients.containsKey(clientNum)) {
            return new Answer(HTTP_CODES.ERR_INVALID_CLIENT_NUM, null);
        }
        Workspace ws = workspaces.get(workspaceKey);
        if (ws == null) {
            workspaces.put(workspaceKey, ws = new Workspace());
        }
        Deserializer d = DeserializerBuilder.getDefault(body);
        int pushPullId = d.readInt();
        int size = d.readInt();
        Map<Datatype, Integer> sizes = new HashMap<>();
        for (Datatype dt : ws.byDtuid.values()) {
            sizes.put(dt, dt.log.size());
        }
        List<OpQueuePack> replies = new ArrayList<>();
        Set<Dtuid> answered = new HashSet<>();
        for (int i = 0; i < size; i++) {
            OpQueuePack reply = pushPullPack(ws, clientNum, Pack.fromBytes(d.readByteArray()));
            replies.add(reply);
            answered.add(reply.getDtuid());
        }
        for (Datatype dt : ws.byDtuid.values()) {
            // what the client subscribes to but did not send: the others' new operations
            Integer sent = dt.sentSseq.get(clientNum);
            if (dt.subscribers.contains(clientNum) && !answered.contains(dt.dtuid)
                    && (sent == null || sent < dt.log.size())) {
                replies.add(dt.pack(OpQueuePack.BIT_NORMAL, clientNum,
                        dt.opsFrom(sent == null ? 0 : sent, clientNum, true)));
            }
            Integer before = sizes.get(dt);
            if (dt.log.size() > (before == null ? 0 : before)) {
                notifySubscribers(dt, clientNum);
            }
        }
        return ok(new ClientPushPullReply(clientNum, pushPullId, replies));
    }

    /**
     * The reply to one pack, by the summary bits the client sets for each state of the data type
     * (PrivKaleidoData.getMetaState): ATTACH is tried before CREATE, and CREATE with DELETE before
     * CREATE alone.
     */
    private OpQueuePack pushPullPack(Workspace ws, int clientNum, Pack p) {
        if (p.has(OpQueuePack.BIT_ATTACH)) {
            Datatype dt = ws.liveByKey.get(p.key);
            if (dt != null) {
                if (dt.type != p.type) {
                    return error(p, FullDataResult.ERR_ATTACH_WRONG_TYPE);
                }
                // the client takes over the server's Dtuid and replays every operation, its own too;
                // the operations of attachOrCreate are not applied
                dt.subscribers.add(clientNum);
                return dt.pack(OpQueuePack.BIT_ATTACH, clientNum, dt.opsFrom(p.sseq, clientNum, false));
            } else if (!p.has(OpQueuePack.BIT_CREATE)) {
                return error(p, FullDataResult.ERR_NOT_EXIST);
            }
        }
        Datatype dt = ws.byDtuid.get(p.dtuid);
        if (p.has(OpQueuePack.BIT_CREATE) && (dt == null || dt.creator != clientNum || !dt.key.equals(p.key))) {
            if (dt != null) {
                return error(p, FullDataResult.ERR_CREATE_DUPLICATE_DTUID);
            } else if (p.has(OpQueuePack.BIT_DELETE)) {
                // created and deleted before any sync: nothing to store
                return new OpQueuePack(p.dtuid, p.key, p.type, p.epoch, new OpQueue(),
                        new CheckPoint(p.sseq, p.cseq), OpQueuePack.BIT_DELETE, null);
            } else if (ws.liveByKey.containsKey(p.key)) {
                return error(p, FullDataResult.ERR_CREATE_KEY_USED);
            }
            dt = new Datatype(p, clientNum);
            ws.byDtuid.put(dt.dtuid, dt);
            ws.liveByKey.put(dt.key, dt);
            dt.subscribers.add(clientNum);
            dt.accept(p, clientNum);
            return dt.pack(OpQueuePack.BIT_NORMAL, clientNum, dt.opsFrom(p.sseq, clientNum, true));
        }
        if (dt == null) {
            return error(p, FullDataResult.ERR_NOT_EXIST);
        }
        if (dt.deletedBy != null) {
            // deleted by another client: the DELETE operation among the returned ones tells it
            byte summary = dt.deletedBy == clientNum ? OpQueuePack.BIT_DELETE : OpQueuePack.BIT_NORMAL;
            return dt.pack(summary, clientNum, dt.opsFrom(p.sseq, clientNum, true));
        }
        dt.accept(p, clientNum);
        byte summary = OpQueuePack.BIT_NORMAL;
        if (p.has(OpQueuePack.BIT_DELETE)) {
            dt.deletedBy = clientNum;
            ws.liveByKey.remove(dt.key);
            summary = OpQueuePack.BIT_DELETE;
        } else if (p.has(OpQueuePack.BIT_DETACH)) {
            dt.subscribers.remove(clientNum);
            summary = OpQueuePack.BIT_DETACH;
        } else {
            dt.subscribers.add(clientNum);
        }
        return dt.pack(summary, clientNum, dt.opsFrom(p.sseq, clientNum, true));
    }

    private static OpQueuePack error(Pack p, FullDataResult result) {
        OpQueue ops = new OpQueue();
        ops.append(new ErrorOperation(result));
        return new OpQueuePack(p.dtuid, p.key, p.type, p.epoch, ops, new CheckPoint(p.sseq, p.cseq),
                OpQueuePack.BIT_ERROR, p.typeSpec == null ? null : FullDataTypeSpec.fromBytes(p.typeSpec));
    }

    /** Tells the other subscribers with a push connection that the data type's log has grown. */
    private void notifySubscribers(Datatype dt, int pusher) {
        for (int subscriber : dt.subscribers) {
            if (subscriber != pusher) {
                push(subscriber, Collections.singletonList(notice(dt, subscriber)));
            }
        }
    }

    private static OpQueuePack notice(Datatype dt, int subscriber) {
        return new OpQueuePack(dt.dtuid, "", dt.type, dt.epoch, new OpQueue(),
                new CheckPoint(dt.log.size(), dt.cseqOf(subscriber)));
    }

    /** Pushes to an active client only, on its open push connection. */
    private void push(int clientNum, List<OpQueuePack> packs) {
        Session session = sessions.get(clientNum);
        Client client = clients.get(clientNum);
        if (session != null && session.isOpen() && client != null && client.active && !packs.isEmpty()) {
            session.getRemote().sendBytesByFuture(ByteBuffer.wrap(new ServerPushOnly(clientNum, packs).toBytes()));
        }
    }

    /** Keeps the client's push connection and tells it at once what it has missed in the workspace. */
    synchronized void addSession(int clientNum, String workspaceKey, Session session) {
        sessions.put(clientNum, session);
        Workspace ws = workspaces.get(workspaceKey);
        List<OpQueuePack> missed = new ArrayList<>();
        for (Datatype dt : ws == null ? Collections.<Datatype>emptyList() : ws.byDtuid.values()) {
            Integer sent = dt.sentSseq.get(clientNum);
            if (dt.subscribers.contains(clientNum) && (sent == null || sent < dt.log.size())) {
                missed.add(notice(dt, clientNum));
            }
        }
        push(clientNum, missed);
    }

    synchronized void removeSession(int clientNum, Session session) {
        if (sessions.get(clientNum) == session) {
            sessions.remove(clientNum);
        }
    }
}
