package com.ralnonor.xmleditor.xmltree;

import com.ralnonor.xml.Util;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.parsers.TagParser;
import com.ralnonor.xml.schema.QName;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.DocumentWrapper;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.IXMLNode;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedPosition;

/**
* XMLNode is a typed region of a document that is linked into
* a tree of XMLNodes, which is used by the outline and content
* assist.
*/

public class XMLNode extends TypedPosition implements ITypedRegion, IXMLNode
{
	protected static int uniqueValue = 0;
	public XMLNode parent;			// The containing node
	public XMLNode firstChild;
	public XMLNode lastChild;
	public XMLNode nextSibling;
	public XMLNode next;			// Next node in node list
	protected IAbstractDocument document;
	public boolean	added		= true;
	public boolean	modified	= false;
	/**
	 * Each node takes the next value of the shared counter, so hash codes follow creation order
	 * rather than position or content.
	 */
	protected int	hash = uniqueValue++;	// Return this from hashCode()
	protected Namespace chain;		// namespace chain from where I am up to the root
	protected List	attlist;
	protected List	attoffs;
	private String[]attarray;
	/**
	 * One prefix-to-URI binding in a singly linked chain; several nodes can share the same tail of
	 * the chain.
	 */
	public static class Namespace {
		public String prefix;
		public String uri;
		public Namespace next;
		Namespace(String p, String u, Namespace n) {
			prefix = p; uri = u; next = n;
		}
	}

	/**
	* Used as the tail of the namespace chain.
	*/

	private static final Namespace TAIL = new Namespace("xml", "http://www.w3.org/XML/1998/namespace", null);
	private static final String XMLNS = "xmlns";
	/**
	 * 5; the character at this index tells "xmlns" (default namespace) apart from "xmlns:p" and
	 * from other names starting with "xmlns".
	 */
	private static final int XMLNS_LEN = "xmlns".length();
	/**
	 * Most whitespace separated tokens the outline name takes from an attribute value or text.
	 */
	private static final int TOKENS = 3;
	/**
	 * Character budget for what follows the name in an outline name.
	 */
	private static final int TOKENS_LEN = 30;


	/**
	 * Create a node from an IDocument. This is so that normal behaviour
	 * for IDocument is supported.
	 */

	public XMLNode(int off, int len, String type, IDocument doc)
	{
		super(off, len, type);

		setDocument(new DocumentWrapper(doc));
	}

	public XMLNode(int off, int len, String type, IAbstractDocument doc) {
		super(off, len, type);
		setDocument(doc);
	}


	/**
	 * No document is set here, so setDocument must be called before anything that reads contents.
	 */
	public XMLNode(ITypedRegion tr) {
		super(tr);
	}



	public void setDocument(IAbstractDocument doc)
	{
		document = doc;
	}

	public IAbstractDocument getDocument()
	{
		return document;
	}


	/**
	 * Start tags and doctype starts reach up to the offset where the next sibling starts, or to
	 * the end of the document for the last sibling; other nodes cover only their own length.
	 */
	public int getRange() 
	{
		int range = getLength();
		String type = getType();
		// Types are compared by identity, so they must be the same interned instances as these
		// literals.
		if (type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmldoctypestart") {
			if (nextSibling != null) {
				range = ((XMLNode) nextSibling).getOffset() - getOffset();
			} else {
				range = document.getLength() - getOffset();
			}
		}
		else {
			range = getLength();
		}
		return range;
	}


	/**
	 * Returns the node's qname. Works with start tags and empty tags.
	 */

	public String getQName()
	{
		return getQName(document);
	}


	/**
	 * Returns the xml namespace bound to this node, or an empty string
	 * if it can't be found.
	 */

	public String getNamespace()
	{
		String prefix;
		String qName = getQName();
		int colon = qName.indexOf(':');
		prefix = "";
		// A colon at index 0 gives no prefix, so the default namespace is looked up.
		if (colon > 0) {
			prefix = qName.substring(0, colon);
		}
		return getNamespace(prefix);
	}


	/**
	 * Gets the prefix as defined for the given URI.
	 * The namespace chain is traversed for the first namespace attribute
	 * with the defined URI.
	 */
	

	public String getPrefix(String ns)
	{
		if (ns == null)
			return null;
		// Interned because chain entries are compared by identity below.
		ns = ns.intern();
		Namespace name;
		// The chain always ends in the built-in "xml" binding, so its URI always resolves to
		// "xml".
		for (name = getNamespaceChain(); name != null; name = name.next) {
			if (name.uri == ns)
				return name.prefix;
		}
		return null;
	}


	/**
	 * Gets the namespace URI for the given namespace prefix.
	 * The namespace chain is traversed for the first namespace attribute
	 * with the defined prefix.
	 */

	public String getNamespace(String prefix) 
	{
		// Prefixes in the chain are interned, so the lookup is by identity; a null prefix is not
		// accepted.
		prefix = prefix.intern();
		if (prefix == "xml")
			return "http://www.w3.org/XML/1998/namespace";
		Namespace name;
		for (name = getNamespaceChain(); name != null; name = name.next) {
			if (name.prefix == prefix)
				return name.uri;
		}
		// An unbound prefix gives "" rather than null.
		return "";
	}


	/**
	 * Returns the namespace chain for this node. The chain is a linked list
	 * of prefix and URI bindings. The most recently bound namespaces
	 * come first and the "xml" namespace is last.
	 * <p>
	 * The construction of the namespace chain is done in a lazy fashion.
	 */

