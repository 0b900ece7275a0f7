/*
 * Pairs a client's Authentication with its fixed workspace key and turns it into request headers,
 * either as a map or set on a Jetty upgrade request. The authentication can be replaced at any
 * time through setAuthentication. setClient should come before callback, or the OnAuthFail event
 * will carry a null client.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

/**
 * The authentication of a client in a workspace, shared by the client, its sync agent and its
 * push connection.
 */
class PrivAuthentication {
    /**
     * Volatile, so a replacement made by setAuthentication is seen by the threads that build
     * headers.
     */
    private volatile Authentication authentication;
    private final String workspaceKey;
    private KaleidoClient client;

    private PrivAuthentication(Authentication authentication, String workspaceKey) {
        this.authentication = authentication;
        this.workspaceKey = workspaceKey;
    }

    static PrivAuthentication create(Authentication authentication, String workspaceKey) {
        return new PrivAuthentication(authentication, workspaceKey);
    }

    void setClient(KaleidoClient client) {
        this.client = client;
    }

    Authentication getAuthentication() {
        return authentication;
    }

    void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    UserType getType() {
        return authentication.getOwnerType();
    }

    String getWorkspaceKey() {
        return workspaceKey;
    }

    String getApiGwServiceId() {
        return authentication.getServiceId();
    }

    /**
     * A new map each call; a missing value leaves its header out.
     */
    Map<String, String> getHeaders() {
        // The authentication is read once into a local, so every header comes from the same object
        // even if it is replaced during the call.
        Authentication auth = authentication;
        Map<String, String> headers = new HashMap<String, String>();
        // For example, an anonymous user has a null user id and access token, so it sends only the
        // auth-type, service-id and service-key headers, plus apigw-partner when a consumer id is
        // configured.
        put(headers, "X-KALEIDO-auth-type", auth.getOwnerType().name());
        put(headers, "X-KALEIDO-apigw-partner", Config.Kaleido.getApiGwConsumerId());
        put(headers, "X-KALEIDO-service-id", auth.getServiceId());
        put(headers, "X-KALEIDO-service-key", auth.getServiceKey());
        put(headers, "X-KALEIDO-user-id", auth.getUserId());
        put(headers, "X-KALEIDO-access-token", auth.getAccessToken());
        return headers;
    }

    private static void put(Map<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        // setHeader replaces any earlier value of the same name, so calling this again does not
        // duplicate headers.
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Hands the failure to the authentication's handler, if any, on the shared executor.
     */
    void callback(OnAuthFail.Code code) {
        // The handler is read from the current authentication, so after a replacement only the new
        // authentication's handler is told.
        SimpleFutureCall.deliver(authentication.getOnAuthFail(), new OnAuthFail(client, code));
    }
}
