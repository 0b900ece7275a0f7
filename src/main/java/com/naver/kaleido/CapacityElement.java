package com.naver.kaleido;

/**
 * A value held by a data type, whose capacity follows each change of the value.
 */
class CapacityElement {
    private final CapacityLimitedDataType datatype;
    private Object element;

    CapacityElement(CapacityLimitedDataType datatype, Object element) {
        this.datatype = datatype;
        set(element);
    }

    Object get() {
        return element;
    }

    // returns the previous value
    Object set(Object element) {
        Object old = this.element;
        // Capacity is told before the value is stored, so if capacityChange throws, the old value
        // stays.
        datatype.capacityChange(old, element);
        this.element = element;
        return old;
    }

    Object remove() {
        // Removing is setting null, so capacity sees a change from the value to null.
        return set(null);
    }

    CapacityLimitedDataType getDatatype() {
        return datatype;
    }
}
