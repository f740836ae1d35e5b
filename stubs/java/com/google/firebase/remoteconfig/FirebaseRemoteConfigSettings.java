// Stand-in for Firebase Remote Config's settings (com.google.firebase.remoteconfig), see
// FirebaseRemoteConfig: holds the fetch timeout that the app sets.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mFetchTimeoutInSeconds = builder.mFetchTimeoutInSeconds;
    }

    public static class Builder {
        private long mFetchTimeoutInSeconds = 60;

        public Builder setFetchTimeoutInSeconds(long seconds) {
            mFetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
