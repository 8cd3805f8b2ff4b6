/*
 * Registers a React Native module that JS finds by the name MAYUtils; it declares no bridge
 * methods of its own.
 */
package com.drarevel.android.mrn.bridge;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

/**
 * 工具类的接口
 */
@ReactModule(name = MRNMovieUtilsModule.TAG)
@Keep
public class MRNMovieUtilsModule extends ReactContextBaseJavaModule {

    /**
     * Shared by the annotation and getName so both report the same module name.
     */
    public static final String TAG = "MAYUtils";

    public MRNMovieUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }
}
