package com.ralnonor.xmleditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * An implementation of rule-based token scanner for use with XML documents
 */
public class XMLTagsRule implements IRule {

	/** Token returned when we detect a general XML tag */
	public static final IToken TAG = new Token("com.ralnonor.xmltag");

	/** Token returned when we detect an XML start tag */
	public static final IToken STARTTAG = new Token("com.ralnonor.xmlstarttag");

	/** Token returned when we detect an XML empty tag */
	public static final IToken EMPTYTAG = new Token("com.ralnonor.xmlemptytag");

	/** Token returned when we detect an XML end tag */
	public static final IToken ENDTAG = new Token("com.ralnonor.xmlendtag");

	/** Token returned when we detect an XML comment */
	public static final IToken COMMENT = new Token("com.ralnonor.xmlcomment");

	/** Token returned when we detect an XML CDATA section */
	public static final IToken CDATA = new Token("com.ralnonor.xmlcdata");

	/** Token returned when we detect an XML declaration */
	public static final IToken XML = new Token("com.ralnonor.xmlxml");

	/** Token returned when we detect an XML DTD */
	public static final IToken DOCTYPE = new Token("com.ralnonor.xmldoctype");

	/** Token returned when we detect an XML processing instruction */
	public static final IToken PI = new Token("com.ralnonor.xmlpi");

	/** Token returned when we detect an XML <% ... %> */
	public static final IToken JSP = new Token("com.ralnonor.xmljasp");

	/** Token returned when we detect an XML <%@ ... %> */
	public static final IToken JSPDECL = new Token("com.ralnonor.xmljasp");

	/** Token returned when we detect the start of the start of the DTD <!DOCTYPE ... [ */
	public static final IToken DOCTYPESTART = new Token("com.ralnonor.xmldoctypestart");

	/** Token returned when we detect the start of the end of the DTD ]>*/
	public static final IToken DOCTYPEEND = new Token("com.ralnonor.xmldoctypeend");

	/** Token returned when we detect a NOTATION */
	public static final IToken NOTATION = new Token("com.ralnonor.xmlnotation");

	/** Token returned when we detect an general ENTITY */
	public static final IToken GENTITY = new Token("com.ralnonor.xmlgentity");

	/** Token returned when we detect a parameter ENTITY */
	public static final IToken PENTITY = new Token("com.ralnonor.xmlpentity");

	/** Token returned when we detect an ELEMENT spec */
	public static final IToken ELEMENT = new Token("com.ralnonor.xmlelement");

	/** Token returned when we detect an ATTLIST spec */
	public static final IToken ATTLIST = new Token("com.ralnonor.xmlattlist");

	/** Token returned when we detect an INCLUDE */
	public static final IToken INCLUDE = new Token("com.ralnonor.xmlinclude");

	private static final char[] commentName = {'!','-','-'};
    private static final int    commentMax  = commentName.length - 1;
    private static final char[] cdataName = {'!','[','C','D','A','T','A','['};
    private static final int    cdataNameMax  = cdataName.length - 1;
    private static final char[] includeName = {'!','[','I','N','C','L','U','D','E','['};
    private static final int    includeNameMax  = includeName.length - 1;
    private static final char[] ignoreName = {'!','[','I','G','N','O','R','E','['};
    private static final int    ignoreNameMax  = ignoreName.length - 1;
    private static final char[] piName = {'?'};
    private static final int    piMax  = piName.length - 1;
	
	/**
	 * States of the name scan. After the loop the final state selects the token, and any state
	 * without a case there yields the general TAG, e.g. "<!" followed by a blank.
	 */
	private static final int
		STAG     = 1,   SJSP     =  2, SENDTAG1 = 3,
		SENDTAG2 = 4,   SELEMENT =  5, SPI      = 6,
		SBANGER  = 7,   SINCLUDE =  8, SCOMMENT = 9,
		SJSPAT   = 10,  SJSPBANG = 11, SJSPEQ   = 12,
		SCDATA   = 13,  SCDATA1  = 14, SCDATA2  = 15,
		SCDATA3  = 16,  SCDATA4  = 17, SCDATA5  = 18,
		START    = 19,  SBANG    = 20, SDASH    = 21,
		EOF      = -1;

