/*
 * Reformats a range of an XML editor's document by rebuilding its whitespace from the parsed node
 * tree. run hands the work to a Formatter and writes the result inside a compound change. oldrun
 * instead picks a span of whole nodes with newCalculateRange, rebuilds indentation, line breaks
 * and wrapped tokens in a buffer through formatSiblings, replaces the span and moves the selection
 * to follow the text. For each element, a cached format context decides whether its children are
 * copied verbatim (xml:space preserve), flowed as wrapped text (mixed content) or laid out one
 * node per line; the schema walker supplies xml:space defaults. Layout state lives in instance
 * fields: the current column, the token cursor, the caches and the relocated selection. These
 * helpers therefore serve one pass at a time, and init and cleanup bracket each pass.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.schema.QName;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action delegate that is enabled only while the active editor is an XMLEditor; its fields
 * hold the state of the current format pass.
 */
public class XMLTempFormatAction implements IEditorActionDelegate {
	/**
	 * Run of tabWidth spaces that tabs() writes in place of each full tab when spaces-for-tabs is
	 * on; only oldrun sets it.
	 */
	private String fTabSpaces;
	private boolean fSpacesForTabs;
	/**
	 * Selection to restore after the replace. It starts as the user's selection and is shifted by
	 * noteInsertCharacters and noteDeleteCharacters as compare finds whitespace changes.
	 */
	private int fRelocateOffset;
	private int fRelocateLength;

	private XMLEditor fEditor;
	private ITextSelection fSelection;
	/**
	 * True only after newCalculateRange has found a span of whole nodes; oldrun does nothing
	 * otherwise.
	 */
	private boolean fBalanced = false;
	/**
	 * Line regions holding the first node's start and the last node's end; oldrun replaces text
	 * from the start of fBegReg through the end of fEndReg's line.
	 */
	private IRegion fBegReg;
	private IRegion fEndReg;
	/**
	 * First and last nodes of the span; formatting walks fBegNode's siblings and stops at the
	 * first one that starts after fEndNode.
	 */
	private XMLNode fBegNode;
	private XMLNode fEndNode;
	/**
	 * Column limit for wrapping; a preference of 0 becomes Integer.MAX_VALUE, so no token ever
	 * wraps.
	 */
	private int fWrapMargin;

	/**
	 * Shared context for children of the root or of a doctype: neither flow nor preserve, so those
	 * children are laid out one node per line.
	 */
	private static final FormatContext fDefaultContext = new FormatContext();
	/**
	 * Maps an element start node to its FormatContext. It is created lazily and dropped by init
	 * and cleanup, so each pass recomputes xml:space and content decisions.
	 */
	private HashMap fContexts;
	/**
	 * Maps an element node to the ElementInfo the schema walker gave it; only accepted elements
	 * are stored, so a rejected element is looked up again each time.
	 */
	private HashMap fCachedElements;
	/**
	 * Line delimiter written by appendEol, taken from the document's default delimiter.
	 */
	private String fEol;
	/**
	 * Token scanner state: the text being tokenized, its length and the read position. getToken,
	 * skipWS, looksLikeAttr and collectString all share it, so one node's text must be fully
	 * tokenized before another is loaded.
	 */
	private String fText;
	private int fLen;
	private int fPos;
	/**
	 * Column on the output's current line. append, appendTabs and calcWidth raise it, appendEol
	 * resets it, and the wrap checks compare it to fWrapMargin.
	 */
	private int fWidth;
	/**
	 * Two null entries meaning no span was found; newCalculateRange rejects it through its
	 * rootKids[0] != null check.
	 */
	private static final XMLNode[] NO_OUTER = new XMLNode[2];

	/**
	 * Instance created lazily and returned by getDelegate.
	 */
	private static XMLTempFormatAction fDelegate;

	/**
	 * Any editor that is not an XMLEditor clears fEditor, so run and oldrun return early.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof XMLEditor) {
			fEditor = (XMLEditor) targetEditor;
		} else {
			fEditor = null;
		}

		action.setEnabled(fEditor != null);
	}

	/**
	 * The selection itself doesn't matter here; the action is available whenever an XML editor is
	 * active.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(fEditor != null);
	}

	/**
	 * Each early return comes before any edit, so a missing editor, viewer or widget leaves the
	 * document unchanged.
	 */
	public void run(IAction action) {
		if (fEditor == null)
			return;

		ISourceViewer sourceViewer = fEditor.getViewer();
		if (sourceViewer == null)
			return;

		StyledText textWidget = sourceViewer.getTextWidget();
		if (textWidget == null)
			return;

		IDocument document = fEditor.getDocument();
		// A fresh Formatter per run computes the changes from the document, tree, walker,
		// selection range and the editor's tab, spaces and wrap settings; they are written only
		// when backgroundFormat returns true.
		Formatter formatter = new Formatter();
		if (formatter.backgroundFormat(document, fEditor.getXMLTree(),
				fEditor.getWalker(), textWidget.getSelectionRange(),
				fEditor.getTabWidth(), fEditor.getSpacesForTabs(),
				fEditor.getWrapMargin())) {
			// The finally makes endCompoundChange run even if applyFormat throws, so begin and end
			// calls stay paired.
			fEditor.beginCompoundChange();
			try {
				formatter.applyFormat(document, sourceViewer);
			} finally {
				fEditor.endCompoundChange();
			} // try
		}
	}

