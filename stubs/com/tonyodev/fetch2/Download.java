// Stand-in for the Fetch downloader library (no registry serves it): see Fetch.
package com.tonyodev.fetch2;

public class Download {
    private final Request request;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
