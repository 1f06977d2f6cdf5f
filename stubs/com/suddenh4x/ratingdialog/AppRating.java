// Stand-in for the app rating prompt library (no registry serves it), under the names the app
// calls. Each showIfMeetsConditions() counts a launch; once the launches and the days since the
// first one reach their minimums (or debug is on), it asks for stars. Enough stars lead to the
// store dialog, fewer to a feedback mail. Later starts the count again with the show-again
// minimums; never, rating or mailing ends it. The dialogs are not cancelable.
package com.suddenh4x.ratingdialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.suddenh4x.ratingdialog.preferences.MailSettings;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

public class AppRating {
    public static class Builder {
        private static final String PREFS = "rating_dialog";
        private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
        private final AppCompatActivity activity;
        /**
         * A minimum that is never set stays zero in this stub, so the prompt is due on the first
         * launch; the library starts from nonzero default minimums.
         */
        private int minimumLaunchTimes;
        private int minimumDays;
        private int minimumLaunchTimesToShowAgain;
        private int minimumDaysToShowAgain;
        private boolean debug;
        private RatingThreshold threshold = RatingThreshold.FOUR;
        private int neverText;
        private DialogInterface.OnClickListener neverListener;
        private int confirmText;
        private int laterText;
        private int messageText;
        private int titleText;
        private MailSettings mailSettings;
        private int storeTitle;
        private int storeMessage;
        private int rateNowText;
        private int mailTitle;
        private int mailMessage;
        private int mailOkText;
        private int mailCancelText;
        private int theme;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * The setters here return void, so they can't be chained as in the library, where each
         * setter returns the Builder.
         */
        public void setMinimumLaunchTimes(int launchTimes) {
            minimumLaunchTimes = launchTimes;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public void setMinimumDays(int days) {
            minimumDays = days;
        }

        public void setMinimumLaunchTimesToShowAgain(int launchTimes) {
            minimumLaunchTimesToShowAgain = launchTimes;
        }

        public void setMinimumDaysToShowAgain(int days) {
            minimumDaysToShowAgain = days;
        }

        public void setRatingThreshold(RatingThreshold threshold) {
            this.threshold = threshold;
        }

        public void showRateNeverButton(int textRes, DialogInterface.OnClickListener listener) {
            neverText = textRes;
            neverListener = listener;
        }

        public void setRateNowButtonTextId(int textRes) {
            rateNowText = textRes;
        }

        public void setRateLaterButtonTextId(int textRes) {
            laterText = textRes;
        }

        public void setMessageTextId(int textRes) {
            messageText = textRes;
        }

        public void setMailSettingsForFeedbackDialog(MailSettings settings) {
            mailSettings = settings;
        }

        public void setTitleTextId(int textRes) {
            titleText = textRes;
        }

        public void setStoreRatingTitleTextId(int textRes) {
            storeTitle = textRes;
        }

        public void setStoreRatingMessageTextId(int textRes) {
            storeMessage = textRes;
        }

        public void setConfirmButtonTextId(int textRes) {
            confirmText = textRes;
        }

        public void setFeedbackTitleTextId(int textRes) {
            mailTitle = textRes;
        }

        public void setMailFeedbackMessageTextId(int textRes) {
            mailMessage = textRes;
        }

        public void setMailFeedbackButtonTextId(int textRes) {
            mailOkText = textRes;
        }

        public void setNoFeedbackButtonTextId(int textRes) {
            mailCancelText = textRes;
        }

        public void setCustomTheme(int themeRes) {
            theme = themeRes;
        }

        /** Counts this launch and shows the prompt when it is due. */
        public void showIfMeetsConditions() {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
            if (prefs.getBoolean("done", false)) {
                return;
            }
            long now = System.currentTimeMillis();
            long first = prefs.getLong("first_launch", now);
            int launches = prefs.getInt("launches", 0) + 1;
            prefs.edit().putLong("first_launch", first).putInt("launches", launches).apply();
            boolean again = prefs.getBoolean("later", false);
            int launchesNeeded = again ? minimumLaunchTimesToShowAgain : minimumLaunchTimes;
            int daysNeeded = again ? minimumDaysToShowAgain : minimumDays;
            if (debug || (launches >= launchesNeeded && now - first >= daysNeeded * DAY_MILLIS)) {
                showRating(prefs);
            }
        }

        private AlertDialog.Builder builder(int title, int message) {
            return new AlertDialog.Builder(activity, theme).setTitle(title).setMessage(message).setCancelable(false);
        }

        private void showRating(SharedPreferences prefs) {
            RatingBar ratingBar = new RatingBar(activity);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            builder(titleText, messageText)
                    .setView(ratingBar)
                    .setPositiveButton(confirmText, (dialog, which) -> {
                        done(prefs);
                        if (ratingBar.getRating() >= threshold.stars) {
                            builder(storeTitle, storeMessage).setPositiveButton(rateNowText, (d, w) -> openStore()).show();
                        } else {
                            builder(mailTitle, mailMessage)
                                    .setPositiveButton(mailOkText, (d, w) -> sendMail())
                                    .setNegativeButton(mailCancelText, null).show();
                        }
                    })
                    .setNeutralButton(laterText, (dialog, which) -> prefs.edit().putBoolean("later", true)
                            .putInt("launches", 0).putLong("first_launch", System.currentTimeMillis()).apply())
                    .setNegativeButton(neverText, (dialog, which) -> {
                        done(prefs);
                        if (neverListener != null) {
                            neverListener.onClick(dialog, which);
                        }
                    })
                    .show();
        }

        private void done(SharedPreferences prefs) {
            prefs.edit().putBoolean("done", true).apply();
        }

        private void openStore() {
            String id = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        }

        private void sendMail() {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailSettings.mailAddress))
                    .putExtra(Intent.EXTRA_SUBJECT, mailSettings.subject)
                    .putExtra(Intent.EXTRA_TEXT, mailSettings.text);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (!mailSettings.errorToastText.isEmpty()) {
                    Toast.makeText(activity, mailSettings.errorToastText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
