package com.naver.kaleido;

/**
 * Where a sync agent hands what the server sends to its client.
 */
interface RequestHandlers {

    void handleServerPushOnly(PrivProtocol.ServerPushOnly par);

    void handleClientActivateReply(PrivProtocol.ClientActivateReply par);

    void handleClientPushPullReply(PrivProtocol.ClientPushPullReply par);
}
