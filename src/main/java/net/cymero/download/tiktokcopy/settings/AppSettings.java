package net.cymero.download.tiktokcopy.settings;

import android.content.Context;
import android.content.SharedPreferences;

import net.cymero.download.tiktokcopy.app.MainApp;

/**
 * The app's flags, kept in its shared preferences: whether the bottom and exit banners may show
 * (set from remote config) and whether storage may be written (set from the permission answer).
 */
public class AppSettings {
    /**
     * Package-visible so AdConfig reads ad_mode from the same file. Tests write this file by the
     * name app_settings.
     */
    static final String PREFS = "app_settings";
    private static final String BOTTOM_AD = "bottom_ad_enable";
    private static final String EXIT_AD = "exit_ad_enable";
    private static final String WRITE_PERMISSION = "write_permission";
    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Goes through MainApp's context, so it throws if called before MainApp.onCreate.
     */
    private boolean get(String key) {
        // Every flag is false until set. Banners stay off, and write permission counts as not
        // granted, before anything is saved.
        return prefs(MainApp.getAppContext()).getBoolean(key, false);
    }

    private void set(String key, boolean value) {
        // apply writes to disk later, but the next get sees the new value at once.
        prefs(MainApp.getAppContext()).edit().putBoolean(key, value).apply();
    }

    public boolean isBottomAdEnabled() {
        return get(BOTTOM_AD);
    }

    public void setBottomAdEnabled(boolean enabled) {
        set(BOTTOM_AD, enabled);
    }

    public boolean isExitAdEnabled() {
        return get(EXIT_AD);
    }

    public void setExitAdEnabled(boolean enabled) {
        set(EXIT_AD, enabled);
    }

    public boolean isWritePermissionEnabled() {
        return get(WRITE_PERMISSION);
    }

    public void setWritePermissionEnabled(boolean enabled) {
        set(WRITE_PERMISSION, enabled);
    }
}
