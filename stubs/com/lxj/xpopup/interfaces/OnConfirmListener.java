// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.OnConfirmListener (library not served here).
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
