package com.elratix.eljocker;

import android.content.Context;

/** The app's name, as shared text uses it. */
public class AppInfo {
    /** The id of the app's name resource. */
    public static int getAppId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
