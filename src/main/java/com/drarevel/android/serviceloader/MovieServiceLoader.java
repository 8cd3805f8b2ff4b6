package com.drarevel.android.serviceloader;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the implementation of a service interface that the app registers in
 * META-INF/services/&lt;interface name&gt; and keeps one instance per service.
 */
public class MovieServiceLoader {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    /**
     * Returns the first registered implementation, or null when none is registered.
     */
    public static synchronized <T> T getService(Context context, Class<T> service) {
        Object instance = SERVICES.get(service);
        if (instance == null) {
            Iterator<T> iterator = ServiceLoader.load(service, service.getClassLoader()).iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            instance = iterator.next();
            if (instance instanceof IProvider) {
                ((IProvider) instance).init(context.getApplicationContext());
            }
            SERVICES.put(service, instance);
        }
        return service.cast(instance);
    }
}
