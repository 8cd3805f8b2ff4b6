package com.drarevel.android.video;

import com.drarevel.android.video.layers.ISuspendLayer;

/**
 * Makes the layers that the drarevel_video_layers flags (or setSuspendFactory) ask for.
 */
public interface ISuspendFactory {
    ISuspendLayer createCtrlLayer(int timeoutMs);

    ISuspendLayer createLoadingLayer();

    ISuspendLayer createPauseLayer();

    ISuspendLayer createErrorLayer();

    ISuspendLayer createCellularLayer();
}
