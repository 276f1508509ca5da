// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: the SOAP 1.1 envelope (namespaces, header,
// body) and its XML writer and reader. Written from what the app's code uses.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    public static final int VER10 = 100;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";
    public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";

    /** The parsed body: a SoapFault, or what the subclass reads from the body's first element. */
    public Object bodyIn;
    /** The object written into the Body. */
    public Object bodyOut;
    /** Elements written into the Header, in order. */
    public Element[] headerOut;

    /** Only VER10 is written, with the 1999 schema namespaces. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes Envelope > Header (headerOut) > Body (see writeBody). */
    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("i", XSI1999);
        xw.setPrefix("d", XSD1999);
        xw.setPrefix("c", ENC);
        xw.setPrefix("v", ENV);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element e : headerOut) {
                if (e != null) {
                    e.write(xw);
                }
            }
        }
        xw.endTag(ENV, "Header");
        xw.startTag(ENV, "Body");
        writeBody(xw);
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
    }

    /** Writes bodyOut when it is a kdom Element; subclasses write their own objects. */
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(xw);
        }
    }

    /**
     * Reads a reply: Envelope, an optional Header (skipped), Body. The Body's first element is
     * handed to parseBody; an empty Body leaves bodyIn null. Names are matched by local name.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        expectStart(parser, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            // The Header is skipped and not kept, while ksoap2's SoapEnvelope stores the Header's
            // child elements in its headerIn field.
            skip(parser);
            parser.nextTag();
        }
        expectStart(parser, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            parseBody(parser);
        }
    }

    /** Parser is on the Body's first start tag. A Fault becomes a SoapFault; else a kdom Element. */
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (isFault(parser)) {
            SoapFault fault = new SoapFault();
            fault.parse(parser);
            bodyIn = fault;
        } else {
            Element e = new Element();
            e.parse(parser);
            bodyIn = e;
        }
    }

    protected static boolean isFault(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG && "Fault".equals(parser.getName());
    }

    private static void expectStart(XmlPullParser parser, String name) throws XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG || !name.equals(parser.getName())) {
            throw new XmlPullParserException("expected start tag " + name + " but found "
                    + parser.getPositionDescription(), parser, null);
        }
    }

    /** Skips the element whose start tag the parser is on; ends on its end tag. */
    static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int ev = parser.next();
            if (ev == XmlPullParser.START_TAG) {
                depth++;
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}
