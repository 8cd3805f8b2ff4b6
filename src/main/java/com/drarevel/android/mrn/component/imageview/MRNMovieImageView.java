/*
 * Shows a remote image in a React Native view, hands the fetch to an ImageLoader looked up through
 * the service loader, and adds a placeholder and plain, circular or rounded-corner drawing. The
 * source, placeholder and rounding setters only stage state; the source and placeholder setters
 * also mark the view DIRTY, and maybeUpdateView then starts one load and marks it CLEAN. So a
 * setter must run before maybeUpdateView for anything to load. Each drawable or resource set on
 * the view is converted into mBitmap, which onDraw paints through a BitmapShader clipped to a
 * circle or rounded path when rounding is on. A runtime error or out-of-memory error while drawing
 * recycles the held bitmaps and clears the image and background.
 */
package com.drarevel.android.mrn.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.DrawableHelper;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.FloatUtil;
import com.drarevel.android.image.service.ImageLoadCallBack;
import com.drarevel.android.image.service.ImageLoader;
import com.drarevel.android.mrn.utils.MRNDimenUtils;
import com.drarevel.android.serviceloader.MovieServiceLoader;
import com.squareup.picasso.PicassoBitmapDrawable;

import java.util.Arrays;

/**
 * 图片加载交给{@link ImageLoader}完成
 * 在常规自定义View的基础上，增加以下功能:
 * <pre>
 *     1。图片默认加载失败或者加载中显示的图片
 *     2.图片ScaleType
 *     3.支持圆角
 * </pre>
 *
 */
public class MRNMovieImageView extends AppCompatImageView {

