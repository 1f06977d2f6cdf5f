/*
 * Lets the user paste a short-video link, looks up the video's author, title and thumbnail, gets a
 * direct file link through a third-party web page, then downloads the file and records it in a
 * local database. A Download click starts two paths at once. One is an OkHttp chain that resolves
 * redirects and queries an oEmbed endpoint to fill the shared authorName, videoTitle and
 * thumbnailUrl fields. The other is a WebView that loads ssstik.io so its cookies and a form token
 * can be read. The token, cookies and WebView user agent feed a POST, and the first link in the
 * reply goes to startDownload. Network callbacks run off the main thread and touch views only
 * through runOnUiThread, and the fragment registers with EventBus in onStart and unregisters in
 * onDestroy.
 */
package net.cymero.download.tiktokcopy.ui.home;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import lib.httplog.interceptor.LoggingInterceptor;
import lib.httplog.interceptor.logger.Logger;

import lib.debug.log.DebugLog;

import org.aviran.cookiebar2.CookieBar;
import org.aviran.cookiebar2.OnActionClickListener;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.settings.AdConfig;
import net.cymero.download.tiktokcopy.settings.AppSettings;
import net.cymero.download.tiktokcopy.event.ChangePositionEvent;
import net.cymero.download.tiktokcopy.event.RefreshEvent;
import net.cymero.download.tiktokcopy.app.MainApp;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;
import net.cymero.download.tiktokcopy.entity.DownloadVideo_;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NewHomeFragmentTwo extends Fragment {
    EditText linkInput;
    Button pasteButton;
    Button downloadButton;
    CookieManager cookieManager;
    Context appContext;
    WebView webView;
    ClipboardManager clipboardManager;
    /**
     * Copied from the WebView's settings in onCreateView, so that requestDownloadLink sends the
     * same user agent as the page that set the cookies and the token.
     */
    String userAgent = "";
    /**
     * Set from the clipboard or the Paste button, then overwritten from the input field on each
     * Download click; the WebView client reads it when it sends the token.
     */
    String videoUrl = "";
    /**
     * Last URL of a redirect chain, written by fetchThumbnail on an OkHttp thread and reset to
     * empty by the UI; no code in this class reads it back.
     */
    String redirectUrl = "";
    /**
     * This field and the two below are written by fetchVideoInfo on an OkHttp thread, reset to
     * empty on each Download click, and read by requestDownloadLink when it starts the download.
     */
    String videoTitle="";
    String authorName="";
    String thumbnailUrl="";
    ImageView thumbnailView;
    TextView authorView;
    TextView descriptionView;
    TextView stateView;
    /**
     * Stays null when MainApp.objectBox held no store at onCreateView; startDownload then skips
     * saving the record.
     */
    Box<DownloadVideo> videoBox;
    /**
     * Progress area shown when a Download click starts, and hidden on completion, on a download
     * error, or when the link request fails.
     */
    RelativeLayout downloadPanel;
    AdView adView;


    /**
     * Created lazily by the first startDownload call and closed in onDestroy.
     */
    private Fetch downloader;

    /**
     * Empties the WebView cookie store so that each lookup starts a new session on the remote
     * page. From API 22, removeAllCookies(null) runs without a completion callback and flush
     * writes the emptied store to disk. Older releases wrap the removal calls in a
     * CookieSyncManager sync.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("test", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("test", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Called from requestDownloadLink's OkHttp callback, so it runs on a worker thread. Queues url
     * for download into the app's external Downloads directory under a random name. It saves a
     * DownloadVideo record first with the finished flag unset, and the listener sets that flag
     * when Fetch reports completion. Does nothing once the fragment is detached, because
     * getActivity() is then null.
     */
    private void startDownload(String url, final String authorName,final String description,final String thumbnailUrl){
        if( getActivity() != null ) {
            // One Fetch instance with one concurrent download serves the screen until onDestroy
            // closes it; each call adds a listener, removed when its own download has ended.
            if (downloader == null) {
                FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(getActivity())
                        .setDownloadConcurrentLimit(1)
                        .build();
                downloader = Fetch.Impl.getInstance(fetchConfiguration);
            }

            DebugLog.log("downloadFile: " + getContext().getFilesDir());
            // Ten characters from a 36-symbol alphabet give 36^10, about 3.7 quadrillion names; no
            // check is made for a clash with an earlier file.
            final String fileName = randomString(10) + ".mp4";
            DebugLog.log("downloadFile fileName: " + fileName);
            ContextWrapper cw = new ContextWrapper(getContext());
            // The directory is stored with the record; later lookups use the file name alone.
            final String fullPath = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
            DebugLog.log("downloadFile fullPath: " + fullPath);
            // The target is the directory plus the name, for example
            // ".../Download/a1b2c3d4e5.mp4".
            Request request = new Request(url, fullPath + "/" + fileName);
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);

            DownloadVideo downloadVideo = new DownloadVideo();
            downloadVideo.setAuthor(authorName.trim());
            downloadVideo.setDescription(description.trim());
            downloadVideo.setFileName(fileName);
            downloadVideo.setDownloadPath(fullPath);
            downloadVideo.setOnlineThumbnailLink(thumbnailUrl);
            // Milliseconds since the epoch at the moment of queueing, not at completion.
            downloadVideo.setDate(Calendar.getInstance().getTime().getTime());
            // Saved before the transfer, so the record already exists when onCompleted looks it up
            // by fileName.
            if (videoBox != null) {
                videoBox.put(downloadVideo);
            }

            // Fetch passes every download's events to every registered listener, so the callbacks
            // that act first compare ids with this call's request.
            FetchListener fetchListener = new FetchListener() {
                @Override
                public void onAdded(@NotNull Download download) {
                    DebugLog.log("downloadFile onAdded");
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    DebugLog.log("downloadFile onCancelled: ");
                }

                @Override
                public void onCompleted(@NotNull Download download) {
                    DebugLog.log("downloadFile onCompleted");
                    // Other downloads can finish while this listener is registered; only this
                    // request's completion updates the record and the UI.
                    if (request.getId() == download.getId()) {
                        // Removing the listener here stops listeners from piling up, one per
                        // finished download.
                        downloader.removeListener(this);
                        // Mark the stored record for this file as finished
                        QueryBuilder<DownloadVideo> queryBuilder = videoBox.query();
                        // The fileName match finds the record saved above. If it was deleted
                        // meanwhile, findFirst returns null and no RefreshEvent is posted, but the
                        // panel is still hidden below.
                        queryBuilder.equal(DownloadVideo_.fileName, fileName);
                        queryBuilder.notNull(DownloadVideo_.fileName);
                        DownloadVideo storedVideo = queryBuilder.build().findFirst();
                        if ( storedVideo !=null) {
                            storedVideo.setDownloadOK(true);
                            videoBox.put(storedVideo);
                            // RefreshEvent tells other subscribers that a stored record changed;
                            // this fragment's own handler only logs it.
                            EventBus.getDefault().post(new RefreshEvent());
                            DebugLog.log("downloadFile taskComplete: send RefreshEvent");
                        }

                        // The listener can outlive the view, so the activity is checked here and
                        // getContext is checked inside the runnable before views and resources are
                        // used.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() == null) {
                                        return;
                                    }
                                    downloadPanel.setVisibility(View.GONE);
                                    CookieBar.Builder cookieBar = CookieBar.build(getActivity());
                                    cookieBar.setTitle(getResources().getString(R.string.progress_download_done_hint));
                                    cookieBar.setTitleColor(R.color.white);
                                    cookieBar.setIcon(R.drawable.ic_download);
                                    // The bar's message shows the directory, not the file name.
                                    cookieBar.setMessage(fullPath);
                                    cookieBar.setBackgroundColor(R.color.primary_color);
                                    cookieBar.setAction(getResources().getString(R.string.progress_download_see_hint),
                                            new OnActionClickListener() {
                                                @Override
                                                public void onClick() {
                                                    DebugLog.log("CookieBar onClick");
                                                    // Nothing in this class subscribes to
                                                    // ChangePositionEvent; the action only posts it.
                                                    EventBus.getDefault().post(new ChangePositionEvent());
                                                }
                                            });
                                    cookieBar.setCookiePosition(Gravity.BOTTOM);
                                    cookieBar.setEnableAutoDismiss(true);
                                    cookieBar.setSwipeToDismiss(true);
                                    // The bar dismisses itself after 3000 ms unless it is swiped
                                    // away first.
                                    cookieBar.setDuration(3000);
                                    cookieBar.show();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDeleted(@NotNull Download download) {
                    DebugLog.log("downloadFile onDeleted: ");
                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
                    DebugLog.log("downloadFile onDownloadBlockUpdated");
                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    DebugLog.log("downloadFile onError");
                    // Unlike onCompleted, the panel is hidden for an error on any download this
                    // listener hears about, not only its own.
                    if (request.getId() == download.getId()) {
                        downloader.removeListener(this);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadPanel.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onPaused(@NotNull Download download) {
                    DebugLog.log("downloadFile onPaused: ");
                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    // Progress is only logged; the panel shows no percentage.
                    DebugLog.log("downloadFile onProgress: " + download.getProgress());

                }

                @Override
                public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
                    DebugLog.log("downloadFile onQueued");
                }

                @Override
                public void onRemoved(@NotNull Download download) {
                    DebugLog.log("downloadFile onRemoved: ");
                }

                @Override
                public void onResumed(@NotNull Download download) {
                    DebugLog.log("downloadFile onResumed: ");
                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                    DebugLog.log("downloadFile onStarted");
                }

                @Override
                public void onWaitingNetwork(@NotNull Download download) {
                    DebugLog.log("downloadFile onWaitingNetwork");
                }
            };
            // The listener is added before enqueue so that no early callback for this request is
            // missed.
            downloader.addListener(fetchListener);
            // Success needs no action because the listener reacts to later events. An enqueue
            // failure removes the listener at once, since this request never entered the queue.
            downloader.enqueue(request, updatedRequest -> {
                //Request was successfully enqueued for download.
            }, error -> {
                //An error occurred enqueuing the request.
                downloader.removeListener(fetchListener);
                onDownloadError(error);
            });
        }

    }

    /**
     * Fetches no image itself. It requests url with a desktop browser user agent and lets OkHttp
     * follow redirects, and the network interceptor, which sees every hop, treats the first
     * non-redirect 200 response as the resolved video page. That hop's URL goes to redirectUrl and
     * to fetchVideoInfo. The body is never read and call failures are ignored, so a chain that
     * ends in an error status leaves the metadata empty.
     */
    private void fetchThumbnail(String url) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor(new Logger() {

                    @Override
                    public void log(String message) {
                        DebugLog.log("getThumbnail message: "+message);
                    }
                }))
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // A network interceptor runs once per network hop, so a short link that
                        // redirects twice passes here three times, for example 301, 302, then 200.
                        final Response response = chain.proceed(chain.request());
                        DebugLog.log("getThumbnail isRedirect="+response.isRedirect());
                        DebugLog.log("getThumbnail responseCode="+response.code());
                        DebugLog.log("getThumbnail redirectUri="+response.header("Location"));
                        DebugLog.log("getThumbnail url: "+chain.request().url());
                        // The last hop of the redirect chain is the full video URL
                        if(!response.isRedirect() && response.code()==200){
                            String redirectURL=chain.request().url().toString();
                            redirectUrl=redirectURL;
                            // This runs on an OkHttp thread. fetchVideoInfo only enqueues its own
                            // call, so the interceptor returns without waiting for it.
                            fetchVideoInfo(redirectURL);
                        }
                        return response;
                    }
                })
                .build();
        // startsWith("http") already accepts https links; null or any other scheme skips the
        // request entirely.
        if(url!=null && (url.startsWith("http") || url.startsWith("https"))){
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {



                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing releases the connection; the interceptor has already acted on this
                    // response, so the body is not needed.
                    response.close();
                }
            });
        }

    }

    /**
     * Picks each of the n characters independently from the 36 lowercase letters and digits; n of
     * 0 gives an empty string.
     */
    private static String randomString(int n) {
        String str = "0123456789qwertyuiopasdfghjklzxcvbnm";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            int index = random.nextInt(str.length());
            sb.append(str.charAt(index));
        }
        return sb.toString();
    }


    /**
     * Asks the public oEmbed endpoint about redirectURL, stores author_name, title and
     * thumbnail_url in the shared fields, then shows them on the UI thread. Reached from
     * fetchThumbnail's interceptor or directly from the Download click. A failed call is ignored
     * and leaves the fields as the click reset them.
     */
    private void fetchVideoInfo(String redirectURL){

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor(new Logger() {

                    @Override
                    public void log(String message) {
                    }
                })).build();
        DebugLog.log("getVideoInfo call redirectURL: "+redirectURL);
        // addQueryParameter percent-encodes the link, so a URL holding ? or & still travels as a
        // single parameter value.
        HttpUrl oembedUrl = HttpUrl.parse("https://www.tiktok.com/oembed").newBuilder()
                .addQueryParameter("url", redirectURL)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(oembedUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; an empty body skips all parsing.
                String remoteData = response.body().string();
                DebugLog.log("getVideoInfo call onResponse: "+remoteData);

                if (!remoteData.isEmpty()) {
                    try {
                        // getString throws JSONException when a key is missing. A reply without
                        // thumbnail_url therefore still sets the author and title fields, but the
                        // UI update is skipped.
                        JSONObject info = new JSONObject(remoteData);
                        authorName = info.getString("author_name");
                        DebugLog.log("getVideoInfo call onResponse name: "+authorName);
                        videoTitle = info.getString("title");
                        DebugLog.log("getVideoInfo call onResponse title: "+videoTitle);
                        thumbnailUrl = info.getString("thumbnail_url");
                        DebugLog.log("getVideoInfo call onResponse thumbnail: "+thumbnailUrl);
                        // The title is copied now, while the runnable reads the author and
                        // thumbnail from the fields when it runs; a click that resets them in
                        // between blanks those two but not the description.
                        String finalDescription=videoTitle;
                        if( getActivity() != null ) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may be detached by the time the runnable runs;
                                    // getContext is then null and the views are left alone.
                                    if (getContext() == null) {
                                        return;
                                    }
                                    stateView.setText(getResources().getString(R.string.progress_download_hint));
                                    authorView.setText(authorName);
                                    descriptionView.setText(finalDescription);
                                    Glide.with(getContext())
                                            .load(thumbnailUrl).into(thumbnailView);
                                }
                            });
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Shows the bottom banner only when the setting enables it and the app's ad id matches one of
     * the two configured ids; otherwise the view stays GONE. Called from onCreateView, so it runs
     * again each time the view is recreated.
     */
    private void loadAds(){
        boolean showAds= AppSettings.getInstance().isBottomAdEnabled();
        // Hidden first so that an early return leaves no empty banner space.
        adView.setVisibility(View.GONE);
        if(!showAds) return;
        // The banner is skipped only when the id differs from both values; matching either one
        // continues to the request.
        if(AdConfig.adIdB!= AdConfig.getAdId(MainApp.getAppContext()) &&
                AdConfig.adIdA!= AdConfig.getAdId(MainApp.getAppContext())){
            adView.setVisibility(View.GONE);
            return;
        }
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Devices in this list receive test ads through RequestConfiguration rather than live
        // ones.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("EEDAA8C2091E4E33AF028BDF5C03C813");
        testDeviceIds.add("BE5C5B4AB4260519D17D14A5AF58DCF1");
        testDeviceIds.add("F3B98D03B0A3EA3C7F4229C7606DAB7B");
        testDeviceIds.add("1466C462D978DADF566600BFE91AFD0F");
        testDeviceIds.add("A4065750390EE45280552E0B2DFB958F");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Made visible before the ad loads, so the space is reserved while the request runs.
        adView.setVisibility(View.VISIBLE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing destroys the banner, so this view shows no further ad until onCreateView
                // builds a new one.
                if(adView!=null){
                    adView.destroy();
                    adView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        adView.loadAd(adRequest);
    }

    /**
     * Shared failure path for an enqueue error and a failed link request. The error argument may
     * be null and is never read, since only a fixed message is logged. The panel is hidden through
     * runOnUiThread because the OkHttp caller is on a worker thread.
     */
    private void onDownloadError(com.tonyodev.fetch2.Error error){
        DebugLog.log("downloadFile error");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadPanel.setVisibility(View.GONE);
                }
            });
        }
    }

    // Replaces \\uXXXX escape sequences with the characters they stand for
    public static StringBuffer decodeUnicode(String str) {
        Pattern p =
                Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(str);
        // Sized to the input, which is an upper bound because each six-character escape becomes
        // one character.
        StringBuffer sb = new StringBuffer(str.length());

        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char)
                    Integer.parseInt(m.group(1), 16))));
        }
        // appendTail copies the text after the last match; with no match the whole input is copied
        // unchanged.
        m.appendTail(sb);
        return sb;
    }

    /**
     * Posts the user's link to the path named by the page's form token. It sends the WebView's
     * cookies and user agent so the request belongs to the same session, then scans the HTML reply
     * for links. Callbacks run on an OkHttp thread. A failure hides the panel; a reply with no
     * links ends silently and leaves the panel showing.
     */
    private void requestDownloadLink(String token, String linkUrl,String finalCookies) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor(new Logger() {

                    @Override
                    public void log(String message) {
                    }
                }))
                .build();
        // The form fields are sent as multipart, although the explicit Content-Type header below
        // claims url-encoded. linkUrl is the link the user entered.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id",linkUrl)
                .addFormDataPart("locale","en")
                .addFormDataPart("gc","0")
                .addFormDataPart("tt","0")
                .addFormDataPart("ts","0")
                .build();
        DebugLog.log("cookieManager.getCookie download: "+cookieManager.getCookie("https://ssstik.io/"));
        String url="https://ssstik.io/" +token;
        DebugLog.log("url: "+url);
        DebugLog.log("finalCookies: "+finalCookies);
        DebugLog.log("token: "+token);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("https://ssstik.io/" +token)
                .addHeader("Cookie",finalCookies)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("user-agent",userAgent)
                .post(requestBody)
                .build();
        DebugLog.log("client.connectTimeoutMillis(): "+client.connectTimeoutMillis());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.log("call onFailure: "+e.getMessage());
                onDownloadError(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String remoteData = response.body().string();
                DebugLog.log("123 call onResponse: "+remoteData);
                StringBuffer stringBuffer=decodeUnicode(remoteData);
                Document doc = Jsoup.parse( new String(stringBuffer) );
                doc.outputSettings().charset("utf-8");
                // select returns the anchors in document order, so index 0 below is the first link
                // in the reply.
                ArrayList<Element> elements = doc.select("a[href]");
                for(Element element:elements){
                    DebugLog.log(element.attr("href"));
                }
                // The first link in the response is the video file
                if(elements.size()>0) {
                    startDownload("https://ssstik.io" + elements.get(0).attr("href"), authorName, videoTitle, thumbnailUrl);
                }
            }
        });
    }

    /**
     * True for an active network that is connected or connecting; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }




    /**
     * Binds the views, prepares the WebView and cookie store, prefills the link from the
     * clipboard, and installs the Paste and Download handlers. It runs each time the view is
     * recreated, so the handlers and the ad setup are installed again.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log("lifecycle NewHomeFragment onCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        linkInput=rootView.findViewById(R.id.link_et);
        pasteButton=rootView.findViewById(R.id.paste_btn);
        downloadButton=rootView.findViewById(R.id.download_btn);
        ProgressBar progressBar=rootView.findViewById(R.id.progressBar);
        thumbnailView=rootView.findViewById(R.id.thumbnial_iv);
        stateView=rootView.findViewById(R.id.download_state);
        authorView=rootView.findViewById(R.id.video_author_tv);
        descriptionView=rootView.findViewById(R.id.video_descpition_tv);
        SpinKitView spinKitView=rootView.findViewById(R.id.spin_kit);
        downloadPanel=rootView.findViewById(R.id.download_ui_rlyt);
        RelativeLayout mainLayout=rootView.findViewById(R.id.main_rlyt);
        adView=rootView.findViewById(R.id.adView);

        webView=rootView.findViewById(R.id.webview);
        // Lets the loaded page run its scripts, and lets them open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        appContext=getContext();
        // Cookies are cleared here and again on every Download click, so each lookup starts
        // without earlier session cookies.
        clearCookies(appContext);
        cookieManager= CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.createInstance(appContext);

        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        // Third-party cookies are accepted for this WebView, so cookies set by resources the page
        // embeds are kept too.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Read once here; requestDownloadLink sends this same string.
        userAgent=webView.getSettings().getUserAgentString();
        DebugLog.log("webview myUserAgent: "+userAgent);

        DebugLog.log("webview cookie: "+cookieManager.getCookie("https://ssstik.io/"));

        clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A null clip leaves the input field empty.
        ClipData clipData=clipboardManager.getPrimaryClip();
        // When get() is null, videoBox stays null; the loop only logs the stored authors.
        if(MainApp.objectBox.get()!=null) {
            DebugLog.log("ObjectBox.get()!=null");
            videoBox = MainApp.objectBox.get().boxFor(DownloadVideo.class);
            List<DownloadVideo> downloadVideoList=videoBox.getAll();
            for (int i=0;i<downloadVideoList.size();i++) {
                DebugLog.log("ObjectBox : " + downloadVideoList.get(i).getAuthor());
            }
        }else{
            DebugLog.log("ObjectBox.get()==null");
        }

        if( clipData !=null ){
            // Only the first clip item is considered.
            ClipData.Item item=clipData.getItemAt(0);
            if(item!=null && item.getText()!=null) {
                String webPath = item.getText().toString();
                if (webPath != null && !webPath.isEmpty() && (webPath.contains("http") || webPath.contains("https"))) {
                    linkInput.setText(webPath);
                    videoUrl=webPath;
                }
            }
        }
        // The metadata views are cleared whenever a clip exists, even if its text has no "http"
        // and the field is left unchanged.
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipData clipData=clipboardManager.getPrimaryClip();
                if (clipData!=null) {
                    ClipData.Item item=clipData.getItemAt(0);
                    if(item!=null && item.getText()!=null) {
                        String webPath = item.getText().toString();
                        if (webPath != null && !webPath.isEmpty() && (webPath.contains("http") || webPath.contains("https"))) {
                            linkInput.setText(webPath);
                            videoUrl = webPath;
                        }
                    }
                    authorView.setText("");
                    descriptionView.setText("");
                    thumbnailView.setImageDrawable(null);
                    redirectUrl ="";
                }

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCookies(appContext);
                // Without the stored flag, the click only requests WRITE_EXTERNAL_STORAGE and
                // returns, so the user has to click again. The flag holds the latest answer: a
                // denial leaves it false and the next click asks again.
                if(!AppSettings.getInstance().isWritePermissionEnabled()){
                    Dexter.withContext(appContext)
                            .withPermissions(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if( report.areAllPermissionsGranted() ){
                                        AppSettings.getInstance().setWritePermissionEnabled(true);
                                    }else{
                                        AppSettings.getInstance().setWritePermissionEnabled(false);
                                    }

                                }
                                @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    // Continues straight to the system dialog without showing an
                                    // explanation first.
                                    token.continuePermissionRequest();
                                }
                            }).onSameThread()
                            .check();
                    return;
                }
                // The link is the field's text, from the clipboard, Paste or typed; an empty field
                // means there is nothing to download.
                videoUrl = linkInput.getText().toString();
                if(videoUrl.isEmpty()) return;
                // When offline, an error bar is shown and the click stops before any request or
                // page load.
                if(!isOnline(getActivity())){
                    DebugLog.log("webview isOnline fail");
                    CookieBar.Builder cookieBar = CookieBar.build(getActivity());
                    cookieBar.setTitle("下載失敗");
                    cookieBar.setMessage("網路出現問題，請檢查網路狀態。");
                    cookieBar.setCookiePosition(Gravity.BOTTOM);
                    cookieBar.setBackgroundColor(R.color.secondary_color);
                    cookieBar.setTitleColor(R.color.white);
                    cookieBar.setMessageColor(R.color.white);
                    cookieBar.setDuration(3000);
                    cookieBar.show();
                    return;
                }
                DebugLog.log("webview isOnline ok");
                // The details of an earlier video are dropped before this link's lookup starts.
                authorName = "";
                videoTitle = "";
                thumbnailUrl = "";
                // Short links are resolved first; full profile links go straight to the info lookup
                if(!videoUrl.contains("tiktok.com/@")){
                    fetchThumbnail(videoUrl);
                }else{
                    fetchVideoInfo(videoUrl);
                }

                // The client is replaced on every click. onPageFinished may fire more than once
                // per load, and the page may hold several forms: only the first token found
                // sends requestDownloadLink.
                webView.setWebViewClient(new WebViewClient() {
                    // Each click installs a new client, so linkRequested starts false and this
                    // client sends at most one link request.
                    boolean linkRequested;

                    @Override
                    public void onLoadResource(WebView view, String url) {


                        DebugLog.log("webview onLoadResource url: " + url);
                        if (url.equalsIgnoreCase("http")) {
                        } else if (url.equalsIgnoreCase("https")) {
                        }
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        DebugLog.log("webview onPageFinished url: " + url);
                        DebugLog.log("webview onPageFinished cookie: " + cookieManager.getCookie("https://ssstik.io/"));
                        DebugLog.log("webview shouldInterceptRequest cookie: "+cookieManager.getCookie("https://ssstik.io/"));
                        // new Handler() uses the looper of the thread running onPageFinished, and
                        // the 1 ms delay moves the HTML read into a later message.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Read when the runnable runs, after the page has had its chance
                                // to set cookies, and passed on with the token.
                                final String finalCookies=cookieManager.getCookie("https://ssstik.io/");
                                DebugLog.log("5000: "+finalCookies);
                                webView.evaluateJavascript("document.getElementsByTagName('html')[0].outerHTML", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String html) {
                                        StringBuffer stringBuffer=decodeUnicode(html);
                                        Document doc = Jsoup.parse( new String(stringBuffer) );
                                        doc.outputSettings().charset("utf-8");
                                        ArrayList<Element> formElements=doc.getElementsByTag("form");
                                        for(Element form:formElements){
                                            // The first child's hx-post attribute carries the request token
                                            ArrayList<Element> children=form.children();
                                            DebugLog.log("el: "+children.size());
                                            DebugLog.log("el 0 value: "+children.get(0).attr("hx-post"));
                                            // Removes quotes, backslashes and every slash, so
                                            // \"/abc\" becomes abc and "/a/b" collapses to "ab".
                                            String token=children.get(0).attr("hx-post").replaceAll("\\\"","").
                                                    replaceAll("\\\\","").replaceAll("/","");
                                            DebugLog.log("token : "+token);
                                            // attr returns "" when the attribute is absent, so a
                                            // form whose first child has no hx-post yields an
                                            // empty token and is skipped.
                                            if (token != null && !token.isEmpty() && !linkRequested) {
                                                linkRequested = true;
                                                requestDownloadLink(token,videoUrl,finalCookies);
                                            }

                                        }

                                    }
                                });
                            }
                        }, 1);

                    }

                    @Nullable
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        DebugLog.log("webview shouldInterceptRequest url: "+request.getUrl().toString());
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every navigation is loaded inside this WebView, and returning true stops
                        // the system from handling it elsewhere; this covers links and redirects
                        // that the page triggers.
                        view.loadUrl(url);
                        DebugLog.log("webview shouldOverrideUrlLoading url: "+url);
                        DebugLog.log("webview shouldOverrideUrlLoading cookie: "+cookieManager.getCookie("https://ssstik.io/"));
                        return true;
                    }
                });
                // Loading the page starts the token step in onPageFinished, while the oEmbed
                // lookup started above runs in parallel.
                webView.loadUrl("https://ssstik.io/");
                if( getActivity() != null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set to the analysis hint; fetchVideoInfo later switches it to the
                            // download hint.
                            downloadPanel.setVisibility(View.VISIBLE);
                            stateView.setText(getResources().getString(R.string.progress_analysis_hint));
                            authorView.setText("");
                            descriptionView.setText("");
                            thumbnailView.setImageDrawable(null);
                            redirectUrl ="";
                        }
                    });
                }

            }
        });
        loadAds();
        return rootView;
    }


    @Override
    public void onDestroy() {
        DebugLog.log("lifecycle HomeFragment onDestroy: ");
        // Unregistering happens in onDestroy, while registering happens in onStart. The isRegistered
        // check in onStart avoids registering twice across start and stop cycles.
        EventBus.getDefault().unregister(this);
        if (downloader != null) {
            // Non-null only if startDownload has run on this fragment; closing releases that
            // instance.
            downloader.close();
        }
        super.onDestroy();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        DebugLog.log("lifecycle HomeFragment onMessageEvent RefreshEvent: ");


    }

    @Override
    public void onPause() {
        DebugLog.log("lifecycle HomeFragment onPause: ");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("lifecycle HomeFragment onResume: ");

    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("HomeFragment onStart");
        if ( !EventBus.getDefault().isRegistered(this) ) {
            EventBus.getDefault().register(this);   //訂閱者要向EventBus註冊
        }
    }


}
