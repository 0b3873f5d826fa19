// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api.Unicorn): no chat service
// here. It records what it is handed: the user info (setUserInfo answers its callback's
// onSuccess), the last consultation opened (context, title, source with its product card),
// and it holds an unread-message count that setUnreadCount changes, notifying the listeners
// registered with addUnreadCountChangeListener.
package com.qiyukf.unicorn.api;

import android.content.Context;

import com.qiyukf.nimlib.sdk.RequestCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Unicorn {

    /** True once initSdk() has been called. */
    public static volatile boolean initialized;
    /** The user info last set, null after logout(). */
    public static volatile YSFUserInfo userInfo;
    /** The last openServiceActivity call: context, title and source. */
    public static volatile Context lastConsultContext;
    public static volatile String lastConsultTitle;
    public static volatile ConsultSource lastConsultSource;
    /** How many times openServiceActivity was called. */
    public static volatile int consultCount;

    private static volatile int unreadCount;
    private static final List<UnreadCountChangeListener> unreadListeners = new CopyOnWriteArrayList<>();

    private Unicorn() {
    }

    public static void initSdk() {
        initialized = true;
    }

    /** Stores the info and answers the callback's onSuccess. */
    public static boolean setUserInfo(YSFUserInfo info, RequestCallback<Void> callback) {
        userInfo = info;
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }

    public static void logout() {
        userInfo = null;
    }

    /** Records the consultation the app would open a chat page for. */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        lastConsultContext = context;
        lastConsultTitle = title;
        lastConsultSource = source;
        consultCount++;
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    /** register true adds the listener (once), false removes it. */
    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
        if (listener == null) return;
        if (register) {
            if (!unreadListeners.contains(listener)) unreadListeners.add(listener);
        } else {
            unreadListeners.remove(listener);
        }
    }

    /** Changes the unread count (as a new message would) and tells every registered listener. */
    public static void setUnreadCount(int count) {
        unreadCount = count;
        for (UnreadCountChangeListener l : unreadListeners) {
            l.onUnreadCountChange(count);
        }
    }

    /** For tests: back to the state before initSdk, with no listeners and no unread messages. */
    public static void reset() {
        initialized = false;
        userInfo = null;
        lastConsultContext = null;
        lastConsultTitle = null;
        lastConsultSource = null;
        consultCount = 0;
        unreadCount = 0;
        unreadListeners.clear();
    }
}
