/*
 * Checks that the JS copy flag and the group copy flag each compare the app's version code with
 * their own stored last-copied version. Recording one copy therefore leaves the other pending, and
 * a version bump makes both pending again.
 */
package com.dianping.picassocache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicassoCachePreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes into the package info that Robolectric keeps for this package, so code that later
     * reads the version code through the package manager sees the new value.
     */
    private void setVersionCode(int versionCode) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void copyFlagsFollowTheVersionCodeEachOnItsOwn() {
        setVersionCode(3);
        assertTrue(PicassoCachePreference.shouldCopyJS(context));
        assertTrue(PicassoCachePreference.shouldCopyGroup(context));

        // Only the JS record is written here, so the group flag must stay true until its own
        // update below.
        PicassoCachePreference.updateLastCopiedJSVersion(context);
        assertFalse(PicassoCachePreference.shouldCopyJS(context));
        assertTrue(PicassoCachePreference.shouldCopyGroup(context));
        PicassoCachePreference.updateLastCopiedGroupVersion(context);
        assertFalse(PicassoCachePreference.shouldCopyGroup(context));

        // Moving from 3 to 4 makes both stored versions differ from the current one, so both flags
        // turn true again.
        setVersionCode(4);
        assertTrue(PicassoCachePreference.shouldCopyJS(context));
        assertTrue(PicassoCachePreference.shouldCopyGroup(context));
    }
}
