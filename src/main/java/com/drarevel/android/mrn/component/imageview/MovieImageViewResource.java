/*
 * Holds one view's image URL and the drawable resource id of its placeholder; maybeUpdateView
 * reads both, and an id of 0 means there is no resource placeholder.
 */
package com.drarevel.android.mrn.component.imageview;

import android.content.Context;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;

public class MovieImageViewResource {

    private String mOriginalSource;
    private int mPlaceholderId;
    private Context mContext;

    public MovieImageViewResource(Context context){
        mContext = context;
    }

    public void setSource(String uri) {
        mOriginalSource = uri;
    }

    public void setPlaceHolderResource(String placeHolderSource) {
        mPlaceholderId = computeLocalResource(placeHolderSource);
    }

    public int getPlaceHolderDrawableId() {
        return mPlaceholderId;
    }

    public String getOriginalSource() {
        return mOriginalSource;
    }

    /**
     * Clears only the URL; the placeholder id survives, so a new source keeps the earlier
     * placeholder.
     */
    public void reset() {
        mOriginalSource = null;
    }

    /**
     * Resolves a resource name to a drawable id through React Native's ResourceDrawableIdHelper.
     */
    private int computeLocalResource(String imageSource) {
      return ResourceDrawableIdHelper.getInstance().getResourceDrawableId(mContext, imageSource);
    }
}
