// Stand-in for the TapTap SDK (its services cannot be reached here): the anti-addiction settings.
package com.tapsdk.antiaddiction;

public class Config {
    public final String clientId;
    public final boolean tapLogin;
    public final boolean switchAccount;

    private Config(Builder builder) {
        clientId = builder.clientId;
        tapLogin = builder.tapLogin;
        switchAccount = builder.switchAccount;
    }

    public static class Builder {
        private String clientId;
        private boolean tapLogin;
        private boolean switchAccount;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder enableTapLogin(boolean tapLogin) {
            this.tapLogin = tapLogin;
            return this;
        }

        public Builder showSwitchAccount(boolean switchAccount) {
            this.switchAccount = switchAccount;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
