/*
 * Reformats the lines of an XML document around a selection. backgroundFormat first picks the
 * first and last node to rewrite, climbing to enclosing complete elements until the span covers
 * whole lines. It then rebuilds that span's text node by node, with indentation and with words
 * wrapped at the margin. Next it compares the old and new text to move the selection by the
 * whitespace that was added or removed. applyFormat writes the stored result into the document and
 * must follow a call to backgroundFormat that returned true. All steps share instance state: the
 * output column, a pending word, a text cursor and per-call caches of layout and schema data.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.schema.QName;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.HashMap;
import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;

public class FormatterOld
{
	/**
	 * When fFirstLine is true, the next appendTabs writes indentation without a line delimiter
	 * before it; backgroundFormat sets it because the replaced range starts at the beginning of a
	 * line.
	 */
	private boolean fFirstLine, fFlowOk;
	/**
	 * fWidth is the column of the output's current line, with tabs expanded; fLastSpaces is the
	 * indentation endflow uses if the held-back word has to wrap.
	 */
	private int fWidth, fLastSpaces;
	private XMLTree fTree;
	private IWalker fWalker;
	/**
	 * The replacement text that applyFormat inserts in place of fReplaceBeg up to fReplaceEnd
	 * (exclusive); all three are set only when backgroundFormat returns true.
	 */
	private String fNewContents;
	private int fReplaceEnd;
	private int fReplaceBeg;
	/**
	 * Emitted once for every full tab step of indentation by tabs().
	 */
	private String fTab;
	private int fWrapMargin;
	/**
	 * fEndNode bounds every sibling loop: a sibling that starts after its offset stops the loop.
	 * The regions are the document lines that hold the first and last node.
	 */
	private XMLNode fEndNode;
	private XMLNode fBegNode;
	private IRegion fEndReg;
	private IRegion fBegReg;
	/**
	 * The selection to restore after formatting; noteInsertCharacters, noteDeleteCharacters and
	 * fixRelocate adjust it to offsets in the formatted text.
	 */
	private int fRelocateLength;
	private int fRelocateOffset;
	
	/**
	 * In flow mode the last word is held here until the next token shows whether a space follows
	 * it, so a word can be wrapped as a unit; endflow or the next spaced token writes it out.
	 */
	private StringBuffer fLastToken = new StringBuffer();
	
	/**
	 * Layout mode for an element's children: preserve copies them verbatim, flow re-flows them as
	 * a paragraph, and when both are off each node gets its own indented line.
	 */
	private static class FormatContext
	{
		public boolean flow = false;	//	true if , at this point in the tree structure, the text
									//	needs to be re-flowed as a paragraph
		public boolean preserve = false;
		/**
		 * Schema position of the element, or null when the schema walker could not reach it.
		 */
		public ElementInfo element;
		public FormatContext()
		{
		}
		/**
		 * Inherits flow and preserve from the parent but not element, which getChildFormatContext
		 * resolves separately.
		 */
		public FormatContext(FormatContext parent)
		{
			flow = parent.flow;
			preserve = parent.preserve;
		}
	}
	/**
	 * Holds a walker context positioned at one element. Each method first points the element's
	 * walker back at this context, because other calls move that walker.
	 */
	private class ElementInfo
	{
		private IWalkerContext context;
		private IWalkerContext attrContext;
		private String defaultValue;
		
		public ElementInfo(IWalkerContext context)
		{
			this.context = context;
		}
		/**
		 * Records the first value the schema offers for the attribute as its default (null if
		 * none), then reports whether the attribute is accepted, keeping the context after it when
		 * it is.
		 */
		public boolean acceptAttribute(String ns, String lname, String qname)
		{
			IWalker walker = context.getWalker();
			walker.setContext(context);
			String values[] = walker.getAttributeValues(ns, lname, qname);
			if (values.length > 0)
				defaultValue = values[0];
			else defaultValue = null;
			if (walker.acceptAttributeSkipValue(ns, lname, qname))
			{
				attrContext = walker.getContext();
				return true;
			}
			else return false;
		}
		public String getDefaultValue()
		{
			return defaultValue;
		}
		/**
		 * Skips past the attributes, then tries the named child element, returning its info or
		 * null when the schema rejects it.
		 */
		public ElementInfo acceptElement(String ns, String lname, String qname)
		{
			IWalker walker = context.getWalker();
			walker.setContext(context);
			walker.skipAttributes();
			if (walker.acceptElement(ns, lname, qname))
				return new ElementInfo(walker.getContext());
			else return null;
		}
		public IWalkerContext getContext()
		{
			return context;
		}
	}
	
	/**
	 * Shared mode for nodes with no parent or a doctype parent: neither flow nor preserve, so one
	 * node per line. The code only reads it.
	 */
	private static final FormatContext fDefaultContext = new FormatContext();
	/**
	 * Per-call caches keyed by node: fContexts holds the FormatContext of each start tag,
	 * fCachedElements holds its ElementInfo. init and cleanup drop both, so nothing carries over
	 * between calls.
	 */
	private HashMap fContexts;
	private HashMap fCachedElements;
	
	/**
	 * Returns true only when a range was found and the first node is preceded on its line by
	 * nothing but whitespace. Otherwise it formats nothing and applyFormat must not be called.
	 */
	public boolean backgroundFormat(IDocument doc, XMLTree tree, IWalker walker, Point relocate, int tab, String tabString, int wrapMargin)
	{
		fWrapMargin = wrapMargin;
		fTab = tabString;
		fWalker = walker;
		fTree = tree;

		if (newCalculateRange(doc, fTree, tab, relocate) == false)
			return false;

		boolean changed = false;
		try
		{
			//	measure the indentation in front of the first node on its line
			int offset = fBegReg.getOffset();
			int length = fBegReg.getLength();
			int endOffset = offset + length;

			int spaces = 0;
			String wsStr = doc.get(offset, length);
			int middle = fBegNode.getOffset() - offset;
			int i;
			// Measures that leading whitespace as a column, advancing to the next tab stop on a
			// tab. With tab 4, a space then a tab gives 1 and then (1+4)/4*4 = 4.
			for (i = 0; i < middle && i < endOffset; i++)
			{
				char c = wsStr.charAt(i);
				
				if (XMLCharacter.isWhitespace(c) == false)
					break;
				if (c == ' ')
					spaces++;
				else if (c == '\t')
					spaces = (spaces + tab) / tab * tab;
			}

			// The loop reached the node without meeting a non-whitespace character, so the range
			// starts at a clean line start.
			if (i == middle)
			{
				init();
				
				StringBuffer output = new StringBuffer();
				// Delimiter that appendEol writes for every new line.
				fEol = TextUtilities.getDefaultLineDelimiter(doc);
				
				//	take a line terminator at the end into the replaced range
				int begOffset = fBegReg.getOffset();
				int endOffset2 = fEndReg.getOffset() + fEndReg.getLength();
				// Extends the range over one \n, one \r or one \r\n after the last line, so the
				// old line break is replaced rather than doubled.
				if (endOffset2 < doc.getLength())
				{
					String last = doc.get(endOffset2, 1);
					if (last.charAt(0) == '\n')
						endOffset2++;
					else if (last.charAt(0) == '\r')
					{
						endOffset2++;
						if (endOffset2 < doc.getLength())
						{
							last = doc.get(endOffset2, 1);
							if (last.charAt(0) == '\n')
								endOffset2++;
						}
					}
				}
	
				// Rounds the indentation up to a whole tab step: with tab 4, 5 becomes (5+3)/4*4 =
				// 8, while 4 and 0 stay as they are.
				int newSpaces = (spaces + tab - 1) / tab * tab;
				fFirstLine = true;
				formatSiblings(fBegNode, output, newSpaces, tab, 0);
				// Writes any word still held back by flow mode.
				endflow(output, tab);
				
				String old = doc.get(begOffset, endOffset2 - begOffset);
				String nu = output.toString();
				// Moves the remembered selection to match the new text; an IllegalStateException
				// from compare leaves this method after cleanup has run.
				compare(begOffset, old, nu);
				
				//	remember the replacement for applyFormat
				fReplaceBeg = begOffset;
				fReplaceEnd = endOffset2;
				fNewContents = nu;
				changed = true;
			}
		}
		catch (BadLocationException e)
		{
			XMLPlugin.log(e);
		}
		finally
		{
			// Runs on success and on failure, so the caches never outlive one call.
			cleanup();
		}
		return changed;
	}
	/**
	 * Relies on the offsets stored by the last successful backgroundFormat, so the document must
	 * be unchanged between the two calls.
	 */
	public void applyFormat(IDocument doc, ISourceViewer viewer)
	{
		try
		{
			//	apply results
			doc.replace(fReplaceBeg, fReplaceEnd - fReplaceBeg, fNewContents);
			// The selection was already shifted to positions in the new text by compare and
			// fixRelocate.
			viewer.setSelectedRange(fRelocateOffset, fRelocateLength);
		}
		catch (BadLocationException ex)
		{
			XMLPlugin.log(ex);
		}
	}
	/**
	 * Shared pair of nulls meaning no range; callers test element 0 for null, and the code writes
	 * only into freshly made arrays, never into this one.
	 */
	private static final XMLNode[] NO_OUTER = new XMLNode[2];
	/**
	 * Same search as newCalculateRange, except that when the ends of the selection share no usable
	 * parent it finds no range and returns false.
	 */
	private boolean newerCalculateRange(IDocument doc, XMLTree tree, int tab, Point relocate)
	{
		boolean found = false;
		fBegReg = null;
		fEndReg = null;
		fBegNode = null;
		fEndNode = null;
		fRelocateOffset = relocate.x;
		fRelocateLength = relocate.y;
		int min = relocate.x;
		int end = min + relocate.y;
		
		XMLNode[] outer = NO_OUTER;
		XMLNode minNode = tree.findExactNode(min);

		XMLNode endNode = tree.findExactNode(end - 1);
		
		XMLNode minSibling = minNode;
		if (minNode.getType() == "com.ralnonor.xmltext" && allWS(minNode.getContents()) && minNode.getNextSibling() != null)
			minSibling = minNode.getNextSibling();
		XMLNode endSibling = endNode;
		if (endNode.getType() == "com.ralnonor.xmltext" && allWS(endNode.getContents()) && endNode.getPrevSibling() != null)
			endSibling = endNode.getPrevSibling();

		if (goodParent(minSibling, endSibling))
		{
			outer = new XMLNode[2];
			outer[0] = minSibling;
			outer[1] = endSibling;
		}
		else
		{
			if (min == end)
				outer = findOuter(tree.findExactNode(min), tree, doc);
			else if (minNode == endNode)
				outer = findOuter(minNode, tree, doc);
			else
			{
				XMLNode junc = findCommonParent(minNode, endNode);
				if (junc != null && goodParent(junc))
					outer = findOuter(junc, junc.getLastChild(), tree, doc);
			}
		}
		if (outer[0] != null)
		{
			try
			{
				fBegReg = doc.getLineInformationOfOffset(outer[0].getOffset());
				fEndReg = doc.getLineInformationOfOffset(outer[1].getOffset() + outer[1].getLength());
				fBegNode = outer[0];
				fEndNode = outer[1];
				found = true;
			}
			catch (BadLocationException x)
			{
				//	ok, whatever
			}
		}
		
		return found;
	}
	/**
	 * Picks the first and last node to format from the selection (x is the offset, y the length)
	 * and records their lines. When the selection is exactly a start tag and its matching end tag,
	 * those two nodes are used directly. Otherwise findOuter climbs to an element that covers
	 * whole lines, and failing that the whole document is taken.
	 */
	private boolean newCalculateRange(IDocument doc, XMLTree tree, int tab, Point relocate)
	{
		boolean found = false;
		fBegReg = null;
		fEndReg = null;
		fBegNode = null;
		fEndNode = null;
		fRelocateOffset = relocate.x;
		fRelocateLength = relocate.y;
		int min = relocate.x;
		// The end is exclusive, so the node before it is looked up; for an empty selection that is
		// the node just before the caret.
		int end = min + relocate.y;
		
		XMLNode[] outer = NO_OUTER;
		XMLNode minNode = tree.findExactNode(min);

		XMLNode endNode = tree.findExactNode(end - 1);
		
		// Whitespace-only text at either edge is replaced by its inward neighbour, so a selection
		// that includes the surrounding line breaks still matches the element itself.
		XMLNode minSibling = minNode;
		if (minNode.getType() == "com.ralnonor.xmltext" && allWS(minNode.getContents()) && minNode.getNextSibling() != null)
			minSibling = minNode.getNextSibling();
		XMLNode endSibling = endNode;
		if (endNode.getType() == "com.ralnonor.xmltext" && allWS(endNode.getContents()) && endNode.getPrevSibling() != null)
			endSibling = endNode.getPrevSibling();

		if (goodParent(minSibling, endSibling))
		{
			outer = new XMLNode[2];
			outer[0] = minSibling;
			outer[1] = endSibling;
		}
		else
		{
			// Empty selection: climb from the node at the caret.
			if (min == end)
				outer = findOuter(tree.findExactNode(min), tree, doc);
			else if (minNode == endNode)
				outer = findOuter(minNode, tree, doc);
			else
			{
				// The selection spans different nodes: use their nearest common ancestor when it
				// is a complete element.
				XMLNode junc = findCommonParent(minNode, endNode);
				if (junc != null && goodParent(junc))
					outer = findOuter(junc, junc.getLastChild(), tree, doc);
				else
				{
					// Takes the first top-level node through the last child of the last top-level
					// node, one level down.
					outer = new XMLNode[2];
					//	no common parent
					//	we'll format the whole document
					XMLNode last = outer[0] = tree.getHead();
					while (last.getNextSibling() != null)
						last = last.getNextSibling();
					if (last.getFirstChild() != null)
						last = last.getLastChild();
					outer[1] = last;
				}
			}
		}
		if (outer[0] != null)
		{
			try
			{
				// BadLocationException leaves found false, so nothing is formatted.
				fBegReg = doc.getLineInformationOfOffset(outer[0].getOffset());
				fEndReg = doc.getLineInformationOfOffset(outer[1].getOffset() + outer[1].getLength());
				fBegNode = outer[0];
				fEndNode = outer[1];
				found = true;
			}
			catch (BadLocationException x)
			{
				//	ok, whatever
			}
		}
		
		return found;
	}
	/**
	 * Walks the old and new text in step, assuming formatting changed only whitespace. At each
	 * mismatch it measures the whitespace runs in both texts and reports only their net difference
	 * to the selection tracker, in new-text offsets. If neither side has whitespace at a mismatch,
	 * a non-whitespace character changed and an IllegalStateException is thrown.
	 */
	private void compare(int begOffset, String old, String nu)
	{
		int i = 0, j = 0;
		int oLen = old.length();
		int nLen = nu.length();
		char[] oC = old.toCharArray();
		char[] nC = nu.toCharArray();
		
		outer: while (i < oLen && j < nLen)
		{
			//	are they the same character?  we need to synch up first...
			if (oC[i] == nC[j])
			{
				i++;
				j++;
				continue outer;
			}
			
			//	find next word or end of whitespace
			int oBeg = i;
			int nBeg = j;

			//	find end of old whitespace and new whitespace
			while (i < oLen && XMLCharacter.isWhitespace(oC[i]))
				i++;
			while (j < nLen && XMLCharacter.isWhitespace(nC[j]))
				j++;
			
			// Example: old "a  b" and new "a b" agree up to index 2, where old has one more space,
			// so osp 1 and nsp 0 report a deletion of 1 at begOffset + 2. The shared part of the
			// two runs is taken as unchanged, and the difference is placed after it.
			int osp = i - oBeg;
			int nsp = j - nBeg;
			
			if (osp == 0 && nsp == 0)
				throw new IllegalStateException("format changed non-ws chars");
			
			//	with any luck, just one or the other will change
			if (osp < nsp)
				noteInsertCharacters(nBeg + osp + begOffset, nsp - osp);
			else if (osp > nsp)
				noteDeleteCharacters(nBeg + nsp + begOffset, osp - nsp);
		}
		
		// Whatever is left once either text runs out counts as deleted (old side) or inserted (new
		// side).
		if (i < oLen)
			noteDeleteCharacters(nLen + begOffset, oLen - i);
		if (j < nLen)
			noteInsertCharacters(j + begOffset, nLen - j);
		
		// Finally, moves the selection ends past any indentation they now sit in front of.
		fixRelocate(nC, begOffset);
	}
	/**
	 * Applies the single-position fix below to the selection start and end, and recomputes the
	 * length from the two results.
	 */
	private void fixRelocate(char[] nC, int begOffset)
	{
		int beg = fRelocateOffset;
		int end = fRelocateOffset + fRelocateLength;
		fRelocateOffset = fixRelocate(nC, begOffset, beg);
		fRelocateLength = fixRelocate(nC, begOffset, end) - fRelocateOffset;
	}
	/**
	 * If the text between the last line break and the position is only whitespace, the position
	 * moves forward over the following whitespace. Example: new text "\n    <b>" with the position
	 * just after the newline (relative 1) finds the '\n' going back, then skips 4 spaces forward
	 * and returns begOffset + 5, the '<'. Positions at or before begOffset are returned unchanged.
	 */
	private int fixRelocate(char[] nC, int begOffset, int start)
	{
		int temp = start - begOffset;
		if (temp > 0)
		{
			int i;
			boolean foundEol = false;
			for (i = temp - 1; i >= 0; i--)
			{
				if (XMLCharacter.isWhitespace(nC[i]) == false)
					break;
				if (nC[i] == '\r' || nC[i] == '\n')
				{
					foundEol = true;
					break;
				}
			}
			
			if (foundEol)
			{
				for (i = temp; i < nC.length; i++)
				{
					if (XMLCharacter.isWhitespace(nC[i]) == false)
						break;
				}
				
				if (i > temp)
					return i + begOffset;
				else return start;
			}
			else return start;
		}
		else return start;
	}
	/**
	 * Resets the caches and the column before a new output buffer is built.
	 */
	private void init()
	{
		fCachedElements = null;
		fContexts = null;
		fWidth = 0;
	}
	private void cleanup()
	{
		fCachedElements = null;
		fContexts = null;
	}
	/**
	 * Entry point for a run of siblings: derives the layout mode from their parent, then lays them
	 * out. A null node writes nothing.
	 */
	private void formatSiblings(XMLNode node, StringBuffer out, int spaces, int tab, int off)
	{
		if (node == null)
			return;
		FormatContext context = getChildFormatContext(node.parent);
		newFormatSiblings(node, out, spaces, tab, off, context);
	}
	private String fEol;
	/**
	 * Every new line starts at column 0.
	 */
	private void appendEol(StringBuffer out)
	{
		out.append(fEol);
		fWidth = 0;
	}
	/**
	 * Writes the held-back word first so that verbatim content keeps its place after it.
	 */
	private void appendPreserve(StringBuffer out, String cont, int tab)
	{
		//	this appender is used to append
		//	content nodes that are under xml:space="preserve"
		if (fLastToken.length() > 0)
			endflow(out, tab);
		out.append(cont);
	}
	/**
	 * Lays out node and its following siblings in one of three modes chosen by context, each
	 * stopping at the first sibling that starts after fEndNode.
	 */
	private void newFormatSiblings(XMLNode node, StringBuffer out, int spaces, int tab, int off, FormatContext context)
	{
		if (context.preserve)
		{
			// Preserve mode copies every node verbatim, descending into start tags and doctype
			// starts; the recursive call recomputes the mode, so a descendant can turn
			// preservation off.
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				appendPreserve(out, n.getContents(), tab);
				String ts = n.getType();
				if (ts == "com.ralnonor.xmlstarttag" || ts == "com.ralnonor.xmldoctypestart")
					formatSiblings(n.firstChild, out, spaces, tab, off + 1);
			}
		}
		else if (context.flow)
		{
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				
				// tsp is used only for the children recursed into below.
				int tsp = spaces;
				//	children of top-level nodes get one more indentation step
				if (off == 0)
					tsp += tab;
				// XMLConstants maps each node type string to the integer codes switched on here.
				int type = XMLConstants.getIntType(n.getType());
				switch (type)
				{
					case 0:
					case 5:
					case 9:
					{
						// These codes are copied verbatim after the held-back word is written;
						// calcWidth updates the column across any line breaks they contain.
						endflow(out, tab);
						String c = n.getContents();
						out.append(c);
						calcWidth(c, tab);
						break;
					}
					case 1:
					case 3:
					case 6:
					case 7:
					case 10:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 20:
					case 21:
					{
						// Tokens are wrapped at the margin; readStrings keeps quoted values whole,
						// so a value is never split across lines.
						newFlowNode(n, spaces, tab, out, false, true);
						break;
					}
					case 8:
					case 19:
					case 11:
					{
						// Text tokens treat quotes as ordinary characters.
						newFlowText(n, spaces, tab, out, false, true);
						break;
					}
					case 2:
					case 17:
					{
						newFlowNode(n, spaces, tab, out, false, true);
						// Children are laid out at tsp, which is one step deeper only at the top
						// call.
						formatSiblings(n.firstChild, out, tsp, tab, off + 1);
						break;
					}
					case 4:
					case 18:
					{
						// Written as one token with all whitespace removed.
						newNoSpaceNode(n, spaces, tab, out, false, true);
						break;
					}
				}
			}
		}
		else
		{
			// Block mode: each node starts its own indented line. Its text children are not
			// written, since hasTextContent found no non-whitespace text among them.
			endflow(out, tab);
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				
				String ts = n.getType();
				if (ts == "com.ralnonor.xmltext")
					continue;
				
				int ts1 = spaces;
				// An end tag whose name matches its parent's start tag is moved out one step,
				// never below 0: spaces 8 with tab 4 gives 4.
				if (ts == "com.ralnonor.xmlendtag" && n.parent != null)
					if (n.parent.getQName().equals(n.getQName()))
						ts1 = Math.max(ts1 - tab, 0);
				appendTabs(out, ts1, tab);
				
				int type = XMLConstants.getIntType(ts);
				switch (type)
				{
					case 0:
					case 5:
					case 9:
					case 16:
					case 20:
					case 21:
					{
						String c = n.getContents();
						out.append(c);
						calcWidth(c, tab);
						break;
					}
					case 1:
					case 3:
					case 6:
					case 7:
					case 10:
					case 12:
					case 13:
					case 14:
					case 15:
					{
						newFlowNode(n, spaces, tab, out, true, false);
						break;
					}
					case 2:
					case 17:
					{
						newFlowNode(n, spaces, tab, out, true, false);
						endflow(out, tab);

						FormatContext childContext = getChildFormatContext(n);
						// When the first child is already the end tag, it is written straight
						// after the start tag rather than on a line of its own.
						if (isEmpty(n))
						{
							XMLNode first = n.getFirstChild();
							noSpaceNode(first, spaces, tab, out, true, false);
						}
						else
							newFormatSiblings(n.firstChild, out, spaces + tab, tab, off + 1, childContext);
						break;
					}
					case 4:
					case 18:
					{
						noSpaceNode(n, spaces, tab, out, true, false);
						break;
					}
					case 8:
					case 19:
					{
						newFlowText(n, spaces, tab, out, false, true);
						break;
					}
				}
				// Writes the held-back word so it cannot run on into the next node's line.
				endflow(out, tab);
			}
		}
	}
	/**
	 * True when the first child closes the element, that is, when the element has no content.
	 */
	private boolean isEmpty(XMLNode node)
	{
		XMLNode last = node.getFirstChild();
		if (last != null)
		{
			String c = last.getType();
			if (c == "com.ralnonor.xmlendtag" || c == "com.ralnonor.xmldoctypeend")
				return true;
		}
		return false;
	}
	/**
	 * Removes every whitespace character and adds the result as one flowed token, indented one
	 * extra step when it starts a new line. Example: "</ a >" becomes "</a>".
	 */
	private void newNoSpaceNode(XMLNode node, int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		StringBuffer buffer = new StringBuffer();
		String content = node.getContents();
		int length = content.length();
		char c;
		for (int i = 0; i < length; i++)
		{
			c = content.charAt(i);
			if (XMLCharacter.isWhitespace(c) == false)
				buffer.append(c);
		}
		int tsp = spaces;
		if (startsNewLine)
			tsp += tab;
		newAppend(out, buffer.toString(), tsp, tab);
	}
	/**
	 * Loads the text cursor with the node's contents and tokenizes with quotes treated as ordinary
	 * characters.
	 */
	private void newFlowText(XMLNode node, int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		fText = node.getContents();
		fLen = fText.length();
		fPos = 0;
		doNewFlowNode(spaces, tab, out, startsNewLine, isFlowed, false);
	}
	/**
	 * Loads the text cursor and tokenizes with quoted strings kept whole.
	 */
	private void newFlowNode(XMLNode node, int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		fText = node.getContents();
		fLen = fText.length();
		fPos = 0;
		doNewFlowNode(spaces, tab, out, startsNewLine, isFlowed, true);
	}
	/**
	 * With isFlowed false the first token is glued to the held-back word; every later token may
	 * wrap, at spaces plus one tab when startsNewLine is set.
	 */
	private void doNewFlowNode(int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed, boolean readStrings)
	{
		String t = newGetToken(readStrings);
		int ts = spaces;
		if (startsNewLine)
			ts += tab;
		while (t != null)
		{
			if (isFlowed == false)
				newAppend(out, t);
			else 
				newAppend(out, t, ts, tab);
			isFlowed = true;
			t = newGetToken(readStrings);
		}
	}
	/**
	 * Glues text to the held-back word without allowing a break between them.
	 */
	private void newAppend(StringBuffer out, String s)
	{
		fLastToken.append(s);
	}
	/**
	 * A token that begins with a space closes the held-back word. That word is written with a
	 * space after it, wrapping first to the given indentation if word and space would pass the
	 * margin. The new token, minus its space, then becomes the held-back word. Example: margin 20,
	 * column 17, held "abcd": 17+4+1 = 22 > 20, so it wraps before writing "abcd ".
	 */
	private void newAppend(StringBuffer out, String s, int spaces, int tab)
	{
		if (s.startsWith(" "))
		{
			s = s.substring(1);
			if (fWidth + fLastToken.length() + 1 > fWrapMargin)
				appendTabs(out, spaces, tab);
			out.append(fLastToken);
			out.append(' ');
			fWidth += fLastToken.length() + 1;
			fLastToken.setLength(0);
		}
		// Kept so that endflow wraps the last word at the same indentation.
		fLastSpaces = spaces;
		fLastToken.append(s);
	}
	/**
	 * Writes the held-back word, wrapping first if it would pass the margin; since no space
	 * follows, only the word's own length is checked.
	 */
	private void endflow(StringBuffer out, int tab)
	{
		if (fLastToken.length() > 0)
		{
			if (fWidth + fLastToken.length() > fWrapMargin)
				appendTabs(out, fLastSpaces, tab);
			out.append(fLastToken);
			fWidth += fLastToken.length();
			fLastToken.setLength(0);
		}
	}
	/**
	 * Returns the next token, prefixed with one space when whitespace preceded it. When only
	 * whitespace remains it returns a lone " " so that trailing whitespace still closes the
	 * held-back word, and it returns null at the end. Example: " ab cd" gives " ab", " cd", then
	 * null; "ab " gives "ab", " ", then null.
	 */
	private String newGetToken(boolean readStrings)
	{
		int ipos = fPos;
		skipWS();
		if (fPos < fLen)
		{
			StringBuffer buffer = new StringBuffer();
			if (ipos != fPos)
				buffer.append(" ");
			for (;;)
			{
				char c = 0;
				while (fPos < fLen && XMLCharacter.isWhitespace(c = fText.charAt(fPos)) == false)
				{
					if (c == '\'' || c == '"')
						break;
					buffer.append(c);
					fPos++;
				}
				
				// A quote ends the word; with readStrings the whole quoted string, spaces
				// included, is added to the token.
				if (c == '\'' || c == '"')
				{
					if (readStrings)
						collectString(buffer);
					else
					{
						//	a quote inside a word is part of the token
						buffer.append(c);
						fPos++;
						continue;
					}
				}
				return buffer.toString();
			}
		}
		else if (ipos < fLen)
		{
			return " ";
		}
		else return null;
	}
	/**
	 * Same three modes as newFormatSiblings, but built on the appenders that write at once
	 * (append, flowNode, noSpaceNode) instead of holding back a word, and with whitespace text in
	 * flow mode normalized by normalizeTextNode.
	 */
	private void formatSiblings(XMLNode node, StringBuffer out, int spaces, int tab, int off, FormatContext context)
	{
		if (context.preserve)
		{
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				out.append(n.getContents());
				String ts = n.getType();
				if (ts == "com.ralnonor.xmlstarttag" || ts == "com.ralnonor.xmldoctypestart")
					formatSiblings(n.firstChild, out, spaces, tab, off + 1);
			}
		}
		else if (context.flow)
		{
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				
				int tsp = spaces;
				//	children of top-level nodes get one more indentation step
				if (off == 0)
					tsp += tab;
				int type = XMLConstants.getIntType(n.getType());
				switch (type)
				{
					case 0:
					case 5:
					case 9:
					case 16:
					case 20:
					case 21:
					{
						String c = n.getContents();
						out.append(c);
						calcWidth(c, tab);
						break;
					}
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
					{
						flowNode(n, spaces, tab, out, false, true);
						break;
					}
					case 2:
					case 17:
					{
						flowNode(n, spaces, tab, out, false, true);
						formatSiblings(n.firstChild, out, tsp, tab, off + 1);
						break;
					}
					case 4:
					case 18:
					{
						noSpaceNode(n, spaces, tab, out, false, true);
						break;
					}
					case 11:
						normalizeTextNode(n, spaces, tab, out);
						break;
				}
			}
		}
		else
		{
			for (XMLNode n = node; n != null; n = n.nextSibling)
			{
				if (n.getOffset() > fEndNode.getOffset())
					break;
				
				String ts = n.getType();
				if (ts == "com.ralnonor.xmltext")
					continue;
				
				int ts1 = spaces;
				if (ts == "com.ralnonor.xmlendtag" && n.parent != null)
					if (n.parent.getQName().equals(n.getQName()))
						ts1 = Math.max(ts1 - tab, 0);
				appendTabs(out, ts1, tab);
				
				int type = XMLConstants.getIntType(ts);
				switch (type)
				{
					case 0:
					case 5:
					case 9:
					case 16:
					case 20:
					case 21:
					{
						String c = n.getContents();
						out.append(c);
						calcWidth(c, tab);
						break;
					}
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
					{
						flowNode(n, spaces, tab, out, true, false);
						break;
					}
					case 2:
					case 17:
					{
						flowNode(n, spaces, tab, out, true, false);
						FormatContext childContext = getChildFormatContext(n);
						if (childContext.flow == false && childContext.preserve == false)
						{}
						formatSiblings(n.firstChild, out, spaces + tab, tab, off + 1, childContext);
						break;
					}
					case 4:
					case 18:
					{
						noSpaceNode(n, spaces, tab, out, true, false);
						break;
					}
				}
			}
		}
	}
	/**
	 * Advances the column over text: line breaks reset it to 0, with \r\n counted once, and tabs
	 * jump to the next tab stop. Example: tab 4, column 2, "\tab" gives 4 and then 6.
	 */
	private void calcWidth(String c, int tab)
	{
		int len = c.length();
		for (int i = 0; i < len; i++)
		{
			char t = c.charAt(i);
			if (t == '\n' || t == '\r')
			{
				fWidth = 0;
				if (t == '\r' && i + 1 < len)
				{
					if (c.charAt(i + 1) == '\n')
						i++;
				}
			}
			else if (t == '\t')
				fWidth = (fWidth + tab) / tab * tab;
			else fWidth++;
		}
	}
	/**
	 * Writes text with no wrap check.
	 */
	private void append(StringBuffer out, String s)
	{
		out.append(s);
		fWidth += s.length();
	}
	/**
	 * Wraps to a new indented line when the token would pass the margin; the token's leading space
	 * is dropped there, because the line already starts with indentation.
	 */
	private void append(StringBuffer out, String s, int spaces, int tab)
	{
		if (fWidth + s.length() > fWrapMargin)
		{
			appendTabs(out, spaces, tab);
			if (s.startsWith(" "))
				s = s.substring(1);
		}
		out.append(s);
		fWidth += s.length();
	}
	/**
	 * Writes a single space only if it still fits within the margin; the spaces argument only
	 * shifts that check. Example: column 19, margin 20, spaces 0 gives 20 <= 20, so the space is
	 * written.
	 */
	private void appendSpace(StringBuffer out, int spaces)
	{
		//	put a space on the line
		//	if we're not going to wrap
		if (fWidth + spaces + 1 <= fWrapMargin)
		{
			append(out, " ");
		}
	}
	/**
	 * Resolves the children's mode for a start tag, caching the result and resolving ancestors
	 * first. It throws for any parent that is neither a start tag nor a doctype start. Once flow
	 * is on it is inherited by all descendants.
	 */
	private FormatContext getChildFormatContext(XMLNode parent)
	{
		if (parent == null)
			return fDefaultContext;
		String type = parent.getType();
		if (type == "com.ralnonor.xmldoctypestart")
			return fDefaultContext;
		else if (type == "com.ralnonor.xmlstarttag")
		{
			if (fContexts == null)
				fContexts = new HashMap();
			FormatContext context = (FormatContext)fContexts.get(parent);
			if (context == null)
			{
				FormatContext parentContext = getChildFormatContext(parent.parent);
				context = new FormatContext(parentContext);
				context.element = getElementInfo(parent, parentContext.element);
				// Attributes are looked up by their qualified name.
				String space = (String)parent.getAttributes().get("xml:space");
				if (space == null)
				{
					// Without an explicit attribute, the schema's default for xml:space in the XML
					// namespace is used when the walker accepts the attribute.
					if (context.element != null)
					{
						//	fall back to the schema's default value for xml:space
						if (context.element.acceptAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space"))
							space = context.element.getDefaultValue();
					}
				}
				// An explicit or default "preserve" turns preservation on. Inherited preservation
				// stays on unless the value is exactly "default".
				if (space != null && space.equals("preserve"))
				{
					context.preserve = true;
				}
				else if (context.preserve && (space == null || space.equals("default") == false))
				{
					//	an inherited preserve stays on unless
					//	xml:space resets it to default
					context.preserve = true;
				}
				else
				{
					// Example: xml:space="default" under a preserving ancestor lands here, so
					// preservation ends and flow depends on the element's own text.
					context.preserve = false;
					if (context.flow == false)
					{
						context.flow = hasTextContent(parent);
					}
				}
			}
			return context;
		}
		else
			throw new IllegalArgumentException("parent is not an element");
	}
	/**
	 * True when any child is non-whitespace text, CDATA or a general entity reference.
	 */
	private boolean hasTextContent(XMLNode parent)
	{
		for (XMLNode child = parent.firstChild; child != null; child = child.nextSibling)
		{
			String type = child.getType();
			if (type == "com.ralnonor.xmltext")
			{
				if (XMLCharacter.isWhitespace(child.getContents()) == false)
					return true;
			}
			else if (type == "com.ralnonor.xmlcdata" || type == "com.ralnonor.xmlgentityref")
				return true;
		}
		return false;
	}
	/**
	 * Finds the element's schema position, first from the cache, then by replaying its parent's
	 * content through the walker. Each start-tag sibling is accepted in order and its contents
	 * skipped, until node itself is reached. If a sibling is rejected, or either the parent or its
	 * info is missing, the lookup falls back to lookupElement from the root.
	 */
	private ElementInfo getElementInfo(XMLNode node, ElementInfo parent)
	{
		ElementInfo info = getCachedElement(node);
		if (info != null)
			return info;
		//	walk the parent's children through the schema to reach this element
		if (node.parent != null && parent != null)
		{
			IWalkerContext pWalker = parent.getContext();
			IWalker walker = pWalker.getWalker();
			walker.setContext(pWalker);
			walker.skipAttributes();
			for (XMLNode next, sibling = node.parent.firstChild; sibling != null; sibling = next)
			{
				next = sibling.nextSibling;
				if (sibling.getType() == "com.ralnonor.xmlstarttag")
				{
					QName qn = sibling.getQName((QName) null);
					if (walker.acceptElement(qn.namespace, qn.localname, sibling.getQName()))
					{
						if (node == sibling)
						{
							info = new ElementInfo(walker.getContext());
							cacheElement(node, info);
							return info;
						}
						// Moves the walker past this sibling's content so the next acceptElement
						// matches the following sibling.
						walker.skipContents();
					}
					else
					{
						break;
					}
				}
			}
			//	not reached among the siblings,
			//	look it up from the root instead
			info = lookupElement(node);
			return info;
		}
		info = lookupElement(node);
		return info;
	}
	private ElementInfo getCachedElement(XMLNode node)
	{
		if (fCachedElements == null)
			return null;
		else
			return (ElementInfo)fCachedElements.get(node);
	}
	private void cacheElement(XMLNode node, ElementInfo info)
	{
		if (fCachedElements == null)
			fCachedElements = new HashMap();
		fCachedElements.put(node, info);
	}
	/**
	 * Resets the shared walker to the root and tries the node's name as a root element. It returns
	 * null, caching nothing, when the walker rejects that name there.
	 */
	private ElementInfo lookupElement(XMLNode node)
	{
		ElementInfo info = null;
		QName qn = node.getQName((QName) null);
		IWalker walker = fWalker;
		walker.setRootContext();
		if (walker.acceptElement(qn.namespace, qn.localname, node.getQName()))
		{
			IWalkerContext context = walker.getContext();
			info = new ElementInfo(context);
			cacheElement(node, info);
		}
		return info;
	}
	/**
	 * Looks through the siblings before node, following each one's chain of first children. With
	 * no earlier sibling the parent is returned.
	 */
	private XMLNode findPrecedingNode(XMLNode node)
	{
		//	find the node before this one, descending
		//	into the earlier siblings' offspring
		XMLNode parent = node.parent;
		XMLNode result = parent;
		for (XMLNode sibling = parent == null ? fTree.getHead() : parent.firstChild; sibling != null && sibling != node; sibling = sibling.nextSibling)
		{
			if (sibling.firstChild != null)
			{
				for (XMLNode outerNode = sibling, inner = outerNode.firstChild; inner != null; outerNode = inner, inner = inner.firstChild)
				{
					result = outerNode.lastChild;
				}
			}
			else result = sibling;
		}
		return result;
	}
	/**
	 * Trims the text and flows its words; whitespace at the start becomes one space, added only if
	 * it fits within the margin.
	 */
	private void normalizeTextNode(XMLNode node, int spaces, int tab, StringBuffer out)
	{
		//	trim whitespace and only append a single space if there was whitespace on the end points
		String contents = node.getContents();
		int length = contents.length();
		fText = contents.trim();
		fLen = fText.length();
		boolean leading = length > 0 && XMLCharacter.isWhitespace(contents.charAt(0));
		boolean trailing = fLen > 0 && XMLCharacter.isWhitespace(contents.charAt(length - 1));
		fPos = 0;
		if (leading)
			appendSpace(out, 0);
		doFlowNode(spaces, tab, out, false, true);
		if (trailing)
			appendSpace(out, -1);
	}
	/**
	 * Writes the trimmed text line by line as getLine splits it.
	 */
	private void respectSpaceNode(XMLNode node, int spaces, int tab, StringBuffer out)
	{
		String contents = node.getContents();
		fText = contents.trim();
		fLen = fText.length();
		fPos = 0;
		boolean first = true;
		String line = getLine();
		while (line != null)
		{
			if (first == false)
			{
				//	need to add end of line here
				appendTabs(out, spaces, tab);
				first = false;
			}
			out.append(line);
			line = getLine();
		}
	}
	/**
	 * Returns the text up to the next \r or \n and consumes that line break, treating \r\n as one
	 * break. It returns null once the cursor is at the end.
	 */
	private String getLine()
	{
		if (fPos >= fLen)
			return null;
		//	read up to the next end of line
		StringBuffer buffer = new StringBuffer();
		char c = 0;
		while (fPos < fLen && (c = fText.charAt(fPos)) == ' ')
		{
			if (c != '\t')
				break;
			fPos++;
		}
		while (fPos < fLen && (c = fText.charAt(fPos)) != '\r' && c != '\n')
		{
			buffer.append(c);
			fPos++;
		}
		if (c == '\r' && fPos + 1 < fLen && fText.charAt(fPos + 1) == '\n')
			fPos++;

		//	swallow eol
		if (fPos < fLen)
			fPos++;
		
		return buffer.toString();
	}
	/**
	 * Tokenizes the contents, joins the tokens and flows the result. Whitespace runs inside become
	 * one space, trailing whitespace is dropped, and leading whitespace becomes one space.
	 * Example: "</a  >" gives "</a" and " >", joined as "</a >".
	 */
	private void noSpaceNode(XMLNode node, int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		fText = node.getContents();
		fLen = fText.length();
		fPos = 0;
		
		StringBuffer buffer = new StringBuffer();
		String t = getToken();
		while (t != null)
		{
			buffer.append(t);
			t = getToken();
		}
		fText = buffer.toString();
		fLen = fText.length();
		fPos = 0;
		doFlowNode(spaces, tab, out, startsNewLine, isFlowed);
	}
	private void flowNode(XMLNode node, int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		fText = node.getContents();
		fLen = fText.length();
		fPos = 0;
		doFlowNode(spaces, tab, out, startsNewLine, isFlowed);
	}
	/**
	 * Same wrapping rule as doNewFlowNode, but each token is written immediately through append.
	 */
	private void doFlowNode(int spaces, int tab, StringBuffer out, boolean startsNewLine, boolean isFlowed)
	{
		String t = getToken();
		int ts = spaces;
		if (startsNewLine)
			ts += tab;
		while (t != null)
		{
			if (isFlowed == false)
				append(out, t);
			else 
				append(out, t, ts, tab);
			isFlowed = true;
			t = getToken();
		}
	}
	/**
	 * Cursor over the text being tokenized. Every loader sets all three fields before tokenizing,
	 * and both tokenizers share them, so one load ends any tokenizing still in progress.
	 */
	private String fText;
	private int fLen;
	private int fPos;
	/**
	 * Like newGetToken, but a quoted string is kept whole only when it follows an '='. When only
	 * whitespace remains it returns null instead of " ".
	 */
	private String getToken()
	{
		int ipos = fPos;
		skipWS();
		if (fPos < fLen)
		{
			StringBuffer buffer = new StringBuffer();
			if (ipos != fPos)
				buffer.append(" ");
			for (;;)
			{
				char c = 0;
				while (fPos < fLen && XMLCharacter.isWhitespace(c = fText.charAt(fPos)) == false)
				{
					if (c == '\'' || c == '"')
						break;
					buffer.append(c);
					fPos++;
				}
				
				if (c == '\'' || c == '"')
				{
					if (looksLikeAttr())
					{
						collectString(buffer);
					}
					else
					{
						//	a quote that is not an attribute value is part of the token
						buffer.append(c);
						fPos++;
						continue;
					}
				}
				return buffer.toString();
			}
		}
		else return null;
	}
	/**
	 * True when the nearest non-whitespace character before the quote is '=', as in a = "x y".
	 */
	private boolean looksLikeAttr()
	{
		int npos = fPos - 1;
		char c = 0;
		while (npos >= 0 && XMLCharacter.isWhitespace(c = fText.charAt(npos)))
			npos--;
		if (c == '=')
			return true;
		else return false;
	}
	/**
	 * Appends the opening quote and everything up to the matching quote. If no closing quote
	 * follows, the buffer and cursor are reset to just after the opening quote, so the rest is
	 * tokenized normally and that quote stays in the token.
	 */
	private void collectString(StringBuffer buffer)
	{
		char c;
		char q = fText.charAt(fPos++);
		buffer.append(q);
		int start = buffer.length();
		int ipos = fPos;
		while (fPos < fLen && (c = fText.charAt(fPos)) != q)
		{
			buffer.append(c);
			fPos++;
		}
		if (fPos == fLen)
		{
			//	not really a well formed string
			buffer.setLength(start);
			fPos = ipos;
		}
		else
		{
			buffer.append(q);
			fPos++;
		}
	}
	private void skipWS()
	{
		while (fPos < fLen && XMLCharacter.isWhitespace(fText.charAt(fPos)))
		{
			fPos++;
		}
	}
	/**
	 * Starts a new line, except on the first line, and indents it. After a line break the column
	 * equals spaces.
	 */
	private void appendTabs(StringBuffer out, int spaces, int tab)
	{
		if (fFirstLine == false)
			appendEol(out);
		fFirstLine = false;
		String pre = tabs(spaces, tab);
		out.append(pre);
		fWidth += spaces;
	}
	/**
	 * Splits an indentation into whole tab steps, each written as fTab, plus leftover spaces.
	 * Example: spaces 10 and tab 4 give fTab twice and 2 spaces.
	 */
	private String tabs(int spaces, int tab)
	{
		StringBuffer buffer = new StringBuffer();
		int tabs = spaces / tab;
		spaces -= (tab * tabs);
		int i;
		for (i = 0; i < tabs; i++)
			buffer.append(fTab);
		for (i = 0; i < spaces; i++)
			buffer.append(' ');
		return buffer.toString();
	}
	/**
	 * Measures leading whitespace as a column, as backgroundFormat does: with tab 4, "  \tx" gives
	 * 2 and then 4.
	 */
	private int countWS(String s, int tab, int max)
	{
		//	count whitespace before first non-whitespace char
		//	or the max char.  only counts whitespace before
		//	the max
		int retval = 0;
		int len = s.length();
		for (int i = 0; i < max && i < len; i++)
		{
			char c = s.charAt(i);
			if (XMLCharacter.isWhitespace(c) == false)
				break;
			if (c == ' ')
				retval++;
			else if (c == '\t')
				retval = (retval + tab) / tab * tab;
		}
		return retval;
	}
	/**
	 * Adjusts the selection for a deletion of count characters at pos. A selection after the
	 * deleted span moves back by count, and an overlapping one shrinks. Example: selection at 10
	 * with length 5, deleting 2 at 3 (end 5) moves it to 8. A selection at 4 with length 6,
	 * deleting 2 at 6, shrinks to length 4.
	 */
	private void noteDeleteCharacters(int pos, int count)
	{
		int e = pos + count;
		int fieldEnd = fRelocateOffset + fRelocateLength;
		if (fRelocateOffset > e)
			fRelocateOffset -= count;
		else if (fieldEnd > pos)
		{
			if (fRelocateOffset <= pos)
			{
				if (fieldEnd <= e)
					fRelocateLength -= fieldEnd - pos;
				else fRelocateLength -= count;
			}
			else
			{
				fRelocateLength -= (fieldEnd <= e ? 0 : e - fRelocateOffset);
				fRelocateOffset = pos;
			}
		}
	}
	/**
	 * An insertion before the selection start shifts it. An insertion at or after the start but
	 * before the end lengthens the selection. Example: selection at 10 with length 5 becomes 12
	 * after inserting 2 at 3, and length 7 after inserting 2 at 12.
	 */
	private void noteInsertCharacters(int pos, int count)
	{
		int e = pos + count;
		int fieldEnd = fRelocateOffset + fRelocateLength;
		if (fRelocateOffset > pos)
			fRelocateOffset += count;
		else if (fieldEnd > pos)
			fRelocateLength += count;
	}
	/**
	 * Builds root-first ancestor chains for both nodes, with n1 itself added to its own chain, and
	 * returns the last entry where the chains still agree. Each chain begins with the null above
	 * the top level, so unrelated nodes give null. n1 is returned when it is an ancestor of n2.
	 */
	private XMLNode findCommonParent(XMLNode n1, XMLNode n2)
	{
		//	find a common parent for these two nodes
		//	if none exists, return null
		if (n1.getParent() == n2.getParent())
			return n1.getParent();
		LinkedList m1 = new LinkedList();
		getParentList(n1, m1);
		m1.add(n1);
		LinkedList m2 = new LinkedList();
		getParentList(n2, m2);
		XMLNode result = null;
		
		while (m1.size() > 0 && m2.size() > 0)
		{
			XMLNode a1 = (XMLNode)m1.removeFirst();
			XMLNode a2 = (XMLNode)m2.removeFirst();
			if (a1 != a2)
				break;
			result = a1;
		}
		
		return result;
	}
	/**
	 * Appends the ancestors root first, starting with the null parent of the top-level node.
	 */
	private void getParentList(XMLNode node, LinkedList list)
	{
		XMLNode p = node.getParent();
		if (p != null)
			getParentList(p, list);
		list.add(p);
	}
	/**
	 * Chooses a range for a single node by its type code. Nodes in the first group become their
	 * own range when they sit alone on their line. That case then falls through to the parent
	 * lookup, which replaces the result when the node has no parent or its parent is a complete
	 * element. Complete elements use their own span, and codes in the last group take the whole
	 * document.
	 */
	private XMLNode[] findOuter(XMLNode node, XMLTree tree, IDocument doc)
	{
		XMLNode[] result = NO_OUTER;
		
		//	if I'm at the outermost level within a line
		//	I can format only me on the line, and not
		//	contents...
		//	otherwise I'll format the parent (recursively
		//	within limits)
		boolean sol = startsLine(node, tree, doc);
		boolean eol = endsLine(node, tree, doc);
		int type = XMLConstants.getIntType(node.getType());
		switch (type)
		{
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
				if (sol && eol)
				{
					result = new XMLNode[2];
					result[1] = result[0] = node;
				}
				//	fall through
			case 11:
			{
				XMLNode parent = node.getParent();
				if (parent == null)
					result = wholeDocument(tree, new XMLNode[2]);
				else if (goodParent(parent))
					result = findOuter(parent, parent.getLastChild(), tree, doc);
				break;
			}
			case 2:
			case 17:
			{
				if (goodParent(node))
					result = findOuter(node, node.getLastChild(), tree, doc);
				else
				{
					XMLNode parent = node.getParent();
					if (parent == null)
						result = wholeDocument(tree, new XMLNode[2]);
					else
						result = findOuter(parent, parent.getLastChild(), tree, doc);
				}
				break;
			}
			case 4:
			case 18:
			{
				XMLNode parent = node.getParent();
				if (goodParent(parent))
					result = findOuter(parent, parent.getLastChild(), tree, doc);
				break;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 19:
				result = wholeDocument(tree, new XMLNode[2]);
				break;
		}
		return result;
	}
	/**
	 * Fills the given array with the first top-level node and the deepest last descendant.
	 */
	private XMLNode[] wholeDocument(XMLTree tree, XMLNode[] outer)
	{
		outer[0] = tree.getHead();
		XMLNode max = findLast(outer[0]);
		outer[1] = max;
		return outer;
	}
	/**
	 * Goes to the last sibling, then repeats from its first child, ending at the last node in
	 * document order.
	 */
	private XMLNode findLast(XMLNode node)
	{
		while (node.getNextSibling() != null)
			node = node.getNextSibling();
		if (node.getFirstChild() != null)
			node = findLast(node.getFirstChild());
		return node;
	}
	/**
	 * Accepts node through last when the span starts and ends whole lines and node's siblings hold
	 * no real text. Otherwise it climbs to the parent. At the top level it takes the first through
	 * the last top-level node, and under an incomplete parent it returns a pair of nulls.
	 */
	private XMLNode[] findOuter(XMLNode node, XMLNode last, XMLTree tree, IDocument doc)
	{
		XMLNode[] result = new XMLNode[2];
		
		boolean sol = startsLine(node, tree, doc);
		boolean eol = endsLine(last, tree, doc);
		if (sol && eol && inflow(node) == false)
		{
			result[0] = node;
			result[1] = last;
		}
		else
		{
			XMLNode parent = node.getParent();
			if (parent == null)
			{
				//	we won't take everything
				//	but we may as well take what we can...
				XMLNode p = result[0] = tree.getHead();
				while (p.getNextSibling() != null)
					p = p.getNextSibling();
				result[1] = p;
			}
			else if (goodParent(parent))
				result = findOuter(node.getParent(), node.getParent().getLastChild(), tree, doc);
		}
		
		return result;
	}
	/**
	 * True for a start tag whose last child is an end tag, or a doctype start whose last child is
	 * a doctype end.
	 */
	private boolean goodParent(XMLNode parent)
	{
		if (parent == null)
			return false;
		if (parent.getLastChild() == null)
			return false;
		if ((parent.getType() == "com.ralnonor.xmlstarttag" && parent.getLastChild().getType() == "com.ralnonor.xmlendtag") ||
			(parent.getType() == "com.ralnonor.xmldoctypestart" && parent.getLastChild().getType() == "com.ralnonor.xmldoctypeend"))
			return true;
		else return false;
	}
	/**
	 * True when end is exactly min's last child and the two form a start/end tag pair or a doctype
	 * start/end pair.
	 */
	private boolean goodParent(XMLNode min, XMLNode end)
	{
		if (min == null)
			return false;
		if (min.getLastChild() != end)
			return false;

		if ((min.getType() == "com.ralnonor.xmlstarttag" && end.getType() == "com.ralnonor.xmlendtag") ||
			(min.getType() == "com.ralnonor.xmldoctypestart" && end.getType() == "com.ralnonor.xmldoctypeend"))
			return true;
		else return false;
	}
	/**
	 * True when any child of node's parent, node included, is a text node with non-whitespace
	 * content; false at the top level.
	 */
	public static boolean inflow(XMLNode node)
	{
		//	return true if this node may be flowed - may be text contents
		XMLNode parent = node.getParent();
		if (parent != null)
		{
			for (XMLNode child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getType() == "com.ralnonor.xmltext")
				{
					if (allWS(child.getContents()) == false)
						return true;
				}
			}
			return false;
		}
		else return false;
	}
	/**
	 * True when the node ends the document or its line, or when only a whitespace text node
	 * starting at the node's end lies before the line end. A BadLocationException gives false.
	 */
	public static boolean endsLine(XMLNode node, XMLTree tree, IDocument doc)
	{
		int end = node.getOffset() + node.getLength();
		if (end == doc.getLength())
			return true;
		try
		{
			IRegion reg = doc.getLineInformationOfOffset(end);
			int lineEnd = reg.getOffset() + reg.getLength();
			if (lineEnd == end)
				return true;
			XMLNode next = tree.findExactNode(lineEnd);
			if (next.getOffset() == end && next.getType() == "com.ralnonor.xmltext" && allWS(next.getContents()))
				return true;
		}
		catch (BadLocationException ex)
		{
			//	we'll just forget it, we can't format because
			//	we don't know the border
		}
		return false;
	}
	/**
	 * The mirror of endsLine: true at offset 0, at a line start, or after a whitespace-only text
	 * node that begins the line.
	 */
	public static boolean startsLine(XMLNode node, XMLTree tree, IDocument doc)
	{
		int beg = node.getOffset();
		if (beg == 0)
			return true;
		try
		{
			IRegion reg = doc.getLineInformationOfOffset(beg);
			int lineBeg = reg.getOffset();
			if (lineBeg == beg)
				return true;
			XMLNode prev = tree.findExactNode(lineBeg);
			if (prev.getOffset() + prev.getLength() == beg && prev.getType() == "com.ralnonor.xmltext" && allWS(prev.getContents()))
				return true;
		}
		catch (BadLocationException ex)
		{
			//	we'll just forget it, we can't format because
			//	we don't know the border
		}
		return false;
	}
	/**
	 * An empty string counts as all whitespace.
	 */
	public static boolean allWS(String c)
	{
		int len = c.length();
		for (int i = 0; i < len; i++)
		{
			if (XMLCharacter.isWhitespace(c.charAt(i)) == false)
				return false;
		}
		return true;
	}
	/**
	 * Classifies each node type code as flowable or not; codes in the last group depend on inflow,
	 * and unknown codes return false.
	 */
	public static boolean isFlowable(XMLNode node)
	{
		switch (XMLConstants.getIntType(node.getType()))
		{
			case 0:
			case 1:
			case 5:
			case 8:
			case 9:
			case 15:
			case 16:
			case 18:
				return false;
			case 2:
			case 3:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 19:
				return true;
			case 4:
			case 20:
			case 21:
				return inflow(node);
			default:
				return false;
		}
	}
}
