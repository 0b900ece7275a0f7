/*
 * Holds one stored client row: the identity columns are rebuilt into a ClientId, next to the
 * creation time, access time and saved state, and the identity getters read through that ClientId.
 */
package com.naver.kaleido;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

class RecordClient {
    private ClientId cid;
    private long createTime; // client creation time
    private long accessTime; // client access time
    private int state; // preserved client state

    public RecordClient(int internalId,int clientNum, byte[] bytesCuid, String localKey, byte[] bytesDtuid, String ownerType, long createdAt, long accessedAt, int state) {
    	// Turns the raw byte columns into Cuid and Dtuid values and the owner text into a
    	// UserType.
    	cid = new ClientId(Cuid.fromBytes(bytesCuid), clientNum, localKey, internalId, Dtuid.fromBytes(bytesDtuid), UserType.of(ownerType));
        this.createTime = createdAt;
        this.accessTime = accessedAt;
        this.state = state;
    }

    public String getLocalKey() {
    	return cid.getLocalKey();
    }

    public int getClientNum() {
        return cid.getNum();
    }

    public byte[] getBytesCuid() {
        return cid.getBytesCuid();
    }

    public ClientId getClientId() {
    	return cid;
    }

	public long getCreateTime() {
        return createTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public int getState() {
    	return state;
    }

    @Override
    public String toString() {
    	// Both times are treated as epoch milliseconds and formatted in the default locale and
    	// time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
    	return cid.toString() + " create@(" + sdf.format(new Date(createTime)) + ") access@(" + sdf.format(new Date(accessTime)) + ") state:" + state;
    }
};
