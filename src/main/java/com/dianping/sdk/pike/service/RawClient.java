package com.dianping.sdk.pike.service;

/**
 * The client whose packets the handlers answer for.
 */
public class RawClient {
}
