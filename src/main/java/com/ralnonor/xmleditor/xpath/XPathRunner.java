/*
 * Declares evaluation of an XPath expression for an editor and context node, returning results as
 * a raw List.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

public interface XPathRunner {

    public List evaluate(String expression, AbstractEditor editor, XMLNode context);
}
