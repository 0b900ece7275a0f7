package com.naver.kaleido;

/**
 * The credentials a client uses with the Kaleido server: the service id and key of the
 * application and, for a normal user, the user id and access token.
 */
public final class Authentication {
    private final UserType ownerType;
    private final String serviceId;
    private final String serviceKey;
    private final String userId;
    private final String accessToken;
    /**
     * Volatile so that a handler set on one thread is seen by the thread that reports a refusal.
     */
    private volatile BasicHandler<OnAuthFail> onAuthFail;

    private Authentication(UserType ownerType, String serviceId, String serviceKey, String userId, String accessToken) {
        this.ownerType = ownerType;
        this.serviceId = serviceId;
        this.serviceKey = serviceKey;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public static Authentication createAnonymousUser(String serviceId, String serviceKey) {
        // Without a user id or token, PrivAuthentication sends no user-id or access-token header.
        return new Authentication(UserType.ANONYMOUS, serviceId, serviceKey, null, null);
    }

    public static Authentication createNormalUser(String serviceId, String serviceKey, String userId, String accessToken) {
        return new Authentication(UserType.NORMAL, serviceId, serviceKey, userId, accessToken);
    }

    public static Authentication createMasterUser(String serviceId, String serviceKey) {
        // Like the anonymous user, it has no user id or token.
        return new Authentication(UserType.MASTER, serviceId, serviceKey, null, null);
    }

    public UserType getOwnerType() {
        return ownerType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Sets the handler told when the server refuses this authentication.
     */
    public void setOnAuthFail(BasicHandler<OnAuthFail> handler) {
        // It may be replaced at any time. The credentials are final, so changing them takes a new
        // Authentication.
        this.onAuthFail = handler;
    }

    BasicHandler<OnAuthFail> getOnAuthFail() {
        return onAuthFail;
    }
}
