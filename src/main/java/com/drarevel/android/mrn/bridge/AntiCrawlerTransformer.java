/*
 * Wraps a stream of response strings so that a 406 verification challenge in a JSON body starts
 * YodaConfirm verification in the current FragmentActivity, after which the source is subscribed
 * to again. Each item is parsed, and a challenge becomes a MRNMovieAntiCrawlerException. retryWhen
 * turns that error into a verification Observable, and any item it emits triggers resubscription
 * on the io scheduler. onErrorResumeNext hands the saved raw body downstream when verification
 * fails or is cancelled, and other errors pass through unchanged.
 */
package com.drarevel.android.mrn.bridge;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.drarevel.android.mrn.exception.MRNMovieAntiCrawlerException;
import com.meituan.android.yoda.YodaConfirm;
import com.meituan.android.yoda.YodaResponseListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class AntiCrawlerTransformer implements Observable.Transformer<String, String> {

    private static final String FIELD_CODE = "code";
    private static final String FIELD_MESSAGE = "msg";
    private static final String FIELD_CUSTOM_DATA = "customData";
    private static final String FIELD_REQUEST_CODE = "requestCode";

    /**
     * A weak reference lets the activity be collected while a request is pending. Any activity
     * that is not a FragmentActivity, null included, gives an empty reference.
     */
    private final WeakReference<FragmentActivity> weakActivity;

    public AntiCrawlerTransformer(Activity activity) {
        if (activity instanceof FragmentActivity) {
            weakActivity = new WeakReference<>((FragmentActivity) activity);
        } else {
            weakActivity = new WeakReference<>(null);
        }
    }

    @Override
    public Observable<String> call(Observable<String> observable) {
        // With no usable activity nothing can run verification, so the source is returned without
        // any check.
        if (weakActivity.get() == null) {
            return observable;
        }

        return observable.flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String s) {
                return antiCrawlerExceptionCheck(s);
            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Throwable> observable) {
                return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        if (throwable instanceof MRNMovieAntiCrawlerException) {
                            // Whatever verification emits only signals resubscription; the value
                            // itself is never passed downstream.
                            return Observable.create(new YodaOnSubscribe(weakActivity, (MRNMovieAntiCrawlerException) throwable));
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

    private Observable<String> antiCrawlerExceptionCheck(String response) {
        try {
            Object object = new JSONTokener(response).nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                int code = jsonObject.optInt(FIELD_CODE);

                // A challenge needs all of these: a JSON object body, code 406, a "customData"
                // key, and a non-empty "requestCode" inside it. A body with code 406 but no
                // requestCode passes through as a normal item.
                if (jsonObject.has(FIELD_CUSTOM_DATA) && code == 406) {
                    JSONObject data = jsonObject.optJSONObject(FIELD_CUSTOM_DATA);
                    String requestCode = data == null ? "" : data.optString(FIELD_REQUEST_CODE);
                    if (!TextUtils.isEmpty(requestCode)) {
                        final String message = jsonObject.optString(FIELD_MESSAGE);
                        // The raw response is kept in the exception so it can be emitted if
                        // verification does not succeed.
                        MRNMovieAntiCrawlerException ex = new MRNMovieAntiCrawlerException(message, code, requestCode, response);
                        return Observable.error(ex);
                    }
                }
            }
        } catch (JSONException exception) {
            // JSON格式非法时，原样返回响应
        }

        return Observable.just(response);
    }

    /**
     * Bridges the YodaConfirm listener callbacks into one subscription: call stores the subscriber
     * and starts verification, and the callbacks later finish it.
     */
    private static final class YodaOnSubscribe implements YodaResponseListener, Observable.OnSubscribe<String> {

        private final WeakReference<FragmentActivity> weakActivity;
        private final MRNMovieAntiCrawlerException antiCrawlerException;
        /**
         * This field is set on subscribe and read by the listener callbacks.
         */
        private Subscriber<? super String> subscriber;

        YodaOnSubscribe(WeakReference<FragmentActivity> activity, MRNMovieAntiCrawlerException exception) {
            weakActivity = activity;
            antiCrawlerException = exception;
        }

        @Override
        public void onYodaResponse(String requestCode, String response) {
            Subscriber<? super String> subscriber = this.subscriber;
            if (subscriber != null && !subscriber.isUnsubscribed()) {
                // Completing after one item ends this verification Observable, and that item alone
                // drives the retry.
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }

        @Override
        public void onCancel(String requestCode) {
            Subscriber<? super String> subscriber = this.subscriber;
            if (subscriber != null && !subscriber.isUnsubscribed()) {
                // Cancelling maps to the stored challenge error, which ends as the raw response
                // downstream.
                subscriber.onError(antiCrawlerException);
            }

        }

        @Override
        public void onError(String requestCode, com.meituan.android.yoda.retrofit.Error error) {
            Subscriber<? super String> subscriber = this.subscriber;
            if (subscriber != null && !subscriber.isUnsubscribed()) {
                subscriber.onError(antiCrawlerException);
            }
        }

        @Override
        public void call(Subscriber<? super String> subscriber) {
            this.subscriber = subscriber;
            FragmentActivity activity = weakActivity.get();
            MRNMovieAntiCrawlerException ex = antiCrawlerException;

            if (activity != null) {
                try {
                    // Any exception while starting verification is also reported as the challenge
                    // error.
                    YodaConfirm.getInstance(activity, this).startConfirm(ex.getRequestCode());
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                }
            } else {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onError(ex);
                }
            }
        }
    }

}
