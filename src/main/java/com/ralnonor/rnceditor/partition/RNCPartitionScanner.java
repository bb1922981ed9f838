/*
 * Defines the token rules that cut RNC compact-syntax text into partitions: whitespace, comments,
 * single punctuation chars, keywords and declarations, annotations, names, literals and stray
 * escapes. The constructor builds the rules in a fixed order, installs them with setRules and
 * makes bad the default token. Several rules read ahead and then roll back through the inherited
 * getPos and setPos, so that a token ends exactly where the next rule should resume. Each rule
 * written inline here restores its start position when it fails and returns Token.UNDEFINED.
 * getRules hands the installed array out through IRuleContainer.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.IRuleContainer;

import java.util.LinkedList;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class RNCPartitionScanner
		extends MarkScanner
		implements IRuleContainer
	{

	/**
	 * Each token's data is its partition type string; RNCPartitioner compares the bad and ws
	 * strings by reference and RNCParser stores them in RNCNode, so the text here must stay in
	 * step with those.
	 */
	static final private IToken ws = new Token("com.ralnonor.rncws");
	static final private IToken comment = new Token("com.ralnonor.rnccomment");
	static final private IToken end = new Token("com.ralnonor.rncend");
	static final private IToken empty = new Token("com.ralnonor.rncempty");
	static final private IToken text = new Token("com.ralnonor.rnctext");
	static final private IToken element = new Token("com.ralnonor.rncelement");
	static final private IToken attribute = new Token("com.ralnonor.rncattribute");
	static final private IToken comma = new Token("com.ralnonor.rnccomma");
	static final private IToken or = new Token("com.ralnonor.rncor");
	static final private IToken amp = new Token("com.ralnonor.rncamp");
	static final private IToken question = new Token("com.ralnonor.rncquestion");
	static final private IToken star = new Token("com.ralnonor.rncstar");
	static final private IToken plus = new Token("com.ralnonor.rncplus");
	static final private IToken listtoken = new Token("com.ralnonor.rnclist");
	static final private IToken mixed = new Token("com.ralnonor.rncmixed");
	static final private IToken grammar = new Token("com.ralnonor.rncgrammar");
	static final private IToken lparen = new Token("com.ralnonor.rnclparen");
	static final private IToken rparen = new Token("com.ralnonor.rncrparen");
	static final private IToken notallowed = new Token("com.ralnonor.rncnotallowed");
	static final private IToken annotation = new Token("com.ralnonor.rncanno");
	static final private IToken annotationEnd = new Token("com.ralnonor.rncannoend");
	static final private IToken define = new Token("com.ralnonor.rncdefine");
	static final private IToken value = new Token("com.ralnonor.rncvalue");
	static final private IToken datatype = new Token("com.ralnonor.rncdatatype");
	static final private IToken ref = new Token("com.ralnonor.rncref");
	static final private IToken start = new Token("com.ralnonor.rncstart");
	static final private IToken div = new Token("com.ralnonor.rncdiv");
	static final private IToken include = new Token("com.ralnonor.rncinclude");
	static final private IToken ns = new Token("com.ralnonor.rncnamespace");
	static final private IToken defaultns = new Token("com.ralnonor.rncdefault");
	static final private IToken datatypes = new Token("com.ralnonor.rncdatatypes");
	static final private IToken documentation = new Token("com.ralnonor.rncdocumentation");
	static final private IToken external = new Token("com.ralnonor.rncexternal");
	static final private IToken bad = new Token("com.ralnonor.rncbad");
	static final private IToken except = new Token("com.ralnonor.rncexcept");
	

	public RNCPartitionScanner()
		{
			
			LinkedList rules = new LinkedList();
			
            // Whitespace rule: the unread always undoes the read of the first non-whitespace char
            // or EOF, so with a count of zero the scanner is back where it began. For "  a" the
            // count is 2 and the token is the two spaces.
            rules.add(new IRule() {
						public IToken evaluate( ICharacterScanner scanner )
							{
                int count = 0;
                int ch = scanner.read();
				while (ch != ICharacterScanner.EOF
				       && XMLCharacter.isWhitespace(ch)) {
                    ch = scanner.read();
                    count ++;
				}
                scanner.unread();
				if (count > 0) {
					return ws;
				} else {
					return Token.UNDEFINED;
				}
							}
					});

            // Comment rule: runs from # up to, but not including, the line break or EOF, and a
            // second # straight after the first makes it documentation. The unread gives back the
            // break, so "#\n" yields the one-char comment "#".
            rules.add(new IRule() {
						public IToken evaluate( ICharacterScanner scanner )
							{
				int c = scanner.read();
				if (c == '#') {
					boolean annotation = false;
					if ( (c = scanner.read()) == '#' ) {
						annotation = true;
					}
					while ((c != ICharacterScanner.EOF)
					       && (c != '\r')
					       && (c !=  '\n')) {
						c = scanner.read();
					}
					scanner.unread();
					return annotation ? documentation : comment;
				} else {
					scanner.unread();
				}
				return Token.UNDEFINED;
							}
					});
            // Each char of the set is paired by position with the token at the same index, e.g.
            // '|' with or and '-' with except, so the two lists must keep the same length and
            // order.
            rules.add(new com.ralnonor.rnceditor.partition.CharSetRule("},|&?*+()-",
                                     new IToken[] {end, comma, or, amp, question, star, plus,
                                                   lparen, rparen, except}));

			// These keyword rules are added before the generic name rule further down, which
			// accepts any name.
			rules.add(new NCNameRule("empty", empty));
			rules.add(new NCNameRule("text", text));
			rules.add(new NCNameRule("notAllowed", notallowed));

			rules.add(new NameClassRule("element", element));
			rules.add(new NameClassRule("attribute", attribute));
			rules.add(new KeyRule("list", listtoken));
			rules.add(new KeyRule("mixed", mixed));
			rules.add(new KeyRule("grammar", grammar));
			rules.add(new KeyRule("div", div));

			// Annotation rule: a lone ']' is annotationEnd by itself, while '[' or '<<' opens an
			// annotation token that runs over name="literal" pairs and stops before the next
			// bracket or any other char. For [ a = "x" ] the token is [ a = "x" with its trailing
			// space, and the ] returns as annotationEnd on the next call. A name followed by [
			// ends the token before that nested bracket.
			rules.add(new IRule() {
					public IToken evaluate( ICharacterScanner scanner )
						{
				
				int c = scanner.read();
				if (c == ']') {
					return annotationEnd;
				}
				boolean literal = c == '<';
				if (literal && (c=scanner.read()) != '<') {
					literal = false;
					scanner.unread();
				}
				if (c != '[' && !literal) {
					scanner.unread();
					return Token.UNDEFINED;
				}
				for (;;) {
					
					c = RuleUtils.skipWS(scanner);
					int start = getPos();

					if (c == ']' || c == '[') {
						break;
					}
					if (XMLCharacter.isIDPart(c)) {
						while (XMLCharacter.isIDPart(c)) {
							c = scanner.read();
						}
						c = RuleUtils.skipWS( c, scanner );
						if (c == '=') {
							c = RuleUtils.skipWS(scanner);
							if (c == '\'' || c == '"') {
								RuleUtils.skipLiteral( c, scanner );
								if (c != ICharacterScanner.EOF) {
									continue;
								}
							}
						} else if (c == '[') {
							scanner.unread();
							return annotation; // Name followed by nested annotation
						}
					}
					scanner.unread();
					return annotation;
				}
				scanner.unread();
				return annotation;
						}
				});


            // start rule: the keyword must not run on into a longer name, and the token then takes
            // in whitespace plus an =, |= or &= operator, so start = x yields the token "start =".
            // Without an operator it falls back to the position saved right after the char that
            // ended the keyword. If the five letters do not match, it restores the start.
            rules.add(new IRule() {
                    public IToken evaluate( ICharacterScanner scanner)
                        {
                int origPos = getPos();
                if (scanner.read() == 's'
                    && scanner.read() == 't'
                    && scanner.read() == 'a'
                    && scanner.read() == 'r'
                    && scanner.read() == 't') {
                    int c = scanner.read();
                    if (!XMLCharacter.isIDPart(c)) {
                        origPos = getPos();
                        c = RuleUtils.skipWS( c, scanner );
                        // Only consume up to an assignment operator
                        if (c != '='
                            && (c != '|' || (c = scanner.read()) != '=')
                            && (c != '&' || scanner.read() != '=')) {
                            setPos( origPos );
                        }
                        return start;
                    }
                }
                setPos(origPos);
                return Token.UNDEFINED;
                        }
                    });

            // include rule: after the keyword, an optional quoted href, an optional inherit =
            // prefix and an optional '{' all join the one token. resume keeps the last point that
            // parsed fully, so a partial inherit clause is left to later rules, and a char other
            // than '{' after it is given back by the unread. Without a literal the token stops
            // right after the char that ended the keyword. include "a.rnc" inherit = p { is a
            // single include token.
            rules.add(new IRule() {
                    public IToken evaluate( ICharacterScanner scanner)
                        {
                int origPos = getPos();
                int c;
                if ( scanner.read() == 'i'
                     && scanner.read() == 'n'
                     && scanner.read() == 'c'
                     && scanner.read() == 'l'
                     && scanner.read() == 'u'
                     && scanner.read() == 'd'
                     && scanner.read() == 'e'
                     && !XMLCharacter.isIDPart(c = scanner.read())) {

                    int afterKeyword = getPos();
                    c = RuleUtils.skipWS( c, scanner );

                    if (c != '\'' && c != '"') {
                        setPos(afterKeyword);
                        return include;
                    }
                    RuleUtils.skipLiteral( c, scanner );
                    int resume = getPos();
                    if (   RuleUtils.skipWS(scanner) == 'i'
                        && scanner.read() == 'n'
                        && scanner.read() =='h'
                        && scanner.read() =='e'
                        && scanner.read() =='r'
                        && scanner.read() =='i'
                        && scanner.read() =='t'
                        && !XMLCharacter.isIDPart((c = scanner.read()))) {
                        resume = getPos();
                        if (RuleUtils.skipWS(c, scanner) == '=') {
                            resume = getPos();
                            if (XMLCharacter.isIDStart(RuleUtils.skipWS(scanner))) {
                                while (XMLCharacter.isIDPart(scanner.read()))
                                    ;
                                scanner.unread();
                                resume = getPos();
                            }
                        }
                    }
                    setPos(resume);
                    if (RuleUtils.skipWS(scanner) != '{') {
                        scanner.unread();
                    }
                    return include;
                }
                setPos(origPos);
                return Token.UNDEFINED;
                        }
                    });

            // Declaration rule for include, external, namespace, default and datatypes; any other
            // name restores the start and is left to the name rule below.
            rules.add(new IRule() {
						public IToken evaluate( ICharacterScanner scanner)
							{
							int start = getPos();
                int save = scanner.read();
                boolean isNS,
                    isInclude,
                    isDefault,
                    isDatatypes,
                    isExternal;
                isNS = isInclude = isDefault = isDatatypes = isExternal = false;
                if (XMLCharacter.isIDStart(save)) {
                    StringBuffer word = new StringBuffer();
                    while (XMLCharacter.isIDPart(save)) {
                        word.append((char) save);
                        save = scanner.read();
                    }
                    String name = word.toString();
                    isInclude = name.equals("include");
                    isNS = name.equals("namespace");
                    isDefault = name.equals("default");
                    isDatatypes = name.equals("datatypes");
                    isExternal = name.equals("external");
                    int c;
                    // When a literal follows include or external, the token covers it. A name
                    // after the literal is not kept, except for external followed by inherit,
                    // which returns with inherit and the char read after it inside the token.
                    if (isExternal || isInclude) {
                        
                        if ((c = RuleUtils.skipWS(save, scanner)) == '"' ||
                            c == '\'') {
                            RuleUtils.skipLiteral( c, scanner );
                            c = RuleUtils.skipWS(scanner);
                            if (XMLCharacter.isIDStart(c)) {
                                start = getPos()-1;
                                word.setLength(0);
                                while (XMLCharacter.isIDPart(c)) {
                                    word.append((char) c);
                                    c = scanner.read();
                                }
                                if ("inherit".equals(word.toString())) {
                                    if (isExternal) return external;
                                    // Move past {
                                    if (RuleUtils.skipWS(c, scanner) != '{') {
                                        scanner.unread(); // Dont eat it..
                                    }
                                    
                                }
                                setPos(start);
                            } else {
                                scanner.unread();
                            }

                        } else {
                            scanner.unread();
                        }
                        if (isExternal) return external;
                        return include;
                    } else if (isNS || isDefault || isDatatypes) {
                        // start now marks the char right after the keyword; the default branch
                        // resets to it when the next word is not namespace or a prefix of it.
                        start = getPos()-1;
                        if (XMLCharacter.isIDStart((save = RuleUtils.skipWS( save, scanner)))) {
                            word.setLength(0);
                            while (XMLCharacter.isIDPart(save)) {
                                word.append((char) save);
                                save = scanner.read();
                            }
                            // For default, a following word that is not a prefix of namespace
                            // resets to start, so "default" alone is the token. A proper prefix
                            // such as name ends the token after that word. The word namespace
                            // itself is followed by an optional prefix name and then the shared =
                            // literal step, so default namespace p = "u" is one defaultns token.
                            if (isDefault) {
                                String def = word.toString();
                                
                                // default is prefix of namespace or default namespace decl
                                if (!"namespace".startsWith(def)) {
                                    setPos(start);
                                    return defaultns;
                                }
                                if (!"namespace".equals(def)) {
                                    // Done for prefix of namespace
                                    scanner.unread();
                                    return defaultns;
                                } 
                                // Move past the optional prefix after 'namespace'
                                save = RuleUtils.skipWS(save, scanner);
                                if (XMLCharacter.isIDStart(save)) {
                                    while (XMLCharacter.isIDPart(save)) {
                                        save = scanner.read();
                                    }
                                }
                            }
                            // namespace p = "u" and datatypes p = "u" end after the literal; when
                            // the = or the literal is missing, the unread gives back the char
                            // found instead.
                            if ((c = RuleUtils.skipWS(save, scanner)) == '=') {
                                if ((c = RuleUtils.skipWS(scanner)) == '"' ||
                                    c == '\'') {
                                    RuleUtils.skipLiteral( c, scanner );
                                } else {
                                    scanner.unread();
                                }
                            } else {
                                scanner.unread();
                            }
                        }
                        return (isNS ? ns : isDatatypes ? datatypes : defaultns);
                    }
                }

                setPos(start);
                return Token.UNDEFINED;
							}
					});

            // Name rule: a name, optionally behind a backslash, is classified by what follows it.
            // =, |= or &= makes a define that covers the operator, and a quote makes a value that
            // covers the literal. Otherwise the token ends after the name and its trailing
            // whitespace, as a datatype when the name has a colon past its first char and as a ref
            // when it does not. So foo |= bar gives define "foo |=", while foo | bar gives ref
            // "foo " and leaves the | for the punctuation rule.
            rules.add(new IRule() {
						public IToken evaluate( ICharacterScanner scanner)
							{
							int start = getPos();
                int save = scanner.read();
                // A backslash before a name start is skipped so that the name after it is read. A
                // backslash followed by x{, or by no name start, leaves save as the backslash, so
                // the rule fails and restores the start.
                if (save == '\\') {
                    int next = scanner.read();
                    if (XMLCharacter.isIDStart(next)) {
                        if (next == 'x') {
                            if ((next = scanner.read()) != '{') {
                                scanner.unread();
                                save = next;
                            }
                        } else {
                            save = next;
                        }
                    }
                }
                if (XMLCharacter.isIDStart(save)) {
                    StringBuffer word = new StringBuffer();
                    word.append((char) save);
					while (XMLCharacter.isIDPart((save = scanner.read()))) {
                        word.append((char) save);
					}
                    String name = word.toString();
                    int c = RuleUtils.skipWS(save, scanner);
                    // Position of the first character after the name and whitespace
                    int resume = getPos()-1;
					if ( (c == '=')
                         || (c == '|' && (c= scanner.read()) == '=')
                         || (c == '&' && (c= scanner.read()) == '=') ) {
						return define;
					} else if (   c == '"' || c == '\'' ) {
						RuleUtils.skipLiteral(c, scanner);
						return value;
					} else {
						// Standard datatype or name or ref
                        if (name.indexOf(':') > 0) {
                            if (c != '{' && c != '-') {
                                setPos(resume);
                            }
                            return datatype;
                        } else {
                            setPos(resume);
                        }
						if (name.startsWith("xsd:")) {
							name = name.substring("xsd:".length());
							if (SimpleType.TYPE_SET.contains(name.toString())) {
								return datatype;
							}
						}
						return ref;
					}
				}
                setPos(start);
				return Token.UNDEFINED;
							}
					});
			
			// Literal rule: a quoted literal at the current position becomes a value token.
			rules.add(new IRule() {
						public IToken evaluate( ICharacterScanner scanner)
							{
							int c = scanner.read();
							if (c == '\'' || c == '"') {
								RuleUtils.skipLiteral( c, scanner );
								return value;
							} else {
								scanner.unread();
							}
							return Token.UNDEFINED;
							}
					});

			// Escape rule: a backslash that no earlier rule took becomes a bad token. The chars
			// read while checking for x{ stay in it, and after x{ so do the hex digits, but the
			// char that ends them is given back.
			rules.add(new IRule() {
					public IToken evaluate( ICharacterScanner scanner)
						{
				if ((scanner.read() == '\\')) {
					if (scanner.read() == 'x' && scanner.read() == '{') {
						int save;
						while (hex(save = scanner.read()) >= 0) {
						}
						scanner.unread();
					}
					return bad;
				}
				scanner.unread();
				return Token.UNDEFINED;
						}
				});
			

			// Rules are installed as an array in list order. With bad as the default token, input
			// that no rule accepts is typed bad, a type RNCPartitioner steps back over when it
			// chooses where to rescan.
			setRules((IRule[])rules.toArray( new IRule[ rules.size() ] ));
			setDefaultReturnToken(bad);

		}
	
    /**
     * Returns the rules array field itself rather than a copy.
     */
    public IRule[] getRules()
        {
            return fRules;
        }
	private static final int EOF = ICharacterScanner.EOF;
}
