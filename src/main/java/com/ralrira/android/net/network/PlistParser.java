/*
 * Reads plist XML through PListXMLParser, using a new parser and handler for every call, and gives
 * typed access to string arrays stored in a dict.
 */
package com.ralrira.android.net.network;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shortcuts over the plist parser for the menu and dictionary assets.
 */
public class PlistParser {

    /** Parses a plist whose root is a dict; IllegalStateException when the XML is bad. */
    public static Dict parse(InputStream stream) throws IOException {
        PListXMLParser parser = new PListXMLParser();
        // Because each call builds its own handler, parsed state never carries over from one
        // stream to the next.
        parser.setHandler(new PListXMLHandler());
        parser.parse(stream);
        // The cast throws ClassCastException if the root element is not a dict.
        return (Dict) parser.getHandler().getPlist().getRootElement();
    }

    /** The strings of the array under key; an empty array when the dict or key is missing. */
    public static String[] getStringArray(Dict dict, String key) {
        Array array = dict == null ? null : dict.getConfigurationArray(key);
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.size()];
        for (int i = 0; i < result.length; i++) {
            // Each element is cast to the library's plist String type, so an entry that is not a
            // string throws ClassCastException.
            result[i] = ((com.longevitysoft.android.xml.plist.domain.String) array.get(i)).getValue();
        }
        return result;
    }
}