	/**
	 * @see org.eclipse.jface.text.rules.IRule#evaluate(org.eclipse.jface.text.rules.ICharacterScanner)
	 */
	public IToken evaluate(final ICharacterScanner scanner) {
		// Besides tags, this rule recognises "]>" ending a DTD internal subset, "] >" with blanks
		// between, and "]]>" ending an INCLUDE section.
		int c = scanner.read();

		// ]> ? Are we at the end of DTD ?
		if (c == ']') {
			int cp1 = scanner.read();
			if (cp1 == '>') {
				return DOCTYPEEND; }
			// Skip blanks between "]" and ">"
			if (XMLCharacter.isWhitespace(cp1)) {
				int     countWS  = 0;
				while (true) {
					cp1 = scanner.read();
					if (XMLCharacter.isWhitespace(cp1)) {
					    countWS += 1;
						continue; }
					if (cp1 == '>') {
						return DOCTYPEEND; }
					// Unreads the extra blanks and the character that stopped them; the two
					// unreads below then return the first blank and the ']'.
					while (countWS-- >= 0) {
						scanner.unread(); }
					break;
					}
                }
			// Detect INCLUDE section ?
			else if (cp1 == ']') {
				int cp2 = scanner.read();
				if (cp2 == '>') {
					return INCLUDE; }
				scanner.unread();
			    }
		    // Not a DTD end, unread the ']' and the following char
	    	scanner.unread();
	    	scanner.unread();
	    	// Rereading leaves c as ']' with the scanner just past it, so the check below unreads
	    	// it and nothing is consumed.
	    	c = scanner.read(); }
	    
		// Not an XML tag ?
		if (c != '<') {
			// A rule returning UNDEFINED must leave the scanner where it found it.
			scanner.unread();
			return Token.UNDEFINED; }

		int    nameLen = 0;
		String tagName = null;
		StringBuffer   word    = new StringBuffer();
		// Leaves the scan position and the buffer unchanged
		peek(scanner, word);
		
		// State machine for parsing the XML tag
		int state = START;
		// The name ends at whitespace, which is consumed, or at a terminator, which is unread for
		// the content scans below.
		scan:
		while (!XMLCharacter.isWhitespace(c = scanner.read())) {
			// Is this the end of the tag ?
			if (c == '>' || c == '<' || c == -1 || c == '&' || (c == '/' && nameLen > 0)) {
				// '/' ends the name only after a character was collected, so "</" still reaches
				// SENDTAG1 while the '/' in "<br/>" is left for scanTag.
				scanner.unread();
				break;
			    }
	
			// Handle each state
			switch (state) {
				case START     : 
					if (c == '?') {
						state = SPI; }
					else if (c == '!') {
						state = SBANG; }
					else if (c == '%') {
						state = SJSP; }
					else if (c == '/') {
						state = SENDTAG1; }
					else if (XMLCharacter.isIDStart(c)) {
						state = SELEMENT; } 
					else {
						// A character that cannot start a name, as in "<1", is unread and the tag
						// is scanned as a general TAG.
						scanner.unread();
						state = STAG;
						break scan; }
					// The '?' is not added to the name
					if (c == '?') {
						break scan; }
					break;
				case SENDTAG1  :  // Handling end/start tag
                    if (!XMLCharacter.isIDStart(c)) {
						scanner.unread();
						break scan; }
					state = SENDTAG2;
                    break;
				case SENDTAG2  :
                case SELEMENT  :
                case SBANGER   : 
					if (!XMLCharacter.isIDPart(c)) {
						scanner.unread();
						break scan; }
					break;
				case SBANG     : 
					//	Need to handle "!DOCTYPE, !ENTITY, !ELEMENT, !ATTLIST, !NOTATION"
					//  Handle "name" character
                    if ( c == '-') {
                    	state = SDASH; }
                    else if (XMLCharacter.isIDStart(c)) {
                    	state = SBANGER; }
                    // Not an NAME character, check if we have "[CDATA[ ... ]]>"
                    else if (c == '[') {
                    	state = SINCLUDE; }
                    else {
	                    scanner.unread();
	                    state = STAG;
	                    break scan; }
					break;
				case SDASH     : 
					if (c == '-')
						state = SCOMMENT;
					else {
						scanner.unread(); }
					// A lone "<!-" stays in SDASH and becomes a general TAG; the second dash of
					// "<!--" is consumed but not added to word.
					break scan;
				case SJSP     : 
					if (c == '@') {
						state = SJSPAT; }
					else if (c == '!') {
						state = SJSPBANG; }
                    else if (c != '=') {
						scanner.unread();
						break scan; }
                    else {
						state = SJSPEQ; }
                    word.append((char)c);
                    // At most one character after '%' is examined: "<%@" gives JSPDECL, while
                    // "<%!", "<%=" and plain "<%" give JSP.
                    break scan;
                case SINCLUDE :
					if (c != 'C') {
						scanner.unread();
						break scan; }
					state = SCDATA1;
                	break;
                case SCDATA1 : 
					if (c != 'D') {
						// On a partial "CDATA" match, count is how many characters past the 'C'
						// have been read, including the mismatched one; falling back to SINCLUDE
						// yields INCLUDE.
						unread(scanner, 1);
				        state = SINCLUDE;
				        break scan; }
					state = SCDATA2;
                	break;
                case SCDATA2 : 
					if (c != 'A') {
						unread(scanner, 2);
				        state = SINCLUDE;
				        break scan; }
					state = SCDATA3;
                	break;
                case SCDATA3 : 
					if (c != 'T') {
						unread(scanner, 3);
				        state = SINCLUDE;
				        break scan; }
					state = SCDATA4;
                	break;
                case SCDATA4 : 
					if (c != 'A') {
						unread(scanner, 4);
				        state = SINCLUDE;
				        break scan; }
					state = SCDATA5;
                	break;
                case SCDATA5 : 
					if (c != '[') {
						unread(scanner, 5);
				        state = SINCLUDE;
				        break scan; }
					state = SCDATA; 
					word.append((char)c);
                	break scan;
                default:
                	throw new IllegalStateException("Internal error: state " + state
                			+ " not handled in tag state machine");
                }
			// Branches that leave with break scan append for themselves or not at all, so nameLen
			// counts only characters kept by continuing states.
			word.append((char)c);
			nameLen++;
        	}

		// Get the tag name
		tagName = word.toString();
		
		// Determine the token
		IToken token = TAG; 
		switch (state)  {
			case SENDTAG1 :
			case SENDTAG2 : token = ENDTAG;             break;
			case SELEMENT : token = STARTTAG;           break;
			case SJSPBANG : 
			case SJSPEQ : 
			case SJSP     : token = JSP;                break;
			case SPI      : token = matchXml(scanner) ? XML : PI;
                                                        break;
			case SBANGER  : 
                // A prefix of at least the given length is enough: "!EL" is ELEMENT but "!E" is
                // GENTITY, because ELEMENT needs three characters to differ from ENTITY.
                if      ( matchAtLeast(tagName, "!DOCTYPE", 2))  token = DOCTYPE;
                else if ( matchAtLeast(tagName, "!ELEMENT", 3))  token = ELEMENT;
                else if ( matchAtLeast(tagName, "!ENTITY", 2))   token = GENTITY;
                else if ( matchAtLeast(tagName, "!ATTLIST", 2))  token = ATTLIST;
                else if ( matchAtLeast(tagName, "!NOTATION", 2)) token = NOTATION;
                break;
            case SJSPAT   : token = JSPDECL;            break;
            case SINCLUDE : token = INCLUDE;            break;
            case SCOMMENT : token = COMMENT;            break;
            case SCDATA   : token = CDATA;              break;
            default: break;
        }
        
        // We have not detected the end of this ATG, deal with it   
        if (c != -1) {    
	        // Open tags, skip tag contents
	        if (token == STARTTAG || token == ENDTAG || token == TAG) {
	        	// Any '/' outside quoted values, as in "<br/>", turns a start tag into EMPTYTAG.
	        	// End tags pass true so their quotes are not skipped, and the result is ignored
	        	// for them.
	        	if (scanTag(scanner, token == ENDTAG) && token == STARTTAG) {
					token = EMPTYTAG; }
				}
	
			// Skip comments
			else if (token == COMMENT) {
				scanTo(scanner, "-->"); }
	
			// Skip jsp
			else if (token == JSP || token == JSPDECL) {
				scanTo(scanner, "%>"); }
	
			// Skip cdata
			else if (token == CDATA) {
				scanTo(scanner, "]]>"); }
	
			// Skip XML/PI
			else if (token == XML || token == PI) {
				scanTo(scanner, "?>"); }
	
			// Skip DOCTYPE, keep track if there is an internal subset
			else if (token == DOCTYPE) {
				// '[' opens an internal subset, reported as DOCTYPESTART; its closing "]>" is
				// later found by the ']' branch above as DOCTYPEEND.
				if (scanDoctype(scanner)) {
					token = DOCTYPESTART; }
				}
	
			// Skip general/parameter entity, keep track if there is a %
			else if (token == GENTITY) {
				// '%' outside quoted values, as in "<!ENTITY % p ...>", marks a parameter entity.
				if (scanEntity(scanner)) {
					token = PENTITY; }
				}
	
			// Skip tag contents
			else if (token == ELEMENT || token == ATTLIST || token == NOTATION) {
				scanTag(scanner, false); }
            }

		return token;
	}
	
	
	/**
	 * Skip the rest of an entity declaration, respecting quoted values
	 * 
	 * @param scanner   Character scanner
	 * @return          true if a '%' was seen (parameter entity)
	 */
	private boolean scanEntity(ICharacterScanner scanner) {
	    
        boolean isPentity = false;
		int     c         = scanner.read();
		
		// Skip rest of tag.  Respect quoted attribute values
		while (c != '>') {
			switch (c) {
				// End of input or start of another tag
				case '<' :
				case -1  :
					scanner.unread();
					return isPentity;

				// % entity, skip it
				case '%'  :
					isPentity = true;
					break;

				// " ?
				case '\"' :
					if (scanQuote(scanner, '\"') == -1) {
						return isPentity; }
					break;

				// ' ?
				case '\'' :
					if (scanQuote(scanner, '\'') == -1) {
						return isPentity; }
					break;

				// All other characters are ignored
				default : break;
                }
			c = scanner.read(); }

		return isPentity;
	}
	
