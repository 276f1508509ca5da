// Stand-in for the plist library's SAX handler (com.longevitysoft.android.xml.plist), which is
// not served here. Builds a PList from <plist> XML: dict (with key), array, string.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

public class PListXMLHandler extends DefaultHandler {
    private PList plist;
    private final Deque<PListObject> open = new ArrayDeque<PListObject>();
    // The key each open container is stored under in its parent (null in an array or at the top).
    private final LinkedList<String> openKeys = new LinkedList<String>();
    private final StringBuilder text = new StringBuilder();
    private String key;

    /** The document built by the last parse, or null before one finished. */
    public PList getPlist() {
        return plist;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Never fetch the plist DTD from the network.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        plist = null;
        open.clear();
        openKeys.clear();
        key = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        String name = name(localName, qName);
        text.setLength(0);
        if ("plist".equals(name)) {
            plist = new PList();
        } else if ("dict".equals(name) || "array".equals(name)) {
            PListObject container = "dict".equals(name) ? new Dict() : new Array();
            openKeys.push(key);
            key = null;
            open.push(container);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = name(localName, qName);
        String value = text.toString();
        text.setLength(0);
        if ("plist".equals(name)) {
            return;
        } else if ("key".equals(name)) {
            if (!(open.peek() instanceof Dict)) {
                throw new SAXException("<key> outside a <dict>");
            }
            key = value;
        } else if ("dict".equals(name) || "array".equals(name)) {
            PListObject done = open.pop();
            key = openKeys.pop();
            add(done);
        } else if ("string".equals(name)) {
            add(new com.longevitysoft.android.xml.plist.domain.String(value));
        } else {
            // Any other element, such as integer, real, true, false, date or data, throws here;
            // the real plist library's handler builds value objects for those types.
            throw new SAXException("unsupported plist element <" + name + ">");
        }
    }

    private void add(PListObject value) throws SAXException {
        PListObject parent = open.peek();
        if (parent == null) {
            if (plist == null) {
                plist = new PList();
            }
            plist.setRootElement(value);
        } else if (parent instanceof Dict) {
            if (key == null) {
                throw new SAXException("dict value without a <key>");
            }
            ((Dict) parent).put(key, value);
            key = null;
        } else {
            ((Array) parent).add(value);
        }
    }

    private static String name(String localName, String qName) {
        return localName == null || localName.length() == 0 ? qName : localName;
    }
}
