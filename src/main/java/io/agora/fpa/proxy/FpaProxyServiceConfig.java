/*
 * Immutable start settings for the proxy service: app id, token, log level, log file path and log
 * file size. Builder requires the log path up front and supplies defaults for the rest: an empty
 * token, INFO level and 1024 KB. FpaProxyServiceImpl.start rejects a config whose appId is empty.
 */
package io.agora.fpa.proxy;

import android.text.TextUtils;

public final class FpaProxyServiceConfig {
    public final String appId;
    public final String token;
    public final int logLevel;
    public final String logFilePath;
    public final int fileSizeInKb;

    private FpaProxyServiceConfig(String appId, String token, int logLevel, int fileSizeInKb, String logFilePath) {
        this.appId = appId;
        this.token = token;
        this.logLevel = logLevel;
        this.logFilePath = logFilePath;
        this.fileSizeInKb = fileSizeInKb;
    }

    public final static class Builder {
        private String mAppId;
        private String mToken = "";
        private int mLogLevel = LogLevel.INFO.getLevel();
        private int mLogFileSizeInKb = 1024;
        private String mLogFilePath;
        public Builder (String logFile) {
            // A null or empty path throws a RuntimeException at once, so every built config
            // carries a non-empty logFilePath.
            if (TextUtils.isEmpty(logFile)) {
                throw new RuntimeException("must set log file path like: Context.getCacheDir().getAbsoluteFile()");
            }
            else {
                mLogFilePath = logFile;
            }
        }

        public FpaProxyServiceConfig build() {
            return new FpaProxyServiceConfig(mAppId, mToken, mLogLevel, mLogFileSizeInKb, mLogFilePath);
        }

        public Builder setAppId(String id) {
            mAppId = id;
            return this;
        }

        public Builder setToken(String token) {
            // A null or empty token is ignored and the previous value is kept; that value starts
            // as the empty string.
            if (!TextUtils.isEmpty(token)) {
                mToken = token;
            }
            return this;
        }

        public Builder setLogLevel(LogLevel level) {
            // A null level throws NullPointerException here.
            this.mLogLevel = level.getLevel();
            return this;
        }

        public Builder setLogFileSizeKb(int size) {
            // Zero or negative sizes reset to the 1024 KB default, e.g. setLogFileSizeKb(-5) gives
            // 1024, while 512 is kept as 512.
            if(size <= 0) {
                mLogFileSizeInKb = 1024;
            }
            else {
                mLogFileSizeInKb = size;
            }
            return this;
        }
    }
}
