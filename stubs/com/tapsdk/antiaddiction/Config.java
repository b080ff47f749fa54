// Stand-in for the TapTap SDK (its services cannot be reached here): the anti-addiction settings.
package com.tapsdk.antiaddiction;

public class Config {
    public String clientId;
    public boolean tapLogin;
    public boolean switchAccount;

    public static class Builder {
        private final Config config = new Config();

        public Builder withClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder enableTapLogin(boolean tapLogin) {
            config.tapLogin = tapLogin;
            return this;
        }

        public Builder showSwitchAccount(boolean switchAccount) {
            config.switchAccount = switchAccount;
            return this;
        }

        public Config build() {
            return config;
        }
    }
}
