// Stand-in for XPopup 2.1.x com.lxj.xpopup.enums.PopupAnimation (library not served here).
// Only the value the app uses; the stand-in stores it and plays no animation.
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    ScaleAlphaFromCenter
}
