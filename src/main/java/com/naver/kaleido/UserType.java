package com.naver.kaleido;

import java.util.Locale;

/**
 * The kind of user a client acts for.
 */
public enum UserType {
    NORMAL("normal"),
    ANONYMOUS("anonymous"),
    MASTER("master");

    private final String type;

    UserType(String type) {
        this.type = type;
    }

    // the form stored with the client
    public String getType() {
        return type;
    }

    /**
     * Case-insensitive, so "master" gives MASTER. Locale.ROOT keeps the mapping the same in every
     * locale. An unknown name throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    static UserType of(String type) {
        return valueOf(type.toUpperCase(Locale.ROOT));
    }
}
