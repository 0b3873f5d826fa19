// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TalkingDataSDK): records
// custom events, registrations and page begin/end calls in public static lists.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TalkingDataSDK {

    /** One onEvent call. */
    public static final class Event {
        public final String eventId;
        public final double value;
        public final Map<String, Object> params;

        Event(String eventId, double value, Map<String, Object> params) {
            this.eventId = eventId;
            this.value = value;
            this.params = params;
        }

        @Override
        public String toString() {
            return eventId;
        }
    }

    /** Custom events, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    /** Account ids passed to onRegister, oldest first. */
    public static final List<String> registeredAccounts = Collections.synchronizedList(new ArrayList<String>());
    /** Page calls as "begin:<page>" / "end:<page>", oldest first. */
    public static final List<String> pageCalls = Collections.synchronizedList(new ArrayList<String>());

    private TalkingDataSDK() {
    }

    public static void onEvent(Context context, String eventId, double value, Map<String, Object> params) {
        events.add(new Event(eventId, value, params));
    }

    /** The profile argument is only ever null in the app; it is not kept. */
    public static void onRegister(String accountId, Object profile, String invitationCode) {
        registeredAccounts.add(accountId);
    }

    public static void onPageBegin(Context context, String pageName) {
        pageCalls.add("begin:" + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        pageCalls.add("end:" + pageName);
    }
}
