package com.naver.kaleido;

/**
 * The classes of a data type's keys and values, and the size of an array; null or 0 where the
 * type has none.
 */
public interface DataTypeSpec {
    Class<?> getKeyClass();

    Class<?> getValueClass();

    /**
     * Nonzero only for an array. FullDataTypeSpec prints it as [size].
     */
    int getSize();
}
