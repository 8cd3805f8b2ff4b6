/*
 * Converts objects to and from JSON with Gson for CIP storage, reading JSON back as the Type fixed
 * at construction.
 */
package com.meituan.metrics.traffic;

import com.google.gson.Gson;
import com.meituan.android.cipstorage.ICIPSerializer;
import com.meituan.android.common.metricx.utils.Logger;

import java.lang.reflect.Type;

public class TrafficSerializer implements ICIPSerializer {
    private static final String TAG = "TrafficSerializer";
    private final Type type;
    private Gson gson = new Gson();

    public TrafficSerializer(Type type) {
        this.type = type;
    }

    @Override
    public Object deserializeFromString(String content) {
        Object result;
        // Malformed content is logged and yields null instead of an exception.
        try {
            result = gson.fromJson(content, type);
        } catch (Throwable t) {
            result = null;
            Logger.getMetricxLogger().e(TAG, t);
        }
        return result;
    }

    @Override
    public String serializeAsString(Object object) {
        // Serialization has no guard, so a Gson failure reaches the caller.
        return gson.toJson(object);
    }
}
