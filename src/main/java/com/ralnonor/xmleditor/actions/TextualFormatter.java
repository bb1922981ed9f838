package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.XMLCharacter;

/*
 * Holds a simple scanner over XML source text.
 */
public class TextualFormatter
{
	static public class Scanner {
		
		public final static int EOS = -1;
		
		/**
		 * Scans s over [beg, end); pos never moves below beg or past end.
		 */
		public Scanner(String s, int beg, int end, boolean inXslt,
					   boolean entRefAsText)
		{
			this.s = s;
			this.beg = beg;
			this.pos = beg;
			this.end = end;
			this.treatEntitiesAsText = entRefAsText;
		}

		/**
		 * Returns -1 both at the end of the range and after one character of ordinary text is
		 * consumed; only pos tells the two apart. Other codes: 0 comment, 1 text, 2 start tag, 3
		 * empty element, 4 end tag, 5 CDATA, 6 XML declaration, 7 and 17 DOCTYPE without and with
		 * internal subset, 8 processing instruction, 12 and 13 general and parameter entity
		 * declarations, 14 ELEMENT, 15 ATTLIST.
		 */
		public int nextNode()
		{
			int retval = -1;
			if (pos == end) {
				return retval;
			}
			lastNodePos = pos;
			char c = next();
			if (c == '<') {
				char c2 = next();
				if (c2 == '!') {
					if (peek("--")) {
						skip("--");
						scanPast("-->");
						retval = 0;		// comment
					}
					else if (peek("[CDATA[")) {
						skip("[CDATA[");
						scanPast("]]>");
						retval = 5;		// CDATA section
					}
					else if (peek("DOCTYPE")) {
						skip("DOCTYPE");
						retval = scanDoctypeStart();
					}
					else if (pos < end && XMLCharacter.isIDStart(s.charAt(pos))) {
						// DTD markup declarations.
						if (peek("ELEMENT")) {
							skip("ELEMENT");
							scanElementStart();
							retval = 14;
						}
						else if (peek("ATTLIST")) {
							skip("ATTLIST");
							scanElementStart();
							retval = 15;
						}
						else if (peek("ENTITY")) {
							skip("ENTITY");
							if (skipNext('%')) {
								retval = 13;	// parameter entity
							}
							else {
								retval = 12;
							}
							scanElementStart();
						}
						else if (peek("ELEMENT")) {
							skip("ELEMENT");
							scanElementStart();
							retval = 14;
						}
					}
					else {
						// The node is text:
						back();
						retval = 1;
					}
				}
				else if (XMLCharacter.isIDStart(c2)) {
					retval = scanElementStart();
				}
				else if (c2 == '?') {
					if (peekIgnoreCase("xml") && pos + 3 < end && XMLCharacter.isWhitespace(s.charAt(pos + 3))) {
						skip("xml");
						retval = 6;		// XML declaration
					}
					else {
						retval = 8;		// processing instruction
					}
					scanPast("?>");
				}
				else if (c2 == '/') {
					scanElementStart();
					retval = 4;		// end tag
				}
				else {
					// The node is text:
					if (c2 != EOC) back();
					retval = 1;
				}
			}
			// Unless entities are treated as text, punt past possible entity references.
			else if (c == '&' && !treatEntitiesAsText) {
				scanEntityReference();
			}
			
			return retval;
		}
		
		/**
		 * Rewinds to where the last nextNode call began, so the same node is scanned again.
		 */
		public void unscan()
		{
			pos = lastNodePos;
			if (lastNodeType == 17) {
				inDocType = false;
			}
		}
		
		
		// Basics:
		private char next()
		{
			if (pos == end) {
				return EOC;
			}
			return s.charAt(pos++);
		}
		
		private void back()
		{
			if (pos > beg) {
				--pos;
			}
		}

		private boolean skipNext(char c)
		{
			int p = pos;
			while (p < end) {
				char c2 = s.charAt(p);
				if (c2 == c) {
					++pos;
					return true;
				} else if (!XMLCharacter.isWhitespace(c2)) {
					break;
				}
				++p;
				++pos;
			}
			return false;
		}

		
		private char peek()
		{
			if (pos+1 >= end) {
				return EOC;
			}
			return s.charAt(pos+1);
		}
		
