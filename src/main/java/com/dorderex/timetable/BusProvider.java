/*
 * Holds one shared Otto Bus for the process. The empty nested classes are event types, posted and
 * subscribed to by their class alone.
 */
package com.dorderex.timetable;

import com.squareup.otto.Bus;

public final class BusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    public static class SelectionChangeEvent {
    }

    public static class AdapterChanged {
    }

    public static class DataChanged {
    }

    public static class ConnectedEvent {
    }
}
