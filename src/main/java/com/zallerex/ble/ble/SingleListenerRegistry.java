/*
 * Holds at most one listener under the object's monitor; clear removes it only while it is still
 * the same instance passed in.
 */
package com.zallerex.ble.ble;

final class SingleListenerRegistry<T> {

    private T listener;

    synchronized void set(T newListener) {
        listener = newListener;
    }

    synchronized void clear(T expectedListener) {
        if (listener == expectedListener) listener = null;
    }

    synchronized void reset() {
        listener = null;
    }

    synchronized T get() {
        return listener;
    }

    synchronized boolean isCurrent(T expectedListener) {
        return listener == expectedListener;
    }
}
