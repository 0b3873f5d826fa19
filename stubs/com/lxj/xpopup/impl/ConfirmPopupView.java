// Stand-in for XPopup 2.1.x com.lxj.xpopup.impl.ConfirmPopupView (library not served here).
// Title, content, cancel and confirm texts; with a bindLayoutId the layout must hold TextViews
// with the ids tv_title, tv_content, tv_cancel and tv_confirm (looked up by name in the app's
// resources), otherwise a plain layout is built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends BasePopupView {
    private final int bindLayoutId;
    private final CharSequence title;
    private final CharSequence content;
    private final CharSequence cancelText;
    private final CharSequence confirmText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;

    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvCancel;
    private TextView tvConfirm;

    public ConfirmPopupView(Context context, int bindLayoutId, CharSequence title, CharSequence content,
                            CharSequence cancelText, CharSequence confirmText,
                            OnConfirmListener confirmListener, OnCancelListener cancelListener,
                            boolean isHideCancel) {
        super(context);
        this.bindLayoutId = bindLayoutId;
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    public TextView getTitleTextView() {
        return tvTitle;
    }

    public TextView getCancelTextView() {
        return tvCancel;
    }

    public TextView getConfirmTextView() {
        return tvConfirm;
    }

    @Override
    protected View createImplView() {
        if (bindLayoutId != 0) {
            View view = LayoutInflater.from(getContext()).inflate(bindLayoutId, this, false);
            tvTitle = find(view, "tv_title");
            tvContent = find(view, "tv_content");
            tvCancel = find(view, "tv_cancel");
            tvConfirm = find(view, "tv_confirm");
            return view;
        }
        // Without a bindLayoutId this stub builds plain black-on-white TextViews at a fixed 280dp
        // width, instead of XPopup's own confirm layout and theme colour.
        Context c = getContext();
        int pad = dp(16);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad);
        box.setLayoutParams(new FrameLayout.LayoutParams(dp(280), FrameLayout.LayoutParams.WRAP_CONTENT));
        tvTitle = text(c, "tv_title", 18);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvContent = text(c, "tv_content", 15);
        box.addView(tvTitle);
        box.addView(tvContent);
        LinearLayout buttons = new LinearLayout(c);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, pad, 0, 0);
        tvCancel = text(c, "tv_cancel", 15);
        tvConfirm = text(c, "tv_confirm", 15);
        tvConfirm.setPadding(pad, 0, 0, 0);
        buttons.addView(tvCancel);
        buttons.addView(tvConfirm);
        box.addView(buttons);
        return box;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        bind(tvTitle, title, true);
        bind(tvContent, content, true);
        bind(tvCancel, cancelText, false);
        bind(tvConfirm, confirmText, false);
        if (tvCancel != null) {
            if (isHideCancel) tvCancel.setVisibility(GONE);
            tvCancel.setOnClickListener(v -> {
                if (cancelListener != null) cancelListener.onCancel();
                dismiss();
            });
        }
        if (tvConfirm != null) {
            tvConfirm.setOnClickListener(v -> {
                if (confirmListener != null) confirmListener.onConfirm();
                dismiss();
            });
        }
    }

    /** An empty title or content hides its view; an empty button text keeps the layout's text. */
    private static void bind(TextView view, CharSequence text, boolean hideWhenEmpty) {
        if (view == null) return;
        if (!TextUtils.isEmpty(text)) view.setText(text);
        else if (hideWhenEmpty) view.setVisibility(GONE);
    }

    private TextView find(View root, String idName) {
        int id = idOf(idName);
        View v = id == 0 ? null : root.findViewById(id);
        return v instanceof TextView ? (TextView) v : null;
    }

    private TextView text(Context c, String idName, int sp) {
        TextView tv = new TextView(c);
        int id = idOf(idName);
        if (id != 0) tv.setId(id);
        tv.setTextSize(sp);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private int idOf(String idName) {
        return getResources().getIdentifier(idName, "id", getContext().getPackageName());
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
