/*
 * Holds the settings for an aggregated long connection: the bzId and alias identifiers, how many
 * messages to fetch per pull, and how long in seconds a pull may wait silently. Instances come
 * only from Builder, which starts from 10 messages and 1 second and copies its current values into
 * a new object on build. After that, bzId and alias can no longer change, while the fetch count
 * and timeout keep public setters.
 */
package com.dianping.sdk.pike.agg;

/**
 * @description: 聚合长连接配置
 */
public class PikeAggConfig {
    public static final int DEFAULT_MESSAGE_COUNT_PER_FETCH = 10;
    public static final long DEFAULT_FETCH_TIMEOUT_SECONDS = 1;
    private String bzId;

    private String alias;

    // 每次拉取消息的数目
    private int messageCountPerFetch;

    // 拉取消息最大静默等待时间， 单位：秒
    private long fetchTimeoutSeconds;

    public String getBzId() {
        return bzId;
    }

    private void setBzId(String bzId) {
        this.bzId = bzId;
    }

    public String getAlias() {
        return alias;
    }

    private void setAlias(String alias) {
        this.alias = alias;
    }

    public int getMessageCountPerFetch() {
        return messageCountPerFetch;
    }

    public void setMessageCountPerFetch(int messageCountPerFetch) {
        this.messageCountPerFetch = messageCountPerFetch;
    }

    public long getFetchTimeoutSeconds() {
        return fetchTimeoutSeconds;
    }

    public void setFetchTimeoutSeconds(long fetchTimeoutSeconds) {
        this.fetchTimeoutSeconds = fetchTimeoutSeconds;
    }

    /**
     * Private so that Builder is the only way to create an instance.
     */
    private PikeAggConfig() {
    }

    /**
     * 构建者
     */
    public static final class Builder {
        private String bzId;
        private String alias;
        private int messageCountPerFetch = DEFAULT_MESSAGE_COUNT_PER_FETCH;
        private long fetchTimeoutSeconds = DEFAULT_FETCH_TIMEOUT_SECONDS;

        public Builder bzId(String bzId) {
            this.bzId = bzId;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder messageCountPerFetch(int messageCountPerFetch) {
            this.messageCountPerFetch = messageCountPerFetch;
            return this;
        }

        public Builder fetchTimeoutSeconds(long fetchTimeoutSeconds) {
            this.fetchTimeoutSeconds = fetchTimeoutSeconds;
            return this;
        }

        /**
         * Each call returns a new object, so one builder can produce several configs. Values are
         * copied without checks, so an unset bzId or alias stays null.
         */
        public PikeAggConfig build() {
            PikeAggConfig pikeAggConfig = new PikeAggConfig();
            pikeAggConfig.setBzId(bzId);
            pikeAggConfig.setAlias(alias);
            pikeAggConfig.setMessageCountPerFetch(messageCountPerFetch);
            pikeAggConfig.setFetchTimeoutSeconds(fetchTimeoutSeconds);
            return pikeAggConfig;
        }
    }
}
