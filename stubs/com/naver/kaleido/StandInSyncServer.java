package com.naver.kaleido;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ch.qos.logback.classic.Level;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Kaleido sync server, which can't be had: a small working server on 127.0.0.1
 * that serves the client's binary protocol over HTTP (POST, routed on the request number of the
 * binary header) and its push channel over WebSocket, both on one port. The work itself is done by
 * {@link StandInSyncState}.
 *
 * Run: {@code java -cp <classes and dependencies> com.naver.kaleido.StandInSyncServer [port
 * [serviceId=serviceKey ...]]}; it prints the configuration JSON a client passes with kaleido_conf.
 */
public final class StandInSyncServer {
    static final Logger log = LoggerFactory.getLogger(StandInSyncServer.class);

    public static final int DEFAULT_PORT = 18600;
    public static final String DEFAULT_SERVICE_ID = "kaleido-test";
    public static final String DEFAULT_SERVICE_KEY = "test-key";

    private final int requestedPort;
    private final Map<String, String> serviceKeys;
    private Server server;
    private int port;
    private final StandInSyncState state = new StandInSyncState();

    /** A server accepting the default service id and key; port 0 takes a free port. */
    public StandInSyncServer(int port) {
        this(port, Collections.singletonMap(DEFAULT_SERVICE_ID, DEFAULT_SERVICE_KEY));
    }

    /** @param serviceKeys the service ids it accepts, each with its key */
    public StandInSyncServer(int port, Map<String, String> serviceKeys) {
        this.requestedPort = port;
        this.serviceKeys = new HashMap<>(serviceKeys);
    }

    /** Starts listening; a new start after a stop takes the same port and keeps the data. */
    public synchronized void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port != 0 ? port : requestedPort);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new PushServlet()), "/push/*");
        context.addServlet(new ServletHolder(new RequestServlet()), "/*");
        server.setHandler(context);

        server.start();
        port = connector.getLocalPort();
        log.info("stand-in sync server listens on 127.0.0.1:{}", port);
    }

    public synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The configuration JSON a client reads through kaleido_conf to reach this server. */
    public String getConfigJson() {
        return "{\"Kaleido\":{\"Environment\":\"local\",\"EnvironmentInfo\":{"
                + "\"requestHost\":\"127.0.0.1\",\"requestPort\":" + port + ","
                + "\"requestAddressFormat\":\"/{0}/{1}/v{2}/{3}/{4}\","
                + "\"pushHost\":\"127.0.0.1\",\"pushPort\":" + port + ","
                + "\"pushAddressFormat\":\"/push/v{0}/{1}\"}}}";
    }

    /** 499 for an unknown service id or a wrong key, 401 for a normal user without access token. */
    int checkAuthentication(HeaderSource headers) {
        String key = serviceKeys.get(headers.get(StandInSyncState.SERVICE_ID));
        if (key == null || !key.equals(headers.get("X-KALEIDO-service-key"))) {
            return PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY;
        }
        String token = headers.get("X-KALEIDO-access-token");
        if ("NORMAL".equals(headers.get(StandInSyncState.AUTH_TYPE)) && (token == null || token.isEmpty())) {
            return PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION;
        }
        return PrivProtocol.HTTP_CODES.OK;
    }

    /** The decoded segment at the index of a raw path, or null when the path is shorter. */
    static String pathSegment(String rawPath, int index) throws UnsupportedEncodingException {
        String[] segments = rawPath.split("/");
        return segments.length > index ? URLDecoder.decode(segments[index].replace("+", "%2B"), "UTF-8") : null;
    }

    interface HeaderSource {
        String get(String name);
    }

    /** POST /{consumer}/{service}/v{protocol}/{workspace}/{path}: one binary message each way. */
    private final class RequestServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            byte[] body = readAll(req.getInputStream());
            HeaderSource headers = req::getHeader;
            int status = checkAuthentication(headers);
            String workspace = pathSegment(req.getRequestURI(), 4);
            StandInSyncState.Answer answer;
            if (status != PrivProtocol.HTTP_CODES.OK) {
                answer = new StandInSyncState.Answer(status, null);
            } else if (workspace == null) {
                answer = new StandInSyncState.Answer(PrivProtocol.HTTP_CODES.ERR_BAD_REQUEST, null);
            } else {
                answer = state.handle(workspace, headers, body);
            }
            log.debug("{} -> {}", req.getRequestURI(), answer.status);
            resp.setStatus(answer.status);
            if (answer.body != null) {
                resp.setContentType("application/kaleido");
                resp.getOutputStream().write(answer.body);
            }
        }
    }

    /** GET /push/v{protocol}/{workspace} upgraded to a WebSocket on which the server pushes. */
    private final class PushServlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator(new WebSocketCreator() {
                @Override
                public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
                    try {
                        int status = checkAuthentication(req::getHeader);
                        String workspace = pathSegment(req.getRequestURI().getRawPath(), 3);
                        if (status == PrivProtocol.HTTP_CODES.OK && workspace == null) {
                            status = PrivProtocol.HTTP_CODES.ERR_BAD_REQUEST;
                        }
                        if (status != PrivProtocol.HTTP_CODES.OK) {
                            resp.sendError(status, "refused");
                            return null;
                        }
                        String num = req.getHeader("X-KALEIDO-client-num");
                        return new PushSocket(workspace, num == null ? null : Integer.valueOf(num));
                    } catch (IOException | NumberFormatException e) {
                        log.warn("refuses a push connection: {}", e.toString());
                        return null;
                    }
                }
            });
        }
    }

    /** A push subscriber; sessions without a client number are kept open but never pushed to. */
    private final class PushSocket extends WebSocketAdapter {
        private final String workspace;
        private final Integer clientNum;

        PushSocket(String workspace, Integer clientNum) {
            this.workspace = workspace;
            this.clientNum = clientNum;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            if (clientNum != null) {
                state.addSession(clientNum, workspace, session);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            if (clientNum != null) {
                state.removeSession(clientNum, getSession());
            }
            super.onWebSocketClose(statusCode, reason);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Map<String, String> services = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            services.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        if (services.isEmpty()) {
            services.put(DEFAULT_SERVICE_ID, DEFAULT_SERVICE_KEY);
        }
        LogbackManager.setLogLevel(Level.INFO);
        LogbackManager.enableConsoleAppender();
        StandInSyncServer server = new StandInSyncServer(port, services);
        server.start();
        System.out.println(server.getConfigJson());
        server.server.join();
    }
}
