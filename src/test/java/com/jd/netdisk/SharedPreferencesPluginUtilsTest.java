/*
 * Checks how SharedPreferencesPluginUtils reads the "FlutterSharedPreferences" file, whose keys
 * carry a "flutter." prefix. Shared values sit under PUBLIC_MEBOX- keys and per-user values under
 * <userId>- keys. The static instance and its preferences are cleared before each test; KernalTest
 * calls that same reset.
 */
package com.jd.netdisk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesPluginUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // The instance and its preferences are static, so they outlive a test.
    @Before
    public void forgetPreferences() {
        ReflectionHelpers.setStaticField(SharedPreferencesPluginUtils.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SharedPreferencesPluginUtils.class, "mSP", null);
    }

    /**
     * Writes go straight to the preference file the utility reads, so tests set up its state
     * without going through it.
     */
    static SharedPreferences.Editor flutter(Context app) {
        return app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    }

    @Test
    public void readsTheUsersDetailsUnderTheirKeys() {
        flutter(app).putString("flutter.PUBLIC_MEBOX-kAccount", "guest")
                .putString("flutter.42-kAccount", "zhang.san")
                .putString("flutter.42-kRealName", "Zhang San")
                .putString("flutter.PUBLIC_MEBOX-LAST_USER_PHONE", "13800000000")
                .putString("flutter.PUBLIC_MEBOX-kUserTeamID", "team7")
                .putBoolean("flutter.PUBLIC_MEBOX-kUserLogin", true).commit();
        SharedPreferencesPluginUtils utils = SharedPreferencesPluginUtils.getInstance(app);
        // With no USER_ID stored, the user id is null and the account comes from the shared
        // PUBLIC_MEBOX-kAccount key ("guest").
        assertNull(utils.getUserId());
        assertEquals("guest", utils.getUserAccount());

        // The instance was created before this commit but still sees it. Once the id is 42,
        // account and real name are read from the 42- keys.
        flutter(app).putString("flutter.PUBLIC_MEBOX-USER_ID", "42").commit();
        assertEquals("42", utils.getUserId());
        assertEquals("zhang.san", utils.getUserAccount());
        assertEquals("Zhang San", utils.getRealName());
        assertEquals("13800000000", utils.getUserPhone());
        assertEquals("team7", utils.getTeamID());
        assertTrue(utils.getLoginFlag());
    }

    @Test
    public void keepsTheFirstNonEmptyDeviceToken() {
        SharedPreferencesPluginUtils utils = SharedPreferencesPluginUtils.getInstance(app);
        // An empty token is ignored. The first non-empty one is kept, and later ones do not
        // replace it.
        utils.saveDeviceToken("");
        utils.saveDeviceToken("token-1");
        utils.saveDeviceToken("token-2");
        assertEquals("token-1", utils.getDeviceToken());
    }
}