		/**
		 * True only if all of str fits before end and matches. With one character left, peek("--")
		 * is false.
		 */
		private boolean peek(String str)
		{
			int k = 0;	// character counter
			int sl = str.length();
			for (int p = pos; p < end && k < sl; ++p, ++k) {
				if (s.charAt(p) != str.charAt(k)) {
					return false;
				}
			}
			if (k == sl) {
				return true;
			}
			return false;
		}
		
		private boolean peekIgnoreCase(String str)
		{
			int k = 0;	// character counter
			int sl = str.length();
			for (int p = pos; p < end && k < sl; ++p, ++k) {
				char c1 = s.charAt(p);
				char c2 = str.charAt(k);
				// Both case folds must agree, so "XML" and "Xml" match "xml".
				if (Character.toLowerCase(c1) != Character.toLowerCase(c2)
					|| Character.toUpperCase(c1) != Character.toUpperCase(c2))
				{
					return false;
				}
			}
			if (k == sl) {
				return true;
			}
			return false;
		}
		
		/**
		 * Clamped so pos never passes end.
		 */
		private void skip(String s)
		{
			pos = Math.min(end, pos + s.length());
		}
		
		private void scanPast(String s)
		{
			scanTo(s);

			skip(s);
		}

		private void scanTo(String str)
		{
			char c = str.charAt(0);
			int sl = str.length();
			for (int p = pos; p < end; ++p) {
				if (s.charAt(p) == c) {
					int le = p + sl;
					int q = p + 1;
					int k = 1;
					while (q < end && q < le && s.charAt(q) == str.charAt(k)) {
						++q;
						++k;
					}
					
					if (q == le) {
						pos = p;
						return;
					}
					
				}
			}
		}	
	
		
		private int scanDoctypeStart()
		{
			int retval = -1;

			while (pos < end) {
				char c = next();

				if (c != '\'' && c != '\"') {
					if (c == '>' || c == '<') {
						retval = 7;		// DOCTYPE without internal subset
						if (c == '<') {
							back();
						}
						break;
					}
					else if (c == '[') {
						retval = 17;	// DOCTYPE with internal subset
						break;
					}
				}
				else {
					scanValue(c, true);
				}
			}
			
			return retval;
		}
		
		/**
		 * A '<' stops the scan unconsumed, so an unclosed quote cannot run into the next tag.
		 * incldelim decides whether the closing quote is consumed.
		 */
		private void scanValue(char delimiter, boolean incldelim)
		{
			while (pos < end) {
				char c2 = next();
				if (c2 == '<') {
					--pos;
					break;
				}
				else if (c2 == delimiter) {
					if (!incldelim) {
						--pos;
					}
					break;
				}
			}
		}
		
		private int scanElementStart()
		{
			int retval = -1;
			
			boolean lastWasSlash = false;

			while (pos < end) {
				char c = next();

				// Quoted values are skipped whole, so a '>' inside an attribute value does not end
				// the tag.
				if (c == '\'' || c == '\"') {
					scanValue(c, true);
				}
				else if (c == '>' || c == '<') {
					// A '/' followed only by whitespace before '>' marks an empty element. '<'
					// also ends the tag but is left for the next node.
					if (lastWasSlash) {
						retval = 3;		// empty element
					}
					else {
						retval = 2;		// element start
					}
					if (c == '<') {
						back();
					}
					break;
				}
				else if (c == '/') {
					lastWasSlash = true;
				}
				else if (!XMLCharacter.isWhitespace(c)) {
					lastWasSlash = false;
				}
			}
			
			return retval;
		}
		
		private void scanEntityReference()
		{
			while (pos < end) {
				char c = s.charAt(pos);
				// The ';' is left unconsumed.
				if (c == ';') {
					break;
				}
				else if (!XMLCharacter.isIDPart(c)) {
					break;
				}
				++pos;
			}
		}
		
		String s;			// source
		private int beg;	// beginning position
		int pos;			// position
		private int end;	// end position
								
		int lastNodePos;
		int lastNodeType;
		
		private boolean inDocType;
		private boolean treatEntitiesAsText;

		private static final char EOC = (char)-1;	// Code returned by peek( ) and next() when there are no more chars
	}
	

}
