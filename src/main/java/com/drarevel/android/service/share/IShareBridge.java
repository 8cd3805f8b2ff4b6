package com.drarevel.android.service.share;

import android.app.Activity;
import android.util.SparseArray;

/**
 * The app's share service, found through MovieServiceLoader. Channel type codes: 1 qq, 2 qzone,
 * 3 wb, 4 wxf, 5 wx, 6 sms, 7 more, 8 copyLink, 9 image_save.
 */
public interface IShareBridge {

    /**
     * Offers every channel in actions, keyed by type code, as a dialog or as a panel.
     */
    void share(Activity activity, SparseArray<ShareModel> actions, boolean showAsDialog);

    /**
     * Shares one model to one channel directly.
     */
    void share(Activity activity, int type, ShareModel shareModel);

    /**
     * The mini program that shares with a miniProgramPath open.
     */
    String getMiniProgramId();
}
