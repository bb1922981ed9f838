/*
 * Declares a check of an expression against a context node, returning a raw List.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

public interface XPathChecker {

    public List check(String expression, XMLNode context);
}
