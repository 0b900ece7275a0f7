/*
 * Lists the internal data states, each tied to a one-byte code that fromCode turns back into its
 * constant. getDataState folds them into the smaller DataTypeState set, and isSyncable tells
 * whether a state takes part in sync.
 */
package com.naver.kaleido;

enum FullDataState {
    ATTACHING((byte) 0),
    LOCALLY_STORED((byte) 1),
    LOCAL_DELETING((byte) 2),
    ATTACHING_OR_CREATING((byte) 4),

    ATTACHED((byte) 11),
    DETACHING((byte) 12),
    DELETING((byte) 13),

    MEMORY_ONLY((byte) 21),
    UNLOADED((byte) 22);

    private final byte code;

    FullDataState(final byte code) {
        this.code = code;
    }

    /**
     * Scans the constants in order and compares each byte code with the int argument: fromCode(4)
     * gives ATTACHING_OR_CREATING, while an unused code such as 3 throws KaleidoRuntimeException.
     */
    public static FullDataState fromCode(final int code) {
        for(final FullDataState e : FullDataState.values()) {
            if (e.code == code) {
                return e;
            }
        }
        throw new KaleidoRuntimeException("Invalid data state code");
    }

    public byte getCode() {
        return code;
    }

    /**
     * Several internal states report the same client state: LOCAL_DELETING and DETACHING both
     * appear as MEMORY_ONLY, and DELETING still appears as ATTACHED.
     */
    public DataTypeState getDataState() {
        final DataTypeState clientState;
        switch (this) {
            case ATTACHING:
            case ATTACHING_OR_CREATING:
                clientState = DataTypeState.ATTACHING;
                break;
            case LOCALLY_STORED:
                clientState = DataTypeState.LOCALLY_STORED;
                break;
            case LOCAL_DELETING:
                clientState = DataTypeState.MEMORY_ONLY;
                break;
            case ATTACHED:
            case DELETING:
                clientState = DataTypeState.ATTACHED;
                break;

            case DETACHING:
                clientState = DataTypeState.MEMORY_ONLY;
                break;
            case MEMORY_ONLY:
                clientState = DataTypeState.MEMORY_ONLY;
                break;
            case UNLOADED:
                clientState = DataTypeState.UNLOADED;
                break;
            default:
                clientState = DataTypeState.MEMORY_ONLY;
                break;
        }

        return clientState;
    }

    public boolean isSyncable() {
        // Only MEMORY_ONLY and UNLOADED are excluded; every other state, including LOCAL_DELETING
        // and DETACHING, counts as syncable.
        return !(this == MEMORY_ONLY
                || this == UNLOADED
        );
    }
}
