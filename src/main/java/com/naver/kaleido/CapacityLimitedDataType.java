package com.naver.kaleido;

import java.util.Collection;
import java.util.List;

abstract class CapacityLimitedDataType extends PrivKaleidoData.KaleidoDataTypeImpl {

    /**
     * Running byte count for this data type, compared against Config.Kaleido.getCapacityLimit();
     * it is changed only by capacityChange and resetCapacity.
     */
    private int capacity = 0;

    CapacityLimitedDataType(PrivUid.Dtuid dtuid, String key, PrivDataType.FullDataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec, int clientNum, PrivDataProperty.DataProperty dataProperty) {
        super(dtuid, key, type, typeSpec, clientNum, dataProperty);
    }

    void resetCapacity() {
        capacity = 0;
    }

    /**
     * Return true if capacity overflows; the data handler is then notified of the capacity overflow error.
     */
    boolean overflowWhenAddElement(Object addedE) {
        boolean overflow;
        // Only checks the limit; the counter is not updated here, so callers must call
        // capacityChange after they commit the change.
        if(affordableCapacity(GenericUtil.getSizeInByte(addedE)) == false) {
            invokeDataHandlerForErrorCapacityOverflow();
            overflow = true;
        } else {
            overflow = false;
        }
        return overflow;
    }

    /**
     * Return true if capacity overflows; the data handler is then notified of the capacity overflow error.
     */
    boolean overflowWhenAddElements(Collection<Object> addedEs) {
        // Sizes are summed in an int; an empty collection adds 0 and never overflows.
        int addedSize = 0;
        for(Object eachE : addedEs) {
            addedSize += GenericUtil.getSizeInByte(eachE);
        }

        boolean overflow;
        if(affordableCapacity(addedSize) == false) {
            invokeDataHandlerForErrorCapacityOverflow();
            overflow = true;
        } else {
            overflow = false;
        }
        return overflow;
    }


    /**
     * Return true if capacity overflows; the data handler is then notified of the capacity overflow error.
     */
    boolean overflowWhenReplaceElement(Object deletedE, Object addedE) {
        // The net change can be negative, e.g. replacing 100 bytes with 40 gives -60, and a shrink
        // always fits unless already over the limit.
        int addedSize = GenericUtil.getSizeInByte(addedE) - GenericUtil.getSizeInByte(deletedE);
        boolean overflow;
        if(affordableCapacity(addedSize) == false) {
            invokeDataHandlerForErrorCapacityOverflow();
            return true;
        } else {
            overflow = false;
        }
        return overflow;
    }


    /**
     * Return true if capacity overflows; the data handler is then notified of the capacity overflow error.
     */
    boolean overflowWhenReplaceElements(final List<Object> deletedEs, final List<Object> addedEs) {
        int addedSize = 0;
        // Walks deletedEs.size() pairs, so addedEs must be at least as long; extra added elements
        // are not counted.
        for (int i = 0; i < deletedEs.size(); i++) {
            addedSize += GenericUtil.getSizeInByte(addedEs.get(i));
            addedSize -= GenericUtil.getSizeInByte(deletedEs.get(i));
        }
        boolean overflow;
        if(affordableCapacity(addedSize) == false) {
            invokeDataHandlerForErrorCapacityOverflow();
            overflow = true;
        } else {
            overflow = false;
        }
        return overflow;
    }


    @Override
    boolean affordableCapacity(int additionalCapacityInBytes) {
        // The limit itself is allowed: with a limit of 10485760 and a current size of 10485700,
        // adding 60 bytes fits and adding 61 does not.
        return capacity + additionalCapacityInBytes <= Config.Kaleido.getCapacityLimit();
    }

    int getAffordableCapacity() {
        int affordableCapacity = Config.Kaleido.getCapacityLimit() - capacity;
        // Clamped to 0 because capacity can exceed the limit if the limit is lowered after data
        // was added.
        if(affordableCapacity <= 0)
            affordableCapacity = 0;
        return affordableCapacity;
    }



    void capacityChange(Object deletedE, Object addedE) {
        capacity += (GenericUtil.getSizeInByte(addedE) - GenericUtil.getSizeInByte(deletedE));
    }

    @Override
    public int getCapacityInBytes() {
        return capacity;
    }
}
