/*
 * Contract that TencentCrawlerTransformer looks up through TencentCrawlerHolder to answer a
 * verify-URL challenge and signal the outcome on the subscriber.
 */
package com.drarevel.android.mrn.bridge;

import android.app.Activity;

import com.drarevel.android.mrn.exception.MRNMovieAntiCrawlerException;
import com.drarevel.android.serviceloader.IProvider;

import rx.Subscriber;

public interface TencentCrawlerCallBack extends IProvider {

    void onCallBack(Activity activity, MRNMovieAntiCrawlerException exception, Subscriber<? super String> subscriber);
}
