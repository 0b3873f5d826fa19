/*
 * Reads the device's ANDROID_ID and its first IPv4 address for a login. When the system has no
 * value, each lookup gives an empty string instead of null.
 */
package app.util

import android.content.Context
import android.provider.Settings
import com.welvario.app.App
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Device facts sent with a login.
 */
object DeviceInfo {
    fun getDeviceId(): String =
        Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getImei(context: Context?): String =
        Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getIpAddress(context: Context): String {
        // Interfaces are scanned in the order the system lists them. The first non-loopback IPv4
        // address is returned. With no interfaces, or none that match, the result is empty.
        for (nif in NetworkInterface.getNetworkInterfaces() ?: return "") {
            for (address in nif.inetAddresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) return address.hostAddress ?: ""
            }
        }
        return ""
    }
}