	/**
	 * Older path: computes a span of whole nodes from the selection, rebuilds its text in a
	 * buffer, replaces it and restores an adjusted selection.
	 */
	public void oldrun(IAction action) {
		if (fEditor == null)
			return;

		ISourceViewer viewer = fEditor.getViewer();
		fSelection = (ITextSelection) viewer.getSelectionProvider()
				.getSelection();
		// Sets fBegReg, fEndReg, fBegNode, fEndNode and fBalanced; the relocate fields also take
		// the selection there once the editor objects are found.
		newCalculateRange();
		if (!fBalanced)
			return;

		// Tab width in columns from the widget; the divisions below assume it is positive.
		int tabWidth = viewer.getTextWidget().getTabs();

		IDocument doc = viewer.getDocument();

		try {
			int offset = fBegReg.getOffset();
			int length = fBegReg.getLength();
			int end = offset + length;
			// Text of the first node's line without its delimiter; the loop measures the width of
			// whatever precedes the node.
			String ws = doc.get(offset, length);
			int i = 0;
			int concreteIndent = 0;
			int wsLength = fBegNode.getOffset() - offset;
			// A space adds one column and a tab jumps to the next multiple of tabWidth: with
			// tabWidth 4, a space then a tab gives 1, then ((1+4)/4)*4 = 4.
			for (i = 0; i < wsLength && i < end; ++i) {
				char ch = ws.charAt(i);
				if (!XMLCharacter.isWhitespace(ch)) {
					break;
				} else if (ch == ' ') {
					++concreteIndent;
				} else if (ch == '\t') {
					concreteIndent = ((concreteIndent + tabWidth) / tabWidth)
					* tabWidth;
				} // if
			} // for
			// Formatting happens only when nothing but whitespace precedes the first node on its
			// line; otherwise the document stays as it is and cleanup still runs.
			if (i == wsLength) {
				// Clears caches left by an earlier pass and starts the column count at 0.
				init();

				StringBuffer sb = new StringBuffer();

				fEol = TextUtilities.getDefaultLineDelimiter(doc);
				int begLoc = fBegReg.getOffset();
				// The end reaches past the last line's delimiter, so the replaced span covers the
				// final line break, if any, as well as the text.
				String endDelim = doc.getLineDelimiter(doc.getLineOfOffset(fEndReg.getOffset()));
				int endLoc = fEndReg.getOffset() + fEndReg.getLength()
				+ (endDelim == null ? 0 : endDelim.length());

				IPreferenceStore prefs = XMLPlugin.getDefault()
				.getPreferenceStore();
				fWrapMargin = prefs.getInt("com.ralnonor.xmleditor.wrapmax");
				if (fWrapMargin == 0)
					fWrapMargin = Integer.MAX_VALUE;

				fSpacesForTabs = prefs.getBoolean("com.ralnonor.xmleditor.spaces");
				// fTabSpaces is built only here, and tabs() reads it only when fSpacesForTabs is
				// true.
				if (fSpacesForTabs) {
					StringBuffer tabSpacesBuf = new StringBuffer();
					for (int j = 0; j < tabWidth; ++j)
						tabSpacesBuf.append(' ');
					fTabSpaces = tabSpacesBuf.toString();
				} // if

				// Rounds the measured indent up to a tab stop: 5 columns with tabWidth 4 gives
				// ((5+3)/4)*4 = 8.
				int normalizedIndent = ((concreteIndent + tabWidth - 1) / tabWidth)
				* tabWidth;
				// Level 0 marks the top of the span; in flow contexts it adds one tab width to the
				// indent passed to child elements.
				formatSiblings(fBegNode, sb, normalizedIndent, tabWidth, 0);

				int len = endLoc - begLoc;
				String oldBeg = doc.get(begLoc, len);
				String newBeg = sb.toString();

				// Runs on pre-edit offsets before the replace. If it throws because non-whitespace
				// text differs, the document is untouched and the exception escapes after cleanup,
				// since only BadLocationException is caught.
				compare(begLoc, oldBeg, newBeg);

				doc.replace(begLoc, len, newBeg);
				// The relocate fields now point at the same text within the new content.
				viewer.setSelectedRange(fRelocateOffset, fRelocateLength);
			} // if
		} catch (BadLocationException ex) {
			XMLPlugin.log(ex);
		} finally {
			// Clears caches and fBalanced whether the pass succeeded, returned early or failed.
			cleanup();
		} // try
	}

	/**
	 * Walks the old and new text together; matching characters advance both cursors, and each
	 * difference in whitespace length is reported as an insert or delete so the selection can
	 * follow. Example: old "<a><b>" and new "<a>  <b>" match up to index 3, where old '<' meets
	 * new ' '. Old has 0 whitespace there and new has 2, so 2 characters are noted as inserted at
	 * offset + 3.
	 */
	private void compare(int offset, String oldStr, String newStr) {
		int oldPos = 0;
		int newPos = 0;
		int oldLen = oldStr.length();
		int newLen = newStr.length();
		char[] oldChars = oldStr.toCharArray();
		char[] newChars = newStr.toCharArray();

		while (oldPos < oldLen && newPos < newLen) {
			if (oldChars[oldPos] == newChars[newPos]) {
				++oldPos;
				++newPos;
			} else {
				int oldWsBeg = oldPos;
				int newWsBeg = newPos;
				while (oldPos < oldLen && XMLCharacter.isWhitespace(oldChars[oldPos]))
					++oldPos;
				while (newPos < newLen && XMLCharacter.isWhitespace(newChars[newPos]))
					++newPos;
				int oldWsLen = oldPos - oldWsBeg;
				int newWsLen = newPos - newWsBeg;
				// Neither side has whitespace at the mismatch, so the content differs; this check
				// makes compare accept only whitespace changes.
				if (oldWsLen == 0 && newWsLen == 0) {
					throw new IllegalStateException("format changed non-ws chars");
				} else if (oldWsLen < newWsLen) {
					// The shared part of the two whitespace runs is kept, so the extra characters
					// are placed just after it, in new-text coordinates.
					noteInsertCharacters(newWsBeg + oldWsLen + offset, newWsLen
							- oldWsLen);
				} else if (oldWsLen > newWsLen) {
					noteDeleteCharacters(newWsBeg + newWsLen + offset, oldWsLen
							- newWsLen);
				} // if
			} // if
		} // while

		// Old text left over after the new text has ended counts as deleted past the new end; new
		// text left over counts as inserted at its position.
		if (oldPos < oldLen) {
			noteDeleteCharacters(newLen + offset, oldLen - oldPos);
		} // if
		if (newPos < newLen) {
			noteInsertCharacters(newPos + offset, newLen - newPos);
		} // if
	}

	/**
	 * Resets caches and the column before a pass; cleanup resets the caches and fBalanced after
	 * it.
	 */
	private void init() {
		fCachedElements = null;
		fContexts = null;
		fWidth = 0;
	}

	private void cleanup() {
		fCachedElements = null;
		fContexts = null;
		fBalanced = false;
	}

	/**
	 * Takes the layout mode from the parent of the first node; a null node means there is nothing
	 * to format.
	 */
	private void formatSiblings(XMLNode kid, StringBuffer sb, int indent,
			int tabWidth, int level) {
		if (kid == null)
			return;
		formatSiblings(kid, sb, indent, tabWidth, level,
				getChildFormatContext(kid.parent));
	}

