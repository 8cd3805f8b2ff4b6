package com.drarevel.android.serviceloader;

import android.content.Context;

/**
 * A service that needs a context: MovieServiceLoader hands it the application context once,
 * when it makes the instance.
 */
public interface IProvider {

    void init(Context context);
}
