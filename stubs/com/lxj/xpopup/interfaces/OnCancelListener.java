// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.OnCancelListener (library not served here).
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
