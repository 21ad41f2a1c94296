/*
 * Reads build facts: the installed version name, or an empty string when the package is not found,
 * and whether this is a debug build.
 */
package com.obmenia.newphone.start;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obmenia.newphone.BuildConfig;

public class CommonUtils {

    /**
     * 当前程序的版本名，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否为可调试（debug）版本，发布版本为false
     */
    public static boolean getIsDebugMode(Context context) {
        // The context is not used; the value comes from the generated BuildConfig.
        return BuildConfig.DEBUG;
    }
}
