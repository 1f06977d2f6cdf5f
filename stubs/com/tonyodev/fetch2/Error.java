// Stand-in for the Fetch downloader library (no registry serves it): see Fetch.
package com.tonyodev.fetch2;

/**
 * Only two values here; Fetch's Error has many more.
 */
public enum Error {
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN_IO_ERROR
}