	/**
	 * Unread a number of characters from the scan buffer
	 * 
	 * @param scanner   Character scanner
	 * @param count     Number of characters to unread
	 */
	private void unread(ICharacterScanner scanner, int count) {
		while (count-- > 0) {
			scanner.unread(); }
	}
	
	/**
	 * Return the next few characters starting with current scan position 
	 */
	private String peek(ICharacterScanner scanner, StringBuffer buf) {
		// The '<' already consumed is put at the front so the result starts with the whole tag
		// opening.
		buf.append('<');
		int count = 0;
		while (count < 10) {
			int c = scanner.read();
			count += 1;
			// The read that returns -1 is counted too, so every read, including the one at end of
			// input, is matched by an unread.
			if (c == -1) {
				break; }
			buf.append((char)c); }
		while (count-- > 0) {
			scanner.unread(); }
		String retVal = buf.toString();
		// word is emptied again so the name scan starts with an empty buffer.
		buf.setLength(0);
		return retVal;
	  }
	  
	  /**
	   * Skip to the next non white-space character in the stream
	   * 
	   * @param scanner   Character scanner
	   */
	  private int skipWS(ICharacterScanner scanner) {
		int c;
		while (XMLCharacter.isWhitespace(c = scanner.read())) {
			; }
		return c;
	  }
	  
