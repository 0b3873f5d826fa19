/*
 * Finds a fragment's NavController and throttles navigation through one shared timestamp. The four
 * finder methods all end in NavHostFragment.findNavController. The navigate variants all end in
 * navigate with its default interval and throttle.
 */
package app.util

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/**
 * Navigation through the app's graph. A navigation within [interval] ms of the last one (or of a
 * startActivityThrottled) is dropped, so a double tap opens one screen.
 */
object NavigationHelper {
    /**
     * Every navigate call and startActivityThrottled share this value, and outside callers can
     * read or set it.
     */
    private var lastJumpTime = 0L

    fun getLastJumpTime(): Long = lastJumpTime

    fun setLastJumpTime(time: Long) {
        lastJumpTime = time
    }

    fun navController(fragment: Fragment): NavController = NavHostFragment.findNavController(fragment)

    fun getNavController(fragment: Fragment): NavController = navController(fragment)

    fun findNavController(fragment: Fragment): NavController = navController(fragment)

    fun nav(fragment: Fragment): NavController = navController(fragment)

    fun navigate(navController: NavController, actionId: Int, bundle: Bundle? = null, interval: Long = 500L, throttle: Boolean = true) {
        val now = System.currentTimeMillis()
        // With lastJumpTime 1000 and interval 500, a call at 1400 is dropped and one at 1500 goes
        // through. With throttle false the call always navigates and still moves the timestamp.
        if (!throttle || now >= lastJumpTime + interval) {
            lastJumpTime = now
            navController.navigate(actionId, bundle)
        }
    }

    fun navigateAction(navController: NavController, actionId: Int, bundle: Bundle? = null) = navigate(navController, actionId, bundle)

    fun navigateTo(navController: NavController, actionId: Int, bundle: Bundle? = null) = navigate(navController, actionId, bundle)
}
