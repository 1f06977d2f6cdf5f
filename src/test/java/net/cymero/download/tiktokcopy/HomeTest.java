/*
 * Robolectric tests of the home page's download flow, run against local canned answers keyed by
 * "host path"; sites.served records which keys were requested. Each test takes the link from the
 * clipboard and clicks download. The short link is then resolved by a redirect, and the video info
 * is fetched and shown. After that the download site is loaded in the WebView, which these tests
 * play by finishing the page and returning its HTML. The form's post path is requested, the answer
 * is searched for a link, and that file is fetched and stored. Work runs on background threads, so
 * results are awaited by polling.
 */
package net.cymero.download.tiktokcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.cymero.download.tiktokcopy.acts.MyMainActivity;
import net.cymero.download.tiktokcopy.app.MainApp;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;
import net.cymero.download.tiktokcopy.settings.AppSettings;
import net.cymero.download.tiktokcopy.ui.home.HomeFragment;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class HomeTest extends AppTestSupport {
    private static final String SHORT_LINK = "https://vm.tiktok.com/short";
    private LocalSites sites;

    @Before
    public void serveSites() throws Exception {
        sites = new LocalSites();
        // The short link answers with a 302 whose Location is the full video page.
        sites.answers.put("vm.tiktok.com /short", new MockResponse().setResponseCode(302)
                .setHeader("Location", "https://www.tiktok.com/@author/video/1"));
        sites.answers.put("www.tiktok.com /@author/video/1", new MockResponse().setBody("video page"));
        // Video info in JSON form; the app shows the author and title from it.
        sites.answers.put("www.tiktok.com /oembed", new MockResponse().setBody(
                "{\"author_name\":\"Author\",\"title\":\"A title\",\"thumbnail_url\":\"https://www.tiktok.com/thumb.png\"}"));
        // The answer to the form's post holds a relative link, which the next entry serves as the
        // file.
        sites.answers.put("ssstik.io /abc", new MockResponse().setBody("<div><a href=\"/dl/v.mp4\">Download</a></div>"));
        sites.answers.put("ssstik.io /dl/v.mp4", new MockResponse().setBody("VIDEO-BYTES"));
    }

    @After
    public void stopSites() throws Exception {
        sites.close();
    }

    @Test
    public void linkComesFromTheClipboardOnOpen() {
        // The clipboard is set before start because the link is read from it when the screen
        // opens.
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        assertEquals(SHORT_LINK, ((TextView) activity.findViewById(R.id.link_et)).getText().toString());
    }

    @Test
    public void pasteTakesOnlyLinksAndClearsTheShownDetails() {
        MyMainActivity activity = start();
        TextView link = activity.findViewById(R.id.link_et);
        TextView author = activity.findViewById(R.id.video_author_tv);
        author.setText("old author");
        // Text without a link is refused: paste clears the field and also clears the shown
        // details, such as the author set above.
        clip("no link here");
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals("", link.getText().toString());
        assertEquals("", author.getText().toString());
        clip(SHORT_LINK);
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals(SHORT_LINK, link.getText().toString());
    }

    @Test
    public void downloadResolvesTheLinkStoresTheVideoAndShowsTheDoneBar() throws Exception {
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        activity.findViewById(R.id.download_btn).performClick();
        TextView author = activity.findViewById(R.id.video_author_tv);
        // The info must arrive before the page is finished, because the flow continues from there.
        waitFor(() -> "Author".contentEquals(author.getText()));
        assertEquals("A title", ((TextView) activity.findViewById(R.id.video_descpition_tv)).getText().toString());
        finishDownloadPage(activity);
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> findText(decor, activity.getString(R.string.progress_download_done_hint)) != null);

        List<DownloadVideo> stored = MainApp.objectBox.get().boxFor(DownloadVideo.class).getAll();
        assertEquals(1, stored.size());
        DownloadVideo video = stored.get(0);
        assertTrue(video.isDownloadOK());
        assertEquals("Author", video.getAuthor());
        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(downloads.toString(), video.getDownloadPath());
        // The stored file must hold exactly the body served at the download link.
        assertEquals("VIDEO-BYTES", new String(Files.readAllBytes(new File(downloads, video.getFileName()).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(View.GONE, activity.findViewById(R.id.download_ui_rlyt).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertEquals(2, list.getAdapter().getItemCount()); // header and the new video

        // Tapping the done bar's second hint switches the pager to page 1, which is the download
        // list.
        findText(decor, activity.getString(R.string.progress_download_see_hint)).performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPagerMain)).getCurrentItem());
    }

    @Test
    public void aPageThatFinishesTwiceSendsOneLinkRequestAndStoresOneVideo() throws Exception {
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        activity.findViewById(R.id.download_btn).performClick();
        finishDownloadPage(activity);
        finishDownloadPage(activity);
        waitFor(() -> activity.findViewById(R.id.download_ui_rlyt).getVisibility() == View.GONE);
        // The sleep and idle give any second request time to appear before the counts are checked.
        Thread.sleep(500);
        idle();
        assertEquals(1, Collections.frequency(sites.served, "ssstik.io /abc"));
        assertEquals(1, MainApp.objectBox.get().boxFor(DownloadVideo.class).count());
    }

    @Test
    public void downloadsShareOneDownloaderThatTheScreenReleases() throws Exception {
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        // Two downloads run in a row, and each one waits until that many records are marked done.
        for (int downloads = 1; downloads <= 2; downloads++) {
            activity.findViewById(R.id.download_btn).performClick();
            finishDownloadPage(activity);
            long done = downloads;
            waitFor(() -> MainApp.objectBox.get().boxFor(DownloadVideo.class).getAll().stream()
                    .filter(DownloadVideo::isDownloadOK).count() == done);
        }
        // Both downloads ran on one thread whose name starts with "Fetch". Destroying the activity
        // must end that thread.
        assertEquals(1, downloaderThreads());
        // The controller is taken out of the list so tearDown does not destroy the activity a
        // second time.
        controllers.remove(0).pause().stop().destroy();
        waitFor(() -> downloaderThreads() == 0);
    }

    @Test
    public void downloaderErrorHidesThePanelAndLeavesTheRecordNotDone() throws Exception {
        // With no answer for the file, the download fails. The record stays with isDownloadOK
        // false, and the panel is hidden.
        sites.answers.remove("ssstik.io /dl/v.mp4");
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        activity.findViewById(R.id.download_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_ui_rlyt).getVisibility());
        finishDownloadPage(activity);
        waitFor(() -> activity.findViewById(R.id.download_ui_rlyt).getVisibility() == View.GONE);
        List<DownloadVideo> stored = MainApp.objectBox.get().boxFor(DownloadVideo.class).getAll();
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).isDownloadOK());
    }

    @Test
    public void answerWithoutALinkStartsNoDownload() throws Exception {
        // The post answer has no link: no record is stored, and the panel stays visible.
        sites.answers.put("ssstik.io /abc", new MockResponse().setBody("<div>no video</div>"));
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        activity.findViewById(R.id.download_btn).performClick();
        finishDownloadPage(activity);
        // The test waits until the post was served, then sleeps and idles so that any later step
        // would have shown up.
        waitFor(() -> sites.served.contains("ssstik.io /abc"));
        Thread.sleep(500);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_ui_rlyt).getVisibility());
        assertTrue(MainApp.objectBox.get().boxFor(DownloadVideo.class).getAll().isEmpty());
    }

    @Test
    public void offlineShowsTheFailureBarAndStops() {
        clip(SHORT_LINK);
        MyMainActivity activity = start();
        // The network is cut after start, so the download click itself sees no connection: it
        // shows the failure text, hides the panel and loads no page.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.download_btn).performClick();
        assertNotNull(findText(activity.getWindow().getDecorView(), "下載失敗"));
        assertEquals(View.GONE, activity.findViewById(R.id.download_ui_rlyt).getVisibility());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void withoutALinkOrThePermissionDownloadDoesNothing() {
        MyMainActivity activity = start();
        activity.findViewById(R.id.download_btn).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        assertNull(shadowOf(webView).getLastLoadedUrl());

        clip(SHORT_LINK);
        activity.findViewById(R.id.paste_btn).performClick();
        // The flag is cleared while the storage permission granted in setup stays granted. The
        // click sets the flag back to true but still loads no page, and it leaves the panel
        // hidden.
        AppSettings.getInstance().setWritePermissionEnabled(false);
        activity.findViewById(R.id.download_btn).performClick();
        assertTrue(AppSettings.getInstance().isWritePermissionEnabled());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.download_ui_rlyt).getVisibility());
    }

    @Test
    public void homeFragmentPassesOverAClipWithoutText() {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("video", Uri.parse("content://media/video/1")));
        View home = openHomeFragment();
        home.findViewById(R.id.paste_btn).performClick();
        assertEquals("", ((TextView) home.findViewById(R.id.link_et)).getText().toString());
    }

    @Test
    public void homeFragmentStopsItsSpinnerWhenTheVideoInfoArrives() throws Exception {
        // HomeFragment uses its own info service; this answer carries status_code 200 and the
        // author and title under data.
        sites.answers.put("tiktokfull.com /download", new MockResponse().setBody("{\"status_code\":200,\"data\":"
                + "{\"nickname\":\"Author\",\"title\":\"A title\",\"thumbnail\":\"\",\"links\":[]}}"));
        clip(SHORT_LINK);
        View home = openHomeFragment();
        home.findViewById(R.id.download_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.spin_kit).getVisibility());
        // The page's part: it sets its cookies, then loads the resource whose request carries the token.
        CookieManager.getInstance().setCookie("https://tiktokfull.com/", "x-token=tok");
        CookieManager.getInstance().setCookie("https://tiktokfull.com/", "_k=1");
        WebView webView = home.findViewById(R.id.webview);
        // A proxy WebResourceRequest whose every method call returns this URI. It is passed to
        // shouldInterceptRequest as the WebView would pass a resource request.
        WebResourceRequest resource = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://cm.steepto.com/setmuidn/1"));
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, resource);
        TextView author = home.findViewById(R.id.video_author_tv);
        waitFor(() -> "Author".contentEquals(author.getText()));
        assertEquals(View.GONE, home.findViewById(R.id.spin_kit).getVisibility());
    }

    /** HomeFragment, which the app does not open, on its own in the main screen; its view. */
    private View openHomeFragment() {
        // The fragment is added to the content view of a created but not laid out activity;
        // commitNow makes sure its view exists on return.
        HomeFragment fragment = new HomeFragment();
        create().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private static long downloaderThreads() {
        // Counts the live threads whose name starts with "Fetch".
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Fetch")).count();
    }

    private void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** The WebView's part: the page at the download site finishes, sets its cookie and hands over its HTML. */
    private void finishDownloadPage(MyMainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // The download click must have loaded the download site's root page.
        assertEquals("https://ssstik.io/", web.getLastLoadedUrl());
        CookieManager.getInstance().setCookie("https://ssstik.io/", "session=1");
        web.getWebViewClient().onPageFinished(webView, "https://ssstik.io/");
        // Advances the main looper's clock by 1 ms so tasks posted by the page-finish handler run.
        // These include the script evaluation whose callback is read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String page = "<html><head></head><body><form><div hx-post=\"/abc\"></div></form></body></html>";
        web.getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"" + page.replace("<", "\\u003C").replace("\"", "\\\"") + "\"");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 seconds in all. Each try idles the main looper so
        // results posted from background threads reach the views.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The final check runs once more after the loop, so a condition that never became true
        // fails here with a message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
