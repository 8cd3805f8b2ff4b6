package com.dianping.sdk.pike.agg;

/**
 * One message of a PikeAggMessageBundle, as its receiver gets it.
 */
public class PikeAggRecvMessage {
}
