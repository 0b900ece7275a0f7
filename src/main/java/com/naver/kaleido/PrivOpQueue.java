/*
 * Keeps operations in arrival order in a LinkedList, optionally bounded so that appending past the
 * limit drops the oldest. For encoding, it writes each operation's own bytes as one byte-array
 * entry with the Serializer, and decoding reads them back in order with the Deserializer. Callers
 * trim acknowledged operations with removeBy and take a suffix starting at a sequence with
 * getNewOpQueueFromSeq; both rely on sequence numbers ascending from the head. Several methods
 * cast the queue to LinkedList, which holds because every constructor stores one.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;

class PrivOpQueue {
    // Operation Queue
    public static class OpQueue implements Iterable<Operation> {
        /**
         * Zero means unbounded; a positive value caps the size.
         */
        private int max = 0;
        private Queue<Operation> queue;

        public OpQueue() {
            queue = new LinkedList<>();
        }

        public OpQueue(int max) {
            this.max = max;
            queue = new LinkedList<>();
        }

        /**
         * Stores the given list itself, so later changes to that list show up in this queue.
         */
        public OpQueue(LinkedList<Operation> opList) {
            queue = opList;
        }

        public static OpQueue fromByteArray(byte[] encoded) {
            Deserializer deserializer = DeserializerBuilder.getDefault(encoded);
            OpQueue opQ = new OpQueue();
            // Each entry is one operation's bytes, matching toBytes. The decoded queue is
            // unbounded.
            while (deserializer.hasMore()) {
                byte[] op = deserializer.readByteArray();
                Operation operation = Operation.decode(op);
                opQ.append(operation);
            }
            return opQ;
        }

        public void append(Operation op) {
            queue.add(op);
            // Adds first, then drops the head. For example, with max 3 and three operations
            // queued, a fourth append evicts the oldest and the size stays 3.
            if ((max > 0) && (max < queue.size())) {
                queue.poll();
            }
        }

        public int size() {
            return queue.size();
        }

        public byte[] toBytes() {
            Serializer serializer = SerializerBuilder.getDefault();
            for (Operation operation : queue) {
                serializer.write(operation.toBytes());
            }
            return serializer.finish();
        }

        public Operation getLast() {
            // Throws NoSuchElementException on an empty queue, whereas peek and poll return null.
            return ((LinkedList<Operation>) queue).getLast();
        }

        public Operation poll() {
            return queue.poll();
        }

        public Operation peek() {
            return queue.peek();
        }

        public OpQueue getNewOpQueueFromSeq(int fromSeq) {
            Operation first = queue.peek();
            OpQueue opQueue;
            // Returns null when the queue is empty or its head sequence is already past fromSeq.
            // For example, with head seq 5, fromSeq 3 gives null, while fromSeq 7 gives the
            // operations with seq 7 and up.
            if ((first != null) && (first.getSeq() <= fromSeq)) {
                opQueue = new OpQueue();
                for (Operation op : queue) {
                    if (op.getId().getSeq() >= fromSeq) {
                        // Adds straight to the inner queue, bypassing append; the new queue has
                        // max 0, so nothing would be evicted anyway.
                        opQueue.queue.add(op);
                    }
                }
            } else {
                opQueue = null;
            }
            return opQueue;
        }

        public Iterator<Operation> iterator() {
            return queue.iterator();
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            for (Operation op : queue) {
                ret.append(op.toShortString()).append(" ");
            }
            return ret.toString();
        }

        String toShortString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ").append(queue.size()).append(" OPS: ");

            String s;
            // Up to three operations are listed in full. Longer queues show the first two, an
            // ellipsis and the last.
            if (queue.size() < 4) {
                s = sb.toString() + toString() + "}";
            } else {
                LinkedList<Operation> list = (LinkedList<Operation>) queue;
                Iterator<Operation> it = queue.iterator();
                Operation op1 = it.next();
                Operation op2 = it.next();
                Operation op3 = list.getLast();
                sb.append(op1.toShortString()).append("  ");
                sb.append(op2.toShortString()).append(" ... ");
                sb.append(op3.toShortString());
                sb.append("}");
                s = sb.toString();
            }
            return s;
        }

        // Remove all operations equal to or smaller than the sequence
        public void removeBy(int by) {
            // Stops at the first operation whose seq is above by, so it assumes sequences ascend
            // from the head. For example, seqs 1, 2, 5 with by 2 leave only 5.
            while (!queue.isEmpty()) {
                Operation op = queue.peek();
                if (op.getId().getSeq() > by) {
                    break;
                }
                queue.remove();
            }
        }

        public void clear() {
            queue.clear();
        }

        public List<Operation> asList() {
            // Returns the backing list, so changes made through it alter this queue.
            return (LinkedList<Operation>) queue;
        }

        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null) {
                if (obj == this) {
                    result = true;
                } else {
                    if (obj instanceof OpQueue) {
                        OpQueue other = (OpQueue) obj;
                        // Queues of different sizes are never equal. Otherwise it compares element
                        // by element in order, copying to ArrayLists for indexed access.
                        if (other.queue.size() == this.queue.size()) {
                            List<Operation> q1 = new ArrayList<>(this.queue);
                            List<Operation> q2 = new ArrayList<>(other.queue);
                            for (int i = 0; i < this.queue.size(); i++) {
                                Operation op1 = q1.get(i);
                                Operation op2 = q2.get(i);
                                if (!op1.equals(op2)) {
                                    return result;
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        public int hashCode() {
            return queue.hashCode() + 13135;
        }

    }

}
