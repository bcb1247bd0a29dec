/*
 * Stand-in for com.transsion.tracking.EventGate (the maker's analytics switch): every event id is
 * enabled, so the events reach the AthenaEvent stand-in's log.
 */
package com.transsion.tracking;

public final class EventGate {
    private EventGate() {
    }

    public static boolean isEnabled(int tid) {
        return true;
    }
}
