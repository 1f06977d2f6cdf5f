// Stand-in for the Fetch downloader library (no registry serves it): see Fetch.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
