/*
 * Turns the parcelled download records in the launching intent into an ExoPlayer playlist and
 * plays it in the layout's PlayerView. onCreate only finds the view. onStart builds a new player
 * each time the activity becomes visible, and onStop unbinds and releases it, so the player field
 * is null between onStop and the next onStart.
 */
package net.cymero.download.tiktokcopy;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cymero.download.tiktokcopy.entity.DownloadVideo;

/**
 * Plays the downloaded videos of the "list" extra, one media item a file, from "startPosition".
 * The player lives from onStart to onStop.
 */
public class ExoPlayerActivity extends AppCompatActivity {
    PlayerView playerView;
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        playerView = findViewById(R.id.player_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is null when the intent has no "list" extra; items then stays empty, and the player
        // is still built but gets nothing to play.
        ArrayList<DownloadVideo> videos = getIntent().getParcelableArrayListExtra("list");
        List<MediaItem> items = new ArrayList<>();
        if (videos != null) {
            for (DownloadVideo video : videos) {
                items.add(MediaItem.fromUri(Uri.fromFile(new File(video.getDownloadPath(), video.getFileName()))));
            }
        }
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // With no items, prepare and play are skipped, so the player stays idle with an empty
        // timeline.
        if (!items.isEmpty()) {
            // The start index picks the item, and 0 is the position in milliseconds inside it;
            // startPosition 1 with two items starts on the second one.
            player.setMediaItems(items, getIntent().getIntExtra("startPosition", 0), 0);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The view is detached before release so it never keeps a released player, and the field
        // is nulled so a released player is not reused.
        playerView.setPlayer(null);
        player.release();
        player = null;
    }
}
