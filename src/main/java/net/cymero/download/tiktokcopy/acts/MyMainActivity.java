/*
 * Hosts a two-page pager, home at index 0 and download at index 1, and keeps it in step with a
 * bottom navigation bar. A tap on the bar moves the pager, and each page change checks the
 * matching bar item and posts a PageSelectedEvent on EventBus. During creation it also colors the
 * status bar, fetches remote flags into AppSettings, asks for storage write permission and may
 * show a rating prompt. Back press opens an exit dialog instead of leaving, and a
 * ChangePositionEvent from elsewhere jumps to the download page.
 */
package net.cymero.download.tiktokcopy.acts;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.preferences.MailSettings;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

import lib.debug.log.DebugLog;

import java.util.List;

import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.event.ChangePositionEvent;
import net.cymero.download.tiktokcopy.event.PageSelectedEvent;
import net.cymero.download.tiktokcopy.event.RefreshEvent;
import net.cymero.download.tiktokcopy.adapter.MainPagerAdapter;
import net.cymero.download.tiktokcopy.settings.AppSettings;
import net.cymero.download.tiktokcopy.dialog.ExitBannerDialog;
import net.cymero.download.tiktokcopy.ui.download.DownloadFragment;
import net.cymero.download.tiktokcopy.ui.home.NewHomeFragmentTwo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MyMainActivity extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * Set by onPageSelected to the bar item it checks; nothing in this class reads it afterwards.
     */
    private MenuItem selectedMenuItem;
    private BottomNavigationView bottomNavigation;
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener;
    MainPagerAdapter pagerAdapter;
    /**
     * Index of the visible page, written both by bar taps and by pager page changes.
     */
    int currentPage;
    Toolbar toolbar;
    /**
     * Holds this activity from onCreate on; the rating builder and the permission check use it, so
     * both must run after that assignment.
     */
    Context context;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Replaced by a new dialog on every back press; onDestroy cancels it if it is still showing.
     */
    ExitBannerDialog exitDialog;
    /**
     * Mirror of the last storage permission result, which is also written to AppSettings.
     */
    boolean permissionGranted;
    // Configures the app rating prompt and shows it when its conditions are met
    public void showRatingDialog() {
        // With these values the prompt can appear from the third launch with no day wait, and
        // after a later choice it waits at least five more launches and one day;
        // showIfMeetsConditions shows nothing while these counts are unmet.
        AppRating.Builder ratingDialog = new AppRating.Builder((AppCompatActivity) context);
        ratingDialog.setMinimumLaunchTimes(3);
        ratingDialog.setDebug(false);
        ratingDialog.setMinimumDays(0);
        ratingDialog.setMinimumLaunchTimesToShowAgain(5);
        ratingDialog.setMinimumDaysToShowAgain(1);
        // A four-star threshold decides between the store rating prompt and the mail feedback
        // dialog set up below.
        ratingDialog.setRatingThreshold(RatingThreshold.FOUR);
        ratingDialog.showRateNeverButton(R.string.rate_dialog_rate_never, null);
        ratingDialog.setRateNowButtonTextId(R.string.rate_dialog_rate_now);
        ratingDialog.setRateLaterButtonTextId(R.string.rate_dialog_rate_later);
        ratingDialog.setMessageTextId(R.string.rate_dialog_rate_message);
        // The feedback mail uses fixed recipient, subject and body strings instead of string
        // resources.
        ratingDialog.setMailSettingsForFeedbackDialog(new MailSettings("feedback@app.example", "APP使用回饋", "請分享使用本ＡＰＰ的心得，或是什麼我們能改進的地方，謝謝您！", ""));
        ratingDialog.setTitleTextId(R.string.rate_dialog_title);
        ratingDialog.setStoreRatingTitleTextId(R.string.rate_dialog_store_title);
        ratingDialog.setStoreRatingMessageTextId(R.string.rate_dialog_rate_store_message);
        ratingDialog.setMessageTextId(R.string.rate_dialog_rate_message);
        ratingDialog.setConfirmButtonTextId(R.string.rate_dialog_rate_now);
        ratingDialog.setFeedbackTitleTextId(R.string.rate_dialog_mail_title);
        ratingDialog.setMailFeedbackMessageTextId(R.string.rate_dialog_mail_msg);
        ratingDialog.setMailFeedbackButtonTextId(R.string.rate_dialog_mail_ok);
        ratingDialog.setNoFeedbackButtonTextId(R.string.rate_dialog_mail_cancel);
        ratingDialog.setCustomTheme(R.style.AppTheme_CustomAlertDialog);
        ratingDialog.showIfMeetsConditions();
    }

    //頭部選單
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every click returns true, so the toolbar treats all items as handled, including ids
            // not matched below.
            int id = item.getItemId();
            switch (id) {
                case R.id.home_menu_privacy:
                    DebugLog.log("home_menu_privacy clicked");
                    Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
                    privacyIntent.setData(Uri.parse("http://site.example/tc_private.html"));
                    startActivity(privacyIntent);
                    break;
                case R.id.home_menu_rate: {
                    DebugLog.log("home_menu_rate clicked");
                    String appName = getPackageName();
                    // Tries the https store page first and falls back to a market link built from
                    // the running package name only if no activity can handle the first intent.
                    try {
                        MyMainActivity.this.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=net.cymero.download.tiktokcopy")));
                    } catch (ActivityNotFoundException anfe) {
                        MyMainActivity.this.startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appName)));
                    }
