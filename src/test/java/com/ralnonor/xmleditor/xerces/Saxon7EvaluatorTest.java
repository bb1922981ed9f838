package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xpath.Result;

import java.util.List;

import org.junit.Test;

/**
 * Saxon7Evaluator as XPathEvaluationShell calls it for XPath 2.0: check while the expression is
 * typed, evaluate on the editor's document.
 */
public class Saxon7EvaluatorTest {

    /**
     * Mixed \r\n and \n line ends and a '>' inside the value of x, so the end of a start tag can't
     * be found by the first '>' or by counting lines one way.
     */
    private static final String TEXT =
            "<?xml version='1.0'?>\r\n<r xmlns:q='urn:q'>\n  <q:a x='1>2'/><b>t<q:c/></b>\r\n</r>\n";

    /**
     * An accepted expression gives no row; a syntax error or an unbound prefix gives one error row
     * (type 0) with the message, not an exception.
     */
    @Test
    public void checkReportsErrorsAsRows() {
        Saxon7Evaluator evaluator = new Saxon7Evaluator();

        assertTrue(evaluator.check("for $i in 1 to 3 return //a[@x = $i]", null).isEmpty());
        List errors = evaluator.check("//a[@x = ", null);
        assertEquals(1, errors.size());
        assertEquals(0, ((Result) errors.get(0)).getType());
        assertTrue(((Result) errors.get(0)).getDisplayValue().length() > 0);
        // With no context node no prefix is bound, so q is unbound and the check gives one error
        // row.
        assertEquals(0, ((Result) evaluator.check("//q:a", null).get(0)).getType());
    }

    /**
     * From a selected element (found in Saxon's document by where its start tag ends), with the
     * prefixes bound at it: nodes as name and text (attributes), values by kind.
     */
    @Test
    public void evaluatesFromContextElement() {
        final char[] text = TEXT.toCharArray();
        final XMLTree tree = new XMLParser().parse(text);
        AbstractEditor editor = new AbstractEditor() {
            public char[] getContents() {
                return text;
            }
            public XMLTree getXMLTree() {
                return tree;
            }
            public String getUrl() {
                return "file:///tmp/doc.xml";
            }
        };
        // One past the '<' puts the offset inside the name of the b start tag.
        XMLNode b = tree.findExactNode(TEXT.indexOf("<b>") + 1);
        Saxon7Evaluator evaluator = new Saxon7Evaluator();

        // From b, q:c is its child and ../q:a its sibling; the union comes back in document order,
        // so q:a comes first.
        List rows = evaluator.evaluate("q:c | ../q:a", editor, b);
        assertEquals(2, rows.size());
        assertRow(1, "q:a", "(x=\"1>2\")", rows.get(0));
        assertRow(1, "q:c", "", rows.get(1));
        // Four elements: r, q:a, b and q:c.
        assertRow(8, "Number", "4", evaluator.evaluate("count(//*)", editor, b).get(0));
        assertRow(8, "Boolean", "true", evaluator.evaluate(". is /r/b", editor, b).get(0));
        // A null context evaluates from the document node.
        assertRow(6, "Document", "", evaluator.evaluate("/", editor, null).get(0));
        // An error raised while evaluating is also a type 0 row, not an exception.
        assertRow(0, "Error", "Integer division by zero",
                evaluator.evaluate("1 div 0", editor, null).get(0));
    }

    private static void assertRow(int type, String name, String value, Object row) {
        Result result = (Result) row;
        assertEquals(type, result.getType());
        assertEquals(name, result.getDisplayName());
        assertEquals(value, result.getDisplayValue());
    }
}
