package com.naver.kaleido;

/**
 * The addresses of a Kaleido server, read by Gson from {@code Kaleido.EnvironmentInfo} of the
 * configuration. The address formats are MessageFormat patterns: the request one takes the api
 * gateway consumer id, the service id, the protocol version, the workspace key and the request
 * path; the push one takes the protocol version and the workspace key.
 */
class EnvironmentInformation {
    /**
     * The request and push addresses share this one port on the loopback address.
     */
    private static final int DEV_PORT = 18600;
    /**
     * For example, with consumer id c, service id s, version 1, workspace w and path p, this gives
     * "/c/s/v1/w/p".
     */
    private static final String REQUEST_ADDRESS_FORMAT = "/{0}/{1}/v{2}/{3}/{4}";
    /**
     * For example, version 1 and workspace w give "/push/v1/w".
     */
    private static final String PUSH_ADDRESS_FORMAT = "/push/v{0}/{1}";

    private String requestHost;
    private int requestPort;
    private String requestAddressFormat;
    private String pushHost;
    private int pushPort;
    private String pushAddressFormat;

    /**
     * Gson builds the object with this constructor and then fills the fields. Keys missing from
     * the configuration stay null or 0, and validateFields rejects them.
     */
    EnvironmentInformation() {
    }

    EnvironmentInformation(String requestHost, int requestPort, String requestAddressFormat,
                           String pushHost, int pushPort, String pushAddressFormat) {
        this.requestHost = requestHost;
        this.requestPort = requestPort;
        this.requestAddressFormat = requestAddressFormat;
        this.pushHost = pushHost;
        this.pushPort = pushPort;
        this.pushAddressFormat = pushAddressFormat;
    }

    /**
     * The development server: one on this machine, at the stand-in server's default port.
     */
    static EnvironmentInformation getDevEnvInfo() {
        return new EnvironmentInformation("127.0.0.1", DEV_PORT, REQUEST_ADDRESS_FORMAT,
                "127.0.0.1", DEV_PORT, PUSH_ADDRESS_FORMAT);
    }

    /**
     * The real service's addresses are not part of this source, so this always fails and asks for
     * EnvironmentInfo to be configured.
     */
    static EnvironmentInformation getRealEnvInfo() {
        // Every field is still null or 0 here, so validateFields throws IllegalStateException.
        EnvironmentInformation info = new EnvironmentInformation();
        info.validateFields();
        return info;
    }

    void validateFields() {
        // Hosts must be non-empty, but the formats only need to be non-null. A port of 0, the int
        // default when the key is missing, counts as unset.
        if (requestHost == null || requestHost.isEmpty() || !isPort(requestPort) || requestAddressFormat == null
                || pushHost == null || pushHost.isEmpty() || !isPort(pushPort) || pushAddressFormat == null) {
            throw new IllegalStateException("EnvironmentInfo is not properly set. Configure 'Kaleido.EnvironmentInfo' "
                    + "with requestHost, requestPort, requestAddressFormat, pushHost, pushPort and pushAddressFormat.");
        }
    }

    private static boolean isPort(int port) {
        // The TCP range is 1 to 65535, and 0 is rejected.
        return port > 0 && port <= 65535;
    }

    String getRequestHost() {
        return requestHost;
    }

    int getRequestPort() {
        return requestPort;
    }

    String getRequestAddressFormat() {
        return requestAddressFormat;
    }

    String getPushHost() {
        return pushHost;
    }

    int getPushPort() {
        return pushPort;
    }

    String getPushAddressFormat() {
        return pushAddressFormat;
    }
}
