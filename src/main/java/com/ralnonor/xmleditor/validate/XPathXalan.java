/*
 * Evaluator whose check and evaluate ignore every argument and return null, so callers receive a
 * null list rather than an empty one.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xpath.Evaluator;

import java.util.List;

/**
 * Interface to xpath evaluator
 */
public class XPathXalan implements Evaluator {

    public List check(String xpath, XMLNode context, boolean checkForEval) {
        return null;
    }

    public List evaluate(String xpath, XMLEditor editor, XMLNode context, boolean doTrace) {
        return null;
    }

}
