// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: an element that held only text.
// toString() gives the text. Written from what the app's code uses.
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
