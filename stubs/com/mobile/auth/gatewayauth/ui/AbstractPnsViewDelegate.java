// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth.ui): the app's
// hook into a custom XML layout on the auth page. LoginAuthActivity inflates the layout, hands
// the view here (setRootView) and then calls onViewCreated so the app wires its views.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public abstract void onViewCreated(View view);

    /** Looks the id up in the inflated layout (null before the page has inflated it). */
    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    public View getRootView() {
        return rootView;
    }

    /** Called by the auth page with the layout it inflated for this delegate. */
    public void setRootView(View view) {
        rootView = view;
    }
}
