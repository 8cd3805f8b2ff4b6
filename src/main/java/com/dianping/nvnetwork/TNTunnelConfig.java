package com.dianping.nvnetwork;

import java.util.List;

/**
 * Settings of a TN tunnel.
 */
public class TNTunnelConfig {
    // 上报压缩统计 (CAT)
    public boolean isCatUpload;
    // 允许压缩的 host, "*" 表示全部
    public List<String> compressWhiteList;
    // 隧道压缩类型: -1/0 不压缩, 1 gzip 头, 2 gzip 头和 body, 3 hpack 头, 4 hpack 头和 gzip body, 5 gzip body
    public int compressType;
}
