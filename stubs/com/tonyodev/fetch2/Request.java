// Stand-in for the Fetch downloader library (no registry serves it): see Fetch.
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same url and file give the same id, as the downloads that report on it carry. */
    public int getId() {
        return url.hashCode() * 31 + file.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    /** Downloads run in the order queued, on any network, so neither setting changes anything. */
    public void setPriority(Priority priority) {
    }

    public void setNetworkType(NetworkType networkType) {
    }
}
