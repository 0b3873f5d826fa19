// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.OnSrcViewUpdateListener (library not served here).
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.ImageViewerPopupView;

public interface OnSrcViewUpdateListener {
    void onSrcViewUpdate(ImageViewerPopupView popupView, int position);
}
