package net.cymero.download.tiktokcopy;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.cymero.download.tiktokcopy.acts.MyMainActivity;
import net.cymero.download.tiktokcopy.app.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MyMainActivity as the manifest does and tears down what a test started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Every activity built through track, in start order. tearDown takes each down.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    protected Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test, so the app finds the storage permission given.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Taken down in lifecycle order, so each activity's own stop and destroy code runs,
            // e.g. the player's release.
            controller.pause().stop().destroy();
        }
        // Runs what the teardown posted before the store closes.
        idle();
        // ObjectBox will not open a second store on a directory whose store is still open. Closing
        // it lets the next test's application open its own.
        if (MainApp.objectBox.get() != null) {
            MainApp.objectBox.get().close();
        }
    }

    /** Created and resumed, but not laid out: the pager has made no page yet. */
    protected MyMainActivity create() {
        return track(Robolectric.buildActivity(MyMainActivity.class).create().start().resume());
    }

    /** Shown on screen with both pages; they need the store, which opens only where ObjectBox has a native library. */
    protected MyMainActivity start() {
        // assumeTrue skips the test rather than failing it where the store is null.
        assumeTrue("ObjectBox store did not open on this machine", MainApp.objectBox.get() != null);
        MyMainActivity activity = track(Robolectric.buildActivity(MyMainActivity.class).setup());
        idle();
        return activity;
    }

    private <T extends android.app.Activity> T track(ActivityController<T> controller) {
        controllers.add(controller);
        // Idles after every start, so posted work has run before the test looks.
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextView (or Button) under root whose text is text, or null. */
    protected static TextView findText(View root, String text) {
        // contentEquals compares with whatever CharSequence the view holds, such as a spanned
        // text.
        return find(root, TextView.class, view -> view.isShown() && text.contentEquals(view.getText()));
    }

    /** The first view under root, root included, of type that matches, or null. */
    protected static <V extends View> V find(View root, Class<V> type, Predicate<V> match) {
        // Depth first, parent before children, so the first match in layout order wins.
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
