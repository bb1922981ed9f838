/*
 * Incremental XML tokenizer over the range beg..end of a string. Each nextNode call scans one node
 * from pos, leaves pos just past it and returns an integer kind, or EOS once pos has reached end.
 * The accessors then describe that node from the text between lastNodePos and pos, and unscan
 * rewinds so the node is read again. Inside tags, doctypes and quoted values, quoted text is
 * stepped over when looking for the closing '>', and a stray '<' ends the current node so that it
 * starts the next one.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.XMLCharacter;

import java.util.ArrayList;

public class Scanner {
    
    public static interface NamespaceContext {
        String getNamespace(String localName);
    }
    
    private static class Element {
        String name;
        NamespaceContext context;
        public Element(String name, NamespaceContext context) {
            this.name = name;
            this.context = context;
        }
    }
    
    private static class Namespace implements NamespaceContext {
        String prefix;
        String namespace;
        NamespaceContext parent;
        public String getNamespace(String localName) {
            if (localName.equals(prefix)) return namespace;
            if (parent != null) return parent.getNamespace(localName);
            return "";
        }
        public Namespace(String prefix, String namespace, NamespaceContext context) {
            this.prefix = prefix;
            this.namespace = namespace;
            this.parent = context;
        }
    }
    
    /**
     * Sentinel that next returns at end without advancing pos.
     */
    private static final char EOC = (char)0xFFFF;
    public static final int EOS = -1;
    
	private boolean inDocType;
	private boolean treatEntitiesAsText;
    String text;
    private int beg;
    /**
     * Next character to read; it stays within beg..end, and end is exclusive.
     */
    int pos;
    private int end;
    
    private ArrayList elementStack = new ArrayList();

    private NamespaceContext context;

    int lastNodeType;
    /**
     * Offset where the node last returned by nextNode begins; together with pos it bounds that
     * node's text.
     */
    int lastNodePos;

    private String lastElementName;
    /**
     * Namespace found by getNamespace for the current node, cached until nextNode resets it.
     */
    String lastNamespace;
    String lastName;
    
    public Scanner(String text, int beg, int end, NamespaceContext context,
    				boolean inDocType, boolean entitiesAsText) {
        this.text = text;
        this.pos = this.beg = beg;
        this.end = end;
        this.context = context;
	    this.inDocType = inDocType;
	    this.treatEntitiesAsText = entitiesAsText;
    }

	public int nextNode() {
		int nodeType = EOS;
		// Returns before any state changes, so the previous node's contents and name stay
		// readable.
		if (pos == end) return nodeType;
        lastNodePos = pos;
        lastNamespace = null;
		char c = next();
		if (c == '<') {
			c = next();
			if (c == '!') {
				if (peek("--")) {
					skip("--");
					scanPast("-->");
					nodeType = 0; // comment
				} else if (peek("[CDATA[")) {
					skip("[CDATA[");
					scanPast("]]>");
					nodeType = 5; // CDATA section
				} else if (peek("DOCTYPE")) {
					skip("DOCTYPE");
					nodeType = scanDoctypeStart();
				} else if (pos < end && XMLCharacter.isIDStart(text.charAt(pos))) {
					if (peek("ELEMENT")) {
						skip("ELEMENT");
						scanTagStart();
						nodeType = 14; // element declaration
					} else if (peek("ATTLIST")) {
						skip("ATTLIST");
						scanTagStart();
						nodeType = 15; // attribute declaration
					} else if (peek("ENTITY")) {
						skip("ENTITY");
						// skipNext passes whitespace and consumes a '%', so '<!ENTITY % p' is a
						// parameter entity declaration and '<!ENTITY e' an ordinary one.
						if (skipNext('%')) {
							nodeType = 13; // parameter entity declaration
						} else {
							nodeType = 12; // entity declaration
						}
						scanTagStart();
					} else if (peek("ELEMENT")) {
						skip("ELEMENT");
						scanTagStart();
						nodeType = 14;
					} else {
						pos = lastNodePos + 1;
						nodeType = 1; // '<' that does not start markup
					}
				} else {
					// Undoes the '!' so the node is only the '<'.
					back();
					nodeType = 1; // '<' that does not start markup
				}
			} else if (XMLCharacter.isIDStart(c)) {
				// next has already consumed the first name character, so the name runs from pos -
				// 1 to the first non-name character; for '<item x>' it is "item".
				int nameEnd = pos;
				while (nameEnd < end && XMLCharacter.isIDPart(text.charAt(nameEnd))) nameEnd++;
				lastElementName = text.substring(pos - 1, nameEnd);
				nodeType = scanTagStart();
			} else if (c == '?') {
				// Compared ignoring case, so "<?XML" also counts as a declaration; the name must
				// end there, so "<?xml-stylesheet" is a processing instruction.
				if (peekIgnoreCase("xml") && pos + 3 < end && XMLCharacter.isWhitespace(text.charAt(pos + 3))) {
					skip("xml");
					nodeType = 6; // XML declaration
				} else {
					nodeType = 8; // processing instruction
				}
				scanPast("?>");
			} else if (c == '/') {
			    scanTagStart();
                nodeType = 4; // end tag
			} else {		
				// At end, next returns EOC without advancing, so backing up here would undo the
				// '<' itself.
				if (c != EOC) back();
				nodeType = 1;
			}
		} else if (c == '&' && !treatEntitiesAsText) {
		    scanEntityReference();
		    nodeType = 20; // entity reference
		} else {
			// Text runs up to the next '<', or the next '&' unless entities count as text, and
			// that character is pushed back to start the next node.
			while (pos < end) {
				c = next();
				if (c == '<' || (c == '&' && !treatEntitiesAsText)) {
					back();
					break;
				}
			}
			nodeType = 11; // text
		}
		return nodeType;
	}

    public int getPos() {
        return pos;
    }

    /**
     * Raw text of the last node, from its first character up to pos.
     */
    public String getContents() {
        return text.substring(lastNodePos, pos);
    }

    public String getName() {
        return lastElementName;
    }

    public String getLocalName() {
        String name = getName();
        if (name != null) {
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    /**
     * Keeps the colon. For name "a:b" the local name is "b", len is 2 and the prefix is "a:". An
     * unprefixed name gives an empty prefix.
     */
    public String getPrefix() {
        String prefix = "";
        String name = getName();
        if (name != null) {
            String localName = getLocalName();
            int len = name.length() - localName.length();
            if (len > 1) {
                prefix = name.substring(0, len);
            }
        }
        return prefix;
    }

    /**
     * Looks for a namespace declaration on the current tag only, using "xmlns" for an unprefixed
     * name and "xmlns:a" for prefix "a:". Each run of name characters in the tag is compared with
     * that attribute name, and quoted values are stepped over so their text is not read as names.
     * The value comes back with its closing quote, which is dropped, so xmlns="urn:x" yields
     * urn:x. Without a declaration the result is the empty string, and either result is cached.
     */
    public String getNamespace() {
        if (lastNamespace != null) return lastNamespace;
        lastNamespace = "";
        String prefix = getPrefix();
        String xmlns = "xmlns"+(prefix.length() > 0 ? ":"+prefix.substring(0, prefix.length() - 1) : "");
        for (int i = lastNodePos + 1; i < pos; i++) {
            char c = text.charAt(i);
            if (XMLCharacter.isIDStart(c)) {
                String attributeName = "";
                int attBeg = i;
                for (int j = i + 1; j < pos; j++) {
                    c = text.charAt(j);
                    if (!XMLCharacter.isIDPart(c)) {
                        attributeName = text.substring(attBeg, j);
                        break;
                    }
                }
                if (xmlns.equals(attributeName)) {
                    int q = attBeg + attributeName.length();
                    while (q < pos && text.charAt(q) != '\'' && text.charAt(q) != '"') q++;
                    if (q < pos) {
                        String value = scanValueFrom(q + 1, text.charAt(q));
                        lastNamespace = value.substring(0, value.length() - 1);
                    }
                    break;
                }
            } else if (c == '\'' || c == '"') {
                i++;
                i += scanValueFrom(i, c).length();
                if (i + 1 < end && text.charAt(i + 1) == c) {
                    i++;
                }
            }
        }
    	return lastNamespace;
    }

    /**
     * Reads a quoted value starting at beg without moving the scanner: pos is saved and restored.
     * The returned text ends with the character that stopped the scan, the closing quote or a '<'.
     */
    private String scanValueFrom(int beg, char quote) {
        int saveEnd = pos;
        pos = beg;
        scanValue(quote, false);
        String value = text.substring(beg, Math.min(pos + 1, end));
        pos = saveEnd;
        return value;
    }
    
	/**
	 * Moves back to the start of the last node, so the next nextNode call scans it again.
	 */
	public void unscan() {
        pos = lastNodePos;
        if (lastNodeType == 17) {
            inDocType = false;
        }
	}

	private char next() {
        if (pos == end) return EOC;
		return text.charAt(pos++);
	}
	
	/**
	 * Never moves before beg, so backing up at the start of the range does nothing.
	 */
	private void back() {
		if (pos > beg) pos--;
	}

	/**
	 * Skips whitespace, then consumes c and returns true if it comes next. Any other character
	 * returns false, with the whitespace already passed.
	 */
	private boolean skipNext(char c) {
        int cur = pos;
        while (cur < end) {
            char d = text.charAt(cur);
            if (d == c) {
                pos++;
                return true;
            } else if (!XMLCharacter.isWhitespace(d)) {
                return false;
            }
            cur++;
            pos++;
        }
	    return false;
	}
	
	private char peek() {
        if (pos + 1 >= end) return EOC;
        return text.charAt(pos+1);
	}
	
    /**
     * True only when the whole of str occurs at pos; text that ends partway through str gives
     * false.
     */
    private boolean peek(String str) {
        int j = 0;
        int n = str.length();
        for (int i = pos; i < end && j < n; i++, j++) {
            char c1 = text.charAt(i);
            char c2 = str.charAt(j);
            if (c1 != c2) return false;
        }
        if (j == n) return true;
        return false;
    }
    
    private boolean peekIgnoreCase(String str) {
        int j = 0;
        int n = str.length();
        for (int i = pos; i < end && j < n; i++, j++) {
            char c1 = text.charAt(i);
            char c2 = str.charAt(j);
            if (Character.toLowerCase(c1) != Character.toLowerCase(c2)
             || Character.toUpperCase(c1) != Character.toUpperCase(c2)) {
                return false;
            }
        }
        if (j == n) return true;
        return false;
    }

    private void skip(String str) {
        pos = Math.min(end, pos + str.length());
    }
    
    private void scanPast(String str) {
        scanTo(str);
        skip(str);
    }
        
    /**
     * Moves pos to the first complete occurrence of str at or after pos. A partial match cut off
     * by end does not count, and when str never occurs pos is left unchanged.
     */
    private void scanTo(String str) {
        char c = str.charAt(0);
        int n = str.length();
        for (int i = pos; i < end; i++) {
            char d = text.charAt(i);
            if (d == c) {
                // determine how long it matches
                int maxEnd = i + n;
                int j = i + 1;
                int k = 1;
                while (j < end && j < maxEnd && text.charAt(j) == str.charAt(k)) {
                    j++;
                    k++;
                }
                if (j == maxEnd) {
                    pos = i;
                    return;
                }
            }
        }
    }

	/**
	 * Reads the rest of a DOCTYPE up to '>', '<' or '[', skipping quoted identifiers so a '>'
	 * inside quotes does not end it. A '[' stops just past itself, leaving the internal subset
	 * declarations to later nextNode calls. A '<' is left for the next node, and reaching end
	 * returns EOS.
	 */
	private int scanDoctypeStart() {
		int nodeType = EOS;
		while (pos < end) {
			char c = next(); 
			if (c == '\'' || c == '"') {
				scanValue(c, true);
			} else if (c == '>' || c == '<') {
				nodeType = 7; // doctype without internal subset
				if (c == '<') back();
				break;
			} else if (c == '[') {
				nodeType = 17; // doctype with internal subset
				break;
			}
		}
		return nodeType;
	}

    /**
     * The end flag shadows the field, so the loop bound uses this.end. With the flag set, pos
     * finishes past the closing quote; without it, pos rests on the quote, which scanValueFrom
     * relies on.
     */
    private void scanValue(char quote, boolean end) {
		while (pos < this.end) {
			char c = next();
		    if (c == '<') {
		        // a '<' ends an unterminated value
		        pos--;
		        break;
		    } else if (c == quote) {
		        if (!end) {
		            pos--;
		        }
		        break;
		    }
		}
    }
    
	/**
	 * Scans to the closing '>' of a tag or declaration, skipping quoted values. The last
	 * non-whitespace character before '>' decides the kind: '<a/>' and '<a/ >' give an empty
	 * element tag, while '<a/ b>' gives a start tag. A '<' is pushed back, and reaching end
	 * returns EOS. Callers for end tags and declarations replace the returned kind.
	 */
	private int scanTagStart() {
		int nodeType = EOS;
		char lastNonWs = 0;
		while (pos < end) {
			char c = next(); 
			if (c == '\'' || c == '"') {
				scanValue(c, true);
			} else if (c == '>' || c == '<') {
				if (lastNonWs == '/') {
					nodeType = 3; // empty element tag
				} else {
					nodeType = 2; // start tag
				}
				if (c == '<') back();
				break;
			} else {
				if (c == '/') {
					lastNonWs = c;
				} else if (!XMLCharacter.isWhitespace(c)) {
					lastNonWs = 0;
				}
			}
		}
		return nodeType;
	}

	private int scanElementStart() {
		int nodeType = EOS;
		boolean isEmpty = false;
		if (text.charAt(pos - 1) == '/') {
		    isEmpty = true;
		}
		char lastNonWs = 0;
		StringBuffer elementName = new StringBuffer();
		while (pos < end) {
		    char ch = next();
		    if (!XMLCharacter.isIDPart(ch)) {
		        back();
		        break;
		    }
		    elementName.append(ch);
		}
		lastElementName = elementName.toString();
		skipWs();
		while (pos < end) {
			char c = next();
			if (c == '\'' || c == '"') {
				scanValue(c, true);
			} else if (c == '>' || c == '<') {
				if (isEmpty) {
					nodeType = 4;
				} else if (lastNonWs == '/') {
					nodeType = 3;
				} else {
					nodeType = 2;
				}
				if (c == '>') pos++;
				break;
			} else {
				if (c == '/') {
					lastNonWs = c;
					continue;
				} else if (!XMLCharacter.isWhitespace(c)) {
					lastNonWs = 0;
				}
				if (XMLCharacter.isIDPart(c)) {
		            elementName.setLength(0);
		            elementName.append(c);
		            for (; pos < end; ) {
		                c = next();
		                if (!XMLCharacter.isIDPart(c)) {
		                    back();
		                    break;
		                }
		                elementName.append(c);
		            }
                    String attributeName = elementName.toString();
                    String prefix = null;
		            int colon = attributeName.indexOf(':');
		            String namespace = null;
		            if (colon >= 0) {
		                String pre = attributeName.substring(0, colon);
		                if ("xmlns".equals(pre)) {
		                    String post = attributeName.substring(colon + 1);
		                    if (post.length() > 0) {
		                        prefix = post;
		                    }
		                }
		            } else {
		                if ("xmlns".equals(attributeName)) {
		                    prefix = "";
		                }
		            }
		            skipWs();
		            c = next();
		            if (c == '=') {
		                skipWs();
		                c = next();
		                if (c == '\'' || c == '"') {
		                    int beg = pos;
		                    scanValue(c, false);
		                    namespace = text.substring(beg, pos + 1);
		                }
		            } else {
		                back();
		            }
		            if (prefix != null && namespace != null) {
		                pushContext(lastElementName, prefix, namespace);
		            }
				}
			}
		}
		return nodeType;
    }

    private void pushContext(String name, String prefix, String namespace) {
        elementStack.add(new Element(name, context));
        context = new Namespace(prefix, namespace, context);
    }
    
    private void popContext(String name) {
        if (elementStack.size() > 0) {
            Element element = (Element)elementStack.remove(elementStack.size() - 1);
            if (element.name.equals(name)) {
                context = element.context;
            } else {
                elementStack.add(element);
            }
        }
    }
    
    private void skipWs() {
	    for ( ;pos < end; pos++) {
	        char ch = next();
	        if (!XMLCharacter.isWhitespace(ch)) {
	            back();
	            break;
	        }
	    }
    }

    /**
     * Consumes name characters after '&' and then a closing ';'. "&amp;" is read whole, while "&a
     * b" stops before the space.
     */
    private void scanEntityReference() {
        for ( ;pos < end; pos++) {
            char ch = text.charAt(pos);
            if (ch == ';') {
                pos++;
                break;
            } else if (!XMLCharacter.isIDPart(ch)) {
                break;
            }
        }
    }
}
