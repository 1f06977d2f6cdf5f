// Part of the remote config stand-in (see j): the client's settings, under the names the app calls.
// With no server to fetch from, the fetch interval has nothing to pace, so no setting is kept.
package com.google.firebase.remoteconfig;

public class k {
    public static class b {
        public b d(long minimumFetchIntervalInSeconds) {
            return this;
        }

        public k c() {
            return new k();
        }
    }
}
