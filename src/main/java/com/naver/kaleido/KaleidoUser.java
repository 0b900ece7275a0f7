/*
 * Pairs an internal uid with an application user id, and compares and hashes users by both fields
 * while treating null fields safely.
 */
package com.naver.kaleido;

/**
 * Kaleido user data type.
 * 
 */
public class KaleidoUser {
    private PrivUid.Dtuid uid;
    private String userId;

    KaleidoUser() {
        this.uid = null;
        this.userId = null;
    }

    /**
     * Builds the copy's uid again from the source's bytes, so the two users do not share one Dtuid
     * object; a source with a null uid throws here.
     */
    KaleidoUser(KaleidoUser user) {
        this.uid = new PrivUid.Dtuid(user.getUid().toBytes());
        this.userId = user.getUserId();
    }

    KaleidoUser(PrivUid.Dtuid uid, String userId) {
        this.uid = uid;
        this.userId = userId;
    }

    void setUid(PrivUid.Dtuid uid) {
        this.uid = uid;
    }

    PrivUid.Dtuid getUid() {
        return this.uid;
    }

    /**
     * Returns application user id.
     */
    public String getUserId() {
        return this.userId;
    }

    /*
     * public methods of Object
     */

    @Override
    public int hashCode() {
        // A null field counts as 0; users that are equal under equals have equal fields and so get
        // the same hash.
        return (this.uid == null ? 0 : this.uid.hashCode()) + 32 * (this.userId == null ? 0 : this.userId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof KaleidoUser)) {
            return false;
        }

        KaleidoUser user = (KaleidoUser) obj;

        return equals(uid, user.getUid()) && equals(userId, user.getUserId());
    }

    /**
     * Two nulls, or the same object, are equal; exactly one null is unequal; anything else defers
     * to equals.
     */
    private boolean equals(Object thisObj, Object cmpObj) {
        if (thisObj == cmpObj) {
            return true;
        } else if (thisObj == null || cmpObj == null) {
            return false;
        } else {
            return thisObj.equals(cmpObj);
        }
    }

    @Override
    public String toString() {
        return "[" + this.uid + "," + this.userId + "]";
    }
}
