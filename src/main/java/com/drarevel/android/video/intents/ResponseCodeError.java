/*
 * Carries an HTTP error status and the response headers as an intent named RESPONSE_CODE_ERROR;
 * each one is a new instance, so it can only be told apart by its class.
 */
package com.drarevel.android.video.intents;

import java.util.List;
import java.util.Map;

/**
 * The media's HTTP source answered with an error status.
 */
public class ResponseCodeError extends PlayerIntent {
    public final int responseCode;
    /**
     * The map given to the constructor, as it is.
     */
    public final Map<String, List<String>> headerFields;

    public ResponseCodeError(int responseCode, Map<String, List<String>> headerFields) {
        super("RESPONSE_CODE_ERROR");
        this.responseCode = responseCode;
        this.headerFields = headerFields;
    }
}
