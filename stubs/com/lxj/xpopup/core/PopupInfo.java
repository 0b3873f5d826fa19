// Stand-in helper for XPopup 2.1.x (library not served here): the options XPopup.Builder
// collects and hands to the popup view. Not called by the app directly.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.XPopupCallback;

public class PopupInfo {
    public View atView;
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean hasShadowBg = true;
    public boolean isClickThrough = false;
    public boolean isDestroyOnDismiss = false;
    public boolean isRequestFocus = true;
    public PopupAnimation popupAnimation;
    public XPopupCallback xPopupCallback;
}
