/*
 * Converts React Native maps to org.json objects and back, and sends the HTTP requests that the
 * network module describes. toJSONObject and toWritableMap recurse over nested values, and toArray
 * handles arrays for toWritableMap. request replaces null arguments, picks a service call by the
 * method name and pipes the result through the module's responseBodyToString transformer. The
 * Retrofit service behind it is built once, on first use, by api() and then shared by all
 * requests.
 */
package c.g.c.q;

import android.content.Context;

import com.drarevel.android.mrn.bridge.MRNMovieNetworkModule;
import com.drarevel.android.mrn.bridge.MRNMovieShareModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import c.q.c.e.HttpResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Observable;

/**
 * Conversions between JS maps and JSON, and the HTTP requests of MRNMovieNetworkModule.
 */
public class MapUtils {

    /**
     * Content type of every request body that the converter in api() makes: JSON in UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    /**
     * The cached service; it is read and written only inside the synchronized api(), so it is
     * built at most once.
     */
    private static MRNMovieNetworkModule.MRNMovieNetworkApi api;

    /**
     * A JS map as JSON; nested maps and arrays become JSONObjects and JSONArrays.
     */
    public static JSONObject toJSONObject(ReadableMap map) throws JSONException {
        JSONObject json = new JSONObject();
        // toHashMap yields nested plain maps and lists, and JSONObject.wrap turns those into
        // JSONObject and JSONArray values.
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }

    /**
     * JSON as a JS map.
     */
    public static WritableMap toWritableMap(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSONObject.NULL and any type not listed fall to the last branch and become a JS
            // null.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every number goes to JS as a double: an int 3 is put as 3.0, which JS reads as
                // the number 3.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                map.putNull(key);
            }
        }
        return map;
    }

    /**
     * Uses the same type dispatch as toWritableMap, element by element in index order, recursing
     * for nested objects and arrays.
     */
    private static WritableArray toArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                array.pushNull();
            }
        }
        return array;
    }

    /**
     * The request that the arguments describe, emitting the response body text. The method is one
     * of get, post (form body), postJson, put (form body) and delete, in any case; another
     * method, an invalid url or a failed request end the stream with an error.
     */
    public static Observable<String> request(Context context, MRNMovieNetworkModule.MRNMovieHttpArguments arguments) {
        // A null method becomes empty so equalsIgnoreCase never sees null; it then matches no
        // branch and ends in the unsupported-method error.
        String method = arguments.method == null ? "" : arguments.method;
        // Null maps become empty ones, so the service calls always get a map, possibly an empty
        // one.
        Map<String, String> headers = orEmpty(arguments.headers);
        Map<String, String> params = orEmpty(arguments.queryParams);
        Map<String, String> body = orEmpty(arguments.body);
        Observable<HttpResponse> response;
        // Matching ignores case, so "GET", "Get" and "get" all pick this branch.
        if ("get".equalsIgnoreCase(method)) {
            response = api().get(arguments.url, headers, params);
        } else if ("post".equalsIgnoreCase(method)) {
            response = api().post(arguments.url, headers, params, body);
        } else if ("postJson".equalsIgnoreCase(method)) {
            response = api().postJson(arguments.url, headers, params, body);
        } else if ("put".equalsIgnoreCase(method)) {
            response = api().put(arguments.url, headers, params, body);
        } else if ("delete".equalsIgnoreCase(method)) {
            response = api().delete(arguments.url, headers, params);
        } else {
            // The error is emitted on subscription, so it passes through the same transformer as a
            // real response.
            response = Observable.error(new IllegalArgumentException("Unsupported method: " + method));
        }
        return response.compose(MRNMovieNetworkModule.responseBodyToString);
    }

    /**
     * Whether t or one of its causes is a type.
     */
    public static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        // Walks the cause chain starting at t itself. For example, a RuntimeException wrapping an
        // IOException gives true for both IOException.class and RuntimeException.class, and a null
        // t gives false.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map == null ? Collections.<String, String>emptyMap() : map;
    }

    /**
     * Synchronized so that two threads calling at once on first use do not build two services.
     */
    private static synchronized MRNMovieNetworkModule.MRNMovieNetworkApi api() {
        if (api == null) {
            // Every call names its full url, so the base url only completes the builder.
            api = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(new Converter.Factory() {
                        @Override
                        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                            return new Converter<ResponseBody, HttpResponse>() {
                                @Override
                                public HttpResponse convert(ResponseBody value) throws IOException {
                                    return new HttpResponse(value.string());
                                }
                            };
                        }

                        @Override
                        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                            return new Converter<Object, RequestBody>() {
                                @Override
                                public RequestBody convert(Object value) {
                                    return RequestBody.create(JSON, MRNMovieShareModule.GSON.toJson(value));
                                }
                            };
                        }
                    })
                    .build()
                    .create(MRNMovieNetworkModule.MRNMovieNetworkApi.class);
        }
        return api;
    }
}
