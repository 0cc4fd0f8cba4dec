/*
 * Stores a per-group mute flag in the private "setting" preferences under the key speak_ plus the
 * group id; a flag that was never saved reads as false, meaning not muted.
 */
package common.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import common.app.AppApplication;

public class SpUtil {
    /**
     * Needs AppApplication.onCreate to have run, since getInstance is null before that.
     */
    private static SharedPreferences sp() {
        return AppApplication.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static void saveSpeakSetting(String gid, boolean muted) {
        sp().edit().putBoolean("speak_" + gid, muted).apply();
    }

    public static boolean getSpeakfSetting(String gid) {
        return sp().getBoolean("speak_" + gid, false);
    }
}
