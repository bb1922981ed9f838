package com.ralnonor.xmleditor.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XSLDefinitionFinderTest {

    /**
     * v is declared in t1 and again in the match template, after a use there. The param g comes
     * last, after its use.
     */
    private static final String STYLESHEET =
        "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
        + "<xsl:key name=\"k\" match=\"x\" use=\"@id\"/>"
        + "<xsl:attribute-set name=\"s1\"/><xsl:attribute-set name=\"s2\"/>"
        + "<xsl:template name=\"t1\"><xsl:variable name=\"v\"/><xsl:value-of select=\"$v\"/></xsl:template>"
        + "<xsl:template match=\"/\"><xsl:value-of select=\"$v + $g\"/>"
        + "<xsl:variable name=\"v\"/><xsl:call-template name=\"t1\"/>"
        + "<r xsl:use-attribute-sets=\"s1 s2\" a=\"{key('k', 1)}\"><xsl:value-of select=\"$v\"/></r></xsl:template>"
        + "<xsl:param name=\"g\"/>"
        + "</xsl:stylesheet>";

    /** The offset just after the index-th occurrence of text. */
    private static int at(String text, int index) {
        int off = -1;
        for (int i = 0; i <= index; i++)
            off = STYLESHEET.indexOf(text, off + 1);
        return off + text.length();
    }

    /**
     * The selected name and its offset for the reference whose last character ends the
     * index-th occurrence of text, or null.
     */
    private static String open(String text, int index) {
        return XSDDefinitionFinderTest.find(new XSLDefinitionFinder(null), STYLESHEET, at(text, index) - 1);
    }

    @Test
    public void namedReferencesFindTheirDeclarations() {
        assertEquals("t1@" + at("<xsl:template name=\"", 0), open("call-template name=\"t", 0));
        // "\"s1 s2" ends on s2, the second name in use-attribute-sets.
        assertEquals("s2@" + at("<xsl:attribute-set name=\"", 1), open("\"s1 s2", 0));
        assertEquals("k@" + at("<xsl:key name=\"", 0), open("key('k", 0));
        // A match pattern names no declaration.
        assertNull(open("match=\"x", 0));
    }

    /**
     * "$v" occurrence 0 is in t1, occurrence 1 is the first term of "$v + $g", and occurrence 2 is
     * inside r.
     */
    @Test
    public void variablesResolveOnlyWhereVisible() {
        // the v local to t1 is not visible in the other template, and that template's own v
        // comes after this use
        assertNull(open("$v", 1));
        // a top-level param is visible before its declaration
        assertEquals("g@" + at("<xsl:param name=\"", 0), open("$g", 0));
        // a use inside a following sibling, and one in the same template as its declaration
        assertEquals("v@" + at("<xsl:variable name=\"", 1), open("$v", 2));
        assertEquals("v@" + at("<xsl:variable name=\"", 0), open("$v", 0));
    }
}
