// Stand-in for React Native's ResourceDrawableIdHelper (React Native cannot run here): it turns a
// drawable name into its resource id in the app's package, 0 when there is none.
package com.facebook.react.views.imagehelper;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ResourceDrawableIdHelper {

    private static final ResourceDrawableIdHelper sInstance = new ResourceDrawableIdHelper();
    private final Map<String, Integer> mResourceDrawableIdMap = new HashMap<>();

    public static ResourceDrawableIdHelper getInstance() {
        return sInstance;
    }

    public synchronized int getResourceDrawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        name = name.toLowerCase().replace("-", "_");
        Integer id = mResourceDrawableIdMap.get(name);
        if (id == null) {
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            mResourceDrawableIdMap.put(name, id);
        }
        return id;
    }
}
