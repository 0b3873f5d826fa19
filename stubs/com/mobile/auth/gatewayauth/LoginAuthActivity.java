// Stand-in for the Aliyun one-key phone login SDK's auth page
// (com.mobile.auth.gatewayauth.LoginAuthActivity), opened by PhoneNumberAuthHelper.getLoginToken.
// It inflates every registered AuthRegisterXmlConfig layout and calls its delegate's
// onViewCreated, and shows the masked phone number and a login button (views built in code,
// ids ID_NUMBER / ID_LOGIN_BUTTON). Login button -> token listener onTokenSuccess; back ->
// onTokenFailed, then the page finishes.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

import java.util.ArrayList;
import java.util.List;

public class LoginAuthActivity extends Activity {
    /** View ids of the page's own views (outside the app's 0x7f resource-id range). */
    public static final int ID_NUMBER = 0x0a550001;
    public static final int ID_LOGIN_BUTTON = 0x0a550002;

    public static final String DEFAULT_LOGIN_TEXT = "一键登录";

    private PhoneNumberAuthHelper helper;
    private TextView numberView;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.current();
        if (helper == null) {
            finish();
            return;
        }
        AuthUIConfig config = helper.getAuthUIConfig();
        if (config != null && config.getScreenOrientation() != AuthUIConfig.ORIENTATION_UNSET) {
            setRequestedOrientation(config.getScreenOrientation());
        }

        FrameLayout root = new FrameLayout(this);
        List<AbstractPnsViewDelegate> delegates = new ArrayList<>();
        List<View> inflated = new ArrayList<>();
        for (AuthRegisterXmlConfig xml : helper.xmlConfigs()) {
            View v = getLayoutInflater().inflate(xml.getLayoutId(), root, false);
            root.addView(v);
            if (xml.getDelegate() != null) {
                xml.getDelegate().setRootView(v);
                delegates.add(xml.getDelegate());
                inflated.add(v);
            }
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        numberView = new TextView(this);
        numberView.setId(ID_NUMBER);
        numberView.setText(PhoneNumberAuthHelper.maskedNumber());
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            config != null && config.getNumberSize() > 0 ? config.getNumberSize() : 24);
        numberView.setTextColor(config != null && config.getNumberColor() != null
            ? config.getNumberColor() : Color.BLACK);
        box.addView(numberView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // No privacy checkbox is shown, so a click logs in at once. The SDK's page asks for its
        // privacy terms to be checked first.
        loginButton = new Button(this);
        loginButton.setId(ID_LOGIN_BUTTON);
        String text = config != null ? config.getLogBtnText() : null;
        loginButton.setText(text != null && !text.isEmpty() ? text : DEFAULT_LOGIN_TEXT);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onLoginClicked(LoginAuthActivity.this);
            }
        });
        box.addView(loginButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(box, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        helper.attachPage(this);

        for (int i = 0; i < delegates.size(); i++) {
            delegates.get(i).onViewCreated(inflated.get(i));
        }
    }

    public TextView getNumberView() {
        return numberView;
    }

    public Button getLoginButton() {
        return loginButton;
    }

    /** While loading (after a login click, until hideLoginLoading) the button is disabled. */
    void setLoading(boolean loading) {
        if (loginButton != null) {
            loginButton.setEnabled(!loading);
        }
    }

    @Override
    public void onBackPressed() {
        if (helper != null) {
            helper.onBackPressed(this);
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            helper.detachPage(this);
        }
        super.onDestroy();
    }
}
