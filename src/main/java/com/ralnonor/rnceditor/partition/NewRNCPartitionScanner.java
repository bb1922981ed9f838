/*
 * Splits RELAX NG compact-syntax text into typed tokens for an editor: whitespace, comments,
 * documentation comments, punctuation, keywords, annotations, definitions, references, datatypes,
 * literal values, and a bad token for anything unrecognised. The constructor builds an ordered
 * list of IRule objects and stores it through setRules, where getRules hands it out. Each rule
 * consumes a construct and returns one of the shared tokens, or returns Token.UNDEFINED after
 * unreading or rewinding. Many rules save an offset with getPos and return to it with setPos, so
 * one token can span several words, such as a whole "name =" or "include ... {" header. A second
 * path is a character lexer: getToken calls nextSymbol, which uses getChar and scanLiteral. It
 * records symbol bounds in fTokBeg, fTokEnd and fTokStr and maps symbol codes to the same tokens.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.IRuleContainer;

import java.util.LinkedList;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Gets getPos, setPos and read from MarkScanner and meets IRuleContainer through setRules and
 * getRules.
 */
public class NewRNCPartitionScanner extends MarkScanner implements IRuleContainer {

		/**
		 * The array that setRules last received; getRules returns this same array.
		 */
		private IRule[] rules;

		/**
		 * Shared token instances, one per kind, each wrapping its own string as data; rules return
		 * these objects rather than creating new ones.
		 */
		private static final IToken ws         = new Token( "com.ralnonor.rncws");
		private static final IToken comment    = new Token( "com.ralnonor.rnccomment");
		private static final IToken end        = new Token( "com.ralnonor.rncend");
		private static final IToken empty      = new Token( "com.ralnonor.rncempty");
		private static final IToken text       = new Token( "com.ralnonor.rnctext");
		private static final IToken element    = new Token( "com.ralnonor.rncelement");
		private static final IToken attribute  = new Token( "com.ralnonor.rncattribute");
		private static final IToken comma      = new Token( "com.ralnonor.rnccomma");
		private static final IToken or         = new Token( "com.ralnonor.rncor");
		private static final IToken amp        = new Token( "com.ralnonor.rncamp");
		private static final IToken question  = new Token( "com.ralnonor.rncquestion");
		private static final IToken star       = new Token( "com.ralnonor.rncstar");
		private static final IToken plus       = new Token( "com.ralnonor.rncplus");
		private static final IToken listtoken  = new Token( "com.ralnonor.rnclist");
		private static final IToken mixed      = new Token( "com.ralnonor.rncmixed");
		private static final IToken grammar    = new Token( "com.ralnonor.rncgrammar");
		private static final IToken lparen     = new Token( "com.ralnonor.rnclparen");
		private static final IToken rparen     = new Token( "com.ralnonor.rncrparen");
		private static final IToken notallowed = new Token( "com.ralnonor.rncnotallowed");
		private static final IToken annotation = new Token( "com.ralnonor.rncanno");
		private static final IToken annotationEnd = new Token( "com.ralnonor.rncannoend");
		private static final IToken define     = new Token( "com.ralnonor.rncdefine");
		private static final IToken value      = new Token( "com.ralnonor.rncvalue");
		private static final IToken datatype   = new Token( "com.ralnonor.rncdatatype");
		private static final IToken ref        = new Token( "com.ralnonor.rncref");
		private static final IToken start      = new Token( "com.ralnonor.rncstart");
		private static final IToken div        = new Token( "com.ralnonor.rncdiv");
		private static final IToken include    = new Token( "com.ralnonor.rncinclude");
		private static final IToken ns         = new Token( "com.ralnonor.rncnamespace");
		private static final IToken defaultns  = new Token( "com.ralnonor.rncdefault");
		private static final IToken datatypes  = new Token( "com.ralnonor.rncdatatypes");
		private static final IToken documentation = new Token( "com.ralnonor.rncdocumentation");
		/**
		 * Returned by the backslash catch-all rule, and set as the default return token for text
		 * that no rule accepts.
		 */
		private static final IToken bad        = new Token( "com.ralnonor.rncbad");
		
		
		/**
		 * Same value as ICharacterScanner.EOF, so it compares directly with the results of read()
		 * and getChar().
		 */
		private static final int EOF = -1;
		
