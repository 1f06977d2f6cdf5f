/*
 * Robolectric tests of the download list page. Records are put straight into the ObjectBox box,
 * each with a matching file in the app's external Downloads folder; then the main activity is
 * started and the download tab is tapped. Adapter position 0 is a header row and records start at
 * position 1, so the item count is always the number of shown records plus one. Rows only exist
 * after row() forces a measure and layout, and menu actions go through each row's popup menu.
 * Tests skip through an assumption when the store did not open.
 */
package net.cymero.download.tiktokcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import io.objectbox.Box;

import net.cymero.download.tiktokcopy.acts.MyMainActivity;
import net.cymero.download.tiktokcopy.app.MainApp;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;
import net.cymero.download.tiktokcopy.event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DownloadListTest extends AppTestSupport {
    private MyMainActivity activity;
    private RecyclerView list;

    @Test
    public void listShowsFinishedDownloadsInDateOrderWithTheHeader() throws Exception {
        video("Later", 2, true);
        video("Earlier", 1, true);
        video("Not done", 3, false);
        openList();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(0).getVisibility());
        assertEquals("Earlier", author(1));
        assertEquals("Later", author(2));
        assertEquals("title Earlier", ((TextView) row(1).findViewById(R.id.video_descpition_tv)).getText().toString());
    }

    @Test
    public void headerIsHiddenWithoutVideos() {
        openList();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(0).getVisibility());
    }

    @Test
    public void refreshEventAndPullToRefreshReloadFromTheStore() throws Exception {
        openList();
        video("First", 1, true);
        EventBus.getDefault().post(new RefreshEvent());
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        video("Second", 2, true);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // No swipe gesture is simulated. The listener is read from SwipeRefreshLayout's private
        // field and called, just as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // After the reload the spinner must be turned off again.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rowTapAndMenuPlayOpenThePlayerAtThatVideoWithTheList() throws Exception {
        video("First", 1, true);
        video("Second", 2, true);
        openList();
        row(2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("startPosition", -1));
        assertEquals(2, play.getParcelableArrayListExtra("list").size());
        menu(2, R.id.play_menu);
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, fromMenu.getIntExtra("startPosition", -1));
        assertEquals(2, fromMenu.getParcelableArrayListExtra("list").size());

        // setup() runs the player through create, start and resume using the intent the row tap
        // produced.
        ActivityController<ExoPlayerActivity> player = Robolectric.buildActivity(ExoPlayerActivity.class, play).setup();
        assertEquals(2, player.get().player.getMediaItemCount());
        assertEquals(1, player.get().player.getCurrentWindowIndex());
        assertEquals(Uri.fromFile(file("Second")), player.get().player.getCurrentMediaItem().playbackProperties.uri);
        // After stop the activity must have released its player and cleared the field.
        player.pause().stop();
        assertNull(player.get().player);
        player.destroy();
    }

    @Test
    public void rowMenuSavesDeletesInformsAndShares() throws Exception {
        video("Only", 1, true);
        openList();
        menu(1, R.id.save_to_gallery_menu);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TikCopy/Only.mp4");
        assertEquals("video Only", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());

        menu(1, R.id.info_menu);
        // The info action must show the file's full path somewhere on screen.
        assertNotNull(findText(activity.getWindow().getDecorView(), file("Only").getAbsolutePath()));

        menu(1, R.id.share_menu);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND intent in a chooser. The stream is a content URI from the
        // app's provider authority, not a file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("net.cymero.download.tiktokcopy.provider", shared.getAuthority());

        // Deleting the last record removes its file, its stored object and its row, which hides
        // the header again.
        menu(1, R.id.delete_menu);
        assertFalse(file("Only").exists());
        assertTrue(box().getAll().isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(0).getVisibility());
    }

    @Test
    public void deleteRemovesTheRowWhenTheFileIsMissing() throws Exception {
        video("Gone", 1, true);
        assertTrue(file("Gone").delete());
        openList();
        menu(1, R.id.delete_menu);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, box().count());
    }

    @Test
    public void deleteAllAsksThenRemovesRecordsRowsAndFiles() throws Exception {
        video("One", 1, true);
        video("Two", 2, true);
        openList();
        // Tapping the header opens a confirmation dialog before anything is removed.
        row(0).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The first pass taps the button with this text, and nothing may be removed: 2 records and
        // 3 items stay.
        findText(confirm.getWindow().getDecorView(), "取消").performClick();
        idle();
        assertEquals(2, box().count());
        assertEquals(3, list.getAdapter().getItemCount());

        row(0).performClick();
        idle();
        // The second pass confirms, which empties the store, leaves only the hidden header and
        // empties the Downloads folder.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "確定").performClick();
        idle();
        assertEquals(0, box().count());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(0).getVisibility());
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
    }

    private Box<DownloadVideo> box() {
        // When the store did not open, the test is skipped instead of failing.
        assumeTrue("ObjectBox store did not open on this machine", MainApp.objectBox.get() != null);
        return MainApp.objectBox.get().boxFor(DownloadVideo.class);
    }

    private File file(String author) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), author + ".mp4");
    }

    /** A stored download of author, with its file in the Downloads folder. */
    private void video(String author, long date, boolean done) throws Exception {
        DownloadVideo video = new DownloadVideo();
        video.setAuthor(author);
        video.setDescription("title " + author);
        video.setFileName(author + ".mp4");
        // downloadPath joined with fileName gives the same file that file(author) names, so the
        // player, save and delete actions all reach the file written below.
        video.setDownloadPath(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString());
        video.setOnlineThumbnailLink("https://www.tiktok.com/" + author + ".png");
        video.setDate(date);
        video.setDownloadOK(done);
        box().put(video);
        // The body "video <author>" lets the save test compare the copy's bytes.
        Files.write(file(author).toPath(), ("video " + author).getBytes(StandardCharsets.UTF_8));
    }

    private void openList() {
        activity = start();
        activity.findViewById(R.id.navigation_download).performClick();
        idle();
        list = activity.findViewById(R.id.rv_list);
    }

    private View row(int adapterPosition) {
        // An exact 480 by 1600 size makes the RecyclerView lay out its rows.
        // findViewHolderForAdapterPosition only returns holders for rows that were laid out, and
        // gives null for any other position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(adapterPosition).itemView;
    }

    private String author(int adapterPosition) {
        return ((TextView) row(adapterPosition).findViewById(R.id.video_author_tv)).getText().toString();
    }

    /** Opens the row's more menu and picks the item, as a tap on it would. */
    private void menu(int adapterPosition, int itemId) {
        row(adapterPosition).findViewById(R.id.more_iv).performClick();
        idle();
        // The row's menu appears as a popup window, and its items are found in the first ListView
        // inside that window.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class, list -> true);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by position, so reordering the menu does not
            // change which action runs.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // A missing menu item fails the test instead of passing silently.
        throw new AssertionError("no menu item " + itemId);
    }
}
