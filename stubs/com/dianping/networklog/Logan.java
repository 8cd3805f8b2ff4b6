// Stand-in for the Logan logging SDK (com.dianping.networklog), which is not served: it writes each
// line to the Android log under the tag "Logan", with its log type in front.
package com.dianping.networklog;

import android.util.Log;

public class Logan {

    public static void w(String log, int type) {
        Log.w("Logan", "[" + type + "] " + log);
    }
}
