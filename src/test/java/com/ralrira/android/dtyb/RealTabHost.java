package com.ralrira.android.dtyb;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in TabHost and TabSpec shadows keep tabs in a list of their own and never
 * add their indicators to the TabWidget; these empty shadows (robolectric.properties) let the
 * real TabHost run, as MainActivity's tabs need.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs likewise. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
