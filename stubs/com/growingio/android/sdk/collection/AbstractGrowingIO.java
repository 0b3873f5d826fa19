// Stand-in for the GrowingIO analytics SDK entry point (com.growingio.android.sdk.collection):
// records tracked custom events and the current user id in memory
// (AbstractGrowingIO.getInstance().events / .userId).
package com.growingio.android.sdk.collection;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AbstractGrowingIO {

    /** One track(...) call: the event id and its variables (null when none were given). */
    public static final class TrackedEvent {
        public final String eventId;
        public final JSONObject variables;

        TrackedEvent(String eventId, JSONObject variables) {
            this.eventId = eventId;
            this.variables = variables;
        }

        @Override
        public String toString() {
            return eventId + (variables == null ? "" : " " + variables);
        }
    }

    private static final AbstractGrowingIO INSTANCE = new AbstractGrowingIO();

    /** Every tracked event, oldest first. */
    public final List<TrackedEvent> events = Collections.synchronizedList(new ArrayList<TrackedEvent>());
    /** The user id set by setUserId, null after clearUserId. */
    public volatile String userId;

    private AbstractGrowingIO() {
    }

    public static AbstractGrowingIO getInstance() {
        return INSTANCE;
    }

    public void track(String eventId) {
        events.add(new TrackedEvent(eventId, null));
    }

    public void track(String eventId, JSONObject variables) {
        events.add(new TrackedEvent(eventId, variables));
    }

    public AbstractGrowingIO setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public AbstractGrowingIO clearUserId() {
        this.userId = null;
        return this;
    }
}
