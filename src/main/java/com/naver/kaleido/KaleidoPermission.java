package com.naver.kaleido;

/**
 * A permission as the code an access-control entry stores.
 */
public interface KaleidoPermission {
    /**
     * The same byte that an ACE stores. PublicPermission.fromCode maps it back.
     */
    byte getCode();
}
