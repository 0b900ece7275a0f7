/*
 * Base for a push connection that keeps reconnecting with exponential backoff while keepConnect is
 * on. setKeepConnect and setConnected both go through the synchronized tryConnect. That method
 * either schedules run on one static executor or, when keepConnect is off, closes the connection
 * or cancels a pending attempt. run calls connect, which waits on the subclass's future with the
 * configured timeout and passes the result to processConnectResult. On failure, connect logs the
 * error and calls tryConnect again, and the connecting flag stops a second attempt from being
 * scheduled while one is pending or running.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;

abstract class PushService implements Runnable {
    /**
     * 3600000 milliseconds, i.e. one hour.
     */
    private static final int DEFAULT_IDLE_TIMEOUT = 3600000;
    protected static final Logger log = LoggerFactory.getLogger(PushService.class);

    /**
     * One static single-thread scheduler shared by every PushService instance, so connect attempts
     * from different services run one after another.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture future;

    protected ClientId cid;
    protected PushServiceListener listener;
    protected PrivAuthentication authentication;

    // for backoff
    protected int retrialDelay = 0;
    /**
     * True from the moment tryConnect schedules an attempt until connect's finally block clears
     * it.
     */
    protected AtomicBoolean connecting;
    protected boolean connected = false;
    // a flag to retry to reconnect
    private boolean keepConnect = false;
    
    private int idleTimeout = DEFAULT_IDLE_TIMEOUT;
    protected LogHeader headL;

    protected PushService(PrivAuthentication auth) {
    	authentication = auth;
		connecting = new AtomicBoolean(false);
		// cid is still null at this point, so the header names no client until setClientId
		// replaces it.
		headL = new LogHeader(cid);
    }

    void setClientId(ClientId cid) {
    	this.cid = cid;
    	this.headL = new LogHeader(cid);
    }

    public void setAuthentication(PrivAuthentication authentication) {
    	this.authentication = authentication;
    }

    /** Set listener interface. Should implement receive handler. */
    public void setListener(PushServiceListener listener) {
    	this.listener = listener;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int millis) {
        this.idleTimeout = millis;
    }

    public boolean isKeepConnect() {
        return keepConnect;
    }

    void setKeepConnect(boolean c) {
        keepConnect = c;
        // Resetting the backoff makes the first attempt after this call run with no delay.
        retrialDelay = 0;
        tryConnect();
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean b) {
        connected = b;
        // Setting false while keepConnect is on schedules a reconnect; setting true while
        // keepConnect is off makes tryConnect close the connection.
        tryConnect();
    }

    public abstract void send(byte[] data);

    abstract void close();

    void connect() {
        try {
            Future<?> future = getConnectFuture();
            // Blocks up to the configured timeout; expiry raises TimeoutException, and an error
            // inside the connect task arrives wrapped in ExecutionException.
            Object result = future.get(Config.Kaleido.getTimeout(), TimeUnit.MILLISECONDS);
            processConnectResult(result);
            // Set directly rather than through setConnected, so a success does not re-enter
            // tryConnect.
            connected = true;

            retrialDelay = 0;
            log.info("{}Connection has succeeded", headL);
            return;
        }
        catch(Exception e) {
            onConnectException(e);
        }
        finally {
            // Runs on the success path too, clearing the flag before the method returns.
            connecting.set(false);
        }

        // Reached only after a failure; with keepConnect on, this schedules the next attempt with
        // the delay that has already grown.
        tryConnect();
    }

    // subclass should implement this method to return a proper future object
    // which executes a task of connecting.
    abstract Future<?> getConnectFuture() throws IOException;
    // subclass should implement this method to process the result object from connecting.
    abstract void processConnectResult(Object result);

    // null ok
    protected void onConnectException(Exception ex) {
        // Only these four types are logged; any other exception passes with no log line.
        if (ex instanceof InterruptedException) {
            log.error("{}Connection is interrupted: {}", headL, ex.getLocalizedMessage());
        }
        else if(ex instanceof ExecutionException) {
            log.error("{}Connection has failed: {}", headL, ex.toString());
        }
        else if(ex instanceof TimeoutException) {
            log.error("{}Connection timeout", headL);
        }
        else if(ex instanceof IOException) {
            log.error("{}Unexpected exception: {}", headL, ex.toString());
        }
    }

    /**
     * The three client headers are added only after setClientId has set cid; the client number
     * goes in as decimal text.
     */
    Map<String,List<String>> getHeaders() {
    	Map<String,List<String>> headers = new HashMap<String,List<String>>();
    	headers.put("X-KALEIDO-auth-type", Collections.singletonList(authentication.getType().name()));
    	headers.put("X-KALEIDO-apigw-partner", Collections.singletonList(Config.Kaleido.getApiGwConsumerId()));
    	if(cid != null) {
        	headers.put("X-KALEIDO-cuid", Collections.singletonList(cid.getCuid().toString()));
        	headers.put("X-KALEIDO-client-num", Collections.singletonList(""+cid.getNum()));
        	headers.put("X-KALEIDO-client-owner", Collections.singletonList(cid.getOwner().toString()));
    	}
    	return headers;
    }

    synchronized void tryConnect() {
        log.info("{}tryConnect: {} {} {}", headL, keepConnect, connected, connecting.get());
        if (keepConnect) {
            // compareAndSet claims the flag, so nothing new is scheduled while an attempt is
            // pending or running.
            if (!connected && authentication != null && connecting.compareAndSet(false, true)) {
                boolean shouldRetryConnection = false;
                log.info("{}reserves a connect retrial after {} msec", headL, retrialDelay);
                try {
                    future = executor.schedule(this, retrialDelay, TimeUnit.MILLISECONDS);
                } catch (Throwable t) {
                    shouldRetryConnection = true;
                    log.error("{}retry connection because of an error : {}", headL, t.getMessage());
                } finally {
                    // Backoff: 0 jumps to the initial delay, otherwise the delay doubles, capped
                    // at the maximum; e.g. with 500 and 4000, successive delays are 0, 500, 1000,
                    // 2000, 4000, 4000. Being in finally, the delay grows even when schedule
                    // threw.
                    retrialDelay = Math.min(retrialDelay == 0 ? Config.Kaleido.getInitialRetrialDelay() : retrialDelay*2, Config.Kaleido.getMaxRetrialDelay());
                    if (shouldRetryConnection) {
                        tryConnect();
                    }
                }
            }
        }
        else {
            if (connected) {
                close();
            }
            else if (future != null && !future.isDone() && !future.isCancelled()) {
                // The flag is reset here because a cancelled task that never started never reaches
                // connect's finally block.
                future.cancel(true);
                future = null;
                connecting.set(false);
            }
        }
    }

    public void run() {
        connect();
    }
}