	  /**
	   * Skip to the next non white-space character in the stream
	   * 
	   * @param scanner   Character scanner
	   * @param c         character ro start the skip with
	   */
	  private int skipWS(ICharacterScanner scanner, int c) {
		while (XMLCharacter.isWhitespace(c)) {
			c = scanner.read(); }
		return c;
	  }

	/**
	 * Only "xml" followed by whitespace counts as the declaration; "<?xmlfoo" reaches idx 4, its
	 * four characters are unread, and the result is PI.
	 */
	private boolean matchXml(ICharacterScanner scanner) {
		int len = "xml".length();
		int idx = 0;
		while ((idx < len) && ("xml".charAt(idx) == scanner.read())) {
			idx += 1; }
		if ((idx == len) && (!XMLCharacter.isWhitespace(scanner.read()))) {
			idx += 1; }
		if (idx == len) {
			return true; }
		while (idx-- > 0) {
			scanner.unread(); }
		return false;
	}
	
	/**
	 * Skip past the next occurrence of an end marker
	 * 
	 * @param scanner   Character scanner
	 * @param eos       End of scan marker
	 */
	private void scanTo(ICharacterScanner scanner, String eos) {
		int c = -1;
        char[] eosChar = eos.toCharArray();
        char first = eosChar[0];

        while (true) {
			// At end of input the -1 is unread and the scan stops, so an unterminated construct
			// runs to the end of the document.
			while ((c = scanner.read()) != first) {
				if (c == -1) {
					scanner.unread();
					return; }
				}
	        // match unreads whatever it read on failure, so a mismatch restarts just after the
	        // candidate first character; "]]]>" still ends at its last three characters.
	        if (match(scanner, eosChar, 1)) {
	        	return; }
        }
	}

