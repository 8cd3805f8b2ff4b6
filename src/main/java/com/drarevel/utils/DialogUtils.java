/*
 * Shows DialogFragments and skips any that is already added; the class overload reuses the
 * fragment found under the class name as its tag, or builds one with the no-argument constructor,
 * then hands it to the fragment overload.
 */
package com.drarevel.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogUtils {
    public static void show(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        if (dialogFragment.isAdded()) {
            return;
        }
        // If show throws, as it does after the host's state is saved, the fragment is added with a
        // commit that allows state loss.
        try {
            dialogFragment.show(fragmentManager, tag);
        } catch (Exception e) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialogFragment, tag);
            ft.commitAllowingStateLoss();
        }
    }

    public static <T extends DialogFragment> T show(FragmentManager fragmentManager, Class<T> clazz, Bundle bundle) {
        String tag = clazz.getName();
        DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (dialogFragment == null) {
            try {
                dialogFragment = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dialogFragment != null) {
            if (bundle != null) {
                dialogFragment.setArguments(bundle);
            }
            show(fragmentManager, dialogFragment, tag);
        }
        // Null when no fragment was found and instantiation failed.
        return (T) dialogFragment;
    }
}
