package com.drarevel.android.image.service.quality;

/**
 * Gives the factor by which ImageQualityUtil scales the requested image sizes.
 */
public interface AdditionalRateProvider {
    double getImageQualityRate();
}
