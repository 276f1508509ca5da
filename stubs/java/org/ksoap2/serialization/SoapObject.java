// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a named (namespace, name) list of
// named properties, in order, plus attributes. Used for requests and for parsed replies.
// Written from what the app's code uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject extends AttributeContainer {
    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Appends a property; names may repeat. Returns this. */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyNames.size();
    }

    /** The property at index; IndexOutOfBoundsException when there is none. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** Name of the property at index (used by the envelope writer). */
    String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    /** The first property of that name; RuntimeException("illegal property: name") if none. */
    public Object getProperty(String name) {
        int i = propertyNames.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(i);
    }

    /** getProperty(name).toString(); a null value gives a NullPointerException. */
    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public boolean hasProperty(String name) {
        return propertyNames.indexOf(name) >= 0;
    }

    /** Prints name{key=value; key=value; } as ksoap2 does. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('{');
        for (int i = 0; i < propertyNames.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
