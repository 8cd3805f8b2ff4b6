/*
 * Exposes one React Native method that turns a JavaScript argument map into an
 * MRNMovieHttpArguments object, runs the request built from it through MapUtils.request, and
 * settles the promise with the parsed JSON reply or a coded error. Each request's subscription is
 * kept in a shared CompositeSubscription that is cleared when the host is destroyed, which relies
 * on initialize having registered the module as a lifecycle listener first. The nested Retrofit
 * interface declares per-method endpoints, and the Gson-filled arguments class carries url,
 * method, cache settings, headers, query parameters and body.
 */
package com.drarevel.android.mrn.bridge;

import androidx.annotation.Keep;

import c.g.c.q.MapUtils;
import c.l.a.a.e.LoadingHandler;
import c.l.a.a.e.ResponseBodyFunc;
import c.q.c.e.HttpResponse;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.functions.Action1;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

@ReactModule(name = MRNMovieNetworkModule.TAG)
@Keep
public class MRNMovieNetworkModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public MRNMovieNetworkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static final String TAG = "MAYNetwork";
    /**
     * Holds every in-flight request subscription; clear in onHostDestroy unsubscribes them all but
     * leaves the container usable for requests made afterwards.
     */
    public final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration onHostDestroy is not delivered, and pending requests are not
        // unsubscribed when the host goes away.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /*
     * 网络请求
     */
    @ReactMethod
    public void may_http(ReadableMap args, final Promise promise) {
        // A null map is rejected at once with code 1000, so no request starts.
        if (args == null) {
            promise.reject("1000", "输入参数错误");
            return;
        }
        try {
            JSONObject argumentsObj = MapUtils.toJSONObject(args);
            // Gson binds JSON keys to the public fields by name; unknown keys are ignored, and
            // missing ones stay null or 0.
            MRNMovieHttpArguments arguments = MRNMovieShareModule.GSON.fromJson(argumentsObj.toString(), MRNMovieHttpArguments.class);
            // LoadingHandler receives the current activity, which may be null; subscribeOn moves
            // subscription and request work onto the IO scheduler.
            compositeSubscription.add(MapUtils.request(getReactApplicationContext(), arguments)
                    .compose(new LoadingHandler(getCurrentActivity()))
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            try {
                                // The body text must be a JSON object; a top-level array or
                                // invalid text ends here as code 1002 with the cause attached.
                                promise.resolve(MapUtils.toWritableMap(new JSONObject(s)));
                            } catch (JSONException e) {
                                promise.reject("1002", "网络解析错误", e);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            // One of these five connection-level causes anywhere in the chain maps
                            // to code 1002; every other failure goes out as 1001 with the
                            // throwable's own message.
                            if (MapUtils.hasCause(t, SocketException.class)
                                    || MapUtils.hasCause(t, UnknownHostException.class)
                                    || MapUtils.hasCause(t, ConnectTimeoutException.class)
                                    || MapUtils.hasCause(t, ConnectException.class)
                                    || MapUtils.hasCause(t, SocketTimeoutException.class)) {
                                promise.reject("1002", "网络异常，请稍后再试", t);
                            } else {
                                promise.reject("1001", t.getMessage(), t);
                            }
                        }
                    }));
        } catch (JSONException e) {
            // Reached when converting the ReadableMap fails; unlike the parse error above, no
            // cause is passed.
            promise.reject("1002", "网络解析错误");
        }
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        compositeSubscription.clear();
    }

    public interface MRNMovieNetworkApi {

        @FormUrlEncoded
        @POST
        Observable<HttpResponse> post(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params, @FieldMap Map<String, String> body);

        @POST
        Observable<HttpResponse> postJson(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params, @Body Map<String, String> body);

        @GET
        Observable<HttpResponse> get(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);

        @FormUrlEncoded
        @PUT
        Observable<HttpResponse> put(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params, @FieldMap Map<String, String> body);

        @DELETE
        Observable<HttpResponse> delete(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);
    }

    /**
     * Maps each HttpResponse to a String through ResponseBodyFunc, which is given this transformer
     * instance.
     */
    public static final Observable.Transformer<HttpResponse, String> responseBodyToString = new Observable.Transformer<HttpResponse, String>() {
        @Override
        public Observable<String> call(Observable<HttpResponse> respObservable) {
            return respObservable.map(new ResponseBodyFunc(this));
        }
    };

    @Keep
    public static class MRNMovieHttpArguments {
        public String url;
        public String method;
        public long cacheTime;
        public String cachePolicy;
        public Map<String, String> headers;
        public Map<String, String> queryParams;
        public Map<String, String> body;
    }
}