		/**
		 * Offset before the latest getChar call; pushChar returns here, which undoes a whole
		 * \x{...} escape, not just one character.
		 */
		private int fChrBeg;
		
		// symbols
		private static final int BAD = 0;
		/**
		 * Symbol codes produced by nextSymbol and switched on in getToken; brackets, parentheses
		 * and operators have no case there.
		 */
		private static final int END = 1;
		private static final int WS  = 2;
		private static final int ID  = 3;
		private static final int KEY = 4;
		private static final int LIT = 5;
		private static final int CMT = 6;
		private static final int LBR = 7;
		private static final int RBR = 8;
		private static final int LBK = 9;
		private static final int RBK = 10;
		private static final int LPN = 11;
		private static final int RPN = 12;
		private static final int STR = 13;
		private static final int PLS = 14;
		private static final int QUE = 15;
		private static final int OR  = 16;
		private static final int AMP = 17;
		private static final int COM = 18;
		private static final int DOC = 19;
		
		/**
		 * Bounds of the last symbol from nextSymbol; pushSymbol rewinds to fTokBeg. fTokStr is set
		 * only when the symbol is a name.
		 */
		private int fTokBeg;
		private int fTokEnd;
		private String fTokStr;
		
		public NewRNCPartitionScanner() 
		{
			// Installs a single rule that defers to getToken; the setRules call at the end of the
			// constructor stores the rule list in its place.
			setRules(new IRule[] { new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					return getToken();
				} } 
			} );
			setDefaultReturnToken(bad); 

			// Rules are added in evaluation order: keyword rules come before the generic name rule
			// so words like element or start are not tagged as references, and the backslash
			// catch-all comes last.
			LinkedList<IRule> al = new LinkedList<IRule>();
			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// Counts the whitespace characters read; the single unread gives back the
					// first non-whitespace character or EOF, so an empty run consumes nothing and
					// returns UNDEFINED.
					int r = 0;
					int ch = scanner.read();
					while (ch != EOF && XMLCharacter.isWhitespace(ch)) {
						++r;
						ch = scanner.read();
					}
					scanner.unread();
					return r > 0 ? ws : Token.UNDEFINED;
				} } );

			al.add(new IRule() {

					public IToken evaluate(ICharacterScanner scanner) {
						final int chr = 0x23;
						if (scanner.read() == chr) {
							int ch = scanner.read();
							// "##" starts a documentation comment
							boolean documentation = (ch == chr);							
							
							// Reads to the end of the line; the unread after the loop leaves the
							// line break or EOF for the next rule, even when the marker ends the
							// line.
							while (ch != EOF && ch != '\r' && ch != '\n')
								ch = scanner.read();

							scanner.unread();
							
							return documentation ? NewRNCPartitionScanner.documentation : NewRNCPartitionScanner.comment;
						} else {
							// Not a comment: gives back the one character read.
							scanner.unread();
							return Token.UNDEFINED;
						}
					} } );

			
			// Characters and tokens are written in matching order, nine of each, from '}' with end
			// to ')' with rparen; '[' and ']' are absent because the annotation rule handles them.
			al.add(new CharSetRule("},|&?*+()", 
				new IToken[] { end, comma, or, amp, question, star, plus, lparen, rparen } ));

			al.add(new NCNameRule("empty", empty));

			al.add(new NCNameRule("text", text));

			al.add(new NCNameRule("notAllowed", notallowed));

			al.add(new NameClassRule("element", element));
			
			al.add(new NameClassRule("attribute", attribute));
			
			al.add(new KeyRule("list", listtoken));

			al.add(new KeyRule("mixed", mixed));

			al.add(new KeyRule("grammar", grammar));

			al.add(new KeyRule("div", div));

			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// to and so are the closing and opening characters; a lone ']' is returned at
					// once as annotationEnd, while an annotation opens only on '[' or on two '<'
					// in a row.
					int to = ']', so = '<';
					
					int ch = scanner.read(); 
					
					if (ch == to)
						return annotationEnd;
					
					boolean env = (ch == so);
					
					// After a first '<', any other second character is unread and env cleared, so
					// the test below also unreads the '<' and nothing is consumed.
					if (env && (ch = scanner.read()) != so) {
						env = false;
						scanner.unread();
					}

					if (ch == to || (ch != '[' && !env)) {
						scanner.unread();
						return Token.UNDEFINED;
					}
						
					// Consumes name = literal pairs after the opening: for '[ x = "1" y = "2" ]'
					// the token ends just before ']', which a later call returns as annotationEnd.
					// A bare name followed by '[' ends the token before that '['; any other
					// character stops the loop.
					for(;;) {
						ch = RuleUtils.skipWS(scanner);
						final int pos = getPos();
						
						if (ch == ']' || ch == '[')
							break;

						if (XMLCharacter.isIDPart(ch)) {
							while (XMLCharacter.isIDPart(ch))
								ch = scanner.read();

							ch = RuleUtils.skipWS(ch, scanner);

							if (ch != '=') {
								if (ch == '[') {
									scanner.unread();
									return annotation;
								}
								break;
							}

							ch = RuleUtils.skipWS(scanner);
							if (ch == '\'' || ch == '"') {
								RuleUtils.skipLiteral(ch, scanner);
								if (ch != EOF)
									continue;
							}
							break;
						}

						break;
					}

					// Gives back the character that stopped the scan, so the token ends right
					// after the last complete pair.
					scanner.unread();
					return annotation;
				} } );

			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// Matches the word start only when a non-name character follows it; any
					// mismatch rewinds to pos and returns UNDEFINED.
					int pos = getPos();
					int ch = 's';
					ch = scanner.read();
					if (ch == 's')
						if ((ch = scanner.read()) == 't')
							if ((ch = scanner.read()) == 'a')
								if ((ch = scanner.read()) == 'r')
									if ((ch = scanner.read()) == 't')
										if (!XMLCharacter.isIDPart(ch = scanner.read())) {
											// pos1 lies after the character that ended the word.
											// If '=', '|=' or '&=' follows after optional
											// whitespace, the operator joins the token, so 'start
											// |= x' yields 'start |='; otherwise the scan rewinds
											// to pos1.
											final int pos1 = getPos();
											ch = RuleUtils.skipWS(ch, scanner);
											if (ch == '=' 
												|| ch == '|' && (ch = scanner.read()) == '=' 
												|| ch == '&' && (ch = scanner.read()) == '=')
												return start;
											setPos(pos1);
											return start;
										}
					setPos(pos);
					
					return Token.UNDEFINED; 
				} } );

			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// Recognises 'include' followed by a quoted href. pos tracks the end of the
					// longest part matched so far, moving past the literal, then an optional
					// inherit word, its '=' and a prefix name.
					int pos = getPos();
					int ch = 's';
					ch = scanner.read();
					if (ch == 'i')
						if ((ch = scanner.read()) == 'n')
							if ((ch = scanner.read()) == 'c')
								if ((ch = scanner.read()) == 'l')
									if ((ch = scanner.read()) == 'u')
										if ((ch = scanner.read()) == 'd')
											if ((ch = scanner.read()) == 'e')
												if (!XMLCharacter.isIDPart(ch = scanner.read())) {
													final int pos1 = getPos();
													ch = RuleUtils.skipWS(ch, scanner);
													if (ch == '\'' || ch == '"') {
														RuleUtils.skipLiteral(ch, scanner);
														pos = getPos();
														if ((ch = RuleUtils.skipWS(scanner)) == 'i')
															if ((ch = scanner.read()) == 'n')
																if ((ch = scanner.read()) == 'h')
																	if ((ch = scanner.read()) == 'e')
																		if ((ch = scanner.read()) == 'r')
																			if ((ch = scanner.read()) == 'i')
																				if ((ch = scanner.read()) == 't')
																					if (!XMLCharacter.isIDPart(ch = scanner.read())) {
																						pos = getPos();
																						ch = RuleUtils.skipWS(ch, scanner);
																						if (ch == '=') {
																							pos = getPos();
																							ch = RuleUtils.skipWS(scanner);
																							if (XMLCharacter.isIDStart(ch)) {
																								while (XMLCharacter.isIDPart(ch = scanner.read()))
																									;
																								scanner.unread();																	
																								pos = getPos();
																							}
																						}
																					}
														// Rewinds to the furthest complete part, then takes
														// a following '{' into the token and gives back any
														// other character, so 'include "a.rnc" inherit = p
														// {' becomes one include token.
														setPos(pos);
														if (RuleUtils.skipWS(scanner) != '{')
															scanner.unread();
														return include;
													}
													// With no literal after the word, the token is
													// 'include' plus the character that ended it.
													setPos(pos1);
													return include;
												}
					setPos(pos);
					return Token.UNDEFINED; 
				} } );

			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// Reads a name; only the four declaration words go further, and every other
					// name rewinds to pos and returns UNDEFINED.
					int pos = getPos();
					int ch = 'x';
					if (XMLCharacter.isIDStart(ch = scanner.read())) {
						StringBuffer sb = new StringBuffer();
						while (XMLCharacter.isIDPart(ch)) {
							sb.append((char)ch);
							ch = scanner.read();
						}
						String str = sb.toString();

						boolean t1 = str.equals("include");
						boolean t2 = str.equals("namespace");
						boolean t3 = str.equals("default");
						boolean t4 = str.equals("datatypes");

						if (t1 
							|| t2
							|| t3
							|| t4) {
							// pos now marks the end of the keyword itself, one before the
							// character that ended it, so a second word that does not fit can be
							// left out of the token.
							pos = getPos()-1;

							ch = RuleUtils.skipWS(ch, scanner);
							if (XMLCharacter.isIDStart(ch)) {
								sb.setLength(0);
								while (XMLCharacter.isIDPart(ch)) {
									sb.append((char) ch);
									ch = scanner.read();
								}
								// After default, a second word that is not a prefix of namespace
								// makes the token just 'default'. A proper prefix such as 'name'
								// stays in the token. The full word lets an optional prefix name
								// follow.
								if (t3) {
									String ns = sb.toString();
									if (!"namespace".startsWith(ns)) {
										setPos(pos);
										return defaultns;
									}
									else if (!"namespace".equals(ns)) {
										scanner.unread();
										return defaultns;
									}
									ch = RuleUtils.skipWS(ch, scanner);
									if (XMLCharacter.isIDStart(ch)) {
										while (XMLCharacter.isIDPart(ch)) {
											ch = scanner.read();
										}
									}
								}
								
								// An '=' and a quoted literal complete the declaration, so
								// 'namespace a = "u"' becomes one token of the matching kind.
								if (RuleUtils.skipWS(ch, scanner) == '=') {
									ch = RuleUtils.skipWS(scanner);
									if (ch == '\'' || ch == '\"')
										RuleUtils.skipLiteral(ch, scanner);
								}
								if (t1)
									return include;
								else if (t2)
									return ns;
								else if (t4)
									return datatypes;
								else 
									return defaultns;
							}
						}
					}
					setPos(pos);
					return Token.UNDEFINED; 
				} } );
			
			
			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					int ch = 'x';
					// A backslash before a name start escapes the name. '\x' not followed by '{'
					// is read as a name starting with x, while '\x{' leaves ch at '{', so the rule
					// rewinds.
					int pos1 = getPos();
					ch = scanner.read();
					
					if (ch == '\\')
						if (XMLCharacter.isIDStart(ch = scanner.read()))
							if (ch == 'x') {
								if ((ch = scanner.read()) != '{')
									scanner.unread();
							}
						
					if (XMLCharacter.isIDStart(ch)) {
						StringBuffer sb = new StringBuffer();
						sb.append((char) ch);
						while (XMLCharacter.isIDPart(ch = scanner.read())) {
							sb.append((char)ch);
						}
						String str = sb.toString();

						ch = RuleUtils.skipWS(ch, scanner);						
						// pos2 is just before the first non-whitespace character after the name,
						// so a plain reference keeps its trailing whitespace.
						final int pos2 = getPos() - 1;
						
						// An assignment operator makes the whole 'name =', 'name |=' or 'name &='
						// a single define token.
						if (ch == '=' 
							|| ch == '|' && (ch = scanner.read()) == '=' // |= &=
							|| ch == '&' && (ch = scanner.read()) == '=') { 
							return define;
						} else if (ch != '\'' && ch != '"') {
							// A '{' after the name opens datatype parameters. Each 'param =
							// literal' pair is consumed and a closing '}' is taken; a mismatch
							// rewinds to the last complete point, so 'd { len = "3" }' is one
							// datatype token.
							if (ch == '{') {
								while (true) {
									int pos = getPos();
									ch = RuleUtils.skipWS(scanner);									
									if (!XMLCharacter.isIDStart(ch)) {
										if (ch == '}')
											break;
										setPos(pos);
										break;
									}
									while (XMLCharacter.isIDPart(ch))
										ch = scanner.read();

									ch = RuleUtils.skipWS(ch, scanner); // '='
									if (ch == '=') {
										pos = getPos();
										ch = RuleUtils.skipWS(scanner); // "'"
										if (ch == '\'' || ch == '"')
											RuleUtils.skipLiteral(ch, scanner);
										else {
											setPos(pos);
											break;
										}
									} else {
										setPos(pos);
										break;
									}
								}
								
								pos1 = getPos();
								// consume a following '-' if present
								if (RuleUtils.skipWS(scanner) != '-')
									setPos(pos1);
								
								return datatype;
							}
						} else {
							// A literal right after the name, as in 'string "abc"', becomes one
							// value token that covers both.
							RuleUtils.skipLiteral(ch, scanner);
							return value;
						}

						// Any other character after the name means a plain reference, which ends
						// at pos2.
						setPos(pos2);
						return ref;
					}
					setPos(pos1);
					return Token.UNDEFINED;
				} } );

			al.add(new IRule() {

				public IToken evaluate(ICharacterScanner scanner) {
					// Stand-alone quoted literal; skipLiteral consumes the rest of it.
					int ch = scanner.read();
					
					if (ch == '\'' || ch == '\"') {
						RuleUtils.skipLiteral(ch, scanner);
						return value;
					}

					scanner.unread();
					return Token.UNDEFINED;

				} } );

			al.add(new IRule() {

			public IToken evaluate(ICharacterScanner scanner) {
				// Any backslash that reaches this rule is bad. For '\x{', the hex digits are
				// consumed and the first non-digit, such as '}', is given back; other backslash
				// forms keep the one or two characters read after it.
				if (scanner.read() == '\\') {
						if (scanner.read() == 'x' && scanner.read() == '{') {
							while (hex(scanner.read()) >= 0)
								;							
							scanner.unread();
						}
					return bad;
				} 
				
				scanner.unread();
				return Token.UNDEFINED;
				} } );

			setRules((IRule[]) al.toArray(new IRule[al.size()]));
			setDefaultReturnToken(bad); 

		}
		
		/**
		 * Maps one symbol from nextSymbol to a token. At END it rewinds with pushSymbol and
		 * returns Token.UNDEFINED, leaving end of input unconsumed. Keywords go through
		 * RNCConstants.keywordIndex, and symbols or indices with no case also give
		 * Token.UNDEFINED.
		 */
		private IToken getToken()
		{
			IToken result = Token.UNDEFINED;
			int sym;
			switch (sym = nextSymbol()) {
			case BAD :
				result = bad;
			break;
			case CMT :
				result = comment;
			break;
			case DOC :
				result = documentation;
			break;
			case END :
				pushSymbol();
			break;
			case ID  :
				result = ref;
			break;
			case KEY :
				switch (RNCConstants.keywordIndex(fTokStr)) {
				case 0 : // attribute
					result = attribute;
					scanNameClassBegin();
				break;
				case 3 : // div
					result = div;
					scanBegin();
				break;
				case 4 : // element
					result = element;
					scanNameClassBegin();
				break;
				case 5 : // empty
					result = empty;
				break;
				case 7 : // grammar
					result = grammar;
					scanBegin();
				break;
				case 10 : // list
					result = listtoken;
					scanBegin();
				break;
				case 11 : // mixed
					result = mixed;
					scanBegin();
				break;
				case 13 : // notAllowed
					result = notallowed;
				break;
				case 16 : // string
					result = datatype;
					scanDatatype();
				break;
				case 17 : // text
					result = text;
				break;
				case 18 : // token
					result = datatype;
					scanDatatype();
				break;
				default:
				break;
				}
			break;
			case LIT :
				result = value;
			break;
			case WS  :
				result = ws;
			break;
			}
			return result;
		}
		
		private void scanDatatype() {
		}

		private void scanNameClassBegin() {
		}

		private void scanBegin() {
		}

		private void scanElementAttribute() {
		}

		/**
		 * Undoes the whole last symbol by returning to fTokBeg.
		 */
		private void pushSymbol() {
			setPos(fTokBeg);
		}

		private void pushChar() {
			setPos(fChrBeg);
			
		}

		/**
		 * Reads one logical character: '\x{' followed by hex digits and '}' yields their value, so
		 * '\x{2a}' gives 2*16+10 = 42 and '\x{}' gives 0. Without 'x{' or the closing '}', the
		 * scan returns to just after the backslash and the backslash itself is returned.
		 */
		private int getChar() {
			fChrBeg = getPos();
			
			int ch = read(); 
			
		    // \x{hex} escape
		    if (ch == '\\') {
		      final int pos = getPos();
		      if (read() == 'x' && read() == '{') {
		        int rc = 0;
		        int digit;
		        int c;
		        while ((digit = hex(c = read())) >= 0)
		          rc = rc * 16 + digit;
		        if (c == '}')
		          return rc;
		      }
		      setPos(pos);
			}
		    return ch;
		}  
			
		/**
		 * Returns the value 0 to 15 of a hex digit in either case, or -1, which ends the digit
		 * loops in getChar and in the escape rule.
		 */
		protected int hex(int ch) {
			 
			if (ch >= '0' && ch <= '9') {
			    return ch - '0';
			}

		    if (ch >= 'a' && ch <= 'f') {
		      return ch - 'a' + 10;
		    }

		    if (ch >= 'A' && ch <= 'F') {
		      return ch - 'A' + 10;
		    }

		    return -1;
		}
		
		
		/**
		 * Reads one symbol through getChar, so an escape counts as its decoded value, and leaves
		 * the position just after the symbol. Whitespace and comment scans read one character too
		 * far and pushChar gives it back, so a comment stops before its line break. A character
		 * that fits no case stays consumed as BAD.
		 */
		private int nextSymbol() {
			int sym = BAD;
			
			fTokBeg = getPos();
		    int ch = getChar();
		      
		    switch (ch) {
		      case EOF : // EOF
		        sym = END;
		        break;

		      case '\t' : // '\t'
		      case '\n' : // '\n'
		      case '\r' : // '\r'
		      case ' '  : // ' '
		        sym = WS;
		        while (XMLCharacter.isWhitespace(getChar()));
		        pushChar();
		        break;
		      
		      case '{' :
		    	sym = LBR  ;
		        break;
		      case '}' :
		        sym = RBR  ;
		        break;
		      case '[' :
			    sym = LBK  ;
			    break;
			  case ']' :
			    sym = RBK  ;
			    break;
			    
		      case '(' :
		        sym = LPN;
		        break;
		      case ')' :
		        sym = RPN;
		        break;
		      case '\'' :
		      case '"'  : 
		        sym = LIT; 
		        scanLiteral(ch);
		        break;
		      case '*' : 
		        sym = STR; 
		        break;
		      case '|' : 
			    sym = OR; 
			    break;
			  case '&' : 
			    sym = AMP; 
			    break;
			  case '?' : 
				sym = QUE; 
				break;
		      case ',' :
		    	sym = COM  ;
		    	break;
		      case '+' : 
			    sym = PLS; 
			    break;

		      case '#' : 
			     sym = CMT;
			     int c = getChar();
			     if (c == '#')
			    	sym = DOC;
			     while (c != EOF && c != '\r' && c != '\n')
			    	 c = getChar();
			     pushChar();
			     break;
		      default :
		        if (XMLCharacter.isIDStart(ch)) {
		          sym = ID;
		          StringBuffer sb = new StringBuffer();
		          sb.append((char)ch);
		          while (XMLCharacter.isIDPart(ch = getChar()))
		            sb.append((char) ch);
		          pushChar();
		          fTokStr = sb.toString();
		          // Names in RNCConstants.KEYWORD_SET become KEY, and any other name stays ID.
		          if (RNCConstants.KEYWORD_SET.contains(fTokStr))
		        	sym = KEY;
		          break;
		        }
		    }
		    
		    fTokEnd = getPos();
		    
		    return sym;
		}

		/**
		 * Called with the opening quote already read. An unclosed literal stops before the line
		 * break or EOF, which pushChar gives back, and is still reported as LIT.
		 */
		private void scanLiteral(int chr) {
			int ch = getChar();
		    if (ch == chr) {
		        // scan up to the next pair of quotes on this line
		        for (;;) {
		          ch = getChar();
		          if (ch == chr) {
		            if ((ch = getChar()) == chr)
		              break;
		          }
		          if (ch == '\r' || ch == '\n' || ch == EOF) {
		            pushChar();
		            return;
		          }
		        }
		    }
		    else {        
		      while ((ch = getChar()) != chr 
		          && ch != '\r' && ch != '\n' && ch != EOF)
		        ;
		      if (ch != chr) {
		        pushChar();
		        return;
		      }
		    }
		    // After a closed literal, whitespace (including line breaks) and '~' followed by
		    // another literal join it by recursion, so '"a" ~ "b"' is one literal. Without '~' the
		    // scan returns to just after the closing quote, and a '~' with no literal after it is
		    // kept.
		    int pos = getPos();
		    while (XMLCharacter.isWhitespace(ch = getChar()));
		    if (ch == '~') {               // '' ~ ''
		      pos = getPos();
		      while (XMLCharacter.isWhitespace(ch = getChar()));
		      if (ch == '\'' || ch == '"') {
		        scanLiteral(ch);
		        return;
		      }
		    }
		    setPos(pos);
		}
		
		/**
		 * Stores the caller's array itself, so later changes to that array show through getRules.
		 */
		public void setRules(IRule[] rules) {
			this.rules =rules;
		}

		public IRule[] getRules() {
			return rules;
		}

	}
