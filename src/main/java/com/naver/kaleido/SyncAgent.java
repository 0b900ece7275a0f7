package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a client to the Kaleido server and runs its push-pulls; one agent serves one client at a
 * time. Create one with {@link JavaSyncAgents}.
 * <p>
 * The blocking sends (activate, and the push-pulls of {@link KaleidoClient#sync}) run on the agent's
 * own thread, never on the shared executor, whose tasks wait for them.
 */
public abstract class SyncAgent {
    static final Logger log = LoggerFactory.getLogger(SyncAgent.class);

    /**
     * The code is the sync-type byte the server is told in create and activate.
     */
    enum SyncType {
        /**
         * These bytes are sent to the server, so they must keep matching its sync types.
         */
        REALTIME((byte) 1),
        MANUAL((byte) 2);

        private final byte code;

        SyncType(byte code) {
            this.code = code;
        }
    }

    /**
     * authentication, cid and online are volatile because the sender thread reads them while
     * callers set them.
     */
    volatile PrivAuthentication authentication;
    PushPullTask pushPullTask;
    RequestHandlers requestHandlers;
    volatile ClientId cid;
    volatile boolean online = false;
    private Future<RequestSendResult> requestSendFuture;
    private ExecutorService sender;
    /**
     * pushPull holds this lock, so two cycles never overlap, even when one is called outside the
     * sender.
     */
    private final Object cycleLock = new Object();

    abstract SyncType getSyncType();

    byte getType() {
        return getSyncType().code;
    }

    void init(PrivAuthentication authentication) {
        this.authentication = authentication;
        // A sender is created only when none exists or the old one is shut down. Repeated init
        // reuses the thread, and init after dispose gets a new one.
        if (sender == null || sender.isShutdown()) {
            sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "kaleido-sync-sender");
                    // The thread is a daemon, so a pending send does not keep the JVM from
                    // exiting.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    void setPushPullTask(PushPullTask pushPullTask) {
        this.pushPullTask = pushPullTask;
    }

    void setRequestHandlers(RequestHandlers requestHandlers) {
        this.requestHandlers = requestHandlers;
    }

    void setAuthentication(PrivAuthentication authentication) {
        this.authentication = authentication;
    }

    RequestSendResult synchronouslySendRequest(PrivProtocol.Request request) {
        return RestfulHttpRequest.post(request, authentication, Config.Kaleido.getTimeout());
    }

    /**
     * Sends the activate of the client in the background (see {@link #getRequestSendFuture}) and
     * starts syncing.
     */
    void setOnline(final ClientId cid) {
        this.cid = cid;
        // The single-thread sender runs tasks in order, so push-pulls submitted after this call
        // run after the activate.
        online = true;
        requestSendFuture = sender.submit(new Callable<RequestSendResult>() {
            @Override
            public RequestSendResult call() {
                return synchronouslySendRequest(
                        new PrivProtocol.ClientActivate(cid.getNum(), cid.getCuid(), getType(), cid.getOwner()));
            }
        });
        onOnline();
    }

    Future<RequestSendResult> getRequestSendFuture() {
        return requestSendFuture;
    }

    boolean isOnline() {
        return online;
    }

    /**
     * Stops syncing and tells the server the client is inactive.
     */
    void setOffline() {
        if (!online) {
            return;
        }
        // Push-pulls already queued still run, but because online is now false they no longer
        // re-arm the task.
        stop();
        // This sends on the caller's thread and blocks for up to the configured timeout.
        RequestSendResult result = synchronouslySendRequest(new PrivProtocol.ClientInactivate(cid.getNum()));
        log.info("{}inactivated: {}", new LogUtils.LogHeader(cid), result.code);
    }

    void dispose() {
        stop();
        if (sender != null) {
            // shutdown lets queued tasks finish and interrupts none.
            sender.shutdown();
        }
    }

    private void stop() {
        online = false;
        onOffline();
    }

    /** Called when the agent goes online, after the activate is sent. */
    void onOnline() {
    }

    /** Called when the agent stops. */
    void onOffline() {
    }

    /**
     * Runs one push-pull on the agent's thread; the handler, if any, gets the result.
     */
    Future<OnSync> sync(final BasicHandler<OnSync> handler) {
        if (!online) {
            // When offline, the handler still gets the error, through an already completed future.
            return new SimpleFutureCall<OnSync>(OnSync.ERR_SYNCAGENT_UNAVAILABLE).getFuture(handler);
        }
        return sender.submit(new Callable<OnSync>() {
            @Override
            public OnSync call() {
                OnSync result = pushPull();
                // The handler runs on the shared executor, so a slow handler does not hold up the
                // next push-pull on the sender.
                SimpleFutureCall.deliver(handler, result);
                return result;
            }
        });
    }

    /**
     * One push-pull cycle: sends what the task holds, applies the reply and acknowledges it. The
     * task is re-armed afterwards, so it fires again at once if anything is still unacknowledged.
     */
    OnSync pushPull() {
        synchronized (cycleLock) {
            OnSync code;
            try {
                PrivProtocol.ClientPushPull request = pushPullTask.createPushPullRequest();
                RequestSendResult result = synchronouslySendRequest(request);
                // A failed code or another kind of reply applies nothing and acknowledges nothing;
                // only the code is returned.
                if (result.code.isOk() && result.reply instanceof PrivProtocol.ClientPushPullReply) {
                    PrivProtocol.ClientPushPullReply reply = (PrivProtocol.ClientPushPullReply) result.reply;
                    requestHandlers.handleClientPushPullReply(reply);
                    // The acknowledgement follows the apply. If handling throws, the pushPullId
                    // stays unacknowledged and the next cycle sends it again.
                    pushPullTask.receiveReply(reply.pushPullId);
                }
                code = result.code;
            } catch (RuntimeException e) {
                log.error("{}push-pull failed.", new LogUtils.LogHeader(cid), e);
                code = OnSync.ERR_UNKNOWN;
            }
            // After stop, the task is not re-armed, so no further cycles are triggered.
            if (online) {
                pushPullTask.resetWait();
            }
            return code;
        }
    }

    @Override
    public String toString() {
        return getSyncType().name() + " syncAgent";
    }
}
