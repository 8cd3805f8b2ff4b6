package com.drarevel.android.service.share;

import java.util.Map;

/**
 * What one channel shares. mode 1 shares the image in imgUrl alone.
 */
public class ShareModel {
    public String title;
    public String content;
    public String imgUrl;
    public String shareUrl;
    public String miniProgramPath;
    public String miniProgramId;
    public String cid;
    public int mode;
    public Map<String, String> growthShare;
}
