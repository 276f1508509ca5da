// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes a SoapObject
// request into the Body and reads the reply's Body into SoapObject / SoapPrimitive / SoapFault.
// Written from what the app's code uses.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true: property elements are written in their object's namespace; false: unqualified. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The reply: throws bodyIn when it is a SoapFault; for a SoapObject body returns its only
     * property, null when it has none, or a Vector of all properties when it has several.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            // A body that is no SoapObject, such as a SoapPrimitive, is returned as it is here;
            // ksoap2 casts bodyIn to KvmSerializable, so such a body makes it throw
            // ClassCastException.
            return bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        int n = body.getPropertyCount();
        if (n == 0) {
            return null;
        }
        if (n == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<Object>();
        for (int i = 0; i < n; i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    // ---- writing ----

    @Override
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject obj = (SoapObject) bodyOut;
            xw.startTag(obj.getNamespace(), obj.getName());
            xw.attribute("", "id", "o0");
            xw.attribute(ENC, "root", "1");
            writeProperties(xw, obj);
            xw.endTag(obj.getNamespace(), obj.getName());
        } else {
            super.writeBody(xw);
        }
    }

    private void writeProperties(XmlSerializer xw, SoapObject obj) throws IOException {
        String ns = dotNet ? obj.getNamespace() : "";
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            String name = obj.getPropertyName(i);
            Object value = obj.getProperty(i);
            xw.startTag(ns, name);
            if (value == null) {
                xw.attribute(XSI1999, "null", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(xw, (SoapObject) value);
            } else if (value instanceof SoapPrimitive) {
                xw.text(value.toString());
            } else {
                xw.attribute(XSI1999, "type", "d:" + typeName(value));
                xw.text(value.toString());
            }
            xw.endTag(ns, name);
        }
    }

    private static String typeName(Object value) {
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        // Any other value, a Vector included, throws here; ksoap2 also writes Vector values, as
        // SOAP arrays.
        throw new RuntimeException("Cannot serialize: " + value);
    }

    // ---- reading ----

    /** A Fault becomes a SoapFault; any other element is read as the response object. */
    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (isFault(parser)) {
            super.parseBody(parser);
        } else {
            bodyIn = read(parser, true);
        }
    }

    /**
     * Reads the element the parser is on, ending on its end tag. xsi:null/nil="true" gives null;
     * child elements give a SoapObject with one property per child, in order; only text gives a
     * SoapPrimitive of that text; nothing gives an empty SoapObject. Attributes are kept. The
     * top element keeps its own name; nested ones are named by their xsi:type, else "anyType".
     */
    private Object read(XmlPullParser parser, boolean top) throws IOException, XmlPullParserException {
        String typeNs = XSD1999;
        String typeName = "anyType";
        if (top) {
            typeNs = parser.getNamespace();
            typeName = parser.getName();
        }
        boolean isNull = false;
        String[][] attrs = new String[parser.getAttributeCount()][];
        for (int i = 0; i < attrs.length; i++) {
            String ans = parser.getAttributeNamespace(i);
            String aname = parser.getAttributeName(i);
            String avalue = parser.getAttributeValue(i);
            attrs[i] = new String[] { aname, avalue };
            // Other attributes, such as href and id, are only kept as attributes, while ksoap2
            // resolves an href to the element that carries the matching id.
            if (ans != null && ans.endsWith("XMLSchema-instance")) {
                if ("null".equals(aname) || "nil".equals(aname)) {
                    isNull = "true".equals(avalue) || "1".equals(avalue);
                } else if ("type".equals(aname) && !top) {
                    int colon = avalue.indexOf(':');
                    String prefix = colon < 0 ? null : avalue.substring(0, colon);
                    typeNs = parser.getNamespace(prefix);
                    typeName = avalue.substring(colon + 1);
                }
            }
        }

        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        int ev;
        while ((ev = parser.next()) != XmlPullParser.END_TAG) {
            if (ev == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(typeNs, typeName);
                }
                String childName = parser.getName();
                obj.addProperty(childName, read(parser, false));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (isNull) {
            return null;
        }
        AttributeContainer result;
        if (obj != null) {
            result = obj;
        } else if (text.length() > 0) {
            result = new SoapPrimitive(typeNs, typeName, text.toString());
        } else {
            result = new SoapObject(typeNs, typeName);
        }
        for (String[] a : attrs) {
            result.addAttribute(a[0], a[1]);
        }
        return result;
    }
}
