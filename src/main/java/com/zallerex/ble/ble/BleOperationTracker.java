/*
 * Keeps pending BLE operations in issue order under increasing ids and matches incoming responses
 * to them. begin records an operation with the kind of response it expects. Callers then mark it
 * written, remove it, or take it when a matching acknowledgement or page response arrives. Lookups
 * walk the LinkedHashMap in insertion order, so the oldest eligible operation wins.
 */
package com.zallerex.ble.ble;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BleOperationTracker {
    /**
     * begin never issues this id, because its first id is 1, so it can mark the absence of an
     * operation.
     */
    static final long NO_OPERATION = 0L;

    enum ResponseExpectation {
        NONE,
        OPERATION_ACK,
        PAGE_RESPONSE
    }

    static final class Operation {
        private final long id;
        private final String action;
        private final ResponseExpectation expectation;
        private boolean written;

        Operation(long id, String action, ResponseExpectation expectation) {
            this.id = id;
            this.action = action;
            this.expectation = expectation;
        }

        long getId() {
            return id;
        }

        String getAction() {
            return action;
        }

        ResponseExpectation getExpectation() {
            return expectation;
        }

        boolean isWritten() {
            return written;
        }
    }

    private final Map<Long, Operation> operations = new LinkedHashMap<>();
    private long nextId;

    long begin(String action, ResponseExpectation expectation) {
        long id = ++nextId;
        operations.put(id, new Operation(id, action, expectation));
        return id;
    }

    /**
     * Returns null for an unknown or already removed id and changes nothing.
     */
    Operation markWritten(long id) {
        Operation operation = operations.get(id);
        if (operation != null) {
            operation.written = true;
        }
        return operation;
    }

    Operation remove(long id) {
        return operations.remove(id);
    }

    /**
     * Removes and returns the oldest OPERATION_ACK entry whether or not it was written: after
     * begin(ACK) gives 1, begin(NONE) gives 2 and begin(ACK) gives 3, it returns 1, then 3, then
     * null.
     */
    Operation takeNextAcknowledgement() {
        for (Iterator<Operation> iterator = operations.values().iterator(); iterator.hasNext(); ) {
            Operation operation = iterator.next();
            if (operation.getExpectation() == ResponseExpectation.OPERATION_ACK) {
                iterator.remove();
                return operation;
            }
        }
        return null;
    }

    Operation takeExpectedPageResponse(long id) {
        Operation operation = operations.get(id);
        // An entry whose expectation differs is left in the map.
        if (operation == null
                || operation.getExpectation() != ResponseExpectation.PAGE_RESPONSE) {
            return null;
        }
        operations.remove(id);
        return operation;
    }

    /**
     * Looks at the oldest entry that expects any response, without removing it.
     */
    Operation getFirstAwaitingResponse() {
        for (Operation operation : operations.values()) {
            if (operation.getExpectation() != ResponseExpectation.NONE) {
                return operation;
            }
        }
        return null;
    }

    List<Operation> takeAll() {
        // Copies before clearing, so the caller gets every pending operation in issue order.
        ArrayList<Operation> result = new ArrayList<>(operations.values());
        operations.clear();
        return result;
    }
}
