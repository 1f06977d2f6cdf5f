/*
 * Robolectric tests of when banner ads show on the two main-screen pages and in the exit dialog.
 * Each test sets its flags through AppSettings, or writes the ad mode straight into the same
 * preferences file, before the activity starts, because the banners read them when they are built.
 * Tests that depend on a flag they set first cut off the network, so a remote config fetch cannot
 * overwrite that flag.
 */
package net.cymero.download.tiktokcopy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.ads.AdView;

import net.cymero.download.tiktokcopy.acts.MyMainActivity;
import net.cymero.download.tiktokcopy.settings.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends AppTestSupport {
    @Test
    public void bothPagesShowTheirBannerWhenAllowedAndHideItWhenClosed() {
        AppSettings.getInstance().setBottomAdEnabled(true);
        MyMainActivity activity = start();
        for (AdView banner : banners(activity)) {
            assertEquals(View.VISIBLE, banner.getVisibility());
            // Calling the listener's close callback directly stands in for the user closing the
            // ad, and it must hide that banner.
            banner.getAdListener().onAdClosed();
            assertEquals(View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void bannersStayHiddenWithTheFlagOff() {
        keepFlagsFromRemoteConfig();
        AppSettings.getInstance().setBottomAdEnabled(false);
        for (AdView banner : banners(start())) {
            assertEquals(View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void bannersStayHiddenInAnotherAdMode() {
        AppSettings.getInstance().setBottomAdEnabled(true);
        // Mode 0 is neither primary (1) nor secondary (2), so AdConfig gives no ad unit. commit
        // writes the value synchronously before the activity reads it.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("ad_mode", 0).commit();
        for (AdView banner : banners(start())) {
            assertEquals(View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void exitDialogBannerFollowsTheExitFlag() {
        keepFlagsFromRemoteConfig();
        AppSettings.getInstance().setExitAdEnabled(true);
        // create() is enough here because the exit dialog needs no pager pages.
        MyMainActivity activity = create();
        // Each back press builds a new ExitBannerDialog, which reads the exit flag in its
        // constructor, so the second press sees the flag turned off.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.exit_adView).getVisibility());
        AppSettings.getInstance().setExitAdEnabled(false);
        activity.onBackPressed();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.exit_adView).getVisibility());
    }

    /** With no network the remote config fetch fails, so AppSettings keeps the flags a test sets. */
    private void keepFlagsFromRemoteConfig() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static AdView[] banners(MyMainActivity activity) {
        // Both pages use the same adView id, so each banner is looked up inside its own page. The
        // home page is found by its root layout, and the download page as the parent of its swipe
        // container.
        View home = activity.findViewById(R.id.main_rlyt);
        View download = (View) activity.findViewById(R.id.swipeContainer).getParent();
        return new AdView[]{home.findViewById(R.id.adView), download.findViewById(R.id.adView)};
    }
}
