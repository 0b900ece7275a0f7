package com.naver.kaleido;

/**
 * Where a sync agent hands what the server sends to its client.
 */
interface RequestHandlers {

    /**
     * Each method takes one message of its kind from the sync agent.
     */
    void handleServerPushOnly(PrivProtocol.ServerPushOnly push);

    void handleClientActivateReply(PrivProtocol.ClientActivateReply reply);

    void handleClientPushPullReply(PrivProtocol.ClientPushPullReply reply);
}
