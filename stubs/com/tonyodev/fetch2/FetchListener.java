// Stand-in for the Fetch downloader library (no registry serves it): see Fetch.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public interface FetchListener {
    void onAdded(Download download);

    /**
     * Fetch.Impl here never calls this, onDeleted, onDownloadBlockUpdated, onPaused, onRemoved,
     * onResumed or onWaitingNetwork, which the library does fire.
     */
    void onCancelled(Download download);

    void onCompleted(Download download);

    void onDeleted(Download download);

    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);

    void onError(Download download, Error error, Throwable throwable);

    void onPaused(Download download);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onQueued(Download download, boolean waitingOnNetwork);

    void onRemoved(Download download);

    void onResumed(Download download);

    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

    void onWaitingNetwork(Download download);
}
