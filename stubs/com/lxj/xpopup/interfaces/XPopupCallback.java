// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.XPopupCallback (library not served here).
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public interface XPopupCallback {
    /** After the popup's content is inflated and its onCreate ran (first show only). */
    void onCreated(BasePopupView popupView);

    void beforeShow(BasePopupView popupView);

    void onShow(BasePopupView popupView);

    void onDismiss(BasePopupView popupView);

    /** No caller implements it, so it has an empty body. */
    default void beforeDismiss(BasePopupView popupView) {
    }

    /** Return true to consume the back press (the popup then stays open). */
    boolean onBackPressed(BasePopupView popupView);
}
