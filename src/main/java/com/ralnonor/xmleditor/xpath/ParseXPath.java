package com.ralnonor.xmleditor.xpath;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.LinkedList;
import java.util.List;

import org.saxpath.SAXPathException;
import org.saxpath.XPathReader;
import org.saxpath.helpers.XPathReaderFactory;

/**
 * Checks the XPath 1.0 syntax of an expression with the SAXPath reader Jaxen parses with.
 */
public class ParseXPath implements XPathChecker {

    /**
     * Returns null when the expression is accepted, otherwise the parser's message.
     */
    public String parseForSyntax(String xpath) {
        try {
            // A new reader is made for each call, so no parser state is shared between checks.
            XPathReader reader = XPathReaderFactory.createReader();
            reader.parse(xpath);
        } catch (SAXPathException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * An accepted expression gives no rows, a rejected one a single type-0 error row.
     */
    public List check(String xpath, XMLNode context) {
        List result = new LinkedList();
        String message = parseForSyntax(xpath);
        if (message != null) {
            // Type 0 marks the row as an error, as in the Evaluator lists.
            result.add(new ResultImpl(0, Local.getString("Error"), message, 0));
        }
        return result;
    }
}
