// Stand-in for the plist library's <array> value (com.longevitysoft.android.xml.plist): an
// ordered list of values.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.List;

public class Array extends PListObject {
    private final List<PListObject> items = new ArrayList<PListObject>();

    public int size() {
        return items.size();
    }

    public PListObject get(int index) {
        return items.get(index);
    }

    public void add(PListObject value) {
        items.add(value);
    }
}
