/*
 * Checks that protocol messages, operations and generic values keep their contents when encoded to
 * bytes and decoded back. roundTrip compares the class and the shared header fields, then hands
 * the decoded object back typed by the caller's assignment, so each test asserts that message's
 * own fields. packWithOperations builds the operation pack that the push-pull and server-push
 * messages carry, and assertSamePacks compares packs more deeply than list equality does. The
 * later tests cover property operations whose owner is null, the operation and state forms of
 * DataProperty, and a sequence of generic values of different types written to a single
 * serializer.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientActivateReply;
import com.naver.kaleido.PrivProtocol.ClientCreate;
import com.naver.kaleido.PrivProtocol.ClientCreateReply;
import com.naver.kaleido.PrivProtocol.ClientInactivate;
import com.naver.kaleido.PrivProtocol.ClientPushPull;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.PrivProtocol.ClientUserQuery;
import com.naver.kaleido.PrivProtocol.ClientUserQueryReply;
import com.naver.kaleido.PrivProtocol.Request;
import com.naver.kaleido.PrivProtocol.ServerPushOnly;
import com.naver.kaleido.PrivProtocol.SessionIOUrlReply;
import com.naver.kaleido.PrivProtocol.SessionIOUrlRequest;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import org.junit.Test;

public class ProtocolTest {

    /**
     * T is erased inside this method, so a decoded message of the wrong class is reported by the
     * class assertion below rather than by a cast failure in the caller.
     */
    private static <T extends Request> T roundTrip(Request request) {
        T decoded = Request.decode(request.toBytes());
        assertEquals(request.getClass(), decoded.getClass());
        assertEquals(request.getRequestNum(), decoded.getRequestNum());
        assertEquals(request.getClientNum(), decoded.getClientNum());
        assertEquals(request.getVersionNum(), decoded.getVersionNum());
        return decoded;
    }

    // A pack as a client pushes it when it creates a hash map: a put and a pull-size change.
    private static OpQueuePack packWithOperations() {
        OpQueue queue = new OpQueue();
        Operation put = new KaleidoHashMap.PutOperation("k", 42);
        // The first OperationId argument matches the -5 passed to the pack below.
        put.setOpId(new OperationId((short) -5, 7L, 3, 1));
        queue.append(put);
        // A property operation carrying the custom MaxPullSize value as a string.
        Operation pullSize = PropertyOperation.createForCustom("MaxPullSize", "100");
        pullSize.setOpId(new OperationId((short) -5, 8L, 3, 2));
        queue.append(pullSize);
        // The type spec takes String and Integer, the classes of the put's key "k" and value 42,
        // and BIT_CREATE marks the pack as a creation.
        return new OpQueuePack(new Dtuid(), "map", PrivDataType.FullDataType.HASHMAP.code, (short) -5, queue,
                new CheckPoint(300L, Integer.MIN_VALUE + 2), OpQueuePack.BIT_CREATE,
                new FullDataTypeSpec(String.class, Integer.class));
    }

    private static void assertSamePacks(List<OpQueuePack> expected, List<OpQueuePack> actual) {
        // Besides list equality, the type spec and each operation's toString are compared, so a
        // field lost in decoding is caught even if pack equality does not look at it.
        assertEquals(expected, actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getTypeSpec(), actual.get(i).getTypeSpec());
            List<Operation> ops = expected.get(i).getOperations();
            for (int j = 0; j < ops.size(); j++) {
                assertEquals(ops.get(j).toString(), actual.get(i).getOperations().get(j).toString());
            }
        }
    }

    @Test
    public void requestsSurviveEncoding() {
        Cuid cuid = new Cuid();
        Dtuid owner = new Dtuid();

        // The system info is a JSON string and must come back unchanged, byte for byte.
        ClientCreate create = roundTrip(new ClientCreate(cuid, (byte) 2, "{\"os_name\":\"Linux\"}"));
        assertEquals(cuid, create.cuid);
        assertEquals(2, create.syncType);
        assertEquals("{\"os_name\":\"Linux\"}", create.sysInfo);

        ClientActivate activate = roundTrip(new ClientActivate(11, cuid, (byte) 1, owner));
        assertEquals(cuid, activate.cuid);
        assertEquals(1, activate.syncType);
        assertEquals(owner, activate.owner);

        roundTrip(new ClientInactivate(11));
        roundTrip(new SessionIOUrlRequest(11));

        ClientUserQuery query = roundTrip(new ClientUserQuery(11, "user-1", true));
        assertEquals("user-1", query.userId);
        assertTrue(query.makeIfNotExist);

        OpQueuePack pack = packWithOperations();
        // A negative pushPullId, -9, must come back as -9.
        ClientPushPull pushPull = roundTrip(new ClientPushPull(11, -9, pack));
        assertEquals(-9, pushPull.pushPullId);
        assertSamePacks(Collections.singletonList(pack), pushPull.opQueuePacks);

        // a body of another protocol version is refused
        byte[] bytes = new ClientInactivate(11).toBytes();
        bytes[1]++;
        // decode gives null for such a body instead of throwing.
        assertNull(Request.decode(bytes));
    }

    @Test
    public void repliesSurviveEncoding() {
        Dtuid uid = new Dtuid();

        ClientCreateReply create = roundTrip(new ClientCreateReply(12, ClientCreateReply.CODES.OK, 1234567890123L, uid));
        assertEquals(ClientCreateReply.CODES.OK, create.code);
        assertEquals(1234567890123L, create.createTime);
        assertEquals(uid, create.owner);
        // A null owner does not come back as null but decodes to Dtuid.nullOne.
        assertEquals(Dtuid.nullOne, ((ClientCreateReply) roundTrip(new ClientCreateReply(12, (byte) -102, 0L, null))).owner);

        ClientActivateReply activate = roundTrip(new ClientActivateReply(12, ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER));
        assertEquals(ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER, activate.code);

        ClientUserQueryReply query = roundTrip(new ClientUserQueryReply(12, uid, "user-1"));
        assertEquals(uid, query.uid);
        assertEquals("user-1", query.userId);

        SessionIOUrlReply url = roundTrip(new SessionIOUrlReply(12, SessionIOUrlReply.CODES.OK, "ws://127.0.0.1/io", "token", null));
        assertEquals(SessionIOUrlReply.CODES.OK, url.getCode());
        assertEquals("ws://127.0.0.1/io", url.getUrl());
        assertEquals("token", url.getAuth());
        // A null web hook id survives as null.
        assertNull(url.getWebHookId());

        List<OpQueuePack> packs = Arrays.asList(packWithOperations(), packWithOperations());
        // Two identical packs check that a reply carrying several packs keeps all of them in
        // order.
        ClientPushPullReply pushPull = roundTrip(new ClientPushPullReply(12, 77, packs));
        assertEquals(77, pushPull.pushPullId);
        assertSamePacks(packs, pushPull.opQueuePacks);

        ServerPushOnly push = new ServerPushOnly(12, packs);
        // ServerPushOnly stores its packs in opQueuePackMap, which must equal the given list in
        // the same order.
        assertSamePacks(packs, ((ServerPushOnly) roundTrip(push)).opQueuePackMap);
        // The Base64 text form must give back bytes that Request.decode accepts, with the same
        // packs.
        ServerPushOnly fromText = Request.decode(ServerPushOnly.decodeBase64(push.encodeBase64()));
        assertSamePacks(packs, fromText.opQueuePackMap);
    }

    @Test
    public void permissionChangeWithoutOwnerDecodes() {
        // setPublicPermission and addPermittedUserPermission leave the owner null
        Dtuid user = new Dtuid();
        Map<Dtuid, Ace> users = new HashMap<>();
        users.put(user, new Ace(FullPermission.READ));
        PropertyOperation op = new PropertyOperation(
                new DataProperty(null, new Ace(PublicPermission.ALL_NONE_LOGIN_READ), users, null, null));
        // The operation id is set before toBytes so the decoded timestamp can be compared with the
        // original's.
        op.setOpId(new OperationId((short) 0, 1L, 1, 1));

        PropertyOperation decoded = Operation.decode(op.toBytes());
        DataProperty property = decoded.getProperty();
        // The owner left null when encoding decodes to Dtuid.nullOne.
        assertEquals(Dtuid.nullOne, property.getOwner());
        assertEquals(PublicPermission.ALL_NONE_LOGIN_READ.getCode(), property.getPublicAce().getCode());
        assertEquals(FullPermission.READ.getCode(), property.getPermittedUserAcl().get(user).getCode());
        assertEquals(op.getTimestamp(), decoded.getTimestamp());

        // an owner given in operation form is kept
        Dtuid owner = new Dtuid();
        DataProperty withOwner = new DataProperty(owner, null, null, null, null);
        // The true flag selects the operation form on both the write and the read; clone must give
        // an equal property.
        assertEquals(owner, DataProperty.fromBytes(withOwner.toBytes(true), true).getOwner());
        assertEquals(withOwner, withOwner.clone());

        // the state form keeps every timestamp
        Map<String, Custom> custom = new HashMap<>();
        custom.put("MaxPullSize", new Custom("100", new Timestamp(9L, 2)));
        users.put(user, new Ace(FullPermission.READ_WRITE, new Timestamp(5L, 1)));
        DataProperty state = new DataProperty(owner, new Ace(PublicPermission.ALL_READ_LOGIN_READ, new Timestamp(3L, 4)),
                users, null, custom);
        // The false flag selects the state form, which must keep the public ace, user ace and
        // custom timestamps for equality to hold.
        assertEquals(state, DataProperty.fromBytes(state.toBytes(false), false));
    }

    @Test
    public void valuesOfEveryGenericTypeSurvive() {
        JsonObject json = new JsonObject();
        json.addProperty("a", 1);
        // The values include null, an int and a long at their limits, a negative double, a string
        // of Korean and Latin characters, a byte array with a negative byte, a Date and a
        // JsonObject.
        Object[] values = {null, true, Integer.MIN_VALUE, Long.MAX_VALUE, -0.5, "가a", new byte[] {0, -1, 2},
                new Date(1500000000000L), json};
        Serializer s = SerializerBuilder.getDefault();
        for (Object v : values) {
            // Every value goes into one serializer in order, and they are read back in that same
            // order from the bytes finish returns.
            GenericUtil.encode(s, v);
        }
        Deserializer d = DeserializerBuilder.getDefault(s.finish());
        for (Object v : values) {
            Object read = GenericUtil.decode(d);
            if (v instanceof byte[]) {
                // Arrays are compared by content, since equals on byte[] compares identity.
                assertArrayEquals((byte[]) v, (byte[]) read);
            } else {
                assertEquals(v, read);
            }
        }
        // Nothing may be left after the last value, so extra bytes from any encoding would fail
        // the test.
        assertFalse(d.hasMore());
    }
}
