// Stand-in for the plist library's <dict> value (com.longevitysoft.android.xml.plist): keys
// mapped to values, kept in document order.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

// Note: in this package the simple name String means the plist value class.
public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> map = new LinkedHashMap<java.lang.String, PListObject>();

    /** All entries in document order. */
    public Map<java.lang.String, PListObject> getConfigMap() {
        return map;
    }

    /** The value under key, or null when there is none. */
    public PListObject getConfigurationObject(java.lang.String key) {
        return map.get(key);
    }

    /** The array under key; null when there is none, ClassCastException when it is no array. */
    public Array getConfigurationArray(java.lang.String key) {
        return (Array) map.get(key);
    }

    public void put(java.lang.String key, PListObject value) {
        map.put(key, value);
    }
}
