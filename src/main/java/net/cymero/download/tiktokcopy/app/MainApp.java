package net.cymero.download.tiktokcopy.app;

import android.app.Application;
import android.content.Context;

/**
 * Opens the ObjectBox store at start and gives the app's classes its instance and context.
 */
public class MainApp extends Application {
    public static ObjectBox objectBox;
    private static MainApp instance;

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set even where the store failed to open, so callers check get() for null.
        objectBox = new ObjectBox(this);
    }
}
