/*
 * Parses DOC with the editor's XMLParser, wraps the XMLTree in a DocumentNavigator and evaluates
 * XPath expressions over it to check the node model: attributes, string values, comments,
 * processing instructions and parents. ParseXPath is checked apart, for its syntax message and
 * error rows.
 */
package com.ralnonor.xmleditor.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.List;

import org.jaxen.XPath;
import org.junit.Test;

/** The Jaxen navigator over a tree parsed with the editor's partition rules, and the syntax check. */
public class DocumentNavigatorTest {

    /**
     * Holds an XML declaration and a comment before the root, a prefixed attribute, CDATA beside a
     * child, and a processing instruction with two spaces before its data.
     */
    private static final String DOC = "<?xml version=\"1.0\"?>\n<!-- top -->\n"
        + "<doc xmlns:p=\"urn:p\" id=\"d1\">\n"
        + "  <item n=\"1\" p:x=\"y\">one</item>\n"
        + "  <item n=\"2\"><![CDATA[<two>]]><b>2</b></item>\n"
        + "  <?pi  some data?>\n"
        + "</doc>\n";

    /**
     * Parses DOC afresh on each call and binds p to urn:p for the expressions.
     */
    private static Object eval(String expr) throws Exception {
        XMLTree tree = new XMLParser().parse(DOC.toCharArray());
        XPath xpath = new DocumentNavigator(tree, "file:/doc.xml").parseXPath(expr);
        xpath.addNamespace("p", "urn:p");
        return xpath.evaluate(tree);
    }

    @Test
    public void attributesAreNodesAtTheirDocumentOffsetsWithoutNamespaceDeclarations() throws Exception {
        // item[1] has n and p:x; namespace declarations on doc are not attribute nodes.
        List attrs = (List) eval("//item[1]/@*");
        assertEquals(2, attrs.size());
        XMLAttr x = (XMLAttr) attrs.get(1);
        assertEquals("p:x", x.getQName());
        assertEquals("x", x.getLocalname());
        assertEquals("urn:p", x.getNamespace());
        // The offset is where the attribute's name starts in DOC.
        assertEquals(DOC.indexOf("p:x"), x.getOffset());
        assertEquals(Boolean.TRUE, eval("count(/doc/@*) = 1 and /doc/@id = 'd1' and //@p:x = 'y'"));
        // the XML declaration and the whitespace outside the root are no children of the document
        assertEquals(Double.valueOf(2), eval("count(/node())"));
        // the parent of a top-level node is the document
        assertEquals("doc|true", eval("concat(name(//b/../..), '|', count(/doc/../doc) = 1)"));
    }

    @Test
    public void stringValuesAreTheTextWithoutMarkup() throws Exception {
        assertEquals("<two>2", eval("string(/doc/item[2])"));
        assertEquals(" top ", eval("string(/comment())"));
        // The name is pi, and the spaces after it are not part of the value.
        assertEquals("pi|some data", eval("concat(name(//processing-instruction()), '|', string(//processing-instruction()))"));
    }

    @Test
    public void syntaxErrorsGiveAMessageOrAnErrorRow() {
        ParseXPath parser = new ParseXPath();
        // null means no syntax error.
        assertNull(parser.parseForSyntax("//item[@n = '1']/text()"));
        assertTrue(parser.check("//item[@n = '1']", null).isEmpty());
        assertTrue(parser.parseForSyntax("//item[").length() > 0);
        List rows = parser.check("count(", null);
        assertEquals(1, rows.size());
        // Type 0 is the row for the error.
        assertEquals(0, ((Result) rows.get(0)).getType());
    }
}
