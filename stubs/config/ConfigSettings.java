package config;

/**
 * Stand-in for the remote config service's fetch settings (see FirebaseRemoteConfig in stubs/).
 */
public class ConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private ConfigSettings(Builder builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(this);
        }
    }
}
