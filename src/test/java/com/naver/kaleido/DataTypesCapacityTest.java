/*
 * Checks a 16-byte capacity limit set through the test configuration, on local clients with no
 * server. A change that would pass the limit is refused: the operation returns null, the data type
 * keeps its earlier value and the data handler gets ERR_CAPACITY_OVERFLOW. After the client is
 * unloaded and loaded again, the limit holds against the size counted from the stored values.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data type under a capacity limit of 16 bytes, set in the configuration file.
 */
public class DataTypesCapacityTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final Authentication USER =
            Authentication.createNormalUser("kaleido-test", "test-key", "user-1", "token-1");

    @BeforeClass
    public static void init() throws Exception {
        // The configuration is written before init, so the manager reads CapacityLimit 16.
        TestConfiguration.use(tmp, "{\"Kaleido\":{\"CapacityLimit\":16}}");
        KaleidoManager.init(new KaleidoContextJava(DataTypesCapacityTest.class, tmp.newFolder("db")));
    }

    @Test
    public void aChangePastTheLimitIsRefusedAndReportedAlsoAfterAReload() throws Exception {
        KaleidoClient client = KaleidoManager.getClient(USER, "ws-capacity", "alice");
        final BlockingQueue<OnState.Code> codes = new LinkedBlockingQueue<>();
        KaleidoArray<String> array = KaleidoArray.create(client, "array", new DataTypeOptions(), String.class, 2,
                new DataHandler<KaleidoArray<String>>() {
                    @Override
                    public void onStateChanged(OnState<KaleidoArray<String>> state) {
                        codes.add(state.getCode());
                    }

                    @Override
                    public void onRemoteOperations(OnRemote<KaleidoArray<String>> remote) {
                    }
                });
        // An 8-character string counts as 8 bytes here, holding 8 of the 16.
        array.set(0, "12345678");
        // 8 + 9 = 17 bytes is over 16, so the set is refused and element 1 stays null.
        assertNull(array.set(1, "123456789"));
        assertArrayEquals(new String[] {"12345678", null}, array.getAsNativeObject());
        assertEquals(OnState.Code.ERR_CAPACITY_OVERFLOW, codes.poll(5, TimeUnit.SECONDS));

        // the capacity held is counted again from the stored value
        assertTrue(KaleidoManager.unloadClient(client).get(10, TimeUnit.SECONDS));
        KaleidoArray<String> again = KaleidoManager.getClient(USER, "ws-capacity", "alice").getDataType("array");
        // After the reload, 8 stored + 9 = 17 is still refused, which shows the stored value was
        // counted.
        assertNull(again.set(1, "123456789"));
        // 8 + 8 = 16 meets the limit exactly and is accepted; it returns null because element 1
        // held null before.
        assertNull(again.set(1, "12345678"));
        assertArrayEquals(new String[] {"12345678", "12345678"}, again.getAsNativeObject());
        assertEquals(16, again.getCapacityInBytes());
    }

    @Test
    public void aVariableSetPastTheLimitKeepsItsValueAndReturnsNull() {
        KaleidoClient client = KaleidoManager.getClient(USER, "ws-capacity", "bob");
        KaleidoVariable<String> var = KaleidoVariable.create(client, "var", new DataTypeOptions(), String.class, "1234");
        // A 17-character value is over 16 on its own, so the set is refused and "1234" stays.
        assertNull(var.set("12345678901234567"));
        assertEquals("1234", var.get());
    }
}
