// Part of the remote config stand-in (see FirebaseRemoteConfig): the client's settings. With no
// server to fetch from, the fetch interval has nothing to pace, so no setting is kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long minimumFetchIntervalInSeconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
