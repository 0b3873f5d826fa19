// Stand-in for XPopup 2.1.x com.lxj.xpopup.impl.PartShadowPopupView (library not served here).
// Custom-layout popup (subclasses override getImplLayoutId/onCreate) shown full width directly
// under the atView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.lxj.xpopup.core.BasePopupView;

public class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeImplView(FrameLayout.LayoutParams lp, Rect anchor) {
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        lp.leftMargin = 0;
        lp.topMargin = anchor == null ? 0 : anchor.bottom;
    }
}
