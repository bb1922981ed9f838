package com.ralnonor.xmleditor.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class XSDDefinitionFinderTest {

    /**
     * b is declared twice, locally in AT and globally at the end. o:b is in a namespace other than
     * the target.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" xmlns:o=\"urn:o\" targetNamespace=\"urn:t\">"
        + "<xs:element name=\"a\" type=\"t:AT\"/>"
        + "<xs:complexType name=\"AT\"><xs:sequence>"
        + "<xs:element name=\"b\" type=\"xs:string\"/>"
        + "<xs:element ref=\"t:b\"/><xs:element ref=\"o:b\"/>"
        + "</xs:sequence></xs:complexType>"
        + "<xs:simpleType name=\"U\"><xs:union memberTypes=\"t:AT t:LT\"/></xs:simpleType>"
        + "<xs:simpleType name=\"LT\"><xs:list itemType=\"xs:int\"/></xs:simpleType>"
        + "<xs:element name=\"b\"/>"
        + "</xs:schema>";

    /** The offset just after the index-th occurrence of text. */
    private static int at(String text, int index) {
        // Starting at -1 makes the first search begin at 0. In "xaba", at("a", 1) finds 3 and
        // returns 4.
        int off = -1;
        for (int i = 0; i <= index; i++)
            off = SCHEMA.indexOf(text, off + 1);
        return off + text.length();
    }

    /**
     * The selected name and its offset for the reference whose last character ends the first
     * occurrence of text, or null.
     */
    private static String open(String text) {
        // Stepping one back from the end puts the offset on the reference's last character.
        return find(new XSDDefinitionFinder(null), SCHEMA, at(text, 0) - 1);
    }

    /** What finder selects ("name@offset") for the reference at off in doc, or null. */
    static String find(DefinitionFinder finder, String doc, int off) {
        XMLTree tree = new XMLParser().parse(doc.toCharArray());
        DefinitionTarget target = finder.getDefinitionTarget(new Point(off, 0), tree.findNode(off));
        if (target == null)
            return null;
        DefinitionLocation loc = finder.findDefinitionInTree(tree.getHead(), target, null);
        if (loc == null)
            return null;
        int beg = loc.getOffset();
        // The selection is the declared name, and its offset is where at(...) ends, just after the
        // opening quote.
        return doc.substring(beg, beg + loc.getLength()) + "@" + beg;
    }

    @Test
    public void referencesFindGlobalDeclarationOfTheirKind() {
        assertEquals("AT@" + at("<xs:complexType name=\"", 0), open("type=\"t:A"));
        // the global element b, not the local one declared earlier
        assertEquals("b@" + at("<xs:element name=\"", 2), open("ref=\"t:"));
        // each name of a memberTypes list is a reference of its own
        assertEquals("LT@" + at("<xs:simpleType name=\"", 1), open("t:AT t:L"));
    }

    @Test
    public void otherNamespacesAndNonReferencesFindNothing() {
        // o: is not the target namespace, xs:int is built in, and name="a" declares a name rather
        // than referring to one.
        assertNull(open("ref=\"o:"));
        assertNull(open("itemType=\"xs:i"));
        assertNull(open("name=\"a"));
    }
}
