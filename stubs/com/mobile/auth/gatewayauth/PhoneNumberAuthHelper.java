// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth): no carrier
// gateway here. getLoginToken opens LoginAuthActivity, which shows the masked number of the
// stand-in's "SIM" (PhoneNumberAuthHelper.phoneNumber) and a login button. The button answers
// the token listener with {"code":"600000","token":"ali-<phone>"}; back answers
// {"code":"700000","msg":"用户取消登录"}.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhoneNumberAuthHelper {
    /** The number the stand-in "detects" (system property auth.phone, else 13800138000). */
    public static String phoneNumber = System.getProperty("auth.phone", "13800138000");

    public static final String CODE_TOKEN_SUCCESS = "600000";
    public static final String CODE_USER_CANCEL = "700000";
    public static final String CODE_LOGIN_CLICK = "700002";

    private static PhoneNumberAuthHelper instance;

    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private WeakReference<LoginAuthActivity> page = new WeakReference<>(null);

    private PhoneNumberAuthHelper() {
    }

    /** One helper per process; each call replaces the token listener. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.authListener = listener;
        return instance;
    }

    /** The helper the auth page works for (null before getInstance). */
    static synchronized PhoneNumberAuthHelper current() {
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public AuthUIConfig getAuthUIConfig() {
        return authUIConfig;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    /** The stand-in supports no code-built custom views (the app registers none): nothing to remove. */
    public void removeAuthRegisterViewConfig() {
    }

    List<AuthRegisterXmlConfig> xmlConfigs() {
        return new ArrayList<>(xmlConfigs);
    }

    /** Opens the auth page; the timeout is not used since nothing goes over the network. */
    public void getLoginToken(Context context, int timeoutMillis) {
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Finishes the auth page if it is open. */
    public void quitLoginPage() {
        LoginAuthActivity p = page.get();
        if (p != null && !p.isFinishing()) {
            p.finish();
        }
    }

    /** Ends the page's loading state: the login button can be pressed again. */
    public void hideLoginLoading() {
        LoginAuthActivity p = page.get();
        if (p != null) {
            p.setLoading(false);
        }
    }

    /** "138****8000" for an 11-digit number. */
    static String maskedNumber() {
        String n = phoneNumber == null ? "" : phoneNumber;
        if (n.length() < 7) return n;
        return n.substring(0, 3) + "****" + n.substring(n.length() - 4);
    }

    void attachPage(LoginAuthActivity activity) {
        page = new WeakReference<>(activity);
    }

    void detachPage(LoginAuthActivity activity) {
        if (page.get() == activity) {
            page = new WeakReference<>(null);
        }
    }

    void onLoginClicked(LoginAuthActivity activity) {
        if (uiClickListener != null) {
            uiClickListener.onClick(CODE_LOGIN_CLICK, activity, "{}");
        }
        if (authListener != null) {
            activity.setLoading(true);
            authListener.onTokenSuccess(json("code", CODE_TOKEN_SUCCESS, "token", "ali-" + phoneNumber));
        }
    }

    void onBackPressed(LoginAuthActivity activity) {
        if (uiClickListener != null) {
            uiClickListener.onClick(CODE_USER_CANCEL, activity, "{}");
        }
        if (authListener != null) {
            authListener.onTokenFailed(json("code", CODE_USER_CANCEL, "msg", "用户取消登录"));
        }
    }

    private static String json(String k1, String v1, String k2, String v2) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
