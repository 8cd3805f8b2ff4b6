/* Stand-in for the share service behind IShareBridge (third-party share SDKs, which cannot run
 * here): registered for MovieServiceLoader, it prints what it is asked to share. */
package com.drarevel.android.service.share;

import android.app.Activity;
import android.util.SparseArray;

import com.google.gson.Gson;

public class PrintingShareBridge implements IShareBridge {

    private static final Gson GSON = new Gson();

    @Override
    public void share(Activity activity, SparseArray<ShareModel> actions, boolean showAsDialog) {
        System.out.println("share: " + actions.size() + " channels, showAsDialog=" + showAsDialog);
        for (int i = 0; i < actions.size(); i++) {
            System.out.println("share channel " + actions.keyAt(i) + ": " + GSON.toJson(actions.valueAt(i)));
        }
    }

    @Override
    public void share(Activity activity, int type, ShareModel shareModel) {
        System.out.println("share: single");
        System.out.println("share channel " + type + ": " + GSON.toJson(shareModel));
    }

    @Override
    public String getMiniProgramId() {
        return "stand-in-mini-program";
    }
}
