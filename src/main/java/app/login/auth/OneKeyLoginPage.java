/*
 * Sets up the auth helper's one-key login page using the activity and helper held by the base
 * class. applyConfig first clears any registered xml and view configs. It then registers a custom
 * full-screen layout and sets a UI config with two privacy links, a hidden nav bar, logo, slogan
 * and switch-account entry, and a privacy checkbox that starts unchecked. In that layout, the back
 * and switch views both open LoginOtherActivity and then quit the auth page. The customer service
 * view opens customer service with a "login" source.
 */
package app.login.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.welvario.app.R;
import com.welvario.app.callback.NoDoubleClickListener;
import com.welvario.app.ui.activity.LoginOtherActivity;

import app.util.JumpUtilsKt;
import app.util.ScreenUtils;

public class OneKeyLoginPage extends LoginPageBase {

    public OneKeyLoginPage(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void applyConfig() {
        // Removing both config kinds first means each call starts from an empty set, so repeated
        // applyConfig calls replace the layout instead of adding another.
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();
        int orientation;
        // Only on API level 26 does the page take the orientation of the activity behind it; every
        // other level uses sensor portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        // The custom xml layout is registered before the UI config is set.
        authHelper.addAuthRegisterXmlConfig(getAuthRegisterXmlConfig());
        // setPrivacyState(false) leaves the checkbox unchecked at start. The checkbox is 7 dp
        // square, converted to pixels for this context, and the privacy block is offset 420
        // vertically. The enter and exit animations and the login button background are named by
        // resource name strings.
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder().setAppPrivacyOne("《用户协议》", "https://h5.app.example/agreement.html")
            .setAppPrivacyTwo("《隐私政策》", "https://h5.app.example/privacy.html").setAppPrivacyColor(
                Color.GRAY, Color.parseColor("#002E00")).setLogBtnText("本机号码一键登录")
            .setNavHidden(true).setLogoHidden(true).setSloganHidden(true)
            .setSwitchAccHidden(true).setPrivacyState(false)
            .setCheckboxHidden(false).setCheckBoxWidth(ScreenUtils.dpToPx(appContext, 7))
            .setCheckBoxHeight(ScreenUtils.dpToPx(appContext, 7))
            .setPrivacyOffsetY(420)

            .setLightColor(true)

            .setWebNavTextSize(20).setNumberSize(20).setNumberColor(Color.BLACK)
            .setAuthPageActIn("in_activity", "out_activity")
            .setAuthPageActOut("in_activity", "out_activity")
            .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
            .setLogBtnBackgroundPath("login_onkey_btn_bg").setScreenOrientation(orientation).create());
    }

    /**
     * Builds the custom xml layout config of the auth page
     */
    private AuthRegisterXmlConfig getAuthRegisterXmlConfig() {
        // The delegate's onViewCreated runs once the custom_full_port layout exists, and only then
        // can findViewById reach the views inside it.
        return new AuthRegisterXmlConfig.Builder().setLayout(R.layout.custom_full_port, new AbstractPnsViewDelegate() {
            @Override
            public void onViewCreated(View view) {
                findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the click to the VdsAgent analytics hook before handling it.
                        VdsAgent.lambdaOnClick(view);
                        // The alternative login screen is started first and the auth page is quit
                        // afterwards, using the outer class's helper.
                        Intent intent = new Intent(activity, LoginOtherActivity.class);
                        activity.startActivity(intent);
                        OneKeyLoginPage.this.authHelper.quitLoginPage();
                    }
                });
                // Same handling as the back button: open LoginOtherActivity, then close the auth
                // page.
                findViewById(R.id.tv_switch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VdsAgent.lambdaOnClick(view);
                        Intent intent = new Intent(activity, LoginOtherActivity.class);
                        activity.startActivity(intent);
                        OneKeyLoginPage.this.authHelper.quitLoginPage();
                    }
                });
                // The work happens in onNoDoubleClick, which NoDoubleClickListener invokes, and a
                // null is passed as the last argument to openCustomerService.
                findViewById(R.id.tv_cs).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(@org.jetbrains.annotations.Nullable View v) {
                        JumpUtilsKt.openCustomerService(activity, "login", "一键登录", null);
                    }
                });
            }
        }).build();
    }
}
