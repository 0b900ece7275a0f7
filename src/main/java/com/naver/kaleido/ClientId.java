/*
 * Identifies a client by a cuid plus a number, with an optional local key, server key, owner
 * data-type uid and owner type. createLocal makes a client whose number is NOT_ASSIGNED; setNum
 * assigns one later and rebuilds the cached log header. equals and hashCode depend only on num and
 * cuid, so changing either through setNum or setCuid changes identity, while the other setters do
 * not.
 */
package com.naver.kaleido;

import java.util.Arrays;

final class ClientId implements Comparable<ClientId> {
	/**
	 * isAssigned compares against this value; Integer.MIN_VALUE is used as the marker.
	 */
	public static final int NOT_ASSIGNED = Integer.MIN_VALUE;
	private PrivUid.Cuid cuid;
	private int num;
	private String localKey;
	private Integer key;
	private PrivUid.Dtuid owner;
	private UserType ownerType;

    /**
     * Built from this instance at construction and rebuilt in setNum so headL reflects the new
     * number.
     */
    private LogUtils.LogHeader headL;


	public ClientId(PrivUid.Cuid cuid, int num, String localKey, Integer key, PrivUid.Dtuid owner, UserType ownerType) {
		this.cuid = cuid;
		this.num = num;
		this.localKey = localKey;
		this.key = key;
		this.owner = owner;
		this.ownerType = ownerType;
        this.headL = new LogUtils.LogHeader(this);
	}

	public ClientId(PrivUid.Cuid cuid, int num, String localKey, UserType ownerType) {
		// The owner defaults to Dtuid.nullOne and the key to null.
		this(cuid, num, localKey, null, PrivUid.Dtuid.nullOne, ownerType);
	}

	public ClientId(int num, UserType ownerType) {
		this(new PrivUid.Cuid(), num, "", null, PrivUid.Dtuid.nullOne, ownerType);
	}

	static ClientId createLocal(String localKey, UserType ownerType) {
		return new ClientId(new PrivUid.Cuid(), NOT_ASSIGNED, localKey, null, PrivUid.Dtuid.nullOne, ownerType);
	}

	public PrivUid.Cuid getCuid(){
		return cuid;
	}

	public byte[] getBytesCuid() {
		return cuid.toBytes();
	}


	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
        this.headL = new LogUtils.LogHeader(this);
	}

	/**
	 * Unsigned hex: NOT_ASSIGNED gives 80000000 and num 255 gives ff.
	 */
	public String toHexString() {
		return Integer.toHexString(num);
	}

    public String headL() {
        return headL.get();
    }

	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if (other instanceof ClientId) {
			final ClientId s = (ClientId) other;
			if (this.num == s.num) {
				// Equality uses only num and cuid bytes, and so does hashCode.
				if (Arrays.equals(this.cuid.toBytes(), s.getBytesCuid())) {
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public int compareTo(ClientId o) {
		// Ordering is not supported; sorting ClientIds or using them in sorted collections throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		// Uppercase hex of num, e.g. 255 prints as [FF:cuid].
		return "[" + String.format("%X", num) + ":" + cuid.toString() + "]";
	}

	public String getStringCuid() {
		return cuid.toString();
	}

	public String getLocalKey() {
		return localKey;
	}

	public Integer getKey() {
		return key;
	}

	public void setCuid(PrivUid.Cuid cuid) {
		this.cuid = cuid;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public PrivUid.Dtuid getOwner() {
		return owner;
	}

	public void setOwner(PrivUid.Dtuid dtuid) {
		this.owner = dtuid;
	}

	public UserType getOwnerType() {
		return ownerType;
	}

	public boolean isAssigned() {
		return this.num != NOT_ASSIGNED;
	}

	@Override
	public int hashCode() {
	    // For a cuid hash of 0 and num 1 this gives 13135 * 37 + 1 = 485996; larger values wrap
	    // around silently in int arithmetic.
	    return ((cuid.hashCode() + 13135) * 37) + num;
	}
}
