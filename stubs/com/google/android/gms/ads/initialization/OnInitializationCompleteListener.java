// Stand-in for the mobile ads SDK's initialization listener (see AdView).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
