/*
 * The Builder writes four settings into the one TTAdConfig that build returns. The Pangle-only
 * options return the builder unchanged.
 */
package com.bytedance.msdk.api;

/**
 * Stand-in for the Pangle mediation SDK's init config: holds what its builder is given.
 */
public class TTAdConfig {
    private String appId;
    private String appName;
    private boolean openAdnTest;
    private boolean openDebugLog;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isOpenAdnTest() {
        return openAdnTest;
    }

    public boolean isOpenDebugLog() {
        return openDebugLog;
    }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public Builder openAdnTest(boolean openAdnTest) {
            config.openAdnTest = openAdnTest;
            return this;
        }

        public Builder openDebugLog(boolean openDebugLog) {
            config.openDebugLog = openDebugLog;
            return this;
        }

        /**
         * The argument is dropped here, whereas the SDK's builder keeps such an option in the
         * config.
         */
        public Builder isPanglePaid(boolean paid) {
            return this;
        }

        public Builder usePangleTextureView(boolean use) {
            return this;
        }

        public Builder setPangleTitleBarTheme(int theme) {
            return this;
        }

        public Builder allowPangleShowNotify(boolean allow) {
            return this;
        }

        public Builder allowPangleShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder setPangleDirectDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder needPangleClearTaskReset(String... activities) {
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
