/*
 * Stores app settings, timestamps and flags in one private SharedPreferences file, opened on first
 * use and then cached. Every setter funnels through putValue, which writes one key and commits
 * synchronously. Every getter reads straight from the cached preferences and returns a fixed
 * default when the key was never written. Stored types must match the getter types, since a getter
 * reading a key stored as another type throws ClassCastException.
 */
package com.yy.bluetooth.le.wakeuplight.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yy.bluetooth.le.wakeuplight.LightApplication;

public class SettingsPrefs {

    private static SharedPreferences prefs;
    /**
     * The file name comes from the class's simple name, so renaming the class switches to a new
     * file and leaves earlier values unread.
     */
    private static final String prefsName = SettingsPrefs.class.getSimpleName();

    /**
     * Synchronized so concurrent first calls open the file once; it needs LightApplication's
     * instance to exist already.
     */
    public static synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = LightApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * A long argument boxes to Long, so putValue stores it with putLong to match getLong here.
     */
    public static void setLastCheckVersion(long millis) {
        putValue("last_check_version", millis);
    }

    public static long getLastCheckVersion() {
        return getPrefs().getLong("last_check_version", 0);
    }

    /**
     * A null address would be skipped by putValue, because null fails every instanceof check.
     * Mapping null to "" makes clearing work, and the getter returns "" both when unset and when
     * cleared.
     */
    public static void setDeviceAddress(String deviceAddress) {
        putValue("DeviceAddress", TextUtils.isEmpty(deviceAddress) ? "" : deviceAddress);
    }

    public static String getDeviceAddress() {
        return getPrefs().getString("DeviceAddress", "");
    }

    public static void setSleepInfoId(int currentId) {
        putValue("SleepInfoId", currentId);
    }

    public static int getSleepInfoId() {
        return getPrefs().getInt("SleepInfoId", 0);
    }

    public static void setSleepDelayTime(int time) {
        putValue("SleepDelayTime", time);
    }

    public static int getSleepDelayTime() {
        return getPrefs().getInt("SleepDelayTime", 0);
    }

    public static void setVerification(String value) {
        putValue("delight_verification", value);
    }

    public static void setHadIntro(boolean value) {
        putValue("delight_had_intro", value);
    }

    public static boolean hadIntro() {
        return getPrefs().getBoolean("delight_had_intro", false);
    }

    /**
     * Each component is committed on its own, so this performs four separate writes in the order
     * red, green, blue, bright.
     */
    public static void setLastColor(int red, int green, int blue, int bright) {
        putValue("last_red", red);
        putValue("last_green", green);
        putValue("last_blue", blue);
        putValue("last_bright", bright);
    }

    /**
     * Returns red, green, blue and bright in that order, defaulting to 255, 255, 255, 100 when
     * nothing was saved.
     */
    public static int[] getLastColor() {
        int[] result = new int[] { getPrefs().getInt("last_red", 255),
                getPrefs().getInt("last_green", 255), getPrefs().getInt("last_blue", 255),
                getPrefs().getInt("last_bright", 100) };
        return result;
    }

    public static void setLastGetMusics(long millis) {
        putValue("last_get_musics", millis);
    }

    public static long getLastGetMusics() {
        return getPrefs().getLong("last_get_musics", 0);
    }

    public static void setWelcomeGuideShown(boolean shown) {
        putValue("welcome_guide", shown);
    }

    public static boolean isWelcomeGuideShown() {
        return getPrefs().getBoolean("welcome_guide", false);
    }

    public static void setColorBrightGuideShown(boolean shown) {
        putValue("color_bright_guide", shown);
    }

    public static boolean isColorBrightGuideShown() {
        return getPrefs().getBoolean("color_bright_guide", false);
    }

    public static void setLastCheckDiscount(long value) {
        putValue("last_check_discount", value);
    }

    public static long getLastCheckDiscount() {
        return getPrefs().getLong("last_check_discount", 0);
    }

    public static void setLastGetUserCoupon(long value) {
        putValue("last_get_user_coupon", value);
    }

    public static long getLastGetUserCoupon() {
        return getPrefs().getLong("last_get_user_coupon", 0);
    }

    public static void setCreateHome(boolean value) {
        putValue("create_home", value);
    }

    /**
     * Defaults to true, unlike most flags here, so a fresh install reads as needing the home item
     * created.
     */
    public static boolean isCreateHome() {
        return getPrefs().getBoolean("create_home", true);
    }

    /**
     * A null code writes nothing, leaving any earlier value in place.
     */
    public static void setSleepMusicCode(String code) {
        putValue("sleep_music_code", code);
    }

    public static String getSleepMusicCode() {
        return getPrefs().getString("sleep_music_code", "");
    }

    public static void setPauseStoryCode(String code) {
        putValue("pause_story_code", code);
    }

    public static String getPauseStoryCode() {
        return getPrefs().getString("pause_story_code", "");
    }

    public static void setPauseStoryPosition(int position) {
        putValue("pause_story_position", position);
    }

    public static int getPauseStoryPosition() {
        return getPrefs().getInt("pause_story_position", 0);
    }

    public static void setPauseStoryTotal(int total) {
        putValue("pause_story_total", total);
    }

    public static int getPauseStoryTotal() {
        return getPrefs().getInt("pause_story_total", 0);
    }

    public static void setHasCancelReboot(boolean value) {
        putValue("has_cancel_reboot", value);
    }

    public static boolean hasCancelReboot() {
        return getPrefs().getBoolean("has_cancel_reboot", false);
    }

    public static void setPopBongDialogDate(String date) {
        putValue("pop_bong_dialog_date", date);
    }

    public static String getPopBongDialogDate() {
        return getPrefs().getString("pop_bong_dialog_date", "");
    }

    public static void setPopBongDialogCount(int count) {
        putValue("pop_bong_dialog_count", count);
    }

    public static int getPopBongDialogCount() {
        return getPrefs().getInt("pop_bong_dialog_count", 0);
    }

    public static void setAutoCloseLight(boolean value) {
        putValue("auto_close_light", value);
    }

    /**
     * Also defaults to true when never set.
     */
    public static boolean isAutoCloseLight() {
        return getPrefs().getBoolean("auto_close_light", true);
    }

    /**
     * Chooses the editor method by the value's runtime type. A value of any other type, or null,
     * adds nothing, but commit still runs. commit blocks the caller until the write finishes, and
     * its boolean result is discarded.
     */
    private static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }

}
