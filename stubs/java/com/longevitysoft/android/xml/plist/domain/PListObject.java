// Stand-in for the plist library's value base type (com.longevitysoft.android.xml.plist),
// which is not served here. Every parsed plist value (dict, array, string) is one.
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}
