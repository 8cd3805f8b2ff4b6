/*
 * Callback interface with one method, onMrnBackPressed, taking no arguments and returning nothing.
 */
package com.drarevel.android.mrn.component.player;

public interface MovieMrnBackPressListener {
    void onMrnBackPressed();
}
