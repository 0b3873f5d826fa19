// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth): the auth page's
// look, built with AuthUIConfig.Builder. The stand-in page uses the log-in button text, the
// number's size and colour and the screen orientation; the other settings only style the vendor
// page and are accepted without effect.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    /** Marks an orientation that was never set. */
    public static final int ORIENTATION_UNSET = Integer.MIN_VALUE;

    private final String logBtnText;
    private final int numberSizeSp;
    private final Integer numberColor;
    private final int screenOrientation;

    private AuthUIConfig(Builder b) {
        logBtnText = b.logBtnText;
        numberSizeSp = b.numberSizeSp;
        numberColor = b.numberColor;
        screenOrientation = b.screenOrientation;
    }

    /** Null when no text was set. */
    public String getLogBtnText() {
        return logBtnText;
    }

    /** 0 when no size was set. */
    public int getNumberSize() {
        return numberSizeSp;
    }

    /** Null when no colour was set. */
    public Integer getNumberColor() {
        return numberColor;
    }

    /** ORIENTATION_UNSET when no orientation was set. */
    public int getScreenOrientation() {
        return screenOrientation;
    }

    public static class Builder {
        private String logBtnText;
        private int numberSizeSp;
        private Integer numberColor;
        private int screenOrientation = ORIENTATION_UNSET;

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setNumberSize(int sp) {
            numberSizeSp = sp;
            return this;
        }

        public Builder setNumberColor(int color) {
            numberColor = color;
            return this;
        }

        public Builder setScreenOrientation(int orientation) {
            screenOrientation = orientation;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            return this;
        }

        public Builder setNavHidden(boolean hidden) {
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return this;
        }

        public Builder setCheckBoxWidth(int px) {
            return this;
        }

        public Builder setCheckBoxHeight(int px) {
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            return this;
        }

        public Builder setLightColor(boolean light) {
            return this;
        }

        public Builder setWebNavTextSize(int sp) {
            return this;
        }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) {
            return this;
        }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) {
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            return this;
        }

        public Builder setLogBtnBackgroundPath(String drawableName) {
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
