/*
 * Runs MyMainActivity under Robolectric and checks its pages and bottom navigation, the toolbar's
 * privacy and rate links, the exit dialog on back, how a remote config fetch sets the ad flags,
 * how the storage permission answer is stored, and the rating prompt across repeated launches.
 * State carries between steps through the AppSettings singleton and ShadowDialog's latest dialog,
 * which tests preset or reset so a result can only come from the step under test. In one test the
 * test object itself subscribes to the default EventBus to record page selections.
 */
package net.cymero.download.tiktokcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.DexterActivity;

import java.util.ArrayList;
import java.util.List;

import net.cymero.download.tiktokcopy.acts.MyMainActivity;
import net.cymero.download.tiktokcopy.dialog.ExitBannerDialog;
import net.cymero.download.tiktokcopy.event.ChangePositionEvent;
import net.cymero.download.tiktokcopy.event.PageSelectedEvent;
import net.cymero.download.tiktokcopy.settings.AppSettings;
import net.cymero.download.tiktokcopy.ui.download.DownloadFragment;
import net.cymero.download.tiktokcopy.ui.home.NewHomeFragmentTwo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class MainActivityTest extends AppTestSupport {
    /**
     * Positions from PageSelectedEvent in the order posted; filled only while this object is
     * registered on the bus.
     */
    private final List<Integer> selectedPages = new ArrayList<>();

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        selectedPages.add(event.getPosition());
    }

    @Test
    public void startShowsToolbarNavigationAndBothPages() {
        MyMainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewPagerMain);
        // Page 0 is home and page 1 is download, the order the navigation ids map to below.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof NewHomeFragmentTwo);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof DownloadFragment);
        assertTrue(activity.findViewById(R.id.link_et).isShown());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.home_menu_privacy));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertEquals(ContextCompat.getColor(activity, R.color.primary_dark_color), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void navigationMovesThePagerAndPagesCheckTheirItem() {
        MyMainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewPagerMain);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Registered after start, so any selection made while starting is not recorded; the
        // finally block unregisters because the default bus is a process-wide singleton that would
        // otherwise keep this object.
        EventBus.getDefault().register(this);
        try {
            activity.findViewById(R.id.navigation_download).performClick();
            idle();
            assertEquals(1, pager.getCurrentItem());
            assertEquals(R.id.navigation_download, navigation.getSelectedItemId());
            activity.findViewById(R.id.navigation_home).performClick();
            idle();
            assertEquals(0, pager.getCurrentItem());
            assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
            // One event per click: download gave 1, then home gave 0.
            assertEquals(List.of(1, 0), selectedPages);

            // A ChangePositionEvent carries no position, yet it moves the pager from page 0 to
            // page 1.
            EventBus.getDefault().post(new ChangePositionEvent());
            idle();
            assertEquals(1, pager.getCurrentItem());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void toolbarMenuOpensPrivacyAndStorePages() {
        MyMainActivity activity = create();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.home_menu_privacy, 0);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://site.example/tc_private.html", privacy.getDataString());

        // With nothing set up in the package manager, the rate item starts the web store link.
        toolbar.getMenu().performIdentifierAction(R.id.home_menu_rate, 0);
        assertEquals("https://play.google.com/store/apps/details?id=net.cymero.download.tiktokcopy",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToTheMarketLinkWhereNothingOpensTheWebStore() {
        MyMainActivity activity = create();
        // From here startActivity throws ActivityNotFoundException for an intent nothing resolves,
        // so the web store link fails and only the market link, given a store activity below, can
        // start.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.cymero.download.tiktokcopy"));
        shadowPackageManager().addResolveInfoForIntent(market, resolveInfo("com.example.store"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.home_menu_rate, 0);
        // Only the data URI is compared, so the intent's other fields don't matter.
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backShowsExitDialogWhereLeavingFinishesAndStayingCloses() {
        MyMainActivity activity = create();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitBannerDialog);
        assertTrue(dialog.isShowing());
        // Staying dismisses the dialog but keeps the activity running.
        dialog.findViewById(R.id.exit_stay_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Each back press shows a new dialog, so the latest one is this second one.
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.exit_leave_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyCancelsTheShowingExitDialog() {
        MyMainActivity activity = create();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Drives this activity through pause, stop and destroy while the dialog is still up;
        // destroy must dismiss it.
        controllers.remove(0).pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void remoteConfigFetchCopiesTheDefaultsIntoTheAdFlags() {
        // Both flags start false, so true afterwards can only come from the fetch during create
        // copying the config defaults into them.
        AppSettings.getInstance().setBottomAdEnabled(false);
        AppSettings.getInstance().setExitAdEnabled(false);
        create();
        assertTrue(AppSettings.getInstance().isBottomAdEnabled());
        assertTrue(AppSettings.getInstance().isExitAdEnabled());
    }

    @Test
    public void failedRemoteConfigFetchKeepsTheAdFlags() {
        // With no active network the stub's fetch fails; the flags are preset to different values
        // so that either one being overwritten would show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppSettings.getInstance().setBottomAdEnabled(false);
        AppSettings.getInstance().setExitAdEnabled(true);
        create();
        assertFalse(AppSettings.getInstance().isBottomAdEnabled());
        assertTrue(AppSettings.getInstance().isExitAdEnabled());
    }

    @Test
    public void grantedStoragePermissionIsStored() {
        create();
        assertTrue(AppSettings.getInstance().isWritePermissionEnabled());
    }

    @Test
    public void deniedStoragePermissionIsStored() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Preset true so that false afterwards shows the denial was written.
        AppSettings.getInstance().setWritePermissionEnabled(true);
        MyMainActivity activity = create();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Dexter asks through an activity of its own, which Robolectric records but does not
        // start.
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        idle();
        // The result must carry the request code Dexter used, read back from its shadow.
        int requestCode = shadowOf(dexter).getLastRequestedPermission().requestCode;
        dexter.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(AppSettings.getInstance().isWritePermissionEnabled());
    }

    @Test
    public void ratingPromptShowsOnTheThirdLaunchAndRateOpensTheStore() {
        create();
        create();
        // No prompt on the first two launches.
        assertNull(ShadowDialog.getLatestDialog());
        MyMainActivity third = create();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The predicate accepts any RatingBar, so the prompt is expected to hold one; it gets five
        // stars before the positive button is pressed.
        find(prompt.getWindow().getDecorView(), RatingBar.class, bar -> true).setRating(5);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        // A high rating answered positively leads to a second dialog, not straight to the store.
        assertTrue(store != prompt && store.isShowing());
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=net.cymero.download.tiktokcopy",
                shadowOf(third).getNextStartedActivity().getDataString());
        // Clearing the recorded dialog makes the null below mean the fourth launch showed no
        // prompt once the app was rated.
        ShadowDialog.reset();
        create();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterWaitsForMoreLaunchesAndADay() {
        create();
        create();
        create();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button is the "later" choice.
        idle();
        // Reset so that any prompt from the launches below would show up as the latest dialog.
        ShadowDialog.reset();
        for (int i = 0; i < 5; i++) {
            create(); // the fifth launch since "later", but not a day later
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void neverStopsThePrompt() {
        create();
        create();
        create();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button is "never": the two launches below must show no prompt.
        idle();
        ShadowDialog.reset();
        create();
        create();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private ShadowPackageManager shadowPackageManager() {
        return shadowOf(app.getPackageManager());
    }

    /**
     * A store activity in the given package, named after the package plus ".Store", enough for the
     * package manager to resolve an intent to it.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Store";
        return info;
    }
}
