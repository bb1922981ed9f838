package com.ralnonor.xml.parsers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads namespace declarations out of a tag's attributes.
 */
public class NSParser {
    private NSParser() {
    }

    /**
     * Puts the namespaces that attributes declares into prefixes, keyed by prefix: xmlns="u"
     * maps "" to "u", xmlns:p="v" maps "p" to "v". A declaration replaces what prefixes held
     * for its prefix; every other entry is left alone.
     *
     * @param attributes alternating name and value, as TagParser.getAttributeList gives them
     */
    public static void parseNS(List attributes, HashMap prefixes) {
        // The list must alternate name and value. An odd length makes the second next() throw
        // NoSuchElementException.
        for (Iterator i = attributes.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            String value = (String) i.next();
            // A name alone has a null value, and that null is put as the namespace.
            if (name.equals("xmlns"))
                prefixes.put("", value);
            else if (name.startsWith("xmlns:"))
                prefixes.put(name.substring("xmlns:".length()), value);
        }
    }
}
