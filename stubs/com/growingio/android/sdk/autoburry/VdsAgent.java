// Stand-in for the GrowingIO auto-tracking agent (com.growingio.android.sdk.autoburry.VdsAgent):
// the static hooks the instrumented app code calls. Each call is recorded in VdsAgent.calls
// (hook name, the object it was about, a detail); none of them changes app behaviour.
package com.growingio.android.sdk.autoburry;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VdsAgent {

    /** One hook call: its name, the view/dialog/fragment it concerns, and an extra detail. */
    public static final class Call {
        public final String hook;
        public final Object subject;
        public final Object detail;

        Call(String hook, Object subject, Object detail) {
            this.hook = hook;
            this.subject = subject;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return hook + "(" + subject + ", " + detail + ")";
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private VdsAgent() {
    }

    private static void record(String hook, Object subject, Object detail) {
        calls.add(new Call(hook, subject, detail));
    }

    /** A click handled by an instrumented OnClickListener (the listener is the detail). */
    public static void onClick(Object listener, View view) {
        record("onClick", view, listener);
    }

    /** A click handled by a lambda listener. */
    public static void lambdaOnClick(View view) {
        record("lambdaOnClick", view, null);
    }

    /** Reported after the dialog has been shown. */
    public static void showDialog(Dialog dialog) {
        record("showDialog", dialog, null);
    }

    public static void onFragmentTransactionReplace(FragmentTransaction transaction, int containerViewId,
                                                    Fragment fragment, FragmentTransaction result) {
        record("onFragmentTransactionReplace", fragment, containerViewId);
    }

    public static void onMenuItemClick(Object listener, MenuItem item) {
        record("onMenuItemClick", item, listener);
    }

    public static void handleClickResult(boolean handled) {
        record("handleClickResult", handled, null);
    }

    /** Reported after the view's visibility was set. */
    public static void onSetViewVisibility(View view, int visibility) {
        record("onSetViewVisibility", view, visibility);
    }

    /** Reported after the app itself called webView.loadUrl(url); it does not load again. */
    public static void loadUrl(WebView webView, String url) {
        record("loadUrl", webView, url);
    }
}
