/*
 * Exposes the image view to React Native under the name MRNMovieImageView and maps each JS prop to
 * a setter on the view. The setters only stage state on the view. onAfterUpdateTransaction, which
 * React Native calls after applying a batch of prop updates, then calls maybeUpdateView on the
 * main thread, so props changed together lead to a single load request. Corner radii arrive in dp
 * and are converted to pixels here before they reach the view.
 */
package com.drarevel.android.mrn.component.imageview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

/**
 * <pre>
 *     Prop：
 *     1. 基础属性：source resizeMode
 *     2. 默认占位符 defaultResource
 *     3. 圆角 roundedCornerRadius/roundAsCircle
 * </pre>
 *
 */
public class MRNMovieImageViewManager extends SimpleViewManager<MRNMovieImageView> {

    private static final String REACT_CLASS = "MRNMovieImageView";

    private static final String PROP_SOURCE = "source";

    private static final String PROP_DEFAULT_SOURCE = "defaultResource";

    private static final String PROP_RESIZE_MODE = "resizeMode";

    private static final String PROP_ROUNDED_CORNER_RADIUS = "roundedCornerRadius";

    private static final String PROP_ROUND_AS_CIRCLE = "roundAsCircle";

    /**
     * Key inside the defaultResource map that holds the placeholder URI or resource name.
     */
    private static final String PROP_LOCAL_SOURCE = "uri";

    private static final String PROP_CORNER_RADIUS = "cornerRadius";

    private static final String PROP_CORNER_TOP_LEFT_RADIUS = "cornerTopLeftRadius";

    private static final String PROP_CORNER_TOP_RIGHT_RADIUS = "cornerTopRightRadius";

    private static final String PROP_CORNER_BOTTOM_LEFT_RADIUS = "cornerBottomLeftRadius";

    private static final String PROP_CORNER_BOTTOM_RIGHT_RADIUS = "cornerBottomRightRadius";

    @Override
    protected MRNMovieImageView createViewInstance(ThemedReactContext reactContext) {
        return new MRNMovieImageView(reactContext);
    }

    @ReactProp(name = PROP_SOURCE)
    public void setSource(MRNMovieImageView view, @Nullable ReadableMap source) {
        // A map without a url is ignored here, so width and height given without a url never reach
        // the view.
        if (source == null || !source.hasKey("url")) {
            return;
        }
        view.setSource(source);
    }

    @ReactProp(name = PROP_DEFAULT_SOURCE)
    public void setPlaceHolder(MRNMovieImageView view, @Nullable ReadableMap source) {
        // A missing or empty uri leaves the current placeholder in place.
        if(source != null && source.hasKey(PROP_LOCAL_SOURCE)){
            String uri = source.getString(PROP_LOCAL_SOURCE);
            if(TextUtils.isEmpty(uri)){
                return;
            }
            view.setPlaceHolder(uri);
        }
    }

    @ReactProp(name = PROP_RESIZE_MODE)
    public void setResizeMode(MRNMovieImageView view, @Nullable String resizeMode) {
        // Null or unknown modes fall back to CENTER_CROP; in circle or round mode, onDraw forces
        // CENTER_CROP anyway.
        view.setScaleType(MovieImageViewResizeMode.toScaleType(resizeMode));
    }

    @ReactProp(name = PROP_ROUND_AS_CIRCLE)
    public void setRoundAsCircle(MRNMovieImageView view, boolean roundAsCircle) {
        view.setRoundAsCircle(roundAsCircle);
    }

    @ReactProp(name = PROP_ROUNDED_CORNER_RADIUS)
    public void setRoundedCornerRadius(MRNMovieImageView view, ReadableMap roundedCornerRadius) {
        if (roundedCornerRadius == null) {
            return;
        }
        if(roundedCornerRadius.hasKey(PROP_CORNER_RADIUS)) {
            float cornerRadius = PixelUtil.toPixelFromDIP(roundedCornerRadius.getDouble(PROP_CORNER_RADIUS));
            view.setRoundedCornerRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        } else {
            float cornerTopLeftRadius = roundedCornerRadius.hasKey(PROP_CORNER_TOP_LEFT_RADIUS) ? PixelUtil.toPixelFromDIP(roundedCornerRadius.getDouble(PROP_CORNER_TOP_LEFT_RADIUS)) : 0;
            float cornerTopRightRadius = roundedCornerRadius.hasKey(PROP_CORNER_TOP_RIGHT_RADIUS) ? PixelUtil.toPixelFromDIP(roundedCornerRadius.getDouble(PROP_CORNER_TOP_RIGHT_RADIUS)) : 0;
            float cornerBottomRightRadius = roundedCornerRadius.hasKey(PROP_CORNER_BOTTOM_RIGHT_RADIUS) ? PixelUtil.toPixelFromDIP(roundedCornerRadius.getDouble(PROP_CORNER_BOTTOM_RIGHT_RADIUS)) : 0;
            float cornerBottomLeftRadius = roundedCornerRadius.hasKey(PROP_CORNER_BOTTOM_LEFT_RADIUS) ? PixelUtil.toPixelFromDIP(roundedCornerRadius.getDouble(PROP_CORNER_BOTTOM_LEFT_RADIUS)) : 0;
            view.setRoundedCornerRadius(cornerTopLeftRadius, cornerTopRightRadius,
                    cornerBottomRightRadius, cornerBottomLeftRadius);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(final MRNMovieImageView view) {
        // maybeUpdateView starts a load into the view, so off the UI thread the call is posted to
        // the main looper.
        if(UiThreadUtil.isOnUiThread()){
            view.maybeUpdateView();
        }else{
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.maybeUpdateView();
                }
            });
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
