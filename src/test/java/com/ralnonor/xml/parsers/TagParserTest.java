/*
 * Tests TagParser's two views of a tag's attributes. getAttributeList gives names and unquoted
 * values, optionally recording where each name starts, and getAttributeArray gives the tag text
 * back as name and quoted value pairs. It also feeds an attribute list to NSParser.parseNS to
 * check that namespace declarations update a prefix map.
 */
package com.ralnonor.xml.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TagParserTest {
    /**
     * Parses the whole string; offsets, when not null, receives the start of every attribute name.
     */
    private static List list(String tag, List offsets) {
        char[] buf = tag.toCharArray();
        return TagParser.getAttributeList(buf, 0, buf.length, offsets);
    }

    private static String[] array(String tag) {
        char[] buf = tag.toCharArray();
        return TagParser.getAttributeArray(buf, 0, buf.length);
    }

    @Test
    public void attributesWithTheirNameOffsets() {
        List offsets = new ArrayList();
        // values as written, between the quotes; a name alone has a null value
        assertEquals(Arrays.asList("a", "1 &amp; 2", "b", "", "c", null, "d", "x"),
                     list("<x:foo a = '1 &amp; 2' b=\"\" c d=x/>", offsets));
        // a starts at 7, after "<x:foo ", then b at 23, c at 28 and d at 30, one offset per name
        // whether or not it has a value.
        assertEquals(Arrays.asList(7, 23, 28, 30), offsets);
        assertEquals(Arrays.asList("version", "1.0", "encoding", "UTF-8"),
                     list("<?xml version=\"1.0\" encoding='UTF-8'?>", null));
        // An end tag gives an empty list.
        assertEquals(Arrays.asList(), list("</foo >", null));
    }

    @Test
    public void unterminatedTag() {
        // A trailing name with nothing after it gets a null value.
        assertEquals(Arrays.asList("a", "1", "b", null), list("<foo a='1' b", null));
        // the open literal runs to the end, as XMLNode.getAttributeData measures it
        assertEquals(Arrays.asList("a", "1", "b", "2>"), list("<foo a='1' b='2>", null));
        // An = with nothing after it gives an empty value, not null.
        assertEquals(Arrays.asList("a", ""), list("<foo a=", null));
    }

    @Test
    public void arrayGivesTheTagTextBack() {
        // Values keep their quotes, a name alone pairs with null, and an empty literal is two
        // quotes rather than null.
        assertArrayEquals(new String[] {"a", "'1'", "c", null, "d", "\"\""},
                          array("<foo a = '1'\n c d=\"\">"));
        // a literal after no name, and the opener of declarations and directives
        assertArrayEquals(new String[] {"html", null, "PUBLIC", null, null, "'-//p'", null, "'s'"},
                          array("<!DOCTYPE html PUBLIC '-//p' 's' ["));
        // % is a name with no value, and 'v' after e fills a pair whose name is null.
        assertArrayEquals(new String[] {"%", null, "e", null, null, "'v'"},
                          array("<!ENTITY % e 'v'>"));
        assertArrayEquals(new String[] {"page", null, "import", "'java.util.*'"},
                          array("<%@ page import='java.util.*' %>"));
    }

    @Test
    public void namespaceDeclarations() {
        HashMap map = new HashMap();
        // One entry to be replaced and one unrelated prefix, to show that parseNS overwrites some
        // entries and keeps others.
        map.put("", null);
        map.put("old", "urn:old");
        // Only xmlns and xmlns:x declare namespaces; b and xmlnsy add nothing, so three entries
        // remain.
        NSParser.parseNS(list("<x:a xmlns='urn:d' b='1' xmlns:x='urn:x' xmlnsy='2'>", null), map);
        assertEquals("urn:d", map.get(""));
        assertEquals("urn:x", map.get("x"));
        assertEquals("urn:old", map.get("old"));
        assertEquals(3, map.size());
    }
}