	public Namespace getNamespaceChain() 
	{
		recalcNamespaceChain();
		return chain;
	}


	/**
	 * Calculates the namespace chain only if it is missing or
	 * the parent's chain has been recalculated.
	 */

	private boolean recalcNamespaceChain() {
		boolean parentChanged = false;
		// Parents are brought up to date first, so a rebuilt ancestor forces this node to rebuild
		// on top of it. Once every node on the path has a chain, nothing here rebuilds it again; a
		// rebuild needs chain to be null on this node or an ancestor.
		if ((parent != null && parent.recalcNamespaceChain()) || chain == null) {
			calcNamespaceChain();
			parentChanged = true;
		}
		return parentChanged;
	}


	/**
	 * Builds the namespace chain from this node's xmlns attributes
	 * on top of the parent's chain.
	 */

	private void calcNamespaceChain() {

		// recalcNamespaceChain has already filled the parent's chain, so it is not null here.
		XMLNode.Namespace namespace = parent != null ? parent.chain : TAIL;
		String attrName;
		String internedValue;
		String attrValue;

		Iterator i = getAttributeList().iterator();
		// The attribute list alternates name and value; a trailing name without a value is
		// ignored.
		while(true) {
			if (!i.hasNext())
				break;
			attrName = (String) i.next();
			if (!i.hasNext())
				break;
			attrValue = (String) i.next();
			// A valueless attribute binds its own name as the URI, matching getAttributes.
			internedValue = (attrValue != null ? attrValue : attrName).intern();

			if (attrName.startsWith(XMLNS)) {
				// default namespace
				if (attrName.length() == XMLNS_LEN) {
					String internedPrefix = "";
					namespace = new Namespace(internedPrefix, internedValue, namespace);
				} 
				else {
					// check for ':'
					if (attrName.charAt(XMLNS_LEN) ==  ':') {
						// For "xmlns:p" the prefix is everything after index 6, here "p".
						String internedPrefix = attrName.substring(XMLNS_LEN + 1).intern();
						namespace = new Namespace(internedPrefix, internedValue, namespace);
					}
				}
			}
		}
		// Bindings are pushed on the front, so a later xmlns attribute on the same element hides
		// an earlier one with the same prefix, and this element's bindings hide the parent's.
		chain = namespace;
	}


	/**
	 * Gets the local name of this node.
	 */

	public String getLocalname() 
	{
		String localName;
		String qName = getQName();
		int colon = qName.indexOf(':');
		if (colon >= 0) {
			localName = qName.substring(colon + 1);
		} else
			localName = qName;
		return localName;
	}


	/**
	 * Gets the element name as "{namespace}localname".
	 * No namespace is signified by an empty "{}".
	 */

	public String getSquirrlyName() 
	{
		String qName = getQName();		// qualified name
		String prefix = "";				// xml namespace prefix
		String ns;						// namespace
		String localName = qName;		// local name

		int colon = qName.indexOf(':');
		if (colon >= 0) {
			prefix = qName.substring(0, colon);
			localName = qName.substring(colon + 1);
		}

		ns = getNamespace(prefix);
		if (ns == null)
			return qName;
		else {
			StringBuffer b = new StringBuffer();
			b.append('{');
			b.append(ns);
			b.append('}');
			b.append(localName);
			return b.toString();
		}
	}


	/**
	 * Gets the QName object.
	 */

	public QName getQName(QName qname)
	{
		return getQName(getQName(), qname);
	}


	/**
	 * Sets the value of the parsed QName into the object provided.
	 * If null, then one is supplied.
	 * @param qName A QName without any surrounding whitespace
	 * @param qname The object to fill in, or null
	 * @return The supplied QName or a new one if null was supplied
	 */

	public QName getQName(String qName, QName qname) {
		// Callers may reuse a QName object to avoid allocation; its localname and namespace fields
		// are always overwritten.
		if (qname == null) {
			qname = new QName();
		}

		String prefix = "";
		qname.localname = qName;

		// split out prefix
		int colon = qName.indexOf(':');
		if (colon >= 0) {
			prefix = qName.substring(0, colon);
			qname.localname = qName.substring(colon + 1);
		}

		// work out namespace
		qname.namespace = getNamespace(prefix);

		return qname;
	}


	/**
	 * Gets the name for the outline tree.
	 */

	public String getOutlineName() 
	{
		return getOutlineName(document);
	}


	/**
	 * Sometimes its easier to clarify the name of the
	 * node when it is put in an exception stack.
	 */

	public String toString() 
	{
		return getOutlineName(document);
	}

	
	/**
	 * Gets the start tag for this element.
	 * This doesn't include attributes
	 */

	public String getTagStart() 
	{
		// Lengths passed to getTagNameRegion skip the opening characters: 1 for "<", 2 for "</" or
		// "<?".
		switch(XMLConstants.getIntType(getType())) {
			case 0: return "<!--";
			case 1: return "<";
			case 2: case 3:
				return "<" + get(getTagNameRegion(1));
			case 4:
				return "</" + get(getTagNameRegion(2));
			case 5: return "<![CDATA[";
			case 6: return "<?xml";
			case 7: case 17: return "<!DOCTYPE";
			case 8:
				return "<?" + get(getTagNameRegion(2));
			case 9: return get(new Region(offset, 2));
			// Three characters, the "<%@" opener of this node type.
			case 10: return get(new Region(offset, 3));
			case 11: return getContents();
			case 12: return "<!ENTITY";
			case 13: return "<!ENTITY";
			case 14: return "<!ELEMENT";
			case 15: return "<!ATTLIST";
			case 16: return "<[[";
			case 18: return get(new Region(offset, 1));
			case 19: return "<!NOTATION";
			case 20: case 21: return getContents();
		}
		// A type that XMLConstants maps outside 0..21 is rejected.
		throw new IllegalStateException("Node type " + getType() + " not handled");
	}


