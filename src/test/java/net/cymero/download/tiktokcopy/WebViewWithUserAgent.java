package net.cymero.download.tiktokcopy;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView settings carry no user agent, which every real WebView has. Set for all
 * tests in robolectric.properties, so that they share one sandbox (and ObjectBox's native library
 * loads once).
 */
@Implements(WebView.class)
public class WebViewWithUserAgent extends ShadowWebView {
    @Implementation
    @Override
    protected WebSettings getSettings() {
        WebSettings settings = super.getSettings();
        // Filled only when empty, so a user agent set by the app or a test is kept.
        if (settings.getUserAgentString() == null) {
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 15) Mobile");
        }
        return settings;
    }
}
