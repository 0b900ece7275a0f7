/*
 * Holds the mutable public permission a data type is created with and converts it to and from the
 * internal DataProperty. The copy constructor makes a separate instance that can be changed on its
 * own.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * The access control a data type is created with: its public permission.
 */
public final class KaleidoAcl {
    private PublicPermission publicPermission;

    private KaleidoAcl(PublicPermission publicPermission) {
        this.publicPermission = publicPermission;
    }

    public KaleidoAcl(KaleidoAcl acl) {
        this(acl.publicPermission);
    }

    public static KaleidoAcl create(PublicPermission publicPermission) {
        return new KaleidoAcl(publicPermission);
    }

    public PublicPermission getPublicPermission() {
        return publicPermission;
    }

    public void setPublicPermission(PublicPermission publicPermission) {
        this.publicPermission = publicPermission;
    }

    // a new property with no owner yet
    DataProperty toDataProperty() {
        // The owner is left as Dtuid.nullOne, and the permission becomes the property's public
        // ace.
        return new DataProperty(Dtuid.nullOne, new Ace(publicPermission));
    }

    static KaleidoAcl toKaleidoAcl(DataProperty property) {
        Ace ace = property.getPublicAce();
        // A property with no public ace gives an ACL whose permission is null. Otherwise the ace's
        // code is mapped back with fromCode.
        return new KaleidoAcl(ace != null ? PublicPermission.fromCode(ace.getCode()) : null);
    }
}
