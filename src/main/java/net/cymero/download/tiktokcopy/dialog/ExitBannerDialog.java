package net.cymero.download.tiktokcopy.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.settings.AppSettings;

/**
 * Asks whether to leave the app: leaving finishes the activity, staying closes the dialog. Shows a
 * banner while the exit ad flag is on.
 */
public class ExitBannerDialog extends Dialog {
    private ExitBannerDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_exit);
        findViewById(R.id.exit_leave_btn).setOnClickListener(v -> {
            // Dismissed before finishing, so the dialog's window is not left on the finishing
            // activity.
            dismiss();
            activity.finish();
        });
        findViewById(R.id.exit_stay_btn).setOnClickListener(v -> cancel());
        AdView adView = findViewById(R.id.exit_adView);
        // The flag is read each time a dialog is built, so a change shows on the next dialog, as
        // the ads test checks with two back presses.
        if (AppSettings.getInstance().isExitAdEnabled()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public static ExitBannerDialog create(Activity activity) {
        return new ExitBannerDialog(activity);
    }
}
