package com.naver.kaleido;

final class AuthValidator {

    private AuthValidator() {
    }

    /**
     * True when the authentication is of the user type that owns the client.
     */
    static boolean checkAuthType(UserType ownerType, Authentication auth) {
        // A null authentication never matches.
        return auth != null && auth.getOwnerType() == ownerType;
    }
}
