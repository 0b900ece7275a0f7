package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * KaleidoIntCnt provides an integer counter.
 * This class can be useful, for example, in case of sharing the number of participants of the workspace.
 */
public final class KaleidoIntCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {

    private int value = 0;

    KaleidoIntCnt(final PrivUid.Dtuid dtuid, final String key, final int clientNum, PrivDataProperty.DataProperty prop) {
        super(dtuid, key, PrivDataType.FullDataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), clientNum, prop);
    }

    /**
     * create creates a integer counter with the given name.
     *
     * @param client The client object which makes an access to the data through Kaleido servers.
     * @param name   The name of the access key.
     * @return if successful, returns a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options) {
        return create(client, name, options, 0, null);
    }

    /**
     * create creates a integer counter with the given name.
     *
     * @param client    The client object which makes an access to the data through Kaleido servers.
     * @param name      The name of the access key.
     * @param options   The options for the access key to create.
     * @param initValue The initial value of the new integer counter.
     * @return if successful, returns a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, int initValue) {
        return create(client, name, options, initValue, null);
    }

    /**
     * create creates a integer counter with the given name.
     *
     * @param client  The client object which makes an access to the data through Kaleido servers.
     * @param name    The name of the access key.
     * @param options The options for the access key to create.
     * @param handler The handler to receive changes in the access key value.
     * @return if successful, returns a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, name, options, 0, handler);
    }

    /**
     * create creates a integer counter with the given name.
     *
     * @param client    The client object which makes an access to the data through Kaleido servers.
     * @param name      The name of the access key.
     * @param options   The options for the access key to create.
     * @param initValue The initial value of the new integer counter.
     * @param handler   The handler to receive changes in the access key value.
     * @return if successful, returns a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, int initValue, DataHandler<? extends KaleidoDataType> handler) {
        // The creation sequence is: gate on client availability, validate the name, build with a
        // fresh Dtuid, set the initial value, then register. init must run before createCommon so
        // the registered counter already holds initValue.
        KaleidoIntCnt cnt;
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        try {
            // If acquisition fails, null is returned. The finally block still runs
            // releaseAvailability in that case.
            if (!kaleido.acquireAvailability()) return null;

            checkCreate(kaleido, name);

            cnt = new KaleidoIntCnt(new PrivUid.Dtuid(), name, kaleido.getClientId().getNum(), createDataProperty(kaleido, options));
            cnt.init(initValue);

            createCommon(kaleido, cnt, handler);

        } catch (KaleidoStorageException e) {
            // A storage failure turns into a null return. The availability release in finally
            // still happens.
            logger.error("Failed to attach KaleidoIntCnt {}.", name, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
        return cnt;
    }

    /**
     * attach fetches a integer counter with the given name.
     *
     * @param client  The client object which makes an access to the data through Kaleido servers.
     * @param name    The name of the access key.
     * @param options The options for the access key to create.
     * @return if successful, attach a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options) {
        return attach(client, name, options, null);
    }

    /**
     * attach fetches a integer counter with the given name.
     *
     * @param client  The client object which makes an access to the data through Kaleido servers.
     * @param name    The name of the access key.
     * @param options The options for the access key to create.
     * @param handler The handler to receive changes in the access key value.
     * @return if successful, attach a {@link KaleidoIntCnt}, null otherwise
     */

    public static @Nullable
    KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, options, handler, false);
    }

    /**
     * attach fetches a integer counter with the given name, creating the counter if necessary.
     *
     * @param client  The client object which makes an access to the data through Kaleido servers.
     * @param name    The name of the access key.
     * @param options The options for the access key to create.
     * @return if successful, attach a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options) {
        return doAttachOrCreate(client, name, options, null, true);
    }

    /**
     * attach fetches a integer counter with the given name, creating the counter if necessary.
     *
     * @param client  The client object which makes an access to the data through Kaleido servers.
     * @param name    The name of the access key.
     * @param options The options for the access key to create.
     * @param handler The handler to receive changes in the access key value.
     * @return if successful, attach a {@link KaleidoIntCnt}, null otherwise
     */
    public static @Nullable
    KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, options, handler, true);
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        // The cast holds because setRemoteOperationHandler only stores handlers of this class's
        // OperationHandler type.
        final OperationHandler handler = (OperationHandler) opHandler;
        // The old snapshot is the boxed Integer returned earlier by getAsNativeObjectWithNoLock,
        // so this unboxing cast relies on that type.
        final int oldValue = (int) oldSnapshot;
        final int newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoIntCnt.this, oldValue, newValue);
            }
        };
    }

    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // Handlers of other types are dropped without notice, leaving any previous handler in
        // place.
        if (handler instanceof OperationHandler) opHandler = handler;
    }

    public interface OperationHandler extends com.naver.kaleido.OperationHandler {
        void onSnapshot(final KaleidoIntCnt target, final int oldValue, final int newValue);

        void onValueChanged(final KaleidoIntCnt target, final int oldValue, final int newValue);
    }

    @Override
    public Integer getAsNativeObject() {
        try {
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * When checkAttach returns an existing instance, that instance is returned directly and
     * attachCommon is skipped. Only a newly built counter goes through attachCommon, which
     * receives createIfNotExists.
     */
    private static KaleidoIntCnt doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
        KaleidoIntCnt cnt;
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        try {
            if (!kaleido.acquireAvailability()) return null;

            cnt = (KaleidoIntCnt) checkAttach(kaleido, name, DataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, createIfNotExists);
            if (cnt != null) {
                return cnt;
            } else {
                cnt = new KaleidoIntCnt(new PrivUid.Dtuid(), name, kaleido.getClientId().getNum(), createDataProperty(kaleido, options));
            }

            attachCommon(kaleido, cnt, createIfNotExists, options, handler);


        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoIntCnt {}.", name, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }

        return cnt;
    }

    /**
     * Gets the current count value of the integer counter.
     *
     * @return int Counter value
     */
    public int get() {
        return value;
    }

    /**
     * Increments the value of the integer counter.
     *
     * @return The value of the counter after the counter is incremented by one.
     */
    public int inc() {
        return inc(1);
    }

    /**
     * Increments the value of the integer counter.
     *
     * @param delta The amount to be added to the counter.
     * @return The value of the counter after the counter is incremented by the amount specified.
     */
    public int inc(int delta) {
        Object ret = execute(new IncOperation(delta));
        // NO_OP from execute means no new value came back, so the current field is returned
        // instead. Otherwise the result is the Integer produced by incLocal.
        return ret == NO_OP ? value : (Integer) ret;
    }

    /**
     * Decrement the value of the integer counter.
     *
     * @return The value of the counter after the counter is decremented by one.
     */
    public int dec() {
        return dec(1);
    }

    /**
     * Decrement the value of the integer counter.
     *
     * @param delta The amount to be subtracted from the counter.
     * @return The value of the counter after the counter is decremented by the amount specified.
     */
    public int dec(int delta) {
        // Subtraction is sent as a negated increment, so there is only one operation type
        // (INTCNT_INC). Negating Integer.MIN_VALUE yields itself in Java.
        return inc(-delta);
    }

    /**
     * Multiply the integer counter by a specified amount.
     *
     * @param multi The amount to be multiplied by the counter.
     * @return The value of the counter after the counter is multiplied by the amount specified.
     */
    public int multi(int multi) {
        readLock.lock();
        int diff;
        try {
            // The delta is computed under the read lock and applied by a separate inc call, so an
            // increment landing between the two is kept and the product is not recomputed. For
            // example, value 5 and multi 3 give diff 10, which inc adds. The int arithmetic wraps
            // silently on overflow.
            diff = (value * multi) - value;
        } finally {
            readLock.unlock();
        }
        return inc(diff);
    }

    /**
     * Divide the integer counter value by a specified amount.
     *
     * @param div The amount to be divided by the counter.
     * @return The value of the counter after the counter is divided by the amount specified.
     */
    public int div(int div) {
        readLock.lock();
        int diff;
        try {
            // Integer division truncates toward zero, so value 7 and div 2 give diff -4, which inc
            // adds to reach 3. A div of 0 throws ArithmeticException before any operation is sent.
            diff = (value / div) - value;
        } finally {
            readLock.unlock();
        }
        return inc(diff);
    }


    @Override
    void init(Object defaultValue) {
        // The value must be an Integer. Any other type throws ClassCastException on unboxing.
        value = (int) defaultValue;
    }

    @Override
    void doUnload() {
        // do nothing.
    }

    @Override
    Integer getAsNativeObjectWithNoLock() {
        return value;
    }

    /**
     * No lock is taken here; callers go through execute or incRemote.
     */
    private int incLocal(int delta) {
        value += delta;
        return value;
    }

    /**
     * Applies a delta that arrived from elsewhere. It captures the values before and after, so the
     * handler sees both. It returns a Runnable, or null when delivery is off, instead of the new
     * value.
     */
    private Object incRemote(final int delta) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        // Read before incLocal mutates the field; reordering these two lines would make oldValue
        // equal newValue.
        final int oldValue = value;
        final int newValue = incLocal(delta);
        return runnableDelivery.getRunnableOfIncRemote(oldValue, newValue);
    }

    @Override
    public int getCapacityInBytes() {
        // A counter is a single Java int, which is four bytes.
        return Integer.BYTES;
    }

    @Override
    Integer getPrintJson() {
        return value;
    }

    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // do nothing
    }

    @Override
    byte[] getSnapshot() {
        PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
        // The snapshot layout is one int, and setSnapshot reads it back with readInt. The two
        // methods must change together.
        s.write(value);
        return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        value = d.readInt();
    }

    @Override
    String getSummary() {
        return "value: " + value;
    }

    class RunnableDelivery extends BaseRunnableDelivery {

        RunnableDelivery() {
            super(KaleidoIntCnt.this.opHandler);
        }

        Runnable getRunnableOfIncRemote(final int oldValue, final int newValue) {
            Runnable o;
            // When off() reports no handler to notify, null is returned and no Runnable is built.
            if (off()) {
                o = null;
            } else {
                final OperationHandler handler = (OperationHandler) KaleidoIntCnt.this.opHandler;
                o = new Runnable() {
                    @Override
                    public void run() {
                        handler.onValueChanged(KaleidoIntCnt.this, oldValue, newValue);
                    }
                };
            }
            return o;
        }
    }

    static final class IncOperation extends PrivOperations.Operation {

        /**
         * The delta is carried as the operation's payload. The no-argument constructor leaves it
         * at 0 until setSnapshot fills it.
         */
        private int value;

        IncOperation(final int value) {
            super(PrivOperationType.OperationType.INTCNT_INC);
            this.value = value;
        }

        IncOperation() {
            super(PrivOperationType.OperationType.INTCNT_INC);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(value);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            value = d.readInt();
        }

        @Override
        String toStringOfParams() {
            return "delta:" + value;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoIntCnt intCnt = (KaleidoIntCnt) datatype;
            return intCnt.incLocal(value);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoIntCnt intCnt = (KaleidoIntCnt) datatype;
            return intCnt.incRemote(value);
        }

        @Override
        JsonObject getAsJsonObject() {
            JsonObject jo = super.getAsJsonObject();
            jo.addProperty("value", value);
            return jo;
        }
    }
}
