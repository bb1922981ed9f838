/*
 * Builds the rules that color script sections inside <% ... %> blocks. At each position the
 * scanner tries its rules in array order, and the first rule that returns a token other than
 * Token.UNDEFINED wins. So whitespace, the '<%' and '%>' delimiters and the keyword list are
 * checked before comments, and the last rule colors any remaining single character as plain text.
 * The six tokens are built once in the constructor and shared by the anonymous rules, which close
 * over them. Both comment rules stop in front of '%>' so the delimiter still gets the tag token.
 */
package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;
import com.ralnonor.xmleditor.util.XMLWordDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colors JSP/ASP script sections: delimiters, Java keywords and comments.
 */
public class XMLJASPScanner extends RuleBasedScanner {
    /**
     * XMLJASPScanner class constructor.
     * @param environment The current editor environment.
     */
    public XMLJASPScanner(final XMLEditorEnvironment environment) {
        // Each token wraps a DeferredTextAttribute made from the environment and a color key, and
        // the same token object is returned for every match of its kind.
        final Token tag   =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.jasp"));
        final Token text  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.default"));
        final Token sslc  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.javaslc"));
        final Token smlc  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.javamlc"));
        final Token sjdc  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.javajdc"));
        final Token skey  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.javakey"));

        // Only the listed words get skey. With no default token, the WordRule gives back any other
        // word it reads, so identifiers fall through to the later rules.
        final WordRule keywords = new WordRule(new XMLWordDetector());
        keywords.addWord("abstract", skey); keywords.addWord("default",      skey);
        keywords.addWord("if",       skey); keywords.addWord("private",      skey);
        keywords.addWord("this",     skey); keywords.addWord("boolean",      skey);
        keywords.addWord("do",       skey); keywords.addWord("implements",   skey);
        keywords.addWord("protected",skey); keywords.addWord("throw",        skey);
        keywords.addWord("break",    skey); keywords.addWord("double",       skey);
        keywords.addWord("import",   skey); keywords.addWord("public",       skey);
        keywords.addWord("throws",   skey); keywords.addWord("byte",         skey);
        keywords.addWord("else",     skey); keywords.addWord("instanceof",   skey);
        keywords.addWord("return",   skey); keywords.addWord("transient",    skey);
        keywords.addWord("case",     skey); keywords.addWord("extends",      skey);
        keywords.addWord("int",      skey); keywords.addWord("short",        skey);
        keywords.addWord("try",      skey); keywords.addWord("catch",        skey);
        keywords.addWord("final",    skey); keywords.addWord("interface",    skey);
        keywords.addWord("static",   skey); keywords.addWord("void",         skey);
        keywords.addWord("char",     skey); keywords.addWord("finally",      skey);
        keywords.addWord("long",     skey); keywords.addWord("strictfp",     skey);
        keywords.addWord("volatile", skey); keywords.addWord("class",        skey);
        keywords.addWord("float",    skey); keywords.addWord("native",       skey);
        keywords.addWord("super",    skey); keywords.addWord("while",        skey);
        keywords.addWord("const",    skey); keywords.addWord("for",          skey);
        keywords.addWord("new",      skey); keywords.addWord("switch",       skey);
        keywords.addWord("continue", skey); keywords.addWord("goto",         skey);
        keywords.addWord("package",  skey); keywords.addWord("synchronized", skey);

        setRules(new IRule[] {
            new WhitespaceRule(new XMLWhitespaceDetector()),
            new IRule() {
	            // Matches the opening delimiter. Both '<' and '%' are required, and a failure on
	            // the second character unreads both reads so the scanner is back where it started.
	            // One of '@', '!' or '=' right after is taken into the same token, so '<%@' and
	            // '<%=' are colored as a whole. In '<% x' the space is given back and the token is
	            // just '<%'.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '<' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '%' ) {
	                    scanner.unread(); scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '@' && ch != '!' && ch != '=' ) {
	                    scanner.unread();
	                }
	                return tag;
	            }
            },
            new IRule() {
	            // Matches the closing '%>' as a tag token. A '%' without '>' is fully given back
	            // so the comment rules and the fallback can still see it.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '%' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '>' ) {
	                    scanner.unread(); scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                return tag;
	            }
            },
            keywords,
            new IRule() {
	            // Single-line comment from '//' up to, but not including, a line break, the end of
	            // input or a '%>'. The loop exits right after reading the stop character, and the
	            // unread after the loop returns it. For '%>' the '>' is unread first and the '%'
	            // after the loop. Example: '// x %>' gives the comment token for '// x ' and
	            // leaves '%>' to the closing rule.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '/' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '/' ) {
	                    scanner.unread();scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                while( true ) {
	                    ch = scanner.read();
	                    if ( ch == ICharacterScanner.EOF ) break;
	                    if ( ch == '\r' || ch == '\n') break;
	                    if ( ch == '%') {
	                        ch = scanner.read();
	                        if ( ch == '>' ) {
	                            scanner.unread();
	                            break;
	                        }
	                    }
	                }
	                scanner.unread();
	                return sslc;
	            }
            },
            new IRule() {
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                IToken result = smlc;
	                int ch = scanner.read();
	                if ( ch != '/' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '*' ) {
	                    scanner.unread(); scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch == '*' ) {
	                    ch = scanner.read();
	                    if ( ch == '/' ) {
	                        return result;
	                    }
	                    result = sjdc;
	                    scanner.unread();
	                } else {
	                    scanner.unread();
	                }
	                while( true ) {
	                    ch = scanner.read();
	                    if ( ch == ICharacterScanner.EOF ) break;
	                    if ( ch == '*') {
	                        ch = scanner.read();
	                        if ( ch == '/' ) {
	                            return result;
	                        }
	                        scanner.unread();
	                    } else if ( ch  == '%') {
	                        ch = scanner.read();
	                        if ( ch == '>' ) {
	                            scanner.unread();
	                            break;
	                        }
	                    }
	                }
	                scanner.unread();
	                return result;
	            }
            },
            new IRule() {
	            // Fallback that consumes exactly one character as text so scanning always
	            // advances. At end of input the read is given back and UNDEFINED is returned,
	            // leaving end handling to the scanner.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                if ( scanner.read() == ICharacterScanner.EOF ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                return text;
	            }
            }
        });
    }
}
