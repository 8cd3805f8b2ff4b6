package com.dianping.nvnetwork;

import org.json.JSONObject;

/**
 * One response read from the TN tunnel: an ack of a request, or a data response with status,
 * headers and body.
 */
public class TNResponse {
    public boolean isAck;
    public int ackCode;
    public byte type;
    public byte flag;
    public byte zip;
    public String id;
    public int statusCode;
    public JSONObject headers;
    public byte[] body;
}
