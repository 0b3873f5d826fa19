/*
 * Holds the activity, its application context and the auth helper that every auth page subclass
 * works through. create returns a OneKeyLoginPage on every call, and release detaches the
 * listeners and the registered view and xml configs from the shared helper.
 */
package app.login.auth;

import android.app.Activity;
import android.content.Context;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

public abstract class LoginPageBase implements LoginPageController {
    public Activity activity;
    public Context appContext;
    public PhoneNumberAuthHelper authHelper;
    public int mode;
    public int state;

    public LoginPageBase(Activity activity, PhoneNumberAuthHelper authHelper) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.authHelper = authHelper;
    }

    public static LoginPageBase create(final Activity activity, final PhoneNumberAuthHelper authHelper) {
        return new OneKeyLoginPage(activity, authHelper);
    }

    @Override
    public void release() {
        // Listeners are cleared before the configs are removed, so helper callbacks stop reaching
        // this page.
        authHelper.setAuthListener(null);
        authHelper.setUIClickListener(null);
        authHelper.removeAuthRegisterViewConfig();
        authHelper.removeAuthRegisterXmlConfig();
    }

    @Override
    public void onResume() {

    }
}
