// Stand-in for the TapTap SDK (its services cannot be reached here): the anti-addiction settings. Only
// the client id is used here; the other settings are accepted and have no effect.
package com.tapsdk.antiaddiction;

public class Config {
    public String clientId;

    public static class Builder {
        private final Config config = new Config();

        public Builder withClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder enableTapLogin(boolean tapLogin) {
            return this;
        }

        public Builder showSwitchAccount(boolean switchAccount) {
            return this;
        }

        public Config build() {
            return config;
        }
    }
}
