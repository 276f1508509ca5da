package com.ralrira.android.dtyb;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's built-in TabHost shadow keeps tabs in a list of its own and never adds their
 * indicators to the TabWidget; this empty shadow (robolectric.properties) lets the real TabHost
 * run, as MainActivity's tabs need.
 */
@Implements(TabHost.class)
public class RealTabHost {
}
