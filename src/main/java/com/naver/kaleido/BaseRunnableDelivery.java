package com.naver.kaleido;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of each data type's builder of operation handler calls. parameters keeps values, in
 * order, from several remote changes until they are delivered together.
 */
@SuppressWarnings({"rawtypes"})
class BaseRunnableDelivery {
    private final OperationHandler handler;
    // A raw FIFO queue that is not synchronized. Values come out in the order they went in.
    final Queue parameters = new LinkedList();

    BaseRunnableDelivery(OperationHandler handler) {
        this.handler = handler;
    }

    // true when there is no handler to call
    boolean off() {
        return handler == null;
    }
}