	/**
	 * Emits kid and its following siblings in one of three modes chosen by parentContext, stopping
	 * at the first sibling that starts after fEndNode. Node types are compared with ==, which
	 * matches only identical String instances such as the interned literals used here.
	 */
	private void formatSiblings(XMLNode kid, StringBuffer sb, int indent,
			int tabWidth, int level, FormatContext parentContext) {
		// Preserve mode copies contents unchanged. Children of element and doctype start nodes go
		// through their own context, which keeps preserve unless they set xml:space to default.
		if (parentContext.preserve) {
			for (; kid != null && kid.getOffset() <= fEndNode.getOffset(); kid = kid.nextSibling) {
				sb.append(kid.getContents());
				String kidType = kid.getType();
				if (kidType == "com.ralnonor.xmlstarttag"
						|| kidType == "com.ralnonor.xmldoctypestart") {
					formatSiblings(kid.firstChild, sb, indent, tabWidth,
							level + 1);
				} // if
			} // for
		} else if (parentContext.flow) {
			for (; kid != null && kid.getOffset() <= fEndNode.getOffset(); kid = kid.nextSibling) {
				int kidIndent = indent;
				// At level 0, child elements get one extra tab width; kidIndent is used only by
				// the recursion in the element case.
				if (level == 0)
					kidIndent += tabWidth;
				// getIntType maps the type string to a code; codes not listed here produce no
				// output.
				switch (XMLConstants.getIntType(kid.getType())) {
				case 0:
				case 5:
				case 9:
				case 16:
				case 20:
				case 21:
					// These codes are copied verbatim, and calcWidth keeps the column right across
					// any line breaks inside them.
					String skid = kid.getContents();
					sb.append(skid);
					calcWidth(skid, tabWidth);
					break;
				case 1:
				case 3:
				case 6:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15:
				case 19:
					// Tokens are reflowed and even the first may wrap, so a long node can start on
					// a new line.
					flowNode(kid, indent, tabWidth, sb, false, true);
					break;
				case 2:
				case 17:
					flowNode(kid, indent, tabWidth, sb, false, true);
					formatSiblings(kid.firstChild, sb, kidIndent, tabWidth,
							level + 1);
					break;
				// noSpaceNode joins tokens without wrap checks, which keeps the node on the
				// current line.
				case 4:
				case 18:
					noSpaceNode(kid, sb);
					break;
				case 11:
					// The text is trimmed and its tokens wrapped; a single space survives at an
					// edge only where the neighbouring node calls for one.
					normalizeTextNode(kid, indent, tabWidth, sb);
					break;
				} // switch
			} // for
		} else {
			for (; kid != null && kid.getOffset() <= fEndNode.getOffset(); kid = kid.nextSibling) {
				boolean needEol = true;
				String kidType = kid.getType();
				// Text nodes are dropped here; the line breaks and indentation written below
				// replace the whitespace between nodes.
				if (kidType == "com.ralnonor.xmltext")
					continue;
				int kidIndent = indent;
				// An end tag whose name matches its parent's is outdented one tab width, never
				// below column 0.
				if (kidType == "com.ralnonor.xmlendtag" && kid.parent != null
						&& kid.parent.getQName().equals(kid.getQName())) {
					kidIndent = Math.max(kidIndent - tabWidth, 0);
				} // if
				appendTabs(sb, kidIndent, tabWidth);
				switch (XMLConstants.getIntType(kidType)) {
				case 0:
				case 5:
				case 9:
				case 16:
				case 20:
				case 21:
					String skid = kid.getContents();
					sb.append(skid);
					calcWidth(skid, tabWidth);
					break;
				case 1:
				case 3:
				case 6:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15:
				case 19:
					// The first token stays at the indent, and later tokens such as attributes
					// wrap to indent plus one tab width.
					flowNode(kid, indent, tabWidth, sb, true, false);
					break;
				case 2:
				case 17:
					flowNode(kid, indent, tabWidth, sb, true, false);
					// The element's own context decides its children's layout. Block children
					// start on a new line at indent + tabWidth; flow or preserve children follow
					// the start tag on the same line, and the line break comes after them.
					FormatContext context = getChildFormatContext(kid);
					needEol = context.flow || context.preserve;
					if (!needEol)
						appendEol(sb);
					formatSiblings(kid.firstChild, sb, indent + tabWidth,
							tabWidth, level + 1, context);
					break;
				case 4:
				case 18:
					noSpaceNode(kid, sb);
					break;
				} // switch
				if (needEol) {
					appendEol(sb);
				} // if
			} // for
		} // if
	}

