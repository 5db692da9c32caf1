// Stand-in for the B4S beacon SDK: the events recorded for interactions, newest last.
package com.pelsanex.b4s.android.sdk.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InteractionHistory {
    /**
     * A condition's nType is the ordinal, so the order is fixed.
     */
    public enum EventType {
        InteractionMatched,
        InteractionNotificationOpened
    }

    public static class Event {
        public final EventType type;
        public final String objectId;
        public final long time;

        Event(EventType type, String objectId, long time) {
            this.type = type;
            this.objectId = objectId;
            this.time = time;
        }
    }

    private static InteractionHistory instance;

    private final List<Event> events = new ArrayList<>();

    public static synchronized InteractionHistory get() {
        if (instance == null) {
            instance = new InteractionHistory();
        }
        return instance;
    }

    public synchronized void record(EventType type, String objectId) {
        events.add(new Event(type, objectId, System.currentTimeMillis()));
    }

    /**
     * The newest event of this type and object at or after since, or null.
     */
    public synchronized Event findEventRecent(EventType type, String objectId, long since) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Event event = events.get(i);
            if (event.time < since) {
                break;
            }
            if (event.type == type && Objects.equals(event.objectId, objectId)) {
                return event;
            }
        }
        return null;
    }

    public synchronized List<Event> findEventsRecent(EventType type, String objectId, long since) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.time >= since && event.type == type && Objects.equals(event.objectId, objectId)) {
                found.add(event);
            }
        }
        return found;
    }
}