	/**
	 * Gets the end tag for this element
	 */

	public String getTagEnd() 
	{
		switch(XMLConstants.getIntType(getType())) {
			case 0: return "-->";
			case 1:
			case 11:
			case 16: return "";
			case 2:
			case 4:
			case 7:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19: return ">";
			case 3: return "/>";
			case 5: return "]]>";
			case 6: return "?>";
			case 8: return "?>";
			case 9:
			case 10: return "%>";
			// A doctype start ends at the "[" that opens its internal subset; type 18 closes it
			// with "]>", whose "]" is its tag start.
			case 17: return "[";
			case 20:
			case 21: return "";
		}
		throw new IllegalStateException("Node type " + getType() + " not handled");
	}


	private String get(IRegion r) {
		try {
			// A bad location is logged and "" is returned, so callers never see the exception.
			return document.get(r.getOffset(), r.getLength());
		}
		catch(BadLocationException e) {
			XMLPlugin.log(e);
		}
		return "";
	}


	/**
	 * Finds a region within this region that can be used to highlight.
	 * For example, if the contents of a region is "<foo>blap</foo>"
	 * then the highlight region would be "foo".
	 */

	public IRegion getHighlightRegion() {
		switch(XMLConstants.getIntType(getType())) {
			case 0: return new Region(offset, "<!--".length());
			case 1: return new Region(offset, 1);
			case 2:
			case 3: return getTagNameRegion(1);
			case 4:
			case 8: return getTagNameRegion(2);
			case 5: return new Region(offset, "<![CDATA[".length());
			// Skips "<?" so only "xml" is highlighted.
			case 6: return new Region(offset + 2, "xml".length());
			case 7:
			case 17: return new Region(offset, "<!DOCTYPE".length());
			case 9: return new Region(offset, 2);
			case 10: return new Region(offset, 3);
			case 11: return new Region(offset, length);
			case 12: return getSTagRegion("<!ENTITY".length());
			case 13: return getEntityDeclRegion();
			case 14: return getSTagRegion("<!ELEMENT".length());
			case 15: return getSTagRegion("<!ATTLIST".length());
			case 16: return new Region(offset, "<[[".length());
			case 18: return new Region(offset, 1);
			case 19: return new Region(offset, "<!NOTATION".length());
			case 20:
			// Drops the leading '&' or '%' and the trailing ';': "&amp;" at offset 10 gives offset
			// 11, length 3.
			case 21: return new Region(offset + 1, getLength() - 2);
		}
		throw new IllegalStateException("Node type " + getType() + " not handled");
	}


	/**
	 * Finds the <!ENTITY % name> region.
	 */

	private IRegion getEntityDeclRegion() 
	{
		String contents = getContents();
		int pos;

		// Scanning starts right after the 8 characters of "<!ENTITY".
		pos = "<!ENTITY".length();

		int len = contents.length();
		char ch = '\0';
		for(; pos < len; pos++) {
			ch = contents.charAt(pos);
			// skip whitespace
			if (!XMLCharacter.isWhitespace(ch))
				break;
		}

		// Only the "%" form gets a name region; other declarations and an empty name fall back to
		// the keyword.
		if ((pos < len) && (ch == '%')) {
			pos++;
			for(; pos < len; pos++) {
				ch = contents.charAt(pos);
				// skip whitespace
				if (!XMLCharacter.isWhitespace(ch))
					break;
			}
			if (pos < len) {
				String name = getTagName(contents, pos);
				return new Region(offset + pos, name.length());
			}
		}
		return new Region(offset, "<!ENTITY".length());
	}


	/**
	 * Finds a region based on an offset past the 
	 * tag.
	 */

	private IRegion getSTagRegion(int pos) 
	{
		String contents = getContents();
		int len = contents.length();

		for(; pos < len; pos++) {
			if (!XMLCharacter.isWhitespace(contents.charAt(pos))) {
				String name = getTagName(contents, pos);
				return new Region(offset + pos, name.length());
			}
		}
		return new Region(0, pos);
	}

	
	/**
	 * Finds a tag name region based on an offset past the 
	 * tag.
	 */

	private IRegion getTagNameRegion(int pos) {
		// An empty name yields a zero-length region just past the opening characters.
		String name = getTagName(getContents(), pos);
		return new Region(offset + pos, name.length());
	}



	/**
	 * Gets the qualified name of the element represented by
	 * the subclassing node. If this node is based on a tag, and
	 * it is empty, the leading '/' will be stripped off.
	 */

