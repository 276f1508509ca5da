// Stand-in for the plist library's document (com.longevitysoft.android.xml.plist): holds the
// root value of one parsed plist.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private PListObject root;

    public PListObject getRootElement() {
        return root;
    }

    public void setRootElement(PListObject root) {
        this.root = root;
    }
}
