/*
 * Resolves the app's distribution channel. getChannel and getChannelOrDefault read the
 * UMENG_CHANNEL meta-data value from the manifest and keep it in the static channelCache. Once
 * that value is non-empty, later calls return it without asking the package manager.
 * readChannelFromApk instead scans the installed APK's zip entries for a name that starts with
 * META-INF/ plus a key. getVersionCode reads the installed version code, or -1 when the package
 * lookup fails.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtils {
    /**
     * Null or empty means not yet resolved, so a missing value is looked up again on the next
     * call.
     */
    public static String channelCache;

    public static final String DEFAULT_CHANNEL = "unknown";
    public static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static String getChannel(Context context) {
        return getChannelOrDefault(context, DEFAULT_CHANNEL);
    }

    public static String getChannelOrDefault(Context context, String defaultChannel) {
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }
        // 获取渠道信息
        channelCache = readChannelFromMetaData(context);

        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }
        // The default is returned but never cached, so a later call can still pick up a meta-data
        // value.
        return defaultChannel;
    }

    public static String readChannelFromApk(Context context, String channelKey) {
        String channelResult = "";
        String apkPath = context.getApplicationInfo().sourceDir;//获取当前应用的 APK 文件路径。
        // With key "channel", an entry named "META-INF/channel_store" matches this prefix.
        String packerStr = "META-INF/" + channelKey; //渠道信息的前缀
        Enumeration<? extends ZipEntry> entries = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath); //实例化 ZipFile 对象，打开应用的 APK 文件
            //返回一个包含所有条目的枚举
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();//获取枚举表中的下一个条目
                // Logs each entry name at error level until the first match ends the loop.
                Log.e("ChannelLog", "APK entry name --------> " + entryName);
                if (entryName.startsWith(packerStr)) { //渠道信息存储到 APK 文件中，名称的前缀是 "META-INF/渠道信息"。
                    channelResult = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("ChannelLog", e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e("ChannelLog", e.getMessage());
                }
            }
        }
        // Everything after the first underscore is returned. "META-INF/channel_store" gives
        // "store", and "META-INF/channel_a_b" gives "a_b". If no entry matched or the name has no
        // underscore, split yields fewer than two parts and the result is "".
        String[] split = channelResult.split("_");
        if (split != null && split.length >= 2) {
            return channelResult.substring(split[0].length() + 1);
        } else {
            return "";
        }
    }

    public static String readChannelFromMetaData(Context context) {
        String channel = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Returns null when the package lookup throws NameNotFoundException or the key is
            // absent.
            channel = appInfo.metaData.getString(CHANNEL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