	public String getQName(IAbstractDocument doc) 
	{
		switch(XMLConstants.getIntType(getType())) {
			case 0:						// comment
			case 1:						// tag
			case 9:						// ESTag - <%c ... %>
			case 11:					// text
			case 16:					// CONDINCLUDESTART
			case 18:					// DOCTYPEEND - ]>
			case 19:					// NOTATIONDECL
				return "";
			case 2:				// STAG - <b ...>
			case 3:				// empty tag - <b ... />
				return getTagName(doc, 1);
			case 4:				// ETAG - </b>
			case 8:				// PI - <?foo vers="..."?>
				return getTagName(doc, 2);
			case 5:		// CDATA
				return "CDATA";
			case 6:		// xml declaration
				return "xml";
			case 7:		// DOCTYPE
			case 17:
				return getSTagName(doc, "<!DOCTYPE".length());
			case 10:	// ESXTND - <%@ ... %>
				return getTagName(doc, 3);
			case 12:	// ENTITYDECL - <!ENTITY name blap>
				return getSTagName(doc, "<!ENTITY".length());
			case 13:	// ENTITYDECL - <!ENTITY % name blap>
				return getEntityDeclName(doc);
			case 14:	// ELEMENTDECL
				return getSTagName(doc, "<!ELEMENT".length());
			case 15:	// ATTLISTDECL
				return getSTagName(doc, "<!ATTLIST".length());
			case 20:	// GEntity - &foo;
			case 21:	// PEntity - %foo;
				return getEntityName(doc);
		}
		throw new IllegalStateException("Node type " + getType() + " not handled");
	}


	/**
	 * Gets the outline name of this node
	 */

	public String getOutlineName(IAbstractDocument doc) 
	{
		switch(XMLConstants.getIntType(getType())) {
			case 0:						// comment
			case 1:						// tag
			case 9:						// ESTag - <%c ... %>
			case 11:					// text
			case 18:					// DOCTYPEEND
			case 19:					// NOTATION
			case 16:					// INCLIST
				return "";
			case 2:				// STAG - <b ...>
			case 3:				// empty tag - <b ... />
				return getOutlineName(doc, 1);
			case 4:				// ETAG - </b>
			case 8:				// PI - <?foo vers="..."?>
				return getTagName(doc, 2);
			case 5:		// CDATA
				return "CDATA";
			case 6:		// xml declaration
				return "xml";
			case 7:		// DOCTYPE
			case 17:
				return getSTagName(doc, "<!DOCTYPE".length());
			case 10:	// ESXTND - <%@ ... %>
				return getTagName(doc, 3);
			case 12:	// ENTITYDECL - <!ENTITY name blap>
				return getSTagName(doc, "<!ENTITY".length());
			case 13:	// ENTITYDECL - <!ENTITY % name blap>
				return getEntityDeclName(doc);
			case 14:	// ELEMENTDECL
				return getSTagName(doc, "<!ELEMENT".length());
			case 15:	// ATTLISTDECL
				return getSTagName(doc, "<!ATTLIST".length());
			case 20:	// GEntity - &foo;
			case 21:	// PEntity - %foo;
				return getEntityName(doc);
		}
		throw new IllegalStateException("Node type " + getType() + " not handled");
	}


	/**
	 * Gets the name part of a start tag. There can be
	 * a white space between the tag name and the opening
	 * tag character.
	 */

	private String getSTagName(IAbstractDocument doc, int p) 
	{
		return getSTagName(getContents(doc), p);
	}

	private String getSTagName(String contents, int p) 
	{
		int len = contents.length();
		char ch;
		for(; p < len; p++) {
			ch = contents.charAt(p);
			if (!XMLCharacter.isWhitespace(ch))
				break;
		}
		return getTagName(contents, p);
	}

	private String getTagName(IAbstractDocument doc, int p) 
	{
		return getTagName(getContents(doc), p);
	}

	private String getTagName(String contents, int osize) 
	{
		char ch;
		StringBuffer t;
		int size = contents.length();
		// name
		t = new StringBuffer();
		// Returns "" when the character at osize is not a name start or is past the end; otherwise
		// stops at the first non-name character.
		if ((osize < size)
			&& (XMLCharacter.isIDStart(ch = contents.charAt(osize)))) {
			t.append(ch);
			while (++osize < size
				&& (XMLCharacter.isIDPart(ch = contents.charAt(osize)))) {
				t.append(ch);
			}
		}
		return t.toString();
	}

	/**
	 * Get the name and the first few tokens of the first attribute
	 * value or of the text. For example given:
	 * <code>
	 * <base attr1="yip">
	 * </code>
	 * the result might be "base yip".
	 * See XMLEditor.getAttrOutline() and XMLEditor.getTextOutline().
	 */

	private String getOutlineName(IAbstractDocument doc, int p) 
	{
		return getOutlineName(getContents(doc), p);
	}

