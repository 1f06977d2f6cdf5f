package net.cymero.download.tiktokcopy.app;

import android.content.Context;

import io.objectbox.BoxStore;
import lib.debug.log.DebugLog;
import net.cymero.download.tiktokcopy.entity.MyObjectBox;

/**
 * Holds the app's ObjectBox store. Where the store cannot open (no native library for this
 * machine, or a broken database) it stays null and the reason is logged.
 */
public class ObjectBox {
    private BoxStore store;

    public ObjectBox(Context context) {
        try {
            // LinkageError covers a missing native library. Catching it lets the app start without
            // a store.
            store = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
        } catch (LinkageError | RuntimeException e) {
            DebugLog.log("ObjectBox store not opened: " + e);
        }
    }

    /**
     * Null where the store did not open.
     */
    public BoxStore get() {
        return store;
    }
}
