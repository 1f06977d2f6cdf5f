// Stand-in for the remote config client (its service can't be had here), under the names the app
// calls. Defaults come from an XML resource of defaultsMap/entry/key/value; no server serves other
// values, so a fetch brings nothing new: it fails with no active network, and otherwise activates
// the defaults. Reads are typed.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The app's context, which the real client takes from its start-up provider. */
    private static Context appContext() {
        return ActivityThread.currentApplication();
    }

    /** Takes the client's settings (see FirebaseRemoteConfigSettings). */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are dropped here, unlike Firebase, which applies the fetch interval.
        return Tasks.forResult(null);
    }

    /** Reads the defaults from the XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = appContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /** Fetches and activates; the result tells whether the active values changed. */
    public Task<Boolean> fetchAndActivate() {
        ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new IOException("remote config fetch failed: no network"));
        }
        synchronized (this) {
            boolean changed = !active.equals(defaults);
            active.clear();
            active.putAll(defaults);
            return Tasks.forResult(changed);
        }
    }

    /** The active value of key, else its default, as a boolean; false where there is neither. */
    public synchronized boolean getBoolean(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        // Only "true" and "1" count as true here; Firebase also takes t, yes, y and on.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }
}