	/**
	 * True when str is a prefix of pattern at least minLength long, e.g. "!DO" for "!DOCTYPE"; a
	 * str longer than pattern always fails.
	 */
	private boolean matchAtLeast(String str, String pattern, int minLength) {
		int idx = 0;
		int len = str.length();
		if (len > pattern.length()) {
			return false; }
		while (idx < len) {
			if (str.charAt(idx) != pattern.charAt(idx)) {
				return false; }
			idx += 1;
		}
		if (idx >= minLength) {
			return true; }
		return false;
	}

	/**
	 * Each level reads one character and unreads it unless the rest of the pattern also matched,
	 * so a failed match leaves the scanner where it started.
	 */
	private boolean match(ICharacterScanner scanner, char[] pattern, int pos) {
		if (pos == pattern.length) {
			return true; }
		if (pattern[pos] == (char)scanner.read()) {
			if (match(scanner, pattern, pos + 1)) {
				return true; }
		    }
		scanner.unread();
		return false;
	}
	/**
	 * Scan the content of a tag.  Handle quoted attribute values<br>
	 * 
	 * @param scanner   Character scanner
	 * @param tag       true if quotes are not treated specially (end tags)
	 * @return          true if a '/' was seen
	 */
	private boolean scanTag(ICharacterScanner scanner, boolean tag) {

		boolean foundNestedTag = false;
		int     c              = scanner.read();

		// Skip rest of tag.  Respect quoted attribute values
		while (c != '>') {
			switch (c) {
				// End of input or start of another tag
				case '<' :
				// Stopping before '<' keeps an unclosed tag from swallowing the next one; the '<'
				// or -1 is unread.
				case -1  :
					scanner.unread();
					return foundNestedTag;

				// Mark potential early end of tag
				case '/' :
					foundNestedTag = true;
					break;

				// " ?
				case '\"' :
					if (!tag && scanQuote(scanner, '\"') == -1) {
						return foundNestedTag; }
					break;

				// ' ?
				case '\'' :
					if (!tag && scanQuote(scanner, '\'') == -1) {
						return foundNestedTag; }
					break;

				// All other characters are ignored
				default : break;
			}
			c = scanner.read();
		}

		return foundNestedTag;
	}

	/**
	 * Scan the content of a DOCTYPE declaration looking for '['.
	 * Handle quoted values and identify any nested tags<br>
	 * 
	 * @param scanner   Character scanner
	 */
	private boolean scanDoctype(ICharacterScanner scanner) {

		int c = 0;
		while ((c = scanner.read()) != -1) {
			switch ((char)c) {
				// " ?
				case '\"' :
					if (scanQuote(scanner, '\"') == -1) {
						return false; }
					break;

				// ' ?
				case '\'' :
					if (scanQuote(scanner, '\'') == -1) {
						return false; }
					break;

				// Watch for nested tags [ ... ]
				case '<' :
					// Unlike '>', which is consumed, a '<' is unread so the next tag is scanned on
					// its own.
					scanner.unread();
					return false;
				case '>' : return false;
				case '[' : return true;

				// All other characters are ignored
				default : break;
			    }
		    }
		scanner.unread();
		return false;
	}

	/**
	 * Scan the content of a quoted string, looking for '<'
	 * 
	 * @param scanner   Character scanner
	 * @param quote     Quoting character
	 */
	private int scanQuote(ICharacterScanner scanner, char quote) {
		int c = 0;
		// A quote not closed before '<' or end of input returns -1 with that character unread, and
		// callers end the whole tag there.
		while ((c = scanner.read()) != -1) {
			if (c == '<') {
				break; }
			if (c == quote) {
				return c; }
		}
		scanner.unread();
		return -1;
	}

	/**
	 * Scan the until the next occurance of a character
	 * 
	 * @param scanner   Character scanner
	 * @param eos       Character to scan to
	 */
	private int scanTo(ICharacterScanner scanner, char eos) {
		int c = 0;
		while ((c = scanner.read()) != eos) {
			if (c == -1) {
				scanner.unread();
				return -1; }
			}
		return c;
	}
}
