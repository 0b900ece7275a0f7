/*
 * Runs a realtime sync agent. Going online starts a daemon thread that waits for the client's
 * activate reply and, when a WebSocket is used, turns on its push connection. The thread then
 * loops on push-pull waits, hands each result to the optional handler and backs off after
 * failures. Going offline clears the thread field, stops reconnecting, suspends the wait and wakes
 * any backoff sleep, so the loop sees running() as false and ends. Pushes decoded from the
 * WebSocket go to the request handlers. init and setAuthentication keep the WebSocket's
 * authentication and reconnect flag in step with the agent's.
 */
package com.naver.kaleido;

/**
 * Syncs by itself: a thread of its own runs a push-pull whenever the client has something to send
 * or the server pushes a change, backing off after a failure. With a WebSocket, the server's pushes
 * arrive on it; without, remote changes come with the client's own push-pulls.
 */
class SyncAgentRealtime extends SyncAgent implements PushServiceListener {
    /**
     * May be null, since the one-argument constructor passes null; loop hands it every push-pull
     * result.
     */
    private final BasicHandler<OnSync> handler;
    private final boolean isWebSocket;
    private WebSocket webSocket;
    /**
     * Set by startPush only when a WebSocket exists and cleared by onOffline. setAuthentication
     * reads it to decide whether to turn reconnecting back on.
     */
    private boolean pushStarted = false;
    /**
     * Identifies the one loop allowed to run: onOffline nulls it and onOnline replaces it. For
     * example, after online, offline and online again in quick order, the first thread finds
     * thread != itself in running() and exits without being interrupted.
     */
    private volatile Thread thread;
    /**
     * Monitor for the backoff wait; onOffline notifies on it so a sleeping loop wakes at once.
     */
    private final Object sleeper = new Object();

    SyncAgentRealtime(BasicHandler<OnSync> handler, boolean isWebSocket) {
        this.handler = handler;
        this.isWebSocket = isWebSocket;
    }

    SyncAgentRealtime(boolean isWebSocket) {
        this(null, isWebSocket);
    }

    @Override
    SyncType getSyncType() {
        return SyncType.REALTIME;
    }

    @Override
    synchronized void init(PrivAuthentication authentication) {
        super.init(authentication);
        if (isWebSocket) {
            // The replaced connection is told to stop reconnecting, so only the new one keeps a
            // connection.
            if (webSocket != null) {
                webSocket.setKeepConnect(false);
            }
            webSocket = KaleidoManagerImpl.createConnection(authentication);
            webSocket.setListener(this);
        }
    }

    @Override
    synchronized void setAuthentication(PrivAuthentication authentication) {
        super.setAuthentication(authentication);
        if (webSocket != null) {
            // A refused WebSocket dropped its authentication and stopped reconnecting.
            webSocket.setAuthentication(authentication);
            if (pushStarted) {
                webSocket.setKeepConnect(true);
            }
        }
    }

    @Override
    void onOnline() {
        // Each time the agent goes online it gets a new thread; an older loop ends through the
        // identity check in running().
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "kaleido-realtime-sync");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    synchronized void onOffline() {
        // Clearing the thread comes before the suspend and the notify, so the loop they wake
        // already sees running() as false.
        thread = null;
        pushStarted = false;
        if (webSocket != null) {
            webSocket.setKeepConnect(false);
        }
        if (pushPullTask != null) {
            // Wakes a loop blocked in waitForPushPull, which then returns SUSPENDED.
            pushPullTask.suspendWaitForPushPull();
        }
        synchronized (sleeper) {
            sleeper.notifyAll();
        }
    }

    private boolean running() {
        return online && thread == Thread.currentThread();
    }

    private void loop() {
        if (!activated() || !startPush()) {
            return;
        }
        int delay = 0;
        while (running()) {
            if (pushPullTask.waitForPushPull() == PushPullTask.PushPullType.SUSPENDED) {
                // not a stop of this agent: an update that came with the suspension fires again
                if (running()) {
                    pushPullTask.resetWait();
                }
                continue;
            }
            // Checked again because the agent may have gone offline while the wait blocked.
            if (!running()) {
                break;
            }
            OnSync code = pushPull();
            SimpleFutureCall.deliver(handler, code);
            // Doubling backoff with a cap, reset by any success. With an initial delay of 1000 and
            // a maximum of 8000, failures wait 1000, 2000, 4000, 8000, 8000, and one OK brings the
            // delay back to 0.
            delay = code.isOk() ? 0 : Math.min(delay == 0 ? Config.Kaleido.getInitialRetrialDelay() : delay * 2,
                    Config.Kaleido.getMaxRetrialDelay());
            if (delay > 0) {
                log.info("{}retries push-pull after {} msec", new LogUtils.LogHeader(cid), delay);
                synchronized (sleeper) {
                    try {
                        // Checked under the same lock onOffline notifies with: going offline
                        // either happens before this check, so there is no wait, or it wakes the
                        // wait.
                        if (running()) {
                            sleeper.wait(delay);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Waits for the activate that going online sent; syncing starts only on its success.
     */
    private boolean activated() {
        try {
            // Blocks until the activate reply arrives. A failed send, an activate reply whose code
            // is not OK, or any exception stops the loop before it starts. A successful reply of
            // another type counts as activated.
            RequestSendResult result = getRequestSendFuture().get();
            if (result.code.isOk() && (!(result.reply instanceof PrivProtocol.ClientActivateReply)
                    || ((PrivProtocol.ClientActivateReply) result.reply).code == PrivProtocol.ClientActivateReply.CODES.OK)) {
                return true;
            }
            log.warn("{}realtime sync does not start: the client is not activated ({})", new LogUtils.LogHeader(cid), result.code);
        } catch (Exception e) {
            log.warn("{}realtime sync does not start: {}", new LogUtils.LogHeader(cid), e.toString());
        }
        return false;
    }

    /**
     * Synchronized with onOffline, so push cannot be turned on after going offline has turned it
     * off.
     */
    private synchronized boolean startPush() {
        if (!running()) {
            return false;
        }
        if (webSocket != null) {
            // The client id goes first: the connection's headers carry it.
            webSocket.setClientId(cid);
            webSocket.setKeepConnect(true);
            pushStarted = true;
        }
        return true;
    }

    @Override
    public void receive(byte[] bytes) {
        // Pushes that arrive after going offline are dropped.
        if (!online) {
            return;
        }
        try {
            PrivProtocol.Request request = PrivProtocol.Request.decode(bytes);
            if (request instanceof PrivProtocol.ServerPushOnly) {
                requestHandlers.handleServerPushOnly((PrivProtocol.ServerPushOnly) request);
            } else {
                log.warn("{}ignores a push: {}", new LogUtils.LogHeader(cid), request);
            }
        } catch (RuntimeException e) {
            log.error("{}Failed to handle a push.", new LogUtils.LogHeader(cid), e);
        }
    }
}
