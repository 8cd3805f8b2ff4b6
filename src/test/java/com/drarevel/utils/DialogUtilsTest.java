/*
 * Robolectric tests of DialogUtils.show against a FragmentActivity's fragment manager: adding a
 * dialog under a tag only once, finding a class-made dialog again by its class name, and adding
 * after the state is saved. The main looper is idled after each show so the pending transaction
 * runs before the asserts.
 */
package com.drarevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Public, static and with a default constructor, as the fragment manager needs to recreate it.
     */
    public static class TestDialog extends DialogFragment {
    }

    private ActivityController<FragmentActivity> controller;
    private FragmentManager fm;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fm = controller.get().getSupportFragmentManager();
    }

    @Test
    public void showsOnceAndLeavesAnAddedFragmentAlone() {
        TestDialog dialog = new TestDialog();
        DialogUtils.show(fm, dialog, "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, fm.findFragmentByTag("dialog"));
        assertTrue(dialog.getDialog().isShowing());

        // The dialog is already added, so nothing is added under the new tag and one fragment
        // remains.
        DialogUtils.show(fm, dialog, "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("again"));
        assertEquals(1, fm.getFragments().size());
    }

    @Test
    public void sameClassIsFoundAgainByTag() {
        Bundle args = new Bundle();
        args.putString("title", "hello");
        TestDialog first = DialogUtils.show(fm, TestDialog.class, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, fm.findFragmentByTag(TestDialog.class.getName()));
        assertEquals("hello", first.requireArguments().getString("title"));

        // The dialog of that class is found by its tag and returned, so no second one is made.
        assertSame(first, DialogUtils.show(fm, TestDialog.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fm.getFragments().size());
    }

    @Test
    public void addsWithStateLossAfterTheStateIsSaved() {
        // Once stopped, the state is saved and a plain commit would throw; the dialog is still
        // expected to be added.
        controller.pause().stop();
        assertTrue(fm.isStateSaved());
        TestDialog dialog = new TestDialog();
        DialogUtils.show(fm, dialog, "late");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, fm.findFragmentByTag("late"));
    }
}
