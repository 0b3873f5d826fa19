// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.OnSelectListener (library not served here).
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