//                  open google market intent
                }
                break;
            }
            return true;
        }
    };


    @Override
    public void onBackPressed() {
        // The default back handling is never called, so back never closes the activity directly.
        exitDialog = ExitBannerDialog.create(this);
        // The dialog is shown only while this activity, which context also refers to, is not
        // finishing, since a dialog cannot be displayed on a finishing window.
        if(!((Activity) context).isFinishing() && !isFinishing()) {
            exitDialog.show();
        }
    }


    //viewpager滑動變化
    private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The position indexes the bar menu directly, so pager pages and menu items must match
            // in count and order; setChecked returns the item, which is kept.
            selectedMenuItem = bottomNavigation.getMenu().getItem(position).setChecked(true);
            currentPage = position;
            // Subscribers elsewhere learn the new index through this event.
            EventBus.getDefault().post(new PageSelectedEvent(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main);
        toolbar = findViewById(R.id.toolbar);
        bottomNavigation = findViewById(R.id.navigation);
        context = this;

        Window window = this.getWindow();
        // Clearing translucent status and drawing system bar backgrounds are both needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark_color));

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Values may be refetched at most once per 60 seconds; until a fetch succeeds, getBoolean
        // returns the XML defaults set next.
        configSettings.setMinimumFetchIntervalInSeconds(60);
        FirebaseRemoteConfigSettings configs = configSettings.build();
        remoteConfig.setConfigSettingsAsync(configs);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // On success the two ad flags are copied into AppSettings; on failure AppSettings
                // keeps whatever it held and only a log line is written.
                if (task.isSuccessful()) {
                    // getResult is true when freshly fetched values were activated, and false when
                    // the active set was already current.
                    DebugLog.log("firebaseRemoteConfig Config params updated" + task.getResult().booleanValue());
                    boolean firebaseRemoteConfigBanner = remoteConfig.getBoolean("bottom_ad_enable");
                    AppSettings.getInstance().setBottomAdEnabled(firebaseRemoteConfigBanner);
                    boolean exitBanner = remoteConfig.getBoolean("exit_ad_enable");
                    AppSettings.getInstance().setExitAdEnabled(exitBanner);
                } else {
                    DebugLog.log("firebaseRemoteConfig Fetch failed");
                }
            }
        });

        navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning false leaves the bar's own highlight alone; the checked item is set by
                // onPageSelected when the pager moves. Ids not listed change nothing.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0);
                        currentPage = 0;
                        break;
                    case R.id.navigation_download:
                        viewPager.setCurrentItem(1);
                        currentPage = 1;
                        break;
                }
                return false;
            }
        };
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // Insertion order fixes the page indexes: home becomes 0 and download 1, matching the bar
        // switch above and the jump in the ChangePositionEvent handler.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new NewHomeFragmentTwo(), "home");
        pagerAdapter.addFragment(new DownloadFragment(), "download");

        viewPager = findViewById(R.id.viewPagerMain);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 1 with two pages keeps both fragments alive while either one is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(onPageChange);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);


        MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Any denial of the single requested permission stores false, both in the field
                // and in AppSettings.
                if (report.areAllPermissionsGranted()) {
                    permissionGranted = true;
                    AppSettings.getInstance().setWritePermissionEnabled(true);
                } else {
                    permissionGranted = false;
                    AppSettings.getInstance().setWritePermissionEnabled(false);
                }
            }


            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request goes on without showing any rationale to the user.
                token.continuePermissionRequest();
            }
        };
        Dexter.withContext(context)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(permissionListener).check();

        // Runs last, after context is set, because the builder casts context to AppCompatActivity.
        showRatingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("MyMainActivity MyMainActivity onDestroy: ");
        // Registration is added in onStart and removed only here, so this activity still receives
        // events while it is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cancelling a still-visible exit dialog keeps it from outliving the activity's window.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.cancel();
        }
    }

    /**
     * Only logs; a RefreshEvent changes nothing in this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        DebugLog.log("lifecycle MyMainActivity onMessageEvent RefreshEvent: ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("lifecycle MyMainActivity onStart: ");
        // onStart runs on every return to the foreground, and EventBus rejects a second register
        // of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("lifecycle MyMainActivity onStop: ");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangePositionEvent event) {
        DebugLog.log("lifecycle MyMainActivity onMessageEvent ChangePositionEvent: ");
        // Moving the pager triggers onPageSelected, which updates currentPage and the bar; if page
        // 1 is already shown, ViewPager dispatches nothing.
        viewPager.setCurrentItem(1);
    }
}
