// Stand-in for the mobile ads SDK's initialization status (see AdView).
package com.google.android.gms.ads.initialization;

/**
 * Unlike the SDK's, this status lists no adapters.
 */
public interface InitializationStatus {
}
