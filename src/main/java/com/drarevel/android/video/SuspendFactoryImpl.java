/*
 * Makes a new instance of one of the five default layers on each call, so two player views never
 * share a layer.
 */
package com.drarevel.android.video;

import com.drarevel.android.video.layers.CellularLayer;
import com.drarevel.android.video.layers.ControllerLayer;
import com.drarevel.android.video.layers.ErrorLayer;
import com.drarevel.android.video.layers.ISuspendLayer;
import com.drarevel.android.video.layers.LoadingLayer;
import com.drarevel.android.video.layers.PauseLayer;

/**
 * The default layers.
 */
public class SuspendFactoryImpl implements ISuspendFactory {

    /**
     * The timeout is passed on unchanged; the controller never hides by itself when it is 0 or
     * less.
     */
    @Override
    public ISuspendLayer createCtrlLayer(int timeoutMs) {
        return new ControllerLayer(timeoutMs);
    }

    @Override
    public ISuspendLayer createLoadingLayer() {
        return new LoadingLayer();
    }

    @Override
    public ISuspendLayer createPauseLayer() {
        return new PauseLayer();
    }

    @Override
    public ISuspendLayer createErrorLayer() {
        return new ErrorLayer();
    }

    @Override
    public ISuspendLayer createCellularLayer() {
        return new CellularLayer();
    }
}
