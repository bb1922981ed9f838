/*
 * Routes XPath evaluation and checking to one of two implementations each. With trace, evaluation
 * uses a directly built SaxenRunner; without trace, it uses an evaluator class loaded by name,
 * wrapped in a ParserContext that is restored in finally. Checking mirrors this: with forEval it
 * uses ParseXPath, otherwise the loaded class cast to XPathChecker. Both public entry points take
 * the builtin path whatever getXSLTProcessor returns, since both branches make the same call.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xpath.Evaluator;
import com.ralnonor.xmleditor.xpath.ParseXPath;
import com.ralnonor.xmleditor.xpath.SaxenRunner;
import com.ralnonor.xmleditor.xpath.XPathChecker;
import com.ralnonor.xmleditor.xpath.XPathRunner;

import java.util.List;

/**
 * Interface to xpath evaluator
 */
public class XPathEvaluationShell implements Evaluator {
    private static final String SAXON7_EVALUATOR = "com.ralnonor.xmleditor.xerces.Saxon7Evaluator";

    public List evaluate(String path, XMLEditor editor, XMLNode context, boolean trace) {
        if ("builtin".equals(XMLPlugin.getDefault().getXSLTProcessor())) {
            return builtinEvaluate(path, editor, context, trace);
        } else {
            return builtinEvaluate(path, editor, context, trace);
        }
    }

    private List builtinEvaluate(String path, XMLEditor editor, XMLNode context, boolean trace) {
       if (trace) {
           SaxenRunner evaluator = new SaxenRunner();
           return evaluator.evaluate(path, editor, context);
       } else {
           // The same loaded class name is cast to XPathRunner here and to XPathChecker in
           // builtinCheck, so that class must implement both interfaces.
           XPathRunner evaluator = (XPathRunner) XMLPlugin.getDefault().loadInternalClass(SAXON7_EVALUATOR);
           ParserContext pc = new ParserContext();
           try {
               return evaluator.evaluate(path, editor, context);
           } finally {
              pc.restore();
           }
        }
    }

    public List check(String xpath, XMLNode context, boolean forEval) {
        if ("builtin".equals(XMLPlugin.getDefault().getXSLTProcessor())) {
            return builtinCheck(xpath, context, forEval);
        } else {
            return builtinCheck(xpath, context, forEval);
        }
    }

    public List builtinCheck(String xpath, XMLNode context, boolean forEval) {
       if (forEval) {
           ParseXPath checker = new ParseXPath();
           return checker.check(xpath, context);
       } else {
           XPathChecker checker = (XPathChecker) XMLPlugin.getDefault().loadInternalClass(SAXON7_EVALUATOR);
           ParserContext pc = new ParserContext();
           try {
               return checker.check(xpath, context);
           } finally {
              pc.restore();
           }
        }
    }

}
