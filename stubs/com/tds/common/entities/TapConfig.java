// Stand-in for the TapTap SDK (its services cannot be reached here): the settings given to TapBootstrap.
// Only the client id is used here; the other settings are accepted and have no effect.
package com.tds.common.entities;

import android.content.Context;

public class TapConfig {
    public String clientId;

    public static class Builder {
        private final TapConfig config = new TapConfig();

        public Builder withAppContext(Context context) {
            return this;
        }

        public Builder withClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder withClientToken(String clientToken) {
            return this;
        }

        public Builder withServerUrl(String serverUrl) {
            return this;
        }

        public Builder withRegionType(int regionType) {
            return this;
        }

        public TapConfig build() {
            return config;
        }
    }
}
