// Stand-in for the plist library's parser (com.longevitysoft.android.xml.plist), which is not
// served here. Runs plist XML through SAX into the handler set with setHandler.
package com.longevitysoft.android.xml.plist;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /** Parses a plist stream; IllegalStateException when no handler is set or the XML is bad. */
    public void parse(InputStream stream) throws IOException {
        run(new InputSource(stream));
    }

    public void parse(String xml) {
        try {
            run(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void run(InputSource source) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            factory.newSAXParser().parse(source, handler);
        } catch (SAXException e) {
            throw new IllegalStateException("bad plist: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
