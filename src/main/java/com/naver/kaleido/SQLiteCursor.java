package com.naver.kaleido;

/**
 * Rows of a query, read by column name. Reading a column the query did not select throws
 * KaleidoStorageException; a SQL NULL reads as 0 from the number getters and as null from
 * getString and getBlob.
 */
interface SQLiteCursor {
    /**
     * Moves to the next row; false when there is none.
     */
    boolean next() throws KaleidoStorageException;

    /**
     * Columns are named as in the result, so a column given an alias is read by its alias.
     */
    String getString(String column) throws KaleidoStorageException;

    int getInt(String column) throws KaleidoStorageException;

    long getLong(String column) throws KaleidoStorageException;

    short getShort(String column) throws KaleidoStorageException;

    byte getByte(String column) throws KaleidoStorageException;

    byte[] getBlob(String column) throws KaleidoStorageException;
}