	/**
	 * Advances fWidth over s as it displays: a line break resets it to 0 (CR LF counts once), a
	 * tab moves to the next stop and any other character adds one. With tabWidth 4 and fWidth 5, a
	 * tab gives 8.
	 */
	private void calcWidth(String s, int tabWidth) {
		int len = s.length();

		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			if (ch == '\n' || ch == '\r') {
				fWidth = 0;
				if (ch == '\r' && i + 1 < len && s.charAt(i + 1) == '\n')
					++i;
			} else if (ch == '\t') {
				fWidth = ((fWidth + tabWidth) / tabWidth) * tabWidth;
			} else {
				++fWidth;
			} // if
		} // for
	}

	/**
	 * Appends with no wrap check.
	 */
	private void append(StringBuffer sb, String s) {
		sb.append(s);
		fWidth += s.length();
	}

	/**
	 * Wraps before s when it would pass fWrapMargin: writes a line break and the indent, then
	 * drops one leading space so the new line doesn't start with it. With margin 80, fWidth 78 and
	 * " foo", 82 > 80, so the line breaks and "foo" follows the indent.
	 */
	private void append(StringBuffer sb, String s, int indent, int tabWidth) {
		int len = s.length();
		if (fWidth + len > fWrapMargin) {
			appendEol(sb);
			appendTabs(sb, indent, tabWidth);
			if (s.startsWith(" "))
				s = s.substring(1);
		} // if
		sb.append(s);
		fWidth += s.length();
	}

	private void appendEol(StringBuffer sb) {
		sb.append(fEol);
		fWidth = 0;
	}

	/**
	 * Writes a space only if it fits within the margin, counting indent; otherwise it writes
	 * nothing, and the next wrapping append may break the line.
	 */
	private void appendSpace(StringBuffer sb, int indent) {
		if (fWidth + indent + 1 <= fWrapMargin) {
			append(sb, " ");
		} // if
	}

	/**
	 * Returns the cached context for an element, building it from the parent's context on first
	 * use. Preserve holds when xml:space is preserve, or is inherited unless xml:space is default;
	 * otherwise flow is inherited or set when the element has text content.
	 */
	private FormatContext getChildFormatContext(XMLNode parent) {
		if (parent == null)
			return fDefaultContext;
		String type = parent.getType();
		// Root and doctype children share fDefaultContext; any node other than an element start
		// raises IllegalArgumentException.
		if (type == "com.ralnonor.xmldoctypestart") {
			return fDefaultContext;
		} else if (type != "com.ralnonor.xmlstarttag") {
			throw new IllegalArgumentException("parent is not an element");
		} // if
		if (fContexts == null)
			fContexts = new HashMap();
		FormatContext context = (FormatContext) fContexts.get(parent);
		if (context == null) {
			// Recurses up the ancestors, so each ancestor's context is built and cached first.
			FormatContext parentContext = getChildFormatContext(parent.parent);
			context = new FormatContext(parentContext);
			context.element = getElementInfo(parent, parentContext.element);

			// When the attribute is absent but the schema accepts xml:space on this element, the
			// first value the walker lists is used. acceptAttribute must run first, since it sets
			// what getDefaultValue returns.
			String space = (String) parent.getAttributes().get("xml:space");
			if (space == null && context.element != null
					&& context.element.acceptAttribute(
							"http://www.w3.org/XML/1998/namespace", "space",
							"xml:space")) {
				space = context.element.getDefaultValue();
			}
			if ((space != null && space.equals("preserve"))
					|| (context.preserve && (space == null || !space
							.equals("default")))) {
				context.preserve = true;
			} else {
				context.preserve = false;
				if (!context.flow)
					context.flow = hasTextContent(parent);
			} // if
		} // if
		return context;
	}

	/**
	 * True when a child is non-whitespace text, CDATA or a general entity reference;
	 * whitespace-only text alone leaves the element in block layout.
	 */
	private boolean hasTextContent(XMLNode element) {
		for (XMLNode kid = element.firstChild; kid != null; kid = kid.nextSibling) {
			String type = kid.getType();
			if ((type == "com.ralnonor.xmltext" && !XMLCharacter.isWhitespace(kid
					.getContents()))
					|| type == "com.ralnonor.xmlcdata"
					|| type == "com.ralnonor.xmlgentityref") {
				return true;
			} // if
		} // for
		return false;
	}

	/**
	 * Finds schema info by replaying the parent's content model. Starting from the parent's
	 * context, each start-tag sibling is accepted in document order and skipped until the target
	 * is reached. For the root, or when the walker rejects a sibling first, the element is looked
	 * up from the root context instead.
	 */
	private ElementInfo getElementInfo(XMLNode elem, ElementInfo parentInfo) {
		ElementInfo info = getCachedElement(elem);
		if (info != null)
			return info;
		if (elem.parent == null || parentInfo == null)
			return lookupElement(elem);
		IWalkerContext pctx = parentInfo.getContext();
		IWalker e = pctx.getWalker();
		// The walker is shared, so its context must be set before each use.
		e.setContext(pctx);
		e.skipAttributes();
		for (XMLNode kid = elem.parent.firstChild; kid != null; kid = kid.nextSibling) {
			if (kid.getType() != "com.ralnonor.xmlstarttag")
				continue;
			QName qn = kid.getQName((QName) null);
			if (!e.acceptElement(qn.namespace, qn.localname, kid.getQName()))
				break;
			if (elem == kid) {
				info = new ElementInfo(e.getContext());
				cacheElement(elem, info);
				return info;
			} // if
			// Moves the walker past this sibling's content, so the next sibling is matched against
			// the parent's model.
			e.skipContents();
		} // for
		return lookupElement(elem);
	}

	private ElementInfo getCachedElement(XMLNode elem) {
		if (fCachedElements == null) {
			return null;
		} else {
			return (ElementInfo) fCachedElements.get(elem);
		} // if
	}

	private void cacheElement(XMLNode elem, ElementInfo info) {
		if (fCachedElements == null)
			fCachedElements = new HashMap();
		fCachedElements.put(elem, info);
	}

	/**
	 * Accepts the element at the walker's root context; returns null if the schema does not accept
	 * it there.
	 */
	private ElementInfo lookupElement(XMLNode elem) {
		ElementInfo info = null;
		QName qn = elem.getQName((QName) null);
		IWalker walker = fEditor.getWalker();
		walker.setRootContext();
		if (walker.acceptElement(qn.namespace, qn.localname, elem.getQName())) {
			IWalkerContext ctx = walker.getContext();
			info = new ElementInfo(ctx);
			cacheElement(elem, info);
		} // if
		return info;
	}

	/**
	 * The result starts as the parent, or null at top level, where siblings come from the tree
	 * head. Each earlier sibling without children becomes the result; for one with children, the
	 * result is the last child of the deepest node reached along its chain of first children.
	 */
	private XMLNode findPrecedingNode(XMLNode node) {
		XMLNode result = node.parent;
		XMLNode kid = node.parent == null ? fEditor.getXMLTree().getHead()
				: node.parent.firstChild;
		for (; kid != null && kid != node; kid = kid.nextSibling) {
			if (kid.firstChild != null) {
				XMLNode final_kid = kid;
				for (XMLNode subkid = kid.firstChild; subkid != null; subkid = subkid.firstChild) {
					result = final_kid.lastChild;
					final_kid = subkid;
				} // for
			} else {
				result = kid;
			} // if
		} // for
		return result;
	}

	/**
	 * Emits a text node's trimmed tokens with wrapping. A leading space is kept if the text starts
	 * with whitespace and a preceding node exists that is not an element start. A trailing space
	 * is kept if the text ends with whitespace and a next sibling exists that is not an end tag.
	 */
	private void normalizeTextNode(XMLNode kid, int indent, int tabWidth, StringBuffer sb) {
		String text = kid.getContents();
		int len = text.length();
		fText = text.trim();
		fLen = fText.length();
		boolean leadingSpace = false;
		boolean trailingSpace = false;
		// Empty text equals its trimmed length, so charAt(0) is never reached on empty input.
		if (fLen != len) {
			if (XMLCharacter.isWhitespace(text.charAt(0))) {
				XMLNode prevNode = findPrecedingNode(kid);
				if (prevNode != null
						&& prevNode.getType() != "com.ralnonor.xmlstarttag")
					leadingSpace = true;
			} // if
			// For all-whitespace text that already has a leading space, the trailing check is
			// skipped, so such text yields at most one space.
			if ((fLen > 0 || !leadingSpace)
					&& XMLCharacter.isWhitespace(text.charAt(len - 1))) {
				XMLNode nextNode = kid.nextSibling;
				if (nextNode != null
						&& nextNode.getType() != "com.ralnonor.xmlendtag")
					trailingSpace = true;
			} // if
			// All-whitespace text collapses to a single space, or to nothing when neither
			// neighbour calls for one.
			if (fLen == 0 && (leadingSpace || trailingSpace)) {
				appendSpace(sb, 0);
				return;
			} // if
			fLen = fText.length();
		} // if
		fPos = 0;
		if (leadingSpace) {
			appendSpace(sb, 0);
		} // if
		doFlowNode(indent, tabWidth, sb, false, true);
		if (trailingSpace) {
			appendSpace(sb, 0);
		} // if
	}

	@SuppressWarnings("unused")
	private void respectSpaceNode(XMLNode kid, int indent, int tabWidth, StringBuffer sb) {
		fText = kid.getContents().trim();
		fLen = fText.length();
		fPos = 0;
		boolean firstLine = true;
		for (String line = getLine(); line != null; line = getLine()) {
			if (!firstLine) {
				appendEol(sb);
				appendTabs(sb, indent, tabWidth);
				firstLine = false;
			} // if
			sb.append(line);
		} // for
	}

	private String getLine() {
		if (fPos >= fLen)
			return null;
		StringBuffer sb = new StringBuffer();
		char ch = 0;
		while (fPos < fLen && (ch = fText.charAt(fPos)) == ' ' && ch == '\t')
			++fPos;
		while (fPos < fLen && (ch = fText.charAt(fPos)) != '\r' && ch != '\n') {
			sb.append(ch);
			++fPos;
		} // while
		if (ch == '\r' && fPos + 1 < fLen && fText.charAt(fPos + 1) == '\n') {
			++fPos;
		} // if
		if (fPos < fLen)
			++fPos;
		return sb.toString();
	}

	/**
	 * Loads the node's text into the scanner and appends every token with no wrap check.
	 */
	private void noSpaceNode(XMLNode kid, StringBuffer sb) {
		fText = kid.getContents();
		fLen = fText.length();
		fPos = 0;
		for (String token = getToken(); token != null; token = getToken()) {
			append(sb, token);
		} // for
	}

	/**
	 * Loads the node's text into the shared scanner fields and reflows it.
	 */
	private void flowNode(XMLNode kid, int indent, int tabWidth, StringBuffer sb,
			boolean leadingSpace, boolean noSpaceFirst) {
		fText = kid.getContents();
		fLen = fText.length();
		fPos = 0;
		doFlowNode(indent, tabWidth, sb, leadingSpace, noSpaceFirst);
	}

	/**
	 * With leadingSpace, wrapped lines indent one tab width deeper; with noSpaceFirst false, the
	 * first token is appended without a wrap check.
	 */
	private void doFlowNode(int indent, int tabWidth, StringBuffer sb, boolean leadingSpace,
			boolean noSpaceFirst) {
		String token = getToken();
		int newIndent = leadingSpace ? indent + tabWidth : indent;
		for (; token != null; token = getToken()) {
			if (noSpaceFirst) {
				append(sb, token, newIndent, tabWidth);
			} else {
				append(sb, token);
			} // if
			// only the first token is exempt from wrapping
			noSpaceFirst = true;
		} // for
	}

	/**
	 * Returns the next token, or null at the end. Any whitespace run before it becomes one leading
	 * space, and a quoted value after '=' stays whole, inner whitespace included. For <a  href =
	 * "x y"> the tokens are <a, then href, =, and "x y", each with one leading space, then >.
	 */
	private String getToken() {
		int startPos = fPos;
		skipWS();
		if (fPos >= fLen)
			return null;

		StringBuffer sb = new StringBuffer();
		if (startPos != fPos)
			sb.append(" ");
		while (true) {
			char ch = 0;
			while (fPos < fLen
					&& !XMLCharacter.isWhitespace(ch = fText.charAt(fPos))
					&& ch != '\'' && ch != '"') {
				sb.append(ch);
				++fPos;
			} // while
			// A quote not preceded by '=' is kept as an ordinary character and scanning continues.
			if (ch == '\'' || ch == '"') {
				if (!looksLikeAttr()) {
					sb.append(ch);
					++fPos;
				} else {
					collectString(sb);
					break;
				} // if
			} else {
				break;
			} // if
		} // while
		return sb.toString();
	}

	/**
	 * Looks back from the quote past whitespace and is true only if the first other character is
	 * '='; at the start of the text nothing precedes it, so the result is false.
	 */
	private boolean looksLikeAttr() {
		int pos = fPos - 1;
		char ch = 0;
		while (pos >= 0
				&& XMLCharacter.isWhitespace(ch = fText.charAt(pos--)))
			; // while
		if (ch == '=') {
			return true;
		} else {
			return false;
		} // if
	}

	/**
	 * Copies the quoted value with both quotes. Without a closing quote, the buffer keeps only the
	 * opening quote and fPos returns to just after it, so the rest is tokenized normally.
	 */
	private void collectString(StringBuffer sb) {
		char quoteChar = fText.charAt(fPos++);
		sb.append(quoteChar);
		int startBufLen = sb.length();
		int startStrPos = fPos;
		char ch;
		while (fPos < fLen && (ch = fText.charAt(fPos)) != quoteChar) {
			sb.append(ch);
			++fPos;
		} // while
		if (fPos == fLen) {
			sb.setLength(startBufLen);
			fPos = startStrPos;
		} else {
			sb.append(quoteChar);
			++fPos;
		} // if
	}

	private void skipWS() {
		while (fPos < fLen && XMLCharacter.isWhitespace(fText.charAt(fPos))) {
			++fPos;
		} // while
	}

	/**
	 * Writes indent columns and adds them to fWidth; the count is the same whether tabs or spaces
	 * are written.
	 */
	private void appendTabs(StringBuffer sb, int indent, int tabWidth) {
		sb.append(tabs(indent, tabWidth));
		fWidth += indent;
	}

	/**
	 * Each full tab width becomes a tab, or fTabSpaces when spaces are on, and the remainder
	 * becomes spaces: indent 10 with tabWidth 4 gives two tabs and two spaces.
	 */
	private String tabs(int indent, int tabWidth) {
		StringBuffer sb = new StringBuffer();

		int quotient = indent / tabWidth;
		int remainder = indent - quotient * tabWidth;
		for (int i = 0; i < quotient; ++i)
			if (fSpacesForTabs)
				sb.append(fTabSpaces);
			else
				sb.append('\t');
		for (int i = 0; i < remainder; ++i)
			sb.append(' ');
		
		return sb.toString();
	}

	@SuppressWarnings("unused")
	private int countWS(String s, int tabWidth, int end) {
		int count = 0;
		char ch;
		int len = s.length();
		for (int i = 0; i < end && i < len
		&& XMLCharacter.isWhitespace(ch = s.charAt(i)); ++i) {
			if (ch == ' ') {
				++count;
			} else if (ch == '\t') {
				count = ((count + tabWidth) / tabWidth) * tabWidth;
			} // if
		} // for
		return count;
	}

	/**
	 * Chooses the span oldrun reformats by widening the selection to whole nodes; the relocate
	 * fields start as the selection once all editor objects are found.
	 */
	private void newCalculateRange() {
		// First let's reset all our old flags.
		fBalanced = false;
		fBegReg = null;
		fEndReg = null;
		fBegNode = null;
		fEndNode = null;

		// If we have no editor, bail.
		if (fEditor == null)
			return;

		// Then let's get the necessary objects.
		ISelectionProvider provider = fEditor.getSelectionProvider();
		if (provider == null)
			return;
		ISelection sel = provider.getSelection();
		if (sel == null || !(sel instanceof ITextSelection))
			return;
		ITextSelection selection = (ITextSelection) sel;

		XMLTree tree = fEditor.getXMLTree();
		if (tree == null)
			return;

		ISourceViewer viewer = fEditor.getViewer();
		if (viewer == null || viewer.getTextWidget() == null)
			return;

		IDocument doc = viewer.getDocument();
		if (doc == null)
			return;

		fRelocateOffset = selection.getOffset();
		fRelocateLength = selection.getLength();
		int selOff = selection.getOffset();
		int selLen = selection.getLength();
		int selEnd = selOff + selLen;
		XMLNode[] rootKids = NO_OUTER;

		// The last selected character is at selEnd - 1, so the end node is looked up there.
		XMLNode selBegNode = tree.findExactNode(selOff);
		XMLNode selEndNode = tree.findExactNode(selEnd - 1);

		XMLNode begNode = selBegNode;
		XMLNode endNode = selEndNode;

		// Whitespace-only text at either edge is stepped over toward the inside, when a sibling
		// exists in that direction.
		if (begNode.getType() == "com.ralnonor.xmltext"
				&& allWS(begNode.getContents())
				&& begNode.getNextSibling() != null) {
			begNode = begNode.getNextSibling();
		}
		if (endNode.getType() == "com.ralnonor.xmltext"
				&& allWS(endNode.getContents())
				&& endNode.getPrevSibling() != null) {
			endNode = endNode.getPrevSibling();
		}

		// The selection covers exactly one element or doctype, from its start to its closing last
		// child, so that pair becomes the span.
		if (goodParent(begNode, endNode)) {
			rootKids = new XMLNode[2];
			rootKids[0] = begNode;
			rootKids[1] = endNode;
		} else if (selOff == selEnd) {
			rootKids = findOuter(tree.findExactNode(selOff), tree, doc);
		} else if (selBegNode == selEndNode) {
			rootKids = findOuter(selBegNode, tree, doc);
		} else {
			// Otherwise the span is the deepest common ancestor, provided it ends with its closing
			// node.
			XMLNode parent = findCommonParent(selBegNode, selEndNode);
			if (parent != null && goodParent(parent))
				rootKids = findOuter(parent, parent.getLastChild(), tree, doc);
		} // if

		if (rootKids != null && rootKids[0] != null) {
			try {
				// Line regions are taken at the first node's start and at the last node's end.
				fBegReg = doc.getLineInformationOfOffset(rootKids[0].getOffset());
				fEndReg = doc.getLineInformationOfOffset(rootKids[1].getOffset()
						+ rootKids[1].getLength());
				fBegNode = rootKids[0];
				fEndNode = rootKids[1];
				fBalanced = true;
			} catch (BadLocationException ex) {
				;
			} // try
		} // if
	}

	/**
	 * Adjusts the selection for length characters removed at offset. A selection after the
	 * deletion moves left: with a selection at 10 and a deletion of 3 at 4, it moves to 7. If the
	 * selection starts at or before offset and overlaps the deletion, its length drops by the
	 * overlap. If it starts inside the deletion, it moves to offset and loses the deleted part
	 * past its start whenever it extends beyond the deletion.
	 */
	private void noteDeleteCharacters(int offset, int length) {
		int deleteEnd = offset + length;
		int relocateEnd = fRelocateOffset + fRelocateLength;
		if (fRelocateOffset > deleteEnd) {
			fRelocateOffset -= length;
		} else if (relocateEnd > offset) {
			if (fRelocateOffset <= offset) {
				fRelocateLength -= relocateEnd <= deleteEnd ? relocateEnd - offset
						: length;
			} else {
				fRelocateLength -= relocateEnd <= deleteEnd ? 0
						: deleteEnd - fRelocateOffset;
				fRelocateOffset = offset;
			} // if
		} // if
	}

	/**
	 * An insertion before the selection start shifts the selection right. An insertion at or after
	 * the start but before the end widens it: offset 10, length 5 with 2 inserted at 12 gives
	 * length 7. An insertion at or past the end changes nothing.
	 */
	private void noteInsertCharacters(int offset, int length) {
		int insertEnd = offset + length;
		int relocateEnd = fRelocateOffset + fRelocateLength;
		if (fRelocateOffset > offset) {
			fRelocateOffset += length;
		} else if (relocateEnd > offset) {
			fRelocateLength += length;
		} // if
	}

	/**
	 * Returns the deepest node that is an ancestor of both, or firstNode itself when it encloses
	 * lastNode. Both ancestor lists are root-first and begin with null, so the first match leaves
	 * result null, and null is returned when nothing else is shared.
	 */
	private XMLNode findCommonParent(XMLNode firstNode, XMLNode lastNode) {
		if (firstNode.getParent() == lastNode.getParent())
			return firstNode.getParent();
		LinkedList beg = new LinkedList();
		getParentList(firstNode, beg);
		beg.add(firstNode);
		LinkedList end = new LinkedList();
		getParentList(lastNode, end);
		XMLNode result = null;
		while (beg.size() > 0 && end.size() > 0) {
			XMLNode n1 = (XMLNode) beg.removeFirst();
			XMLNode n2 = (XMLNode) end.removeFirst();
			if (n1 == n2) {
				result = n1;
			} else {
				break;
			} // if
		} // while
		return result;
	}

	/**
	 * Recurses to the root first, so the list is root-first; the root's missing parent adds a
	 * leading null.
	 */
	private void getParentList(XMLNode node, LinkedList list) {
		XMLNode parent = node.getParent();
		if (parent != null)
			getParentList(parent, list);
		list.add(parent);
	}

	/**
	 * Finds the smallest enclosing span that stands on its own lines; both line checks always run,
	 * since & does not short-circuit.
	 */
	private XMLNode[] findOuter(XMLNode node, XMLTree tree, IDocument doc) {
		XMLNode[] nodes = (XMLNode[]) null;
		boolean of_a_line = startsLine(node, tree, doc)
		& endsLine(node, tree, doc);
		switch (XMLConstants.getIntType(node.getType())) {
		case 0:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 20:
		case 21:
			// With no break, this group continues into the next; when the parent passes
			// goodParent, its span replaces the single-node span.
			if (of_a_line) {
				nodes = new XMLNode[2];
				nodes[0] = nodes[1] = node;
			} // if
		case 4:
		case 11:
		case 18:
			XMLNode parent = node.getParent();
			if (goodParent(parent))
				nodes = findOuter(parent, parent.getLastChild(), tree, doc);
			break;
		// A node that passes goodParent is tried as a span from itself to its closing child.
		case 2:
		case 17:
			if (goodParent(node))
				nodes = findOuter(node, node.getLastChild(), tree, doc);
			break;
		default:
			break;
		} // switch
		return nodes;
	}

	/**
	 * Accepts node through lastNode when they start and end lines and the parent holds no
	 * non-whitespace text. Otherwise it climbs to the parent if that passes goodParent, and else
	 * returns two nulls.
	 */
	private XMLNode[] findOuter(XMLNode node, XMLNode lastNode, XMLTree tree,
			IDocument doc) {
		XMLNode[] nodes = new XMLNode[2];
		boolean of_a_line = startsLine(node, tree, doc)
		& endsLine(lastNode, tree, doc);
		if (of_a_line && !inflow(node)) {
			nodes[0] = node;
			nodes[1] = lastNode;
		} else if (goodParent(node.getParent())) {
			nodes = findOuter(node.getParent(), node.getParent().getLastChild(),
					tree, doc);
		} // if
		return nodes;
	}

	/**
	 * True for an element start whose last child is an end tag, or a doctype start whose last
	 * child is a doctype end.
	 */
	private boolean goodParent(XMLNode node) {
		if (node != null
				&& node.getLastChild() != null
				&& (node.getType() == "com.ralnonor.xmlstarttag"
						&& node.getLastChild().getType() == "com.ralnonor.xmlendtag" || node
						.getType() == "com.ralnonor.xmldoctypestart"
						&& node.getLastChild().getType() == "com.ralnonor.xmldoctypeend")) {
			return true;
		} else {
			return false;
		}// if
	}

	/**
	 * Same test as goodParent(node), but last must also be that last child.
	 */
	private boolean goodParent(XMLNode node, XMLNode last) {
		if (node != null
				&& node.getLastChild() == last
				&& (node.getType() == "com.ralnonor.xmlstarttag"
						&& last.getType() == "com.ralnonor.xmlendtag" || node
						.getType() == "com.ralnonor.xmldoctypestart"
						&& last.getType() == "com.ralnonor.xmldoctypeend")) {
			return true;
		} else {
			return false;
		}// if
	}

	/**
	 * True when any child of kid's parent, kid included, is non-whitespace text; false at top
	 * level.
	 */
	private boolean inflow(XMLNode kid) {
		XMLNode parent = kid.getParent();
		if (parent != null) {
			for (XMLNode child = parent.getFirstChild(); child != null; child = child
			.getNextSibling()) {
				if (child.getType() == "com.ralnonor.xmltext"
						&& !allWS(child.getContents())) {
					return true;
				} // if
			} // for
			return false;
		} else {
			return false;
		} // if
	}

	/**
	 * True when the node ends the document or its line, or when the node at the line's end is
	 * whitespace-only text that begins right at this node's end.
	 */
	private boolean endsLine(XMLNode node, XMLTree tree, IDocument doc) {
		int end = node.getOffset() + node.getLength();

		if (end == doc.getLength())
			return true;

		try {
			IRegion region = doc.getLineInformationOfOffset(end);
			int breakPosition = region.getOffset() + region.getLength();

			if (breakPosition == end) {
				return true;
			} else {
				XMLNode n;
				n = tree.findExactNode(breakPosition);
				if (n.getOffset() == end
						&& n.getType() == "com.ralnonor.xmltext"
						&& allWS(n.getContents())) {
					return true;
				} else {
					return false;
				}// if
			}// if
		} catch (BadLocationException ex) {
			return false;
		} // try
	}

	/**
	 * Mirror of endsLine: true at offset 0, at a line start, or when whitespace-only text from the
	 * line start ends exactly where the node begins.
	 */
	private boolean startsLine(XMLNode node, XMLTree tree, IDocument doc) {
		int startPosition = node.getOffset();

		if (startPosition == 0) {
			return true;
		}// if

		try {
			IRegion region = doc.getLineInformationOfOffset(startPosition);
			int breakPosition = region.getOffset();

			if (breakPosition == startPosition) {
				return true;
			} else {
				XMLNode n;
				n = tree.findExactNode(breakPosition);
				if (n.getOffset() + n.getLength() == startPosition
						&& n.getType() == "com.ralnonor.xmltext"
						&& allWS(n.getContents())) {
					return true;
				} else {
					return false;
				}// if
			}// if
		} catch (BadLocationException ex) {
			return false;
		} // try
	}

	/**
	 * An empty string counts as all whitespace.
	 */
	private boolean allWS(String text) {
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			if (!XMLCharacter.isWhitespace(text.charAt(i)))
				return false;
		} // for
		return true;
	}

	private void calculateRange() {
		// First let's reset all our old flags.
		fBalanced = false;
		fBegReg = null;
		fEndReg = null;
		fBegNode = null;
		fEndNode = null;

		// If we have no editor, bail.
		if (fEditor == null)
			return;

		// Then let's get the necessary objects.
		ISelectionProvider provider = fEditor.getSelectionProvider();
		if (provider == null)
			return;
		ISelection sel = provider.getSelection();
		if (sel == null || !(sel instanceof ITextSelection))
			return;
		ITextSelection selection = (ITextSelection) sel;

		XMLTree tree = fEditor.getXMLTree();
		if (tree == null)
			return;

		ISourceViewer viewer = fEditor.getViewer();
		if (viewer == null || viewer.getTextWidget() == null)
			return;

		IDocument doc = viewer.getDocument();
		if (doc == null)
			return;

		// Next let's determine if our selection is valid.
		int selStart = selection.getOffset();
		int selEnd = selStart + selection.getLength();
		if (selStart == selEnd) {
			return;
		}

		// Line delimiter length: two characters on Windows, one elsewhere.
		int breakSize;
		if (File.separatorChar == '\\') {
			breakSize = 2;
		} else {
			breakSize = 1;
		}

		IRegion beginRegion, endRegion;
		try {
			beginRegion = doc.getLineInformationOfOffset(selStart);
			endRegion = doc.getLineInformationOfOffset(selEnd - 1);
		} catch (BadLocationException ex) {
			XMLPlugin.log(ex);
			return;
		}

		if (beginRegion.getOffset() != selStart) {
			return;
		}

		int docEnd = endRegion.getOffset() + endRegion.getLength() + breakSize;
		if (docEnd > doc.getLength())
			docEnd = doc.getLength();
		if (docEnd != selEnd) {
			return;
		}

		// The node spanning the range end might start before, but it
		// does not include, the range end, so find the immediately
		// following node.
		XMLNode begNode = tree.findExactNode(selStart);
		XMLNode endNode = tree.findNode(selEnd);

		if (begNode == null || endNode == null)
			return;

		// A balanced selection cannot start inside a TEXT node or end inside
		// a TEXT node that are partially selected, so try to reset each to
		// next or previous geometric node. For now, we define partial as having
		// non-whitespace characters.
		if (begNode.getType() == "com.ralnonor.xmltext") {
			String cData = begNode.getContents();
			int csLen = selStart - begNode.getOffset();
			int cLen = cData.length();
			int j;
			for (j = csLen; j < cLen
			&& XMLCharacter.isWhitespace(cData.charAt(j)); ++j) {
			} // for
			if (j == cLen) {
				begNode = tree.findExactNode(begNode.getOffset()
						+ begNode.getLength());
				begNode.getType();
			} // if
		} // if
		if (endNode.getType() == "com.ralnonor.xmltext") {
			String cData = endNode.getContents();
			int cDataOff = endNode.getOffset();
			int csLen = Math.max(0,
					Math.min(selEnd - cDataOff, cData.length() - 1));
			for (; csLen >= 0 && XMLCharacter.isWhitespace(cData.charAt(csLen)); --csLen) {
			} // for
			if (csLen < 0 && cDataOff > 0) {
				endNode = tree.findExactNode(cDataOff - 1);
			} // if
		} // if

		if (begNode.getOffset() > endNode.getOffset()) {
			XMLNode tmp = endNode;
			endNode = begNode;
			begNode = tmp;
		} // if
		if (selStart <= begNode.getOffset()
				&& selEnd >= endNode.getOffset() + endNode.getLength()) {
			if (begNode == endNode) {
				String endType = endNode.getType();
				if (endType != "com.ralnonor.xmlendtag"
						&& endType != "com.ralnonor.xmldoctypeend")
					fBalanced = true;
			} else {
				XMLNode begParent = begNode.parent;
				XMLNode endParent = endNode.parent;
				if (begParent == endParent) {
					fBalanced = true;
				} else {
					String endType = endNode.getType();
					if (endType == "com.ralnonor.xmlendtag"
							|| endType == "com.ralnonor.xmldoctypeend") {
						if (endParent != null
								&& begParent == endParent.parent) {
							fBalanced = true;
						} // if
					} // if
				} // if
			} // if
		} // if
		if (fBalanced) {
			fBegReg = beginRegion;
			fEndReg = endRegion;
			fBegNode = begNode;
			fEndNode = endNode;
		} // if
	}

	/**
	 * Returns one shared instance, created on the first call.
	 */
	public static XMLTempFormatAction getDelegate() {
		if (fDelegate == null) {
			fDelegate = new XMLTempFormatAction();
		} // if
		return fDelegate;
	}

	/**
	 * Layout flags for an element's children: preserve copies text unchanged, flow runs nodes
	 * together with wrapping, and neither gives one node per line.
	 */
	private static class FormatContext {
		public boolean flow = false;
		public boolean preserve = false;
		public ElementInfo element;

		public FormatContext() {
		}

		/**
		 * Copies only the flags; the caller fills in element.
		 */
		public FormatContext(FormatContext parent) {
			this.flow = parent.flow;
			this.preserve = parent.preserve;
		}
	}

	/**
	 * Holds the schema walker context reached after the element was accepted.
	 */
	private class ElementInfo {
		private IWalkerContext context;
		private IWalkerContext attrContext;
		private String defaultValue;

		public ElementInfo(IWalkerContext context) {
			this.context = context;
		}

		/**
		 * Resets the shared walker to this element's context, records the first listed value of
		 * the attribute as the default (or null), then tries to accept the attribute;
		 * getDefaultValue reflects the latest call.
		 */
		public boolean acceptAttribute(String namespace, String localname,
				String prefixedName) {
			IWalker walker = context.getWalker();
			walker.setContext(context);
			String[] values = walker.getAttributeValues(namespace, localname,
					prefixedName);
			if (values.length > 0) {
				defaultValue = values[0];
			} else {
				defaultValue = null;
			} // if
			if (walker.acceptAttributeSkipValue(namespace, localname,
					prefixedName)) {
				attrContext = walker.getContext();
				return true;
			} else {
				return false;
			} // if
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public ElementInfo acceptElement(String namespace, String localname,
				String prefixedName) {
			IWalker walker = context.getWalker();
			walker.setContext(context);
			walker.skipAttributes();
			if (walker.acceptElement(namespace, localname, prefixedName)) {
				return new ElementInfo(walker.getContext());
			} else {
				return null;
			} // if
		}

		public IWalkerContext getContext() {
			return context;
		}
	}
}
