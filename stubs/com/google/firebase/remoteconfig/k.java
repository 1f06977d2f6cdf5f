// Part of the remote config stand-in (see j): the client's settings, under the names the app calls.
package com.google.firebase.remoteconfig;

public class k {
    final long minimumFetchIntervalInSeconds;

    k(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class b {
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public b d(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public k c() {
            return new k(minimumFetchIntervalInSeconds);
        }
    }
}
