/*
 * Lists the downloaded videos stored in ObjectBox and lets the user play, copy to the public DCIM
 * folder, delete, inspect or share each one, or delete them all. onCreateView loads every entry
 * whose isDownloadOK flag is true, ordered by date, into one shared list that backs the adapter.
 * Pull-to-refresh and a RefreshEvent posted through EventBus both rebuild the same query and
 * refill that list in place before notifying the adapter. The fragment registers with EventBus in
 * onStart and unregisters in onDestroy. The bottom banner ad is set up last, gated by the app
 * settings and the ad mode.
 */
package net.cymero.download.tiktokcopy.ui.download;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import lib.debug.log.DebugLog;

import org.aviran.cookiebar2.CookieBar;
import org.aviran.cookiebar2.OnActionClickListener;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.cymero.download.tiktokcopy.ExoPlayerActivity;
import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.adapter.DownloadAdapter;
import net.cymero.download.tiktokcopy.app.MainApp;
import net.cymero.download.tiktokcopy.settings.AdConfig;
import net.cymero.download.tiktokcopy.settings.AppSettings;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;
import net.cymero.download.tiktokcopy.entity.DownloadVideo_;
import net.cymero.download.tiktokcopy.event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadFragment extends Fragment {
    RecyclerView recyclerView;
    DownloadAdapter adapter;
    /**
     * This single list is handed to the adapter and to player intents. Refreshes clear and refill
     * it instead of replacing it, so the adapter keeps reading the same object. Positions from the
     * adapter listeners index straight into it.
     */
    ArrayList<DownloadVideo> videos;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Row placed above the list that opens the delete-all dialog; it is kept visible only while
     * the list has videos.
     */
    View header;
    Context context;
    /**
     * The host activity, held as a plain Context and passed to the adapter, MobileAds.initialize
     * and FileProvider.
     */
    Context activity;
    /**
     * Box of DownloadVideo rows; it is reassigned on each reload, and delete and delete-all use it
     * to drop rows.
     */
    Box<DownloadVideo> videoBox;
    AdView adView;

    /**
     * Shows a banner only when the bottom-ad setting is on and the ad mode is primary or
     * secondary; in every other case the banner stays GONE.
     */
    private void setupAds() {
        boolean showAds = AppSettings.getInstance().isBottomAdEnabled();
        // Hiding first means each early return below leaves no empty banner space.
        adView.setVisibility(View.GONE);
        if (!showAds) return;

        if (AdConfig.MODE_PRIMARY == AdConfig.getMode(MainApp.getInstance()) ||
                AdConfig.MODE_SECONDARY == AdConfig.getMode(MainApp.getInstance())) {
            // The completion callback is empty, so the ad request below does not wait for
            // initialization to finish.
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

                }
            });
            // Devices with these ids are registered as test devices through the request
            // configuration, which the Mobile Ads SDK applies to later requests.
            List<String> testDeviceIds = new ArrayList<String>();
            testDeviceIds.add("EEDAA8C2091E4E33AF028BDF5C03C813");
            testDeviceIds.add("BE5C5B4AB4260519D17D14A5AF58DCF1");
            testDeviceIds.add("F3B98D03B0A3EA3C7F4229C7606DAB7B");
            testDeviceIds.add("1466C462D978DADF566600BFE91AFD0F");
            testDeviceIds.add("A4065750390EE45280552E0B2DFB958F");

            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The banner is made visible before loadAd, so its space is reserved while the request
            // runs.
            adView.setVisibility(View.VISIBLE);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    super.onAdClicked();

                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    super.onAdClosed();
                    // Once the user returns from an ad, the banner is destroyed and hidden. Only a
                    // new call of setupAds, which happens in onCreateView, brings it back. The
                    // null check guards the field, which the callback reads later.
                    if (null != adView) {
                        adView.destroy();
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdImpression() {
                    // Code to be executed when an impression is recorded
                    // for an ad.
                    super.onAdImpression();
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    super.onAdOpened();
                }
            });
            adView.loadAd(adRequest);

        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the video action menu anchored to the tapped view and shows it at once. The caller
     * attaches the item listener to the returned popup afterwards.
     */
    private PopupMenu showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.video_action_menu, popup.getMenu());
        popup.show();

        return popup;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        DebugLog.log("lifecycle DownloadFragment onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_download, container, false);
        // Both are captured once here and read later inside the click, refresh and dialog
        // listeners.
        activity = getActivity();
        context = getContext();
        recyclerView = root.findViewById(R.id.rv_list);
        adView = root.findViewById(R.id.adView);
        swipeRefresh = root.findViewById(R.id.swipeContainer);
        // The RecyclerView's own size does not depend on its content, so item changes skip a full
        // relayout of it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Passing the RecyclerView as parent with attach=false gives the header proper layout
        // params. The adapter attaches it through setHeaderView.
        header = LayoutInflater.from(context).inflate(R.layout.view_header_delete_all_videos,
                (ViewGroup) recyclerView, false);

        videoBox = MainApp.objectBox
                .get()
                .boxFor(DownloadVideo.class);
        // Only entries flagged isDownloadOK are listed, in ascending date order, which is
        // ObjectBox's default for order. onRefresh and onMessageEvent rebuild this same query.
        QueryBuilder<DownloadVideo> builder = videoBox.query();
        builder.equal(DownloadVideo_.isDownloadOK, true);
        builder.order(DownloadVideo_.date);
        Query<DownloadVideo> query = builder.build();

        // The result is copied into an ArrayList because putParcelableArrayListExtra needs one,
        // and later refreshes change this list in place.
        videos = new ArrayList<>(query.find());

        adapter = new DownloadAdapter(
                activity,
                R.layout.item_video,
                videos);
        adapter.setHeaderView(header);
        // The header, and with it delete-all, is shown only when there is at least one video.
        if (videos.size() > 0) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);

        }
        adapter.setAnimationEnable(true);
        // Opens the player with the whole list plus the tapped index. For example, tapping the
        // third row passes startPosition 2 along with every entry, so the player can move between
        // videos.
        adapter.setOnItemClickListener(new OnItemClickListener() {
                                           @Override
                                           public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                                               DebugLog.log("onItemClick: " + position);
                                               DebugLog.log("onItemClick: " + videos.get(position).getAuthor());
                                               Intent intent = new Intent(
                                                       getActivity(), ExoPlayerActivity.class);

                                               intent.putExtra("startPosition", position);
                                               intent.putParcelableArrayListExtra("list", videos);
                                               startActivity(intent);
                                           }
                                       }
        );

        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?,?> quickAdapter, @NonNull View view, int position) {
                // Only the row's more_iv button opens the action menu; clicks on other child views
                // do nothing.
                int viewId = view.getId();
                if (viewId == R.id.more_iv) {


                    DebugLog.log("onItemChildClick: " + position);
                    PopupMenu popup = showPopupMenu(view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each branch reads the entry at the same position captured when the
                            // popup opened. The listener returns false for every item.
                            switch (item.getItemId()) {
                                case R.id.play_menu: {
                                    Intent intent = new Intent(
                                            getActivity(), ExoPlayerActivity.class);

                                    // As with a plain item click, the list goes with the start
                                    // position, so the player opens the same video.
                                    intent.putExtra("startPosition", position);
                                    intent.putParcelableArrayListExtra("list", videos);
                                    startActivity(intent);
                                    break;
                                }
                                case R.id.save_to_gallery_menu: {
                                    // The copy goes to a fixed subfolder of the public DCIM
                                    // directory, created on first use.
                                    File dirPath = new File(
                                            Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_DCIM), "TikCopy");
                                    // retDir stays true when the folder already exists. Otherwise
                                    // it takes the result of mkdirs, and the copy is skipped if
                                    // the folder could not be made.
                                    boolean retDir = true;
                                    if (!dirPath.exists()) {
                                        retDir = dirPath.mkdirs();
                                    }

                                    if (retDir) {
                                        // The source is downloadPath + "/" + fileName. The
                                        // destination keeps the same file name, so
                                        // FileOutputStream overwrites an earlier copy with that
                                        // name.
                                        String path = videos.get(position).getDownloadPath();
                                        String fileName = videos.get(position).getFileName();
                                        try (InputStream inputStream = new FileInputStream(
                                                    path + "/" + fileName
                                            );

                                            OutputStream outputStream =
                                                    new FileOutputStream(dirPath.getPath() + "/" + fileName)) {

                                            // Copies in 1024-byte chunks until read returns -1.
                                            // For example, a 2500-byte file takes reads of 1024,
                                            // 1024 and 452 bytes, then -1 ends the loop; write
                                            // uses count so the last short chunk is not padded.
                                            byte[] data = new byte[1024];
                                            int count = inputStream.read(data);
                                            while (count != -1) {
                                                outputStream.write(data, 0, count);
                                                count = inputStream.read(data);
                                            }
                                            // The streams are closed before the scan request so
                                            // the copy is complete on disk. The extra close done
                                            // by try-with-resources has no effect on file streams.
                                            inputStream.close();
                                            outputStream.flush();
                                            outputStream.close();

                                            File file = new File(dirPath.getPath() + "/" + fileName);
                                            Uri contentUri = Uri.fromFile(file);
                                            // The media scanner broadcast lets gallery apps index
                                            // the new file. It is sent only while the fragment is
                                            // still attached to an activity.
                                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                            if (null != getActivity()) {
                                                getActivity().sendBroadcast(mediaScanIntent);
                                            }
                                        } catch (FileNotFoundException fileNotFoundException) {
                                            // On a missing source or any I/O error the stack trace
                                            // is printed and nothing is reported to the user; a
                                            // copy that failed part way is deleted.
                                            fileNotFoundException.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            new File(dirPath, fileName).delete();
                                        }
                                    }

                                    break;
                                }
                                case R.id.delete_menu: {
                                    String path = videos.get(position).getDownloadPath();
                                    String fileName = videos.get(position).getFileName();
                                    File file = new File(path + "/" + fileName);

                                    // The database row and list entry are removed once the file
                                    // is gone, deleted now or missing already; if delete fails,
                                    // the entry stays.
                                    if (file.delete() || !file.exists()) {
                                        DebugLog.log("file Deleted :" + file.getPath());
                                        // The row is removed by id before the list entry, because
                                        // the id is read from the entry at this position.
                                        videoBox.remove(videos.get(position).id);
                                        videos.remove(position);

                                        // The header is hidden after the last video is deleted.
                                        if (videos.size() > 0) {
                                            header.setVisibility(View.VISIBLE);
                                        } else {
                                            header.setVisibility(View.GONE);
                                        }

                                        // The whole list is rebound, since removing one entry
                                        // shifts every later position.
                                        quickAdapter.notifyDataSetChanged();
                                    } else {
                                        DebugLog.log("file not Deleted :" + file.getPath());
                                    }

                                    break;
                                }

                                // Shows the file's absolute path in a bottom CookieBar that
                                // dismisses itself after 5000 ms or on swipe. Its confirm action
                                // only logs.
                                case R.id.info_menu: {
                                    String path = videos.get(position).getDownloadPath();
                                    String fileName = videos.get(position).getFileName();
                                    File file = new File(path + "/" + fileName);
                                    CookieBar.Builder infoBar = CookieBar.build(getActivity());
                                    infoBar.setTitle(getResources()
                                            .getString(R.string.home_video_hint_title));
                                    infoBar.setTitleColor(R.color.white);
                                    infoBar.setIcon(R.drawable.ic_video_info);
                                    infoBar.setMessage(file.getAbsolutePath());
                                    infoBar.setBackgroundColor(R.color.primary_color);
                                    infoBar.setAction(getResources()
                                            .getString(R.string.home_video_hint_confirm), new OnActionClickListener() {
                                        @Override
                                        public void onClick() {
                                            DebugLog.log("CookieBar onClick");
                                        }
                                    });
                                    infoBar.setCookiePosition(Gravity.BOTTOM);
                                    infoBar.setEnableAutoDismiss(true);
                                    infoBar.setSwipeToDismiss(true);
                                    infoBar.setDuration(5000L);
                                    infoBar.show();

                                    break;
                                }

                                case R.id.share_menu: {
                                    String path = videos.get(position).getDownloadPath();
                                    String fileName = videos.get(position).getFileName();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    File file = new File(
                                            path + "/" + fileName);

                                    // The authority is the package name plus ".provider"; for
                                    // package a.b it is a.b.provider. FileProvider needs a
                                    // declared provider with that authority whose path config
                                    // covers the file.
                                    Uri uri = FileProvider.getUriForFile(
                                            activity, activity.getApplicationContext().getPackageName() + ".provider", file);

                                    // The URI is built whether or not the file exists, but the
                                    // chooser opens only when the file is present.
                                    if (file.exists()) {
                                        intent.setType("video/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        startActivity(Intent.createChooser(intent, "Share File"));
                                    }
                                    break;
                                }
                            }
                            return false;
                        }
                    });

                }
            }
        });
        // The adapter is attached only after its header and listeners are set.
        recyclerView.setAdapter(adapter);
        // Writes each entry's date, file name, description and download flag to the debug log.
        for (int i = 0; i < videos.size(); i++) {
            DebugLog.log("DownloadFragment ObjectBox getDate: " + videos.get(i).getDate());
            DebugLog.log("DownloadFragment ObjectBox getFileName: " + videos.get(i).getFileName());
            DebugLog.log("DownloadFragment ObjectBox getDescription: " + videos.get(i).getDescription());
            DebugLog.log("DownloadFragment ObjectBox isDownloadOK: " + videos.get(i).isDownloadOK());
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads with the same filter and order as the first load and
                // clears the spinner when done; the header shows only over videos.
                videoBox = MainApp.objectBox
                        .get()
                        .boxFor(DownloadVideo.class);
                QueryBuilder<DownloadVideo> builder = videoBox.query();
                builder.equal(DownloadVideo_.isDownloadOK, true);
                builder.order(DownloadVideo_.date);
                Query<DownloadVideo> query = builder.build();

                // Clearing and refilling keeps the same list object, so the adapter's reference
                // and the header check below stay in step.
                videos.clear();
                videos.addAll(query.find());
                header.setVisibility(videos.size() > 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);

            }
        });
        // The header asks for confirmation before deleting everything. The negative action only
        // dismisses the dialog.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                    @Override
                    public void onNegativeActionClicked(DialogFragment dialog) {
                        super.onNegativeActionClicked(dialog);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment dialog) {

                        // All rows in the box are removed, including any not flagged isDownloadOK.
                        // Then the list is emptied and the adapter refreshed before any file is
                        // touched.
                        videoBox.removeAll();
                        videos.clear();
                        adapter.notifyDataSetChanged();
                        ContextWrapper cw = new ContextWrapper(getContext());
                        // Files are deleted from the app's external Downloads directory. Only its
                        // direct children are deleted; File.delete fails on a non-empty
                        // subdirectory.
                        File dir = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                        if (dir.isDirectory()) {
                            // Any exception while listing or deleting is printed, and the
                            // remaining files are left in place.
                            try {
                                String[] children = dir.list();
                                for (int i = 0; i < children.length; i++) {
                                    new File(dir, children[i]).delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The header stays hidden because the list is now empty; super closes the
                        // dialog.
                        header.setVisibility(View.GONE);
                        super.onPositiveActionClicked(dialog);
                    }
                };
                builder.message("確定要刪除所有影片嗎？");
                builder.title("刪除所有影片");
                builder.positiveAction("確定");
                builder.negativeAction("取消");
                // The rey material DialogFragment is built from the builder, and it is shown only
                // while an activity and its fragment manager are present.
                androidx.fragment.app.DialogFragment fragment = DialogFragment.newInstance(builder);
                if (null != getActivity() && null != getActivity().getSupportFragmentManager()) {
                    fragment.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });

        setupAds();

        return root;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("lifecycle DownloadFragment onDestroy: ");


        // Unregistering here matches the registration in onStart, so the bus no longer delivers
        // events to a destroyed fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Events are delivered on the main thread because the handler changes views. It reloads with
     * the same filter and order as onCreateView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent refreshEvent) {
        //更新UI
        DebugLog.log("lifecycle DownloadFragment onMessageEvent: ");
        videoBox = MainApp.objectBox
                .get()
                .boxFor(DownloadVideo.class);
        QueryBuilder<DownloadVideo> builder = videoBox.query();
        builder.equal(DownloadVideo_.isDownloadOK, true);
        builder.order(DownloadVideo_.date);
        Query<DownloadVideo> query = builder.build();

        videos.clear();
        // The shared list is refilled in place, so the adapter's reference stays valid.
        videos.addAll(query.find());
        // The header is shown only when the refreshed list has videos.
        header.setVisibility(videos.size() > 0 ? View.VISIBLE : View.GONE);
        // The adapter rebinds every row, since the new query result may differ in length and
        // order.
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onPause() {
        DebugLog.log("lifecycle DownloadFragment onPause: ");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("lifecycle DownloadFragment onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("lifecycle DownloadFragment onStart: ");
        // onStart runs every time the fragment starts, while unregister happens only in onDestroy.
        // EventBus throws on a second register of the same subscriber, so the check prevents that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
