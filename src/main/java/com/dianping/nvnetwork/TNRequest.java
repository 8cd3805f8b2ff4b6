package com.dianping.nvnetwork;

import org.json.JSONObject;

/**
 * One request sent through the TN tunnel: frame type and flag, the zip type of its frame, and the
 * HTTP method, url, headers, body and timeout.
 */
public class TNRequest {
    public boolean isHttp;
    public byte type;
    public byte flag;
    public byte zip;
    public String id;
    public String method;
    public String url;
    public JSONObject headers;
    public byte[] buffer;
    public int timeout;
}
