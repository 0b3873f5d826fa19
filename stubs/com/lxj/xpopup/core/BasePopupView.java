// Stand-in for XPopup 2.1.x com.lxj.xpopup.core.BasePopupView (library not served here).
// A FrameLayout laid over the activity's content view (android.R.id.content). No animations.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.lxj.xpopup.interfaces.XPopupCallback;

public class BasePopupView extends FrameLayout {
    /** Options set by XPopup.Builder; a popup built without one uses the defaults. */
    public PopupInfo popupInfo = new PopupInfo();

    private View implView;
    private boolean created;
    private boolean showing;
    private Rect anchor;
    private long swallowToggleUntil = -1;
    private OnBackPressedCallback backCallback;

    public BasePopupView(Context context) {
        super(context);
    }

    /** Layout of the popup's content; 0 means an empty FrameLayout. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Called once, after the content view was added (on the first show). */
    protected void onCreate() {
    }

    public BasePopupView show() {
        if (showing) return this;
        Activity activity = findActivity(getContext());
        ViewGroup root = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null) return this;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        // The popup goes into android.R.id.content as a full-size child. show() returns with the
        // popup already attached and onShow already called, whereas XPopup shows it through an
        // animation.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        PopupInfo info = popupInfo;
        XPopupCallback callback = info.xPopupCallback;
        if (!created) {
            created = true;
            implView = createImplView();
            addView(implView);
            onCreate();
            if (callback != null) callback.onCreated(this);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) implView.getLayoutParams();
        anchor = anchorRect(root);
        placeImplView(lp, anchor);
        implView.setLayoutParams(lp);
        setBackgroundColor(info.hasShadowBg ? 0x7F000000 : 0);
        if (callback != null) callback.beforeShow(this);
        showing = true;
        if (info.isRequestFocus) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
        // Back is caught only when the activity is a ComponentActivity. In a plain Activity the
        // back key reaches the activity and the popup stays shown, whereas XPopup handles back in
        // any activity.
        if (activity instanceof ComponentActivity) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onBackKey();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }
        if (callback != null) callback.onShow(this);
        return this;
    }

    /**
     * This dismisses at once, with no animation, and calls onDismiss before returning. XPopup
     * first runs its dismiss animation and calls onDismiss only after it ends.
     */
    public void dismiss() {
        if (!showing) return;
        XPopupCallback callback = popupInfo.xPopupCallback;
        if (callback != null) callback.beforeDismiss(this);
        showing = false;
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (popupInfo.isDestroyOnDismiss) {
            removeAllViews();
            implView = null;
            created = false;
        }
        if (callback != null) callback.onDismiss(this);
    }

    public void toggle() {
        // A touch on the atView that just closed the popup goes on to the atView (click
        // through); when its click toggles the popup, the popup must stay closed.
        if (!showing && SystemClock.uptimeMillis() <= swallowToggleUntil) {
            swallowToggleUntil = -1;
            return;
        }
        if (showing) dismiss();
        else show();
    }

    public boolean isShow() {
        return showing;
    }

    /** Inflates getImplLayoutId() into this view; subclasses may build their content in code. */
    protected View createImplView() {
        int layoutId = getImplLayoutId();
        if (layoutId != 0) return LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        return new FrameLayout(getContext());
    }

    /**
     * Positions the content: centred, or below-left-aligned with the atView when one is set.
     * anchor is the atView's rectangle relative to this popup, or null.
     */
    protected void placeImplView(FrameLayout.LayoutParams lp, Rect anchor) {
        // Any popup built with atView is placed here, always below the atView. In XPopup only
        // attach-style popups place themselves by atView, and they can open above it when space
        // below runs short.
        if (anchor == null) {
            lp.gravity = Gravity.CENTER;
        } else {
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.topMargin = anchor.bottom;
            lp.leftMargin = anchor.left;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        if (implView != null) {
            Rect r = new Rect();
            implView.getHitRect(r);
            if (r.contains((int) event.getX(), (int) event.getY())) return true;
        }
        if (popupInfo.dismissOnTouchOutside) {
            dismiss();
            boolean onAnchor = anchor != null && anchor.contains((int) event.getX(), (int) event.getY());
            swallowToggleUntil = onAnchor && popupInfo.isClickThrough ? SystemClock.uptimeMillis() + 500 : -1;
        }
        return !popupInfo.isClickThrough;
    }

    private void onBackKey() {
        XPopupCallback callback = popupInfo.xPopupCallback;
        if (callback != null && callback.onBackPressed(this)) return;
        if (popupInfo.dismissOnBackPressed) dismiss();
    }

    private Rect anchorRect(ViewGroup root) {
        View atView = popupInfo.atView;
        if (atView == null) return null;
        int[] a = new int[2];
        int[] r = new int[2];
        atView.getLocationInWindow(a);
        root.getLocationInWindow(r);
        int left = a[0] - r[0];
        int top = a[1] - r[1];
        return new Rect(left, top, left + atView.getWidth(), top + atView.getHeight());
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