    /**
     * Draw modes held in mType: NORMAL lets ImageView draw, while CIRCLE and ROUND paint mBitmap
     * through a shader into a shape.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_CIRCLE = 1;
    private static final int TYPE_ROUND = 2;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Side length of the small bitmap a ColorDrawable is rendered into, because a colour has no
     * intrinsic size.
     */
    private static final int COLORDRAWABLE_DIMENSION = 2;
    /**
     * Inset applied to the shape rect in onDraw and getShaderMatrix; at 0 the shape fills the
     * whole view.
     */
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private MovieImageViewResource mImageSource;
    /**
     * UNDEFINE until a setter runs, DIRTY when the source or placeholder changed since the last
     * load, and CLEAN once maybeUpdateView has started a load; only DIRTY triggers a load.
     */
    public enum DirtyState {
        UNDEFINE,
        DIRTY,
        CLEAN
    }
    private DirtyState mDirtyState = DirtyState.UNDEFINE;
    /**
     * Eight radii, an x and y pair per corner clockwise from top-left, the layout
     * Path.addRoundRect expects; stays null until a nonzero radius is set.
     */
    private float[] mRoundedCornerRadius;
    private int mType;
    private int mBorderWidth = DEFAULT_BORDER_WIDTH;
    private final Paint mBitmapPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Path mPath = new Path();
    private ImageLoader mImageLoader;
    /**
     * Bitmap form of the current drawable, rebuilt by the image setters and read by onDraw to
     * build the shader.
     */
    private Bitmap mBitmap;
    /**
     * Placeholder fetched asynchronously from a URI with a scheme; used only by the callback load
     * path in maybeUpdateView.
     */
    private Drawable mPlaceHolder;
    /**
     * The default scale type is CENTER_CROP, and the loader is looked up once here and reused by
     * every maybeUpdateView call.
     */
    public MRNMovieImageView(Context context) {
        super(context);
        setScaleType(MovieImageViewResizeMode.defaultValue());
        mImageSource = new MovieImageViewResource(context);
        mImageLoader = MovieServiceLoader.getService(getContext(), ImageLoader.class);
        mBitmapPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void setDirtyState(DirtyState dirtyState){
        this.mDirtyState = dirtyState;
    }

    /**
     * A missing or empty url leaves the current source and dirty state untouched, so only a new
     * url schedules a reload; the size keys are applied either way.
     */
    public void setSource(ReadableMap readableMap){
        String uri = null;
        if(readableMap != null && readableMap.hasKey("url")){
            uri = readableMap.getString("url");
        }
        if(readableMap != null && readableMap.hasKey("width") && readableMap.hasKey("height")){
            // New WRAP_CONTENT params are overwritten with both sizes, which replaces any layout
            // params set on the view earlier.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int width = MRNDimenUtils.dp2px(readableMap.getInt("width"));
            int height = MRNDimenUtils.dp2px(readableMap.getInt("height"));
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }
        if(!TextUtils.isEmpty(uri)) {
            // Clears the old source before storing the new one; the placeholder id is kept.
            mImageSource.reset();
            mImageSource.setSource(uri);
            setDirtyState(DirtyState.DIRTY);
        }
    }

    /**
     * Only true changes the mode; false leaves mType as it was.
     */
    public void setRoundAsCircle(boolean roundAsCircle) {
        if (roundAsCircle) {
            mType = TYPE_CIRCLE;
        }
    }

    /**
     * All four radii at zero returns early, so the view keeps its previous mode and radii.
     * Otherwise each corner gets equal x and y radius, e.g. (8, 0, 8, 0) fills the array as
     * 8,8,0,0,8,8,0,0.
     */
    public void setRoundedCornerRadius(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        if (FloatUtil.floatsEqual(topLeftRadius, 0.0f)
                && FloatUtil.floatsEqual(topRightRadius, 0.0f)
                && FloatUtil.floatsEqual(bottomRightRadius, 0.0f)
                && FloatUtil.floatsEqual(bottomLeftRadius, 0.0f)) {
            return;
        }
        mType = TYPE_ROUND;
        // Allocated once and reused, so later calls overwrite all eight slots.
        if (mRoundedCornerRadius == null) {
            mRoundedCornerRadius = new float[8];
            Arrays.fill(mRoundedCornerRadius, 0.0f);
        }
        mRoundedCornerRadius[0] = topLeftRadius;
        mRoundedCornerRadius[1] = topLeftRadius;

        mRoundedCornerRadius[2] = topRightRadius;
        mRoundedCornerRadius[3] = topRightRadius;

        mRoundedCornerRadius[4] = bottomRightRadius;
        mRoundedCornerRadius[5] = bottomRightRadius;

        mRoundedCornerRadius[6] = bottomLeftRadius;
        mRoundedCornerRadius[7] = bottomLeftRadius;
    }

    /**
     * A parse exception becomes null, which setPlaceHolder treats like a URI without a scheme.
     */
    private Uri computeUri(String uri) {
        Uri resultUri;
        try {
            resultUri = Uri.parse(uri);
        }catch (Exception e) {
            resultUri = null;
        }
        return resultUri;
    }

    /**
     * A URI with a scheme is fetched through DrawableHelper and applied when it arrives; anything
     * else is resolved as a drawable resource name and stored in mImageSource.
     */
    public void setPlaceHolder(String uri) {
        Uri resultUri = computeUri(uri);
        if(resultUri != null && resultUri.getScheme() != null){
            DrawableHelper.getInstance(getContext()).getImageCache(resultUri, new DrawableHelper.ImageListener() {
                @Override
                public void onSuccess(Drawable drawable) {
                    boolean changed;
                    // Under the view's lock, which maybeUpdateView holds from its check to CLEAN,
                    // so a load that is running cannot swallow this placeholder.
                    synchronized (MRNMovieImageView.this) {
                        mPlaceHolder = drawable;
                        // changed is true only when no load is already pending; if the view was
                        // already DIRTY, the pending maybeUpdateView picks the placeholder up, so
                        // no extra update is posted.
                        changed = (mDirtyState != DirtyState.DIRTY);
                        setDirtyState(DirtyState.DIRTY);
                    }
                    if(changed) {
                        // maybeUpdateView starts a load into the view, so it runs on the UI thread
                        // and is posted there when the callback arrives on another thread.
                        if (UiThreadUtil.isOnUiThread()) {
                            maybeUpdateView();
                        } else {
                            UiThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    maybeUpdateView();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        } else {
            // The resource id is resolved synchronously, so marking DIRTY here lets the next
            // maybeUpdateView pass it to the loader.
            mImageSource.setPlaceHolderResource(uri);
            setDirtyState(DirtyState.DIRTY);
        }
    }

    /**
     * Load paths by priority: a placeholder resource id goes to loadWithPlaceHolder; otherwise a
     * fetched placeholder drawable uses a callback load that falls back to it; otherwise a plain
     * load into the view.
     */
    public synchronized void maybeUpdateView() {
        if (mDirtyState != DirtyState.DIRTY) {
            return;
        }
        // 0 is the field's default, meaning no placeholder resource id has been stored.
        if (mImageSource.getPlaceHolderDrawableId() != 0) {
            mImageLoader.loadWithPlaceHolder(
                    this,
                    mImageSource.getOriginalSource(),
                    mImageSource.getPlaceHolderDrawableId());
        } else if(mPlaceHolder != null){
            mImageLoader.loadTarget(mImageSource.getOriginalSource(), new ImageLoadCallBack() {
                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    if(bitmap != null) {
                        setImageBitmap(bitmap);
                    } else {
                        // A null bitmap is handled like a failed load, so the placeholder is shown
                        // in both cases.
                        setImageDrawable(mPlaceHolder);
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    setImageDrawable(mPlaceHolder);
                }
            });
        }else{
            mImageLoader.load(this, mImageSource.getOriginalSource());
        }
        // Set as soon as the load is started rather than when it finishes, so repeated calls do
        // nothing until a setter marks the view DIRTY again.
        setDirtyState(DirtyState.CLEAN);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Setting the same instance again skips the conversion; otherwise mBitmap is rebuilt after
        // super so onDraw sees the bitmap of the drawable just set.
        if (getDrawable() == drawable) {
            return;
        }
        super.setImageDrawable(drawable);
        mBitmap = drawableToBitmap(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // The bitmap is rebuilt from the drawable the superclass resolved from the resource id.
        super.setImageResource(resId);
        mBitmap = drawableToBitmap(getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping to the drawing rect keeps the circle and rounded shapes inside the view's
        // visible bounds.
        Rect tempRect = new Rect();
        getDrawingRect(tempRect);
        canvas.clipRect(tempRect);
        try {
            // Read once so the null check and the shader use the same reference.
            Bitmap bitmap = mBitmap;
            if (mType == TYPE_NORMAL) {
                super.onDraw(canvas);
            } else {
                // Rounded modes force CENTER_CROP, matching the crop that getShaderMatrix computes
                // for the shader.
                setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (bitmap != null) {
                    mBitmapPaint.setAlpha(255);
                    mBitmapPaint.setStyle(Paint.Style.FILL);
                    mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    mBitmapPaint.getShader().setLocalMatrix(getShaderMatrix(bitmap));
                }else {
                    // With no bitmap the paint is made fully transparent, so the shape draws
                    // nothing.
                    mBitmapPaint.setAlpha(0);
                    mBitmapPaint.setStrokeWidth(0.0f);
                    mBitmapPaint.setStyle(Paint.Style.STROKE);
                    mBitmapPaint.setShader(null);
                }
                RectF borderRect = new RectF(0, 0, getWidth(), getHeight());
                borderRect.inset(mBorderWidth, mBorderWidth);
                if (mType == TYPE_ROUND) {
                    mPath.reset();
                    mPath.addRoundRect(borderRect, mRoundedCornerRadius, Path.Direction.CW);
                    canvas.drawPath(mPath, mBitmapPaint);
                }else if(mType == TYPE_CIRCLE) {
                    // The radius is half the shorter side, e.g. a 200x120 view gives radius 60
                    // centred at (100, 60).
                    float min = Math.min(borderRect.height() / 2, borderRect.width() / 2);
                    canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, min, mBitmapPaint);
                }
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            // Both errors are caught so a failed draw frees memory instead of propagating.
            recycleBitmapForOOM();
        }
    }

    /**
     * Bitmap drawables hand back their own bitmap. Other drawables are rendered into a new
     * ARGB_8888 bitmap at their intrinsic size, or 2x2 for a colour. A creation failure, such as a
     * drawable with no intrinsic size, returns null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof PicassoBitmapDrawable) {
            return ((PicassoBitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }
            Canvas canvas = new Canvas(bitmap);
            // Bounds are saved and restored so that drawing into the temporary canvas does not
            // change how the drawable is laid out in the view.
            Rect rect = drawable.copyBounds();
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            drawable.setBounds(rect);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a centre-crop matrix: it scales the bitmap to cover the inset rect and centres the
     * overflow. For a 400x200 bitmap in a 100x100 view, 400*100 > 100*200, so scale = 100/200 =
     * 0.5, scaled width 200, and dx = (100-200)*0.5 = -50; (int)(-49.5) truncates to a -49 shift.
     */
    private Matrix getShaderMatrix(Bitmap bitmap) {
        int dwidth = bitmap.getWidth();
        int dheight = bitmap.getHeight();
        float scale = 1.0f, dx = 0.0f, dy = 0.0f;
        RectF tempSrc = new RectF(0, 0, getWidth(), getHeight());
        tempSrc.inset(mBorderWidth, mBorderWidth);
        Matrix shaderMatrix = new Matrix();
        // Compares aspect ratios by cross-multiplying, so the check needs no division.
        if (dwidth * tempSrc.height() > tempSrc.width() * dheight) {
            scale = tempSrc.height() / dheight;
            dx = (tempSrc.width() - dwidth * scale) * 0.5f;
        } else {
            scale = tempSrc.width() / dwidth;
            dy = (tempSrc.height() - dheight * scale) * 0.5f;
        }
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate((int) (dx + 0.5f) + tempSrc.left, (int) (dy + 0.5f) + tempSrc.top);
        return shaderMatrix;
    }

    /**
     * Drops each bitmap the view holds after a draw failure: the cached one, the shader, the image
     * drawable's and the background's. Calling super.setImageDrawable skips this class's bitmap
     * conversion.
     */
    private void recycleBitmapForOOM() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmapPaint.setShader(null);
        recycleDrawable(getDrawable());
        super.setImageDrawable(null);
        recycleDrawable(getBackground());
        super.setBackground(null);
    }

    private void recycleDrawable(Drawable drawable) {
        // Only BitmapDrawables are recycled; other drawables are left as they are.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