	/**
	 * Builds "name" plus, when enabled, tokens from the first attribute's quoted value, or failing
	 * that tokens from text and CDATA children.
	 */
	private String getOutlineName(String contents, int osize) {
		char ch = 0;
		char ech = 0;
		int size = contents.length();
		StringBuffer t;

		t = new StringBuffer();
		if (osize < size && (XMLCharacter.isIDStart(ch = contents.charAt(osize)))) {
			t.append(ch);
			while (++osize < size
				&& (XMLCharacter.isIDPart(ch = contents.charAt(osize)))) {
				t.append(ch);
			}
		}
		// Length of the bare name; later checks compare against it to see what, if anything, was
		// appended.
		int baselen = t.length();

		// do attributes outline
		if (XMLEditor.getAttrOutline()) {
			// Skip whitespace
			while (osize < size && XMLCharacter.isWhitespace(ch = contents.charAt(osize))) {
				++osize;
			}
			// mark beginning of attribute name
			if (osize < size && (XMLCharacter.isIDStart(ch))) {
				++osize;
				// read to end of attr name
				while (osize < size && (XMLCharacter.isIDPart(ch = contents.charAt(osize)))) {
					++osize;
				}
				// whitespace..
				while (osize < size && (XMLCharacter.isWhitespace(ch = contents.charAt(osize)))) {
					++osize;
				}
				// check for equals
				if (osize < size && (ch == '=')) {
					++osize;
					// whitespace
					while (osize < size && (XMLCharacter.isWhitespace(ch = contents.charAt(osize)))) {
						++osize;
					}
					// start of value
					if (osize < size && (ch == '\'' || ch == '"')) {
						ech = ch;
						++osize;
						// Separator; if no token follows, the check below removes it again.
						t.append(' ');
						StringBuffer value = new StringBuffer();
						// read to end of attr value
						while (osize < size && (ch = contents.charAt(osize)) != ech) {
							value.append(ch);
							++osize;
						}
						// a series of whitespace separated tokens
						// may follow
						getTokens(value.toString(), 0, 0, t);
						// Budget counts only what follows the name.
						if (t.length()-baselen > TOKENS_LEN) {		// that's long enough
							truncate(t, TOKENS_LEN);
						}
						// Only the separator was appended, so the value was empty or all
						// whitespace; this also lets the text outline run.
						if (t.length() == baselen + 1) {
							// there was no explicit attribute value
							t.setLength(baselen);
						}
					}
				}
			}
		}

		// do text and CDATA outline (if no attribute value was used)
		if (t.length() == baselen && XMLEditor.getTextOutline()) {
			// osize now counts tokens across all text and CDATA children together.
			osize = 0;
			t.append(' ');
			XMLNode node = getFirstChild();
			String type;
			while (node != null) {
				type = node.getType();
				if (type == "com.ralnonor.xmltext") {
					contents = node.getContents();
					osize = getTokens(contents, 0, osize, t);
				}
				else if (type == "com.ralnonor.xmlcdata") {
					contents = node.getContents();
					// Tokens are taken between the 9-character "<![CDATA[" and a closing "]]>"; an
					// unterminated section keeps its tail.
					int start = "<![CDATA[".length();
					int cend = contents.length();
					if (contents.endsWith("]]>")) {
						cend -= "]]>".length();
					}
					osize = getTokens(contents, start, cend, osize, t);
				}
				if (t.length()-baselen > TOKENS_LEN) {
					truncate(t, TOKENS_LEN);
					break;
				}
				// Three tokens collected; later children are not read.
				if (osize == TOKENS) {
					// finished with tokens
					break;
				}
				node = (XMLNode) node.getNextSibling();
			}
			if (t.length() == baselen + 1) {
				// there was no text
				t.setLength(baselen);
			}
		}
		return t.toString();
	}

	private void truncate(StringBuffer t, int len) {
		// Cuts the whole buffer to 27 characters, drops trailing spaces, then appends "...",
		// giving at most 30 characters.
		t.setLength(len - 3);
		int l = t.length();
		while (l > 0 && t.charAt(l - 1) == ' ') {
			--l;
			t.setLength(l);
		}
		t.append("...");
	}


	private int getTokens(String contents, int pos, int osize, StringBuffer t) {
		return getTokens(contents, pos, contents.length(), osize, t);
	}


	// read the next tokens
	private int getTokens(String contents, int pos, int len, int osize, StringBuffer t) {
		int size = len;
		char ch;
		// osize is the running token count passed in and returned, so several calls share the
		// TOKENS limit.
		while (pos < size && osize < TOKENS) {
			while (pos < size && XMLCharacter.isWhitespace(ch = contents.charAt(pos))) {
				++pos;
			}
			// marker for between tokens
			if (pos < size)							// not end
				t.append(' ');
			while (pos < size && !XMLCharacter.isWhitespace(ch = contents.charAt(pos))) {
				t.append(contents.charAt(pos));
				++pos;
			}
			// A remainder of only whitespace still counts as a token.
			++osize;		// count number of whitespace separated tokens
		}
		return osize;
}


	private String getEntityDeclName(IAbstractDocument doc) 
	{
		int size;
		String contents = getContents(doc);
		int pos = "<!ENTITY".length();
		char ch = 0;

		// skip whitespace
		for(size = contents.length(); pos < size; pos++) { 
			ch = contents.charAt(pos);
			if (!XMLCharacter.isWhitespace(ch))
				break;
		}
		// parameter entity decl
		if (ch == '%') {
			// pos + 1 skips the '%'; getSTagName skips any whitespace after it.
			String name = getSTagName(contents, pos + 1);
			return name;
		}
		// general entity name
		String name = getTagName(contents, pos);
		return name;
	}

	private String getEntityName(IAbstractDocument doc) {
		String contents = getContents(doc);
		// Starts at 1 to skip the leading '&' or '%' and stops at ';' or the end: "&amp;" gives
		// "amp".
		StringBuffer t = new StringBuffer();
		int size = contents.length();
		char ch;
		// stop on a semi-colon
		for (int osize = 1; osize < size
			&& (ch =
				contents.charAt(osize))
				!= ';';
			++osize) {
			t.append(ch);
		}
		return t.toString();
	}


	/**
	 * Returns the text of this node in the given document
	 */

	private String getContents(IAbstractDocument doc)
	{
		try {
			return doc.get(getOffset(), getLength());
		}
		catch(BadLocationException e) {
			XMLPlugin.log(e);
		}
		return "";
	}

	public String getContents()
	{
		return getContents(document);
	}


	/**
	 * Nodes are only equal to themselves.
	 */

	public boolean equals(Object obj)
	{
		// Identity only, matching the per-node hashCode, so two nodes over the same text are
		// distinct map keys.
		if (obj == this) {
			return true;
		}
		return false;
	}


