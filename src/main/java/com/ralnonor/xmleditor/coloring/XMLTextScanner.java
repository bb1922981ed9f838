package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLAnyWordDetector;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colors text content, including entity and parameter entity references.
 */
public class XMLTextScanner extends RuleBasedScanner {
    /**
     * XMLTextScanner class constructor.
     * @param environment The current editor environment.
     */
    public XMLTextScanner(final XMLEditorEnvironment environment) {
        final Token text  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.default"));
        final Token peref  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.peref"));
        final Token entity  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.entity"));
        // References are tried before the word rule. '&amp;' becomes an entity token and '%name;'
        // a parameter entity token. A reference with no ';' on the same line fails, and its
        // characters go to the later rules.
        setRules(new IRule[] {
            new WhitespaceRule(new XMLWhitespaceDetector()),
            new SingleLineRule("&", ";", entity),
            new SingleLineRule("%", ";", peref),
            new WordRule(new XMLAnyWordDetector(), text)
        });
    }
}
