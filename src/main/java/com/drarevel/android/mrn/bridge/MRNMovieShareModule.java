/*
 * Turns a share request from JavaScript into ShareModel objects and hands them to an IShareBridge
 * service, either as a set of channels in one call or as the first matching channel alone. Both
 * React methods do their work on the UI thread, parse the map with the shared Gson into
 * ShareArguments, and stop quietly when there is no activity or parsing fails. The bridge is
 * looked up lazily through MovieServiceLoader and cached in a field that later calls reuse. Each
 * channel's model merges that channel's optional entry in extra over the top-level share object,
 * field by field.
 */
package com.drarevel.android.mrn.bridge;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import c.g.c.q.MapUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;
import com.drarevel.android.service.share.IShareBridge;
import com.drarevel.android.service.share.ShareModel;
import com.drarevel.android.serviceloader.MovieServiceLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享相关的接口
 */
@ReactModule(name = MRNMovieShareModule.TAG)
@Keep
public class MRNMovieShareModule extends ReactContextBaseJavaModule {

    public static final String TAG = "MAYNativeShare";
    /**
     * These strings are matched against the channel list and used as keys into extra; the integer
     * type codes 1 to 9 paired with them appear in the switch and share methods below.
     */
    public static final String WX = "wx";//微信
    public static final String WXF = "wxf";
    public static final String Q_Q = "qq";//qq
    public static final String QZONE = "qzone";//Q空间
    public static final String WB = "wb";//微博
    public static final String SMS = "sms";//短信
    public static final String COPY_LINK = "copyLink";//复制链接
    public static final String MORE = "more";
    public static final String IMAGE_SAVE = "image_save";//保存到图库
    public static final String ALL = "all";//所有渠道

    /**
     * Shared instance, also used by the network module for argument parsing; a Gson instance can
     * be used from several threads.
     */
    public static Gson GSON = new Gson();

    public MRNMovieShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @NonNull
    private ShareModel getRealShareModel(MAYShareObject parent, MAYShareObject self) {
        ShareModel shareModel = new ShareModel();
        shareModel.title = TextUtils.isEmpty(self.title) ? parent.title : self.title;
        shareModel.content = TextUtils.isEmpty(self.content) ? parent.content : self.content;
        shareModel.imgUrl = TextUtils.isEmpty(self.imageUrl) ? parent.imageUrl : self.imageUrl;
        shareModel.shareUrl = TextUtils.isEmpty(self.url) ? parent.url : self.url;
        shareModel.miniProgramPath = TextUtils.isEmpty(self.miniProgramPagePath) ? parent.miniProgramPagePath : self.miniProgramPagePath;
        shareModel.cid = TextUtils.isEmpty(self.cid) ? parent.cid : self.cid;
        if(!TextUtils.isEmpty(shareModel.miniProgramPath)) {
            // Needs shareBridge already set; both callers look it up and return before reaching
            // here if it is null.
            shareModel.miniProgramId = shareBridge.getMiniProgramId();
        }
        // A plain image on either object switches the model to mode 1 and replaces the imgUrl
        // chosen above, with self's image winning over parent's.
        if (!TextUtils.isEmpty(parent.image) || !TextUtils.isEmpty(self.image)) {
            shareModel.mode = 1;
            shareModel.imgUrl = TextUtils.isEmpty(self.image) ? parent.image : self.image;
        }
        // Read only from the parent, and it must be a JSON object of string values; malformed text
        // throws from Gson and is swallowed by the catch in the calling React method.
        if (!TextUtils.isEmpty(parent.growthShare)) {
            shareModel.growthShare = GSON.fromJson(parent.growthShare, new TypeToken<HashMap<String, String>>() {}.getType());
        }
        return shareModel;
    }


    /**
     * Picks the extra entry for the type code (5 wx, 4 wxf, 3 wb, 1 qq, 2 qzone, 6 sms, 7 more, 8
     * copyLink, 9 image_save) and merges it over the top-level object. A missing extra map, an
     * absent key or any other code falls back to the object itself, so a model is always returned.
     */
    private ShareModel getRealShareObject(int type, MAYShareObject shareObject) {
        MAYShareObject childEntity = null;
        Map<String, MAYShareObject> extra = shareObject.extra;
        if (extra != null) {
            switch (type) {
                case 5:
                    childEntity = extra.get(WX);
                    break;
                case 4:
                    childEntity = extra.get(WXF);
                    break;
                case 3:
                    childEntity = extra.get(WB);
                    break;
                case 1:
                    childEntity = extra.get(Q_Q);
                    break;
                case 2:
                    childEntity = extra.get(QZONE);
                    break;
                case 6:
                    childEntity = extra.get(SMS);
                    break;
                case 7:
                    childEntity = extra.get(MORE);
                    break;
                case 8:
                    childEntity = extra.get(COPY_LINK);
                    break;
                case 9:
                    childEntity = extra.get(IMAGE_SAVE);
                    break;
            }
        }
        if (childEntity == null) {
            childEntity = shareObject;
        }
        return getRealShareModel(shareObject, childEntity);
    }