	/**
	 * See equals().
	 */

	public int hashCode()
	{
		return getUniqueId();
	}


	public int getUniqueId()
	{
		return hash;
	}


	/**
	 * Gets map of attributes. The map contains String
	 * keys and String values.
	 */

	public Map getAttributes() 
	{
		Iterator i;
		HashMap attrmap;
		String attrName;
		String attrValue;
		attrmap = new HashMap();
		// Pairs of name and value; a valueless attribute maps to its own name, a duplicate name
		// keeps the last value, and a trailing name without a value is dropped.
		for (i = getAttributeList().iterator(); i.hasNext(); ) {
			attrName = (String) i.next();
			if (!i.hasNext())
				break;
			attrValue = (String) i.next();
			if (attrValue == null)
				attrmap.put(attrName, attrName);
			else
				attrmap.put(attrName, attrValue);
		}
		return attrmap;
	}

	public List getAttributeList() 
	{
		// attoffs is filled in the same parse, one Integer per name/value pair, so the two lists
		// stay in step.
		if (attlist == null) {
			String contents = getContents(document);
			attoffs = new LinkedList();
			char [] p = contents.toCharArray();
			attlist = TagParser.getAttributeList(p, 0, p.length, attoffs);
		}
		return attlist;
	}

	public String[] getAttributeArray() 
	{
		if (attarray == null) {
			char [] p = getContents(document).toCharArray();
			attarray = TagParser.getAttributeArray(p, 0, p.length);
		}
		return attarray;
	}

	public String getAttributeValue(String attrName)
	{
		String name;
		String value;
		for (Iterator i = getAttributeList().iterator(); i.hasNext(); ) {
			name = (String) i.next();
			value = (String) i.next();
			if (attrName.equals(name)) {
				if (value == null)
					return attrName;
				else
					return value;
			}
		}
		return null;
	}

	public List getAttributeOffsets() {
		if (attoffs == null) {
			String contents = getContents(document);
			attoffs = new LinkedList();
			char [] p = contents.toCharArray();
			// Also replaces attlist so the names match these offsets.
			attlist = TagParser.getAttributeList(p, 0, p.length, attoffs);
		}
		return attoffs;
	}


	public int getAttributeOffset(String attrName) {
		String name;
		List offs = getAttributeOffsets();
		List list = getAttributeList();
		Iterator i = list.iterator();
		Iterator oi = offs.iterator();
		while(true) {
			if (!i.hasNext())
				break;
			name = (String) i.next();
			i.next();
			// Offsets advance in step with each name/value pair; the first matching name wins and
			// -1 means absent.
			Integer offset = (Integer)oi.next();
			if (attrName.equals(name)) {
				return offset.intValue();
			}
		}
		return -1;
	}

	public AttributeData[] getAttributeData() {
		// The outer loop runs once, or twice if the cached attributes disagree with the text.
		int count = 0; int len = 1;
		List result = new LinkedList();
		while (count++ < len) {
			List offs = getAttributeOffsets();
			List list = getAttributeList();
			Iterator i = list.iterator();
			Iterator oi = offs.iterator();
			String attrValue;
			String attrName;
			String contents = getContents();
			while (i.hasNext()) {
				attrName = (String) i.next();
				attrValue = (String) i.next();
				Integer offset = (Integer) oi.next();
				AttributeData entry = new AttributeData();
				entry.name = attrName;
				entry.value = attrValue;
				entry.nameBeg = offset.intValue();
				entry.nameEnd = entry.nameBeg + attrName.length();
				// find equals if it is there - may not be or spaces
				// can be before the equals..
				int pos = entry.nameEnd;
				int max = contents.length();
				while (pos < max && XMLCharacter.isWhitespace(contents.charAt(pos))) {
					++pos;
				}
				// With no quoted value, both quote positions point at the first non-space after
				// the name.
				entry.quoteEnd = pos;		// will be before quote if it follows
				entry.quoteBeg = pos;
				if (pos < max && contents.charAt(pos) == '=') {
					entry.equalOffset = pos;
					++pos;
					while (pos < max && XMLCharacter.isWhitespace(contents.charAt(pos))) {
						++pos;
					}
					if (pos < max) {
						char quote = contents.charAt(pos);
						if (quote == '\'' || quote == '"') {
							entry.quoteBeg = pos;
							++pos;
							while (pos < max && contents.charAt(pos) != quote) {
								++pos;
							}
							++pos;
							// One past the closing quote; for a="abc" with quoteBeg 2, quoteEnd is
							// 7 and 7 - 2 - 2 = 3 matches "abc".
							entry.quoteEnd = pos;
							// sanity checking
							if (attrValue.length() != entry.quoteEnd - entry.quoteBeg - 2) {
								// offsets don't match the contents: drop the cached
								// attributes and calculate them once more
								attoffs = null;
								attlist = null;
								attarray = null;
								result = new LinkedList();
								// Only the first mismatch earns a second pass; a mismatch on that
								// pass returns an empty array.
								if (count == 1)
									len = 2;
								break;
							}
						}
					}
				}
				result.add(entry);
			}
		}
		return (AttributeData[]) result.toArray(new AttributeData[result.size()]);
	}

	private AttributeData[] calcDataFromScratch() {
		List result = new LinkedList();
		getContents();
		
		return null;
	}


