package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

/**
 * Evaluates and checks XPath expressions for the XPath view; both return lists of Result rows,
 * errors included as type-0 rows.
 */
public interface Evaluator {

    /**
     * context is the node that relative location paths are evaluated from.
     */
    public List evaluate(String xpath, XMLEditor editor, XMLNode context, boolean trace);

    public List check(String xpath, XMLNode context, boolean forEval);
}
