/*
 * Parses text into an XMLTree and walks the resulting nodes through their head, root, child and
 * sibling links. Unmatched end tags do not close the elements above them, and parsing an empty
 * array gives neither a head nor a root.
 */
package com.ralnonor.xmleditor.partition.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xmltree.XMLType;

import org.junit.Test;

public class XMLParserTest {

	@Test
	public void buildsNestedTreeAndLeavesUnclosedTagOpen() {
		String text = "<?xml version=\"1.0\"?><a><!-- c --><b x=\"1\">t</b><c></a>";
		XMLTree tree = new XMLParser().parse(text.toCharArray());

		// With a declaration present, the tree's head node is the XML declaration itself.
		assertSame(tree.getHead(), tree.getXMLDecl());
		XMLNode a = tree.getRoot();
		assertEquals("<a>", a.getContents());
		assertNull(a.getNextSibling());

		XMLNode comment = a.getFirstChild();
		assertSame(XMLType.XML_COMMENT, comment.getType());
		assertEquals("<!-- c -->", comment.getContents());

		XMLNode b = comment.getNextSibling();
		assertEquals("b", b.getQName());
		assertEquals("t", b.getFirstChild().getContents());
		// An element's end tag is stored as its last child, after its content.
		assertSame(XMLType.XML_ENDTAG, b.getLastChild().getType());

		// <c> is never closed, so the end tag </a> stays inside it and <a> remains open.
		XMLNode c = b.getNextSibling();
		assertSame(c, a.getLastChild());
		assertEquals("</a>", c.getFirstChild().getContents());
		assertSame(c, c.getFirstChild().getParent());
	}

	@Test
	public void emptyTextGivesEmptyTree() {
		// Zero characters give no nodes at all, so both head and root are null.
		XMLTree tree = new XMLParser().parse(new char[0]);
		assertNull(tree.getHead());
		assertNull(tree.getRoot());
	}
}
