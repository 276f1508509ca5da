// Stand-in for ksoap2's org.ksoap2.serialization.AttributeContainer: the XML attributes kept on a
// parsed SoapObject or SoapPrimitive. Written from what the app's code uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class AttributeContainer {
    private final List<String> attributeNames = new ArrayList<String>();
    private final List<String> attributeValues = new ArrayList<String>();

    /** Adds an attribute (local name, value), as the reader does for each one it finds. */
    void addAttribute(String name, String value) {
        attributeNames.add(name);
        attributeValues.add(value);
    }

    /** The attribute's value as text; RuntimeException("illegal property: name") if absent. */
    public String getAttributeAsString(String name) {
        int i = attributeNames.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return attributeValues.get(i);
    }
}