	public AttributeData getAttributeData(String attrName) {
		AttributeData entry = null;
		String attrValue;
		String name;

		List offs = getAttributeOffsets();
		List list = getAttributeList();
		Iterator i = list.iterator();
		Iterator oi = offs.iterator();
		while(true) {
			if (!i.hasNext())
				break;
			name = (String) i.next();
			attrValue = (String) i.next();
			Integer offset = (Integer) oi.next();
			// Returns null when no attribute has this name; quoteBeg and quoteEnd stay -1 without
			// a quote, and quoteEnd stays -1 when the closing quote is missing.
			if (!attrName.equals(name))
				continue;
			entry = new AttributeData();
			entry.name = name;
			entry.value = attrValue;
			entry.nameBeg = offset.intValue();
			entry.nameEnd = entry.nameBeg + attrName.length();
			String contents = getContents();
			int pos = entry.nameEnd;
			int max = contents.length();
			while (pos < max && XMLCharacter.isWhitespace(contents.charAt(pos))) {
				++pos;
			}
			if (pos ==  max || contents.charAt(pos) != '=')
				return entry;
			entry.equalOffset = pos;
			++pos;
			while (pos < max && XMLCharacter.isWhitespace(contents.charAt(pos))) {
				++pos;
			}

			if (pos == max)
				return entry;
			char quote = contents.charAt(pos);
			if (quote == '\'' || quote == '"') {
				entry.quoteBeg = pos;
				++pos;
				while (pos < max && contents.charAt(pos) != quote) {
					++pos;
				}
				if (pos != max) {
					pos++;
					entry.quoteEnd = pos;
				}
			}
			return entry;
		}
		return entry;
	}


	public AttributeData findAttributeValue(int offset) {
		AttributeData entry = null;
		String attrValue;
		String attrName;

		List list = getAttributeList();
		Iterator i = list.iterator();
		int currOffset = -1;
		int count = -1;
		// Finds the last attribute whose name starts at or before offset; count stays -1 and null
		// is returned when none does.
		for (Integer o : (List<Integer>) getAttributeOffsets()) {
			if (o.intValue() > offset)
				break;
			currOffset = o.intValue(); 
			++count;
		}
		for (int x = 0; x <= count; x++) {
			attrName = (String) i.next();
			attrValue = (String) i.next();
			if (x == count) {
				entry = new AttributeData();
				entry.name = attrName;
				entry.value = attrValue;
				entry.nameBeg = currOffset;
				entry.nameEnd = entry.nameBeg + entry.name.length();
				String contents = getContents();
				int pos = entry.nameEnd;
				int max = contents.length();
				int next = Util.skipWhitespace(contents, pos, max);
				// An offset at or before the '=' position, or no '=', gives null.
				if (next >= offset || !Util.isChar('=', contents, next, max))
					break;
				entry.equalOffset = next;
				pos = next + 1;
				next =  Util.skipWhitespace(contents, pos, max);
				if (next < max) {
					char quote = contents.charAt(next);
					if (quote == '\'' || quote == '"') {
						entry.quoteBeg = next;
						// An unterminated quote gives null.
						next = Util.skipToChar(quote, contents, next + 1, max);
						if (next < max) {
							entry.quoteEnd = next + 1;
							// an entry is only returned for a complete quoted
							// value that Util.outRange accepts for the offset
							if (Util.outRange(offset, entry.quoteBeg, entry.quoteEnd))
								return entry;
						}
					}
				}
				return null;
			}
		}
		return null;
	}



	public static class AttributeData {
		public String name;
		public String value;
		public int nameBeg;
		public int nameEnd;
		/**
		 * -1 marks a part not found in the text.
		 */
		public int equalOffset = -1;
		public int quoteBeg = -1;
		public int quoteEnd = -1;
	}

	/**
	 * Highlight regions as a function over the node types.
	 */

	private class GetHighlightRegion extends XMLTypeFunction {
		GetHighlightRegion() {
		}

		public Region getRegion(String type) {
			return (Region) accept(type);
		}

		public Object acceptComment() {
			return new Region(XMLNode.this.offset, "<!--".length());
		}

		public Object acceptTag() {
			return new Region(XMLNode.this.offset, 1);
		}

		public Object acceptStartTag() {
			return XMLNode.this.getTagNameRegion(1);
		}

		public Object acceptEmptyTag() {
			return XMLNode.this.getTagNameRegion(1);
		}

		public Object acceptEndTag() {
			return XMLNode.this.getTagNameRegion(2);
		}

		public Object acceptCData() {
			return new Region(XMLNode.this.offset, "<![CDATA[".length());
		}

		public Object acceptXmlDecl() {
			return new Region(XMLNode.this.offset + 2, "xml".length());
		}

		public Object acceptDoctype() {
			return new Region(XMLNode.this.offset, "<!DOCTYPE".length());
		}

		public Object acceptPI() {
			return XMLNode.this.getTagNameRegion(2);
		}

		public Object acceptJasp() {
			return new Region(XMLNode.this.offset, 2);
		}

		public Object acceptJaspDecl() {
			return new Region(XMLNode.this.offset, 3);
		}

		public Object acceptText() {
			return new Region(XMLNode.this.offset, XMLNode.this.length);
		}

		public Object acceptGEntity() {
			return new Region(XMLNode.this.offset + 1, XMLNode.this.getLength() - 2);
		}

		public Object acceptPEntity() {
			return new Region(XMLNode.this.offset + 1, XMLNode.this.getLength() - 2);
		}

		public Object acceptElement() {
			return XMLNode.this.getSTagRegion("<!ELEMENT".length());
		}

