package net.cymero.download.tiktokcopy.settings;

import android.content.Context;

import net.cymero.download.tiktokcopy.R;

/**
 * Which banner ad unit the app uses. The mode comes from the app's settings, with the ad_mode
 * resource as its default; the primary mode uses adIdA, the secondary adIdB, any other none.
 */
public class AdConfig {
    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;
    private static final String AD_MODE = "ad_mode";
    public static final String adIdA = "ca-app-pub-0000000000000000/1000000001";
    public static final String adIdB = "ca-app-pub-0000000000000000/1000000002";

    public static int getMode(Context context) {
        // A mode saved in the app's settings wins. The ad_mode resource is used only while none is
        // saved.
        return AppSettings.prefs(context).getInt(AD_MODE, context.getResources().getInteger(R.integer.ad_mode));
    }

    /**
     * Any mode but 1 or 2 gives null, e.g. the 0 the ads test saves, and then no banner shows.
     */
    public static String getAdId(Context context) {
        switch (getMode(context)) {
            case MODE_PRIMARY:
                return adIdA;
            case MODE_SECONDARY:
                return adIdB;
            default:
                return null;
        }
    }
}
