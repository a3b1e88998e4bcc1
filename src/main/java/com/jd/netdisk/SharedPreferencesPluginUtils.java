/*
 * Reads user and device values from a shared preferences file that is opened once into a static
 * field. Keys take the form "flutter." plus an owner segment, a dash and a name. getKey builds the
 * per-user keys from the stored user id, and the other getters read fixed public keys.
 */
package com.jd.netdisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferencesPluginUtils {

    private static SharedPreferencesPluginUtils sInstance = null;
    private static Context mContext = null;
    /**
     * Static and opened only once in initSP, so each getter works only after the constructor has
     * run, and any later instance reuses it.
     */
    private static SharedPreferences mSP = null;
    private static String LOGIN_FLAG = "kUserLogin";

    public static SharedPreferencesPluginUtils getInstance(Context context) {
        if (null == sInstance) {
            synchronized (SharedPreferencesPluginUtils.class) {
                if (null == sInstance) {
                    // The context passed by the first caller is kept, and later callers' contexts
                    // are ignored.
                    sInstance = new SharedPreferencesPluginUtils(context);
                }
            }
        }

        return sInstance;
    }

    protected SharedPreferencesPluginUtils(Context context) {
        mContext = context;
        initSP(mContext);
    }

    public String getUserAccount() {
        return mSP.getString(getKey("kAccount"), "");
    }

    public String getUserPhone() {
        return mSP.getString("flutter.PUBLIC_MEBOX-LAST_USER_PHONE", "");
    }

    /**
     * 用户信息 真实姓名
     */
    public String getRealName() {
        return mSP.getString(getKey("kRealName"), "");
    }

    public String getTeamID() {
        return mSP.getString("flutter.PUBLIC_MEBOX-kUserTeamID", "");
    }

    public void saveDeviceToken(String deviceToken) {
        try {
            SharedPreferences.Editor editor = mSP.edit();
            // Stores only the first non-empty token under the current user's key and never
            // overwrites one already present; apply still runs when nothing was put.
            if (!TextUtils.isEmpty(deviceToken) && mSP.getString(getKey("kDeviceToken"), null) == null) {
                editor.putString(getKey("kDeviceToken"), deviceToken);
            }
            editor.apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getDeviceToken() {
        return mSP.getString(getKey("kDeviceToken"), "");
    }

    private String getKey(String key) {
        // With USER_ID "42" and key "kAccount" the result is "flutter.42-kAccount"; with no stored
        // id it is "flutter.PUBLIC_MEBOX-kAccount".
        String userId = getUserId();
        if (userId == null) {
            userId = "PUBLIC_MEBOX";
        }
        return "flutter." + userId + "-" + key;
    }

    public String getUserId() {
        return mSP.getString("flutter.PUBLIC_MEBOX-USER_ID", null);
    }

    public boolean getLoginFlag() {
        return mSP.getBoolean("flutter.PUBLIC_MEBOX-" + LOGIN_FLAG, false);
    }

    void initSP(Context context) {
        if (mSP == null) {
            mSP = context.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE);
        }
    }
}
