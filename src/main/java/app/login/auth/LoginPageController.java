/*
 * Contract for an auth page: configure the helper, react to resume, release.
 */
package app.login.auth;

public interface LoginPageController {
    void release();

    void onResume();

    void applyConfig();
}
