/*
 * Maps React Native resizeMode strings to ImageView scale types, returning CENTER_CROP for null or
 * unknown values; CENTER_CROP is also the view's initial scale type.
 */
package com.drarevel.android.mrn.component.imageview;

import android.widget.ImageView;

import javax.annotation.Nullable;

/**
 * 自定义ImageView 的 ScaleType
 *
 */
public class MovieImageViewResizeMode {
  public static ImageView.ScaleType toScaleType(@Nullable String resizeMode) {
      if ("contain".equals(resizeMode)) {
          return ImageView.ScaleType.FIT_CENTER;
      } else if ("cover".equals(resizeMode)) {
          return ImageView.ScaleType.CENTER_CROP;
      } else if ("stretch".equals(resizeMode)) {
          return ImageView.ScaleType.FIT_XY;
      } else if ("center".equals(resizeMode)) {
          // "center" maps to CENTER_INSIDE, which shrinks a large image to fit but never enlarges
          // a small one.
          return ImageView.ScaleType.CENTER_INSIDE;
      }
      return defaultValue();
  }

  public static ImageView.ScaleType defaultValue() {
    return ImageView.ScaleType.CENTER_CROP;
  }
}
