package net.cymero.download.tiktokcopy.ui.home;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;

import lib.httplog.interceptor.LoggingInterceptor;
import lib.httplog.interceptor.logger.Logger;
import lib.debug.log.DebugLog;

import io.objectbox.Box;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.app.MainApp;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;
import net.cymero.download.tiktokcopy.event.RefreshEvent;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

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

    WebView webView;

    @Deprecated
    private void saveVideo(String downloadUrl, String author, String description, String thumbnail) {
        if (getContext() == null)
            return;


        DebugLog.log("downloadFile: " + getContext().getFilesDir());
        String fileName = randomString(10) + ".mp4";
        DebugLog.log("downloadFile fileName: " + fileName);

        String fullPath = new ContextWrapper(getContext()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
        DebugLog.log("downloadFile fullPath: " + fullPath);

        DownloadVideo downloadVideo=new DownloadVideo();
        downloadVideo.setAuthor(author.trim());
        downloadVideo.setDescription(description.trim());
        downloadVideo.setFileName(fileName);
        downloadVideo.setDownloadPath(fullPath);
        downloadVideo.setOnlineThumbnailLink(thumbnail);
        downloadVideo.setDate(Calendar.getInstance().getTime().getTime());

        if (videoBox != null)
            videoBox.put(downloadVideo);
    }

    private static String randomString(int len) {
        Random rnd = new Random();

        String characters = "0123456789qwertyuiopasdfghjklzxcvbnm";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(characters.charAt(rnd.nextInt(characters.length())));
        return sb.toString();
    }

    String userAgent = "";
    String videoUrl = "";
    String token = "";
    ClipboardManager clipboardManager;
    Context context;
    Button pasteButton;
    Button downloadButton;
    EditText linkEditText;
    ImageView thumbnailImageView;
    TextView authorTextView;
    TextView descriptionTextView;

    CookieManager cookieManager;
    Box<DownloadVideo> videoBox;
    SpinKitView loadingView;
    private void requestVideoInfo(String token, String url, String cookie) throws JSONException {
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .connectTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .addInterceptor(new LoggingInterceptor(new Logger() {
                            @Override
                            public void log(String s) {
                                // HTTP log output is discarded
                            }
                        }))
                        .build();
        JSONObject postData = new JSONObject();
        postData.put("url", url);
        postData.put("key", null);
        postData.put("s", "azzzzSdtIGFuIG9sZCBtb3RoZXIgd2l0aCBzbWFsbCBjaGlsZHJlbiA6KCwgcGxlYXNlIGRvbid0IGRvIHRoYXQgYW55bW9yZQ==");
        postData.put("vid", "610581eb74a2d375ce0b8f97e0168db1alo");

        MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
        String downloadCookie = cookieManager.getCookie("https://tiktokfull.com/download");
        DebugLog.log("cookieManager.getCookie download: " + downloadCookie);

        final RequestBody requestBody = RequestBody.create(String.valueOf(postData), JSON);

        Request request = new Request.Builder()
                .url("https://tiktokfull.com/download")
                .addHeader("Cookie", cookie)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("user-agent", userAgent)
                .post(requestBody)
                .build();


        DebugLog.log("client.connectTimeoutMillis(): " + client.connectTimeoutMillis());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.log("call onFailure: " + e.getMessage());
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                String responseString = response.body().string();
                DebugLog.log("123 call onResponse: " + responseString);
                if (responseString.isEmpty())
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int statusCode = jsonObject.getInt("status_code");
                    DebugLog.log("123 call onResponse status_code: " + statusCode);
                    if (statusCode == 200) {
                        String name = jsonObject.getJSONObject("data").getString("nickname");
                        DebugLog.log("123 call onResponse name: " + name);
                        String title = jsonObject.getJSONObject("data").getString("title").replaceAll("TiktokFull.com:", "");
                        DebugLog.log("123 call onResponse title: " + title);
                        String thumbnail = jsonObject.getJSONObject("data").getString("thumbnail");
                        DebugLog.log("123 call onResponse thumbnail: " + thumbnail);
                        JSONArray linksJsonArray = jsonObject.getJSONObject("data").getJSONArray("links");
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() == null)
                                        return;
                                    authorTextView.setText(name);
                                    descriptionTextView.setText(title);

                                    Glide.with(getContext()).
                                            load(thumbnail)
                                            .into(thumbnailImageView);
                                }
                            });
                        for (int i = 0; i < linksJsonArray.length(); i++) {
                            if (((JSONObject) linksJsonArray.get(i)).getString("src").equalsIgnoreCase("tiktok_video_1")) {
                                String videoLink = ((JSONObject) linksJsonArray.get(i)).getString("url");
                                DebugLog.log("123 call onResponse url: " + videoLink);

                                if (videoLink != null && !videoLink.isEmpty()) {
                                    saveVideo(videoLink, name, title,thumbnail);
                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /** Stops the spinner that the download button starts, on the UI thread. */
    private void hideLoading() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> loadingView.setVisibility(View.GONE));
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("lifecycle HomeFragment onResume: ");
    }

    @Override
    public void onPause() {
         DebugLog.log("lifecycle HomeFragment onPause: ");
         super.onPause();


    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         DebugLog.log("lifecycle HomeFragment onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        linkEditText = root.findViewById(R.id.link_et);
        pasteButton = root.findViewById(R.id.paste_btn);
        downloadButton = root.findViewById(R.id.download_btn);
        thumbnailImageView = root.findViewById(R.id.thumbnial_iv);
        authorTextView = root.findViewById(R.id.video_author_tv);
        descriptionTextView = root.findViewById(R.id.video_descpition_tv);
        loadingView = root.findViewById(R.id.spin_kit);
        RelativeLayout mainLayout = root.findViewById(R.id.main_rlyt);
        webView = root.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        context = getContext();
        clearCookies(context);
        cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            CookieSyncManager.createInstance(context);
        }
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        userAgent = webView.getSettings().getUserAgentString();


        DebugLog.log("webview myUserAgent: " + userAgent);

         DebugLog.log("webview cookie: " + cookieManager.getCookie("https://tiktokfull.com/"));

        clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = clipboardManager.getPrimaryClip();

        if (MainApp.objectBox.get() != null) {
            DebugLog.log("ObjectBox.get()!=null");
            videoBox = MainApp.objectBox.get().boxFor(DownloadVideo.class);
            List<DownloadVideo> all = videoBox.getAll();
            for (int i = 0; i < all.size(); i++) {
                DebugLog.log("ObjectBox : " + all.get(i).getAuthor());
            }
        }
        else{
            DebugLog.log("ObjectBox.get()==null");
        }

        if (clipData != null && clipData.getItemAt(0).getText() != null) {
            String txtFromClip = clipData.getItemAt(0).getText().toString();
            if (txtFromClip != null && !txtFromClip.isEmpty()) {
                if (txtFromClip.contains("http") || txtFromClip.contains("https")) {
                    linkEditText.setText(txtFromClip);
                    videoUrl = txtFromClip;
                }
            }
        }


        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ClipData clipData = clipboardManager.getPrimaryClip();

                if (clipData != null && clipData.getItemAt(0).getText() != null) {
                    String txtFromClip = clipData.getItemAt(0).getText().toString();
                    if (txtFromClip != null && !txtFromClip.isEmpty()) {
                        if (txtFromClip.contains("http") || txtFromClip.contains("https")) {
                            linkEditText.setText(txtFromClip);
                            videoUrl = txtFromClip;
                        }
                    }
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCookies(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        DebugLog.log("webview onLoadResource url: " + url);
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            if (url.contains("https://cm.steepto.com/setm")) {
                                DebugLog.log("webview onLoadResource url: " + url);

                                DebugLog.log("webview onLoadResource cookie: " + cookieManager.getCookie("https://tiktokfull.com/download"));
                            }
                        }
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        DebugLog.log("webview onPageFinished url: " + url);
                        DebugLog.log("webview onPageFinished cookie: " + cookieManager.getCookie("https://tiktokfull.com/"));
                        DebugLog.log("webview shouldInterceptRequest cookie: " + cookieManager.getCookie("https://tiktokfull.com/download"));
                    }

                    @Nullable
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                        DebugLog.log("webview shouldInterceptRequest url: " + webResourceRequest.getUrl().toString());
                        if (webResourceRequest == null
                                || webResourceRequest.getUrl() == null) {
                            return super.shouldInterceptRequest(view, webResourceRequest);
                        }

                        // Only http(s) requests are wrapped; other schemes pass through unchanged
                        String requestScheme = webResourceRequest.getUrl().getScheme().trim();
                        if (requestScheme.equalsIgnoreCase("http") || requestScheme.equalsIgnoreCase("https")) {
                            return super.shouldInterceptRequest(view, new WebResourceRequest() {
                                @SuppressLint("NewApi")
                                @Override
                                public boolean isForMainFrame() {
                                    return webResourceRequest.isForMainFrame();
                                }

                                @SuppressLint("NewApi")
                                @Override
                                public boolean hasGesture() {
                                    return webResourceRequest.hasGesture();
                                }

                                @SuppressLint("NewApi")
                                @Override
                                public String getMethod() {
                                    return webResourceRequest.getMethod();
                                }

                                @SuppressLint("NewApi")
                                @Override
                                public Map<String, String> getRequestHeaders() {
                                    return webResourceRequest.getRequestHeaders();
                                }

                                @Override
                                public Uri getUrl() {
                                    DebugLog.log("webview shouldInterceptRequest url: " + webResourceRequest.getUrl().toString());
                                    if (webResourceRequest.getUrl().toString().contains("https://cm.steepto.com/setmuidn/")) {
                                        DebugLog.log("webview shouldInterceptRequest url: " + webResourceRequest.getUrl().toString());

                                        String cookie = cookieManager.getCookie("https://tiktokfull.com/download");
                                        DebugLog.log("webview shouldInterceptRequest cookie: " + cookie);
                                        if (cookie != null && !cookie.isEmpty()) {
                                            DebugLog.log("webview  before post cookies: " + cookie);
                                            // Pick the x-token value out of the cookie string
                                            String[] cookieParts = cookie.split(";");
                                            for (int i = 0; i < cookieParts.length; i++) {
                                                String[] keyValue = cookieParts[i].split("=");
                                                if (keyValue.length > 0)
                                                    if (keyValue[0].contains("x-token")) {
                                                        token = keyValue[1];
                                                        DebugLog.log("token: " + token);
                                                    }
                                            }
                                            try {
                                                DebugLog.log("123 token sendPOST: " + token);

                                                if (!token.isEmpty()
                                                        && !cookieManager.getCookie("https://tiktokfull.com/").isEmpty()
                                                        && cookieManager.getCookie("https://tiktokfull.com/").contains("_k=")
                                                ) {
                                                    requestVideoInfo(token, videoUrl, cookieManager.getCookie("https://tiktokfull.com/"));
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    return webResourceRequest.getUrl();
                                }

                                @RequiresApi(api = Build.VERSION_CODES.N)
                                @Override
                                public boolean isRedirect() {
                                    return webResourceRequest.isRedirect();
                                }
                            });
                        } else {
                            return super.shouldInterceptRequest(view, webResourceRequest);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        view.loadUrl(url);
                        DebugLog.log("webview shouldOverrideUrlLoading url: " + url);
                        DebugLog.log("webview shouldOverrideUrlLoading cookie: " + cookieManager.getCookie("https://tiktokfull.com/"));
                        return true;
                    }
                });
                webView.loadUrl("https://tiktokfull.com/");
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.VISIBLE);
                            authorTextView.setText("");
                            descriptionTextView.setText("");
                            thumbnailImageView.setImageDrawable(null);
                        }
                    });
            }
        });

        return root;
    }


    @Override
    public void onStart() {
        super.onStart();
         DebugLog.log("HomeFragment onStart");
        //Receive all event
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
         DebugLog.log("lifecycle HomeFragment onDestroy: ");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
 DebugLog.log("lifecycle HomeFragment onMessageEvent RefreshEvent: ");
    }


}