		public Object acceptAttlist() {
			return XMLNode.this.getSTagRegion("<!ATTLIST".length());
		}

		public Object acceptInclude() {
			return new Region(XMLNode.this.offset, "<[[".length());
		}

		public Object acceptDoctypeStart() {
			return new Region(XMLNode.this.offset, "<!DOCTYPE".length());
		}

		public Object acceptDoctypeEnd() {
			return new Region(XMLNode.this.offset, 1);
		}

		public Object acceptNotation() {
			return new Region(XMLNode.this.offset, "<!NOTATION".length());
		}

		public Object acceptGEntityRef() {
			return new Region(XMLNode.this.offset + 1, XMLNode.this.getLength() - 2);
		}

		public Object acceptPEntityRef() {
			return new Region(XMLNode.this.offset + 1, XMLNode.this.getLength() - 2);
		}
	}

	public void dumpElements(String p) 
	{
		String type;
		XMLNode self = this;

		// Prints this node and its following siblings to standard output, indenting each child
		// level by two spaces.
		while(self != null) {
			type = self.getType();
			if (type == "com.ralnonor.xmlstarttag") {
				dumpElement(self, p);
				dumpChildren(self, p+"  ");
				System.out.println(p + "</" + self.getQName() + '>');
			}
			else if (type == "com.ralnonor.xmlemptytag") {
				dumpElement(self, p);
			}
			self = self.nextSibling;
		}
	}

	private void dumpChildren(XMLNode e, String p) 
	{
		XMLNode first = e.firstChild;
		if (first != null) {
			first.dumpElements(p);
		}
	}

	private void dumpElement(XMLNode e, String p) 
	{
		StringBuffer b = new StringBuffer();
		b.append(p).append('<').append(e.getQName());
		List attlist = e.getAttributeList();
		if (attlist.size() > 0) {
			String attrName;
			String attrValue;
			for (Iterator i = attlist.iterator(); i.hasNext(); ) {
				attrName = (String) i.next();
				if (!i.hasNext())
					break;
				attrValue = (String) i.next();
				b.append(' ').append(attrName).append("='").append(attrValue).append("'");
			}
		}
		// Decided by whether the node has children, not by its type.
		if (e.firstChild == null)			// empty
			b.append('/');
		b.append('>');
		System.out.println(b.toString());
	}


	public XMLNode getFirstChild() {
		return firstChild;
	}


	public IXMLNode firstChild() {
		return firstChild;
	}


	public XMLNode getFirstElementChild() {
		XMLNode result = getFirstChild();
		if (result != null)
			result = result.getSiblingElement();
		return result;
	}


	public XMLNode getLastChild() {
		return lastChild;
	}


	public XMLNode getNextSibling() {
		return nextSibling;
	}


	public IXMLNode nextSibling() {
		return nextSibling;
	}


	public XMLNode getNextElementSibling() {
		XMLNode result = getNextSibling();
		if (result != null)
			result = result.getSiblingElement();
		return result;
	}


	public XMLNode getPrevSibling() {
		XMLNode node = null;
		
		if (parent != null) {
			XMLNode n = parent.firstChild;
			// This node must be reachable from parent.firstChild through nextSibling; null is
			// returned for a first child or a node without a parent.
			while(n != this) {
				node = n;
				n = n.nextSibling;
			}
		}
		return node;
	}


	public XMLNode getParent() {
		return parent;
	}


	public XMLNode getSiblingElement() {
		XMLNode node = this;
		// Returns this node itself when it is an element.
		while (!(node == null || node.isElement())) {
			node = node.getNextSibling();
		}
		return node;
	}


	public boolean isElement() {
		String type = getType();
		if (type == "com.ralnonor.xmlstarttag" || type ==  "com.ralnonor.xmlemptytag")
			return true;
		return false;
	}

	public boolean isText() {
		if (getType() == "com.ralnonor.xmltext")
			return true;
		return false;
	}

	/**
	 * Gets the text contents of an element, from its text and CDATA children
	 */

	public String getTextContents() {
		// Only start tags have children to collect; empty tags and other types give "".
		if (getType() != "com.ralnonor.xmlstarttag")
			return "";
		XMLNode node = getFirstChild();
		StringBuffer b = new StringBuffer();
		while(node != null) {
			String type = node.getType();
			if (type == "com.ralnonor.xmltext") {
				b.append(node.getContents());
			}
			else if (type == "com.ralnonor.xmlcdata") {
				String cdata = node.getContents();
				int lg = cdata.length();
				int cdataStart = "<![CDATA[".length();
				int cdataEnd = cdata.endsWith("]]>") ?
					lg - "]]>".length() : lg;
				// Skips a section too short to hold content, such as "<![CDATA[]]>", where start
				// and end are both 9.
				if (cdataStart < cdataEnd)
					b.append(cdata.substring(cdataStart, cdataEnd));
			}
			node = (XMLNode) node.getNextSibling();
		}
		return b.toString();
	}

	/**
	 * Gets normalized contents of an element.
	 */
	public String getNormalizedTextContents() {
		return Util.normalizeWs(getTextContents());
	}

	/**
	 * Gets the whitespace normalized value of an attribute,
	 * or null if the attribute isn't present.
	 * @param name Attribute name
	 */

	public String getNormalizedAttributeValue(String name) {
		// null for a missing attribute is passed through rather than normalized.
		String s = getAttributeValue(name);
		return s == null ? null : Util.normalizeWs(s);
	}

}