    /**
     * 分享弹窗
     */
    @ReactMethod
    public void may_share(final ReadableMap args, Callback callback) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no attached activity the request is dropped.
                if (getCurrentActivity() == null) {
                    return;
                }
                try {
                    // A JSONException is only printed and any other failure, including Gson
                    // binding errors, is swallowed, so the callback gets nothing either way.
                    JSONObject argumentsObj = MapUtils.toJSONObject(args);
                    ShareArguments arguments = GSON.fromJson(argumentsObj.toString(), ShareArguments.class);
                    if (arguments.shareObject != null) {
                        shareInMain(arguments.shareObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    //参数转换失败
                }
            }
        });
    }

    /**
     * 单个分享
     */
    @ReactMethod
    public void may_single_share(final ReadableMap args, Callback callback) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same guard and error handling as may_share; only the share path differs.
                if (getCurrentActivity() == null) {
                    return;
                }
                try {
                    JSONObject argumentsObj = MapUtils.toJSONObject(args);
                    ShareArguments arguments = GSON.fromJson(argumentsObj.toString(), ShareArguments.class);
                    if (arguments.shareObject != null) {
                        shareInSingle(arguments.shareObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    //参数转换失败
                }
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Null until the first share; it stays null if the service loader finds no implementation, and
     * each later call then retries the lookup.
     */
    public IShareBridge shareBridge;

    private void shareInMain(final MAYShareObject commonShareObject) {
        if (commonShareObject == null) {
            return;
        }
        if (shareBridge == null) {
            shareBridge = MovieServiceLoader.getService(getReactApplicationContext(), IShareBridge.class);
        }
        if (shareBridge == null)
            return;
        List<String> channel = commonShareObject.channel;
        boolean showAsDialog = commonShareObject.showAsDialog;
        // Keyed by type code; SparseArray keeps keys in ascending order, so iteration runs 1 to 9
        // whatever the put order below.
        SparseArray<ShareModel> actions = new SparseArray<>();
        if (channel == null)
            return;
        // "all" adds all nine channels; otherwise each listed name adds its own entry. An empty
        // list still reaches the bridge, with an empty array.
        if (channel.contains(WX) || channel.contains(ALL))
            actions.put(5, getRealShareObject(5, commonShareObject));

        if (channel.contains(WXF) || channel.contains(ALL))
            actions.put(4, getRealShareObject(4, commonShareObject));
        if (channel.contains(Q_Q) || channel.contains(ALL))
            actions.put(1, getRealShareObject(1, commonShareObject));
        if (channel.contains(QZONE) || channel.contains(ALL))
            actions.put(2, getRealShareObject(2, commonShareObject));
        if (channel.contains(WB) || channel.contains(ALL))
            actions.put(3, getRealShareObject(3, commonShareObject));
        if (channel.contains(SMS) || channel.contains(ALL))
            actions.put(6, getRealShareObject(6, commonShareObject));
        if (channel.contains(COPY_LINK) || channel.contains(ALL))
            actions.put(8, getRealShareObject(8, commonShareObject));
        if (channel.contains(MORE) || channel.contains(ALL))
            actions.put(7, getRealShareObject(7, commonShareObject));
        if (channel.contains(IMAGE_SAVE) || channel.contains(ALL))
            actions.put(9, getRealShareObject(9, commonShareObject));
        shareBridge.share(getCurrentActivity(), actions, showAsDialog);
    }

    /**
     * 按第一个匹配的渠道单独分享
     */
    private void shareInSingle(MAYShareObject commonShareObject) {
        if (commonShareObject == null) {
            return;
        }
        if (shareBridge == null) {
            shareBridge = MovieServiceLoader.getService(getReactApplicationContext(), IShareBridge.class);
        }
        if (shareBridge == null)
            return;
        List<String> channel = commonShareObject.channel;
        if (channel == null)
            return;
        ShareModel shareModel = null;
        int type = -1;
        // Fixed priority: wx, wxf, qq, qzone, wb, sms, copyLink, more, image_save; for channel
        // [wb, qq], qq wins with type 1. "all" is not checked here, so a list holding only "all"
        // shares nothing.
        if (channel.contains(WX)) {
            type = 5;
            shareModel = getRealShareObject(5, commonShareObject);
        } else if (channel.contains(WXF)) {
            type = 4;
            shareModel = getRealShareObject(4, commonShareObject);
        } else if (channel.contains(Q_Q)) {
            type = 1;
            shareModel = getRealShareObject(1, commonShareObject);
        } else if (channel.contains(QZONE)) {
            type = 2;
            shareModel = getRealShareObject(2, commonShareObject);
        } else if (channel.contains(WB)) {
            type = 3;
            shareModel = getRealShareObject(3, commonShareObject);
        } else if (channel.contains(SMS)) {
            type = 6;
            shareModel = getRealShareObject(6, commonShareObject);
        } else if (channel.contains(COPY_LINK)) {
            type = 8;
            shareModel = getRealShareObject(8, commonShareObject);
        } else if (channel.contains(MORE)) {
            type = 7;
            shareModel = getRealShareObject(7, commonShareObject);
        } else if (channel.contains(IMAGE_SAVE)) {
            type = 9;
            shareModel = getRealShareObject(9, commonShareObject);
        }
        // Null only when no channel name matched, because getRealShareObject always returns a
        // model.
        if (shareModel == null)
            return;
        shareBridge.share(getCurrentActivity(), type, shareModel);
    }

    @Keep
    public static class ShareArguments {
        public MAYShareObject shareObject;
    }

    @Keep
    public static class MAYShareObject {
        public String title;
        public String content;
        public String image;
        public String imageUrl;
        public String url;
        public String cid;
        public boolean showAsDialog;
        public List<String> channel;
        /**
         * Per-channel overrides keyed by the channel strings; the merge reads only text and image
         * fields from these nested objects, while channel, showAsDialog, extra and growthShare
         * come from the top level alone.
         */
        public Map<String, MAYShareObject> extra;
        public String miniProgramPagePath;
        public String growthShare;
    }
}
