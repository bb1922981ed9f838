/*
 * Checks Wildcard matching: the helper parses each pattern, expecting parse to answer null, then
 * matches the text against it.
 */
package com.ralnonor.xmleditor.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardTest {

    private static boolean matches(String pattern, String text) {
        Wildcard w = new Wildcard();
        assertNull(w.parse(pattern));
        return w.match(text);
    }

    @Test
    public void trailingStarMatchesNothingAtTheEndOfTheText() {
        // The star after .xml matches the empty rest of a.xml, while *.xml fails on a.xsd because
        // the suffix differs.
        assertTrue(matches("*.xml*", "a.xml"));
        assertTrue(matches("a*", "a"));
        assertFalse(matches("*.xml", "a.xsd"));
    }
}
