/*
 * Follows the same pattern as AntiCrawlerTransformer, but the challenge here is a body with code
 * 801 and a non-empty customData.verifyUrl. It is handed to a TencentCrawlerCallBack looked up
 * through TencentCrawlerHolder, which receives the activity, the exception and the subscriber
 * directly. An item the callback emits makes retryWhen subscribe to the source again on the io
 * scheduler. An error falls through to onErrorResumeNext, which sends the saved raw body
 * downstream, and non-challenge items and other errors pass through unchanged.
 */
package com.drarevel.android.mrn.bridge;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.drarevel.android.mrn.bridge.holder.TencentCrawlerHolder;
import com.drarevel.android.mrn.exception.MRNMovieAntiCrawlerException;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TencentCrawlerTransformer implements Observable.Transformer<String, String> {

    private static final String FIELD_CODE = "code";
    private static final String FIELD_VERIFY_URL = "verifyUrl";
    private static final String FIELD_CUSTOM_DATA = "customData";

    private final WeakReference<FragmentActivity> weakActivity;

    public TencentCrawlerTransformer(Activity activity) {
        if (activity instanceof FragmentActivity) {
            weakActivity = new WeakReference<>((FragmentActivity) activity);
        } else {
            weakActivity = new WeakReference<>(null);
        }
    }

    @Override
    public Observable<String> call(Observable<String> observable) {
        // Without a FragmentActivity nothing can show the check, so the source is returned as it
        // is.
        if (weakActivity.get() == null) {
            return observable;
        }

        return observable.flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String s) {
                return tencentCrawlerExceptionCheck(s);
            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Throwable> observable) {
                return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        if (throwable instanceof MRNMovieAntiCrawlerException) {
                            return Observable.create(new TencentCrawlerOnSubscribe(weakActivity, (MRNMovieAntiCrawlerException) throwable));
                        }

                        return Observable.error(throwable);
                    }
                });
            }
        }, Schedulers.io()).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
            @Override
            public Observable<? extends String> call(Throwable throwable) {
                if (throwable instanceof MRNMovieAntiCrawlerException) {
                    return Observable.just(((MRNMovieAntiCrawlerException) throwable).getResponse());
                }

                return Observable.error(throwable);
            }
        });
    }

    private Observable<String> tencentCrawlerExceptionCheck(String response) {
        try {
            Object object = new JSONTokener(response).nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                int code = jsonObject.optInt(FIELD_CODE);

                // Code 801 with a missing or empty verifyUrl is passed on as a normal item.
                if (jsonObject.has(FIELD_CUSTOM_DATA) && code == 801) {
                    JSONObject data = jsonObject.optJSONObject(FIELD_CUSTOM_DATA);
                    String verifyUrl = data == null ? "" : data.optString(FIELD_VERIFY_URL);
                    if (!TextUtils.isEmpty(verifyUrl)) {
                        // The verify URL goes in the exception's first argument, with code -1 and
                        // an empty request code, and the raw response is kept for the fallback.
                        MRNMovieAntiCrawlerException ex = new MRNMovieAntiCrawlerException(verifyUrl, -1, "", response);
                        return Observable.error(ex);
                    }
                }
            }
        } catch (JSONException exception) {
            // JSON格式非法时，原样返回响应
        }

        return Observable.just(response);
    }

    private static final class TencentCrawlerOnSubscribe implements Observable.OnSubscribe<String> {

        private final WeakReference<FragmentActivity> weakActivity;
        private final MRNMovieAntiCrawlerException antiCrawlerException;

        TencentCrawlerOnSubscribe(WeakReference<FragmentActivity> activity, MRNMovieAntiCrawlerException exception) {
            weakActivity = activity;
            antiCrawlerException = exception;
        }

        @Override
        public void call(Subscriber<? super String> subscriber) {
            FragmentActivity activity = weakActivity.get();
            MRNMovieAntiCrawlerException ex = antiCrawlerException;

            if (activity != null) {
                try {
                    // The holder is asked for the callback on every subscription, using the
                    // current activity.
                    if ( TencentCrawlerHolder.getTencentCrawlerCallBack(activity) != null) {
                        // From here the callback signals the subscriber: an item makes the source
                        // run again, and an error falls back to the raw body.
                        TencentCrawlerHolder.getTencentCrawlerCallBack(activity).onCallBack(activity, ex, subscriber);
                    } else if (!subscriber.isUnsubscribed()) {
                        // Without a callback nothing would answer, so the saved response is used.
                        subscriber.onError(ex);
                    }
                } catch (Exception e) {
                    // A callback that throws is treated like a failed check.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                }
            } else {
                // Once the activity has been collected, the raw body is used at once.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onError(ex);
                }
            }
        }
    }
}
