package com.ralrira.android.dtyb;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in ViewAnimator shadow counts the shown child on its own and never updates
 * ViewAnimator's, so an ImageSwitcher always fills its hidden child; this empty shadow
 * (robolectric.properties) lets the real ViewAnimator run, as FirstActivity's banner needs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
