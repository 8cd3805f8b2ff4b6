/*
 * Shrinks one side of its measured size so the box matches the video's width-to-height ratio, then
 * measures again at that exact size.
 */
package com.drarevel.android.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Measures itself to the video's aspect ratio, by the resize mode: 0 fits inside the given space,
 * 1 keeps the width, 2 keeps the height, 3 fills the space whatever the ratio.
 */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;

    private float videoAspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        // Only a real change triggers a new layout pass.
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Fill mode, no ratio yet, or a zero side keeps the size the normal measure gave.
        if (resizeMode == RESIZE_MODE_FILL || videoAspectRatio <= 0 || width == 0 || height == 0) {
            return;
        }
        // Fixed width, or fit when the video is wider than the space, keeps the width: 1080x1080
        // at ratio 1.778 gives height 607. Otherwise the height is kept, so ratio 0.5 in 1080x1080
        // gives width 540.
        if (resizeMode == RESIZE_MODE_FIXED_WIDTH
                || (resizeMode == RESIZE_MODE_FIT && videoAspectRatio > (float) width / height)) {
            height = (int) (width / videoAspectRatio);
        } else {
            width = (int) (height * videoAspectRatio);
        }
        // Measuring again with EXACTLY specs fixes this size and lays the children out within it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
