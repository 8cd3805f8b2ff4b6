/*
 * Supplies the MRN container with one ReactPackage that registers the share, network and utils
 * native modules and the blur image, video player and image view managers. New module instances
 * are built with the React context each time createNativeModules runs, and new view managers each
 * time createViewManagers runs.
 */
package com.drarevel.android.mrn.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.drarevel.android.mrn.component.blurview.RCTBlurImageManager;
import com.drarevel.android.mrn.component.imageview.MRNMovieImageViewManager;
import com.drarevel.android.mrn.component.player.MRNMovieVideoPlayerManager;
import com.meituan.android.mrn.IMRNPackageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MRNMoviePackageBuilder implements IMRNPackageBuilder {
    @Override
    public List<ReactPackage> buildReactPackage() {
        List<ReactPackage> reactPackages = new ArrayList<>();

        // 把各个业务放在一个包里
        reactPackages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                // Arrays.asList returns a fixed-size list, so callers cannot add modules to it.
                return Arrays.<NativeModule>asList(
                        new MRNMovieShareModule(reactContext),
                        new MRNMovieNetworkModule(reactContext),
                        new MRNMovieUtilsModule(reactContext));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Arrays.<ViewManager>asList(
                        new RCTBlurImageManager(),
                        new MRNMovieVideoPlayerManager(),
                        new MRNMovieImageViewManager());
            }
        });

        return reactPackages;
    }
}
