package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;

/**
 * Main class for formatting.  This class encapsulates the formatting algorithm
 * and provides minimal, information-hiding interface to the files that use it.
 */
public class Formatter {
   private static final boolean DEBUG = false;

   // tree and replacement results
   private XMLTree fTree;
   private String fNewContents;
   private int fReplaceEnd;
   private int fReplaceBeg;
   private int fWrapMargin;

   // relevant regions and offsets
   private XMLNode fEndNode;
   private XMLNode fBegNode;
   private IRegion fEndReg;
   private IRegion fBegReg;
   private int fRelocateLength;
   private int fRelocateOffset;

   // constants for formatting
   private static final XMLNode[] NO_OUTER = new XMLNode[2];

   // global instance state for formatting.
   private TabCalculator fTabber;
   private IDocument fDocument;
   private String EOL;
   private boolean fFirst;
   private boolean fInWs;

   // a stack of ints (Integers) used to track past fCount values
   private ArrayList fCountStack;

   // the count at the time the count stack was created; popCount falls back
   // to it when there is no stack.
   private int fBaseCount;

   // the fClump records text that has not been written to the fBuf yet; the
   // whitespace before it is tracked in fSpaceCount
   private StringBuffer fClump;
   private int fCount;
   private FormatRules fRules;
   private StringBuffer fBuf;
   private int fPos;
   private int fSpaceCount;
   private int fClumpCount;

   // lookups
   private Map fPrefixToNs;
   private Set fKeepElements;
   private Set fKeepEndTags;
   private Set fKeepAsIs;
   private Set fStartLeft;

   // a stack of Strings representing qnames
   private ArrayList fQNames;

   // struct that contains rules and its members (application specific)
   private static class Rules {
      String qname;
      FormatRules rules;
      Set keepAsIs;
      Set keepElements;
      Set keepEndTags;
      Set startLeft;
      Map prefixToNs;

      public Rules(String qname, FormatRules rules, Set startLeft,
            Set keepAsIs, Set keepElements, Set keepEndTags, Map prefixToNs) {
         this.qname = qname;
         this.rules = rules;
         this.startLeft = startLeft;
         this.keepAsIs = keepAsIs;
         this.keepElements = keepElements;
         this.keepEndTags = keepEndTags;
         this.prefixToNs = prefixToNs;
      }
   }

   // application-specific storage state for each set of FormatRules
   private ArrayList fRuleStack;
   private HashMap fSavedRules;

   // whether text is wrapped when it passes the wrap margin
   private boolean fAutoIndent;

   /**
    * Main entry point.  Formats a region found from the arguments.  The
    * region is widened to whole lines bounded by tree nodes around the
    * selection.
    *
    * @param doc     the document to be formatted
    * @param tree    the XMLTree parsed from a document
    * @param walker  a walker for the tree
    * @param point   a Point structure; the x field represents the selection
    *                offset, the y field the selection length
    * @param tabWidth the tab size in columns
    * @param useTabs  true if tabs can be used in the indentation, false to use
    *                 all spaces.
    * @param wrapMargin the column at which text is wrapped; 0 for no limit.
    * @return  a boolean indicating whether the formatting was successful.
    */
   public boolean backgroundFormat (IDocument doc, XMLTree tree, IWalker walker,
         Point point, int tabWidth, boolean useTabs, int wrapMargin) {

      // Per-call output state; everything the walk reads about tabs, wrapping, line separators and
      // the document is set here before the range is computed.
      fWrapMargin = wrapMargin == 0 ? Integer.MAX_VALUE : wrapMargin;
      fTabber = new TabCalculator(tabWidth, useTabs);
      fTree = tree;
      fDocument = doc;
      // Output lines are joined with the separator the document already uses.
      EOL = TextUtilities.getDefaultLineDelimiter(doc);
      // Suppresses the line break before the first indent, so the output begins directly with the
      // indent of the first line.
      fFirst = true;
      fClump = new StringBuffer();
      fBuf = new StringBuffer();

      // Sets fBegReg, fEndReg, fBegNode, fEndNode and the relocation range; false means no
      // bounding pair of nodes was found.
      if (!newCalculateRange(doc, tree, point)) {
         return false;
      }

      boolean success = false;

      try {

         // find the offset of the line containing the start node
         //
         int begLineOffset = fBegReg.getOffset();
         int begLineLength = fBegReg.getLength();
         int begLineEnd = begLineOffset + begLineLength;
         String begText = doc.get(begLineOffset, begLineLength);
         int start = fBegNode.getOffset() - begLineOffset;

         // only whitespace may precede the start node on its line.
         //
         int[] counts = new int[2];
         // counts[0] becomes the starting indent and counts[1] is compared with the node's
         // character offset within its line.
         fTabber.countLeadingWhitespace(begText, counts);
         fCount = counts[0];
         // The replacement starts at the beginning of the line but formatting starts at the node,
         // so any non-whitespace before the node on that line would be lost.
         if (counts[1] != start) {
            return false;
         }

         int begOffset = fBegReg.getOffset();
         // Line regions exclude the line delimiter, so the break after the last line is left in
         // place.
         int endEnd = fEndReg.getOffset() + fEndReg.getLength();

         // get the initial set of formatting rules.  Elements may cause the
         // formatter to switch to another set of rules at various points.
         //
         fRules = getFormatRules(fBegNode);

         if (fRules.indentToTabBoundaries) {
            fCount = fTabber.roundUp(fCount);
         }

         // Must follow the assignment of fRules, since the lookup sets are built from it.
         initializeFlowElements();

         // start
         //
         fAutoIndent = true;
         formatNodes(begLineOffset + start, fEndReg.getOffset() + fEndReg.getLength());

         // Read before anything is replaced; compare() needs the old text to move the selection.
         String oldBuf = doc.get(begOffset, endEnd - begOffset);
         String newBuf = fBuf.toString();

         // Throws IllegalStateException if anything other than whitespace changed; only
         // BadLocationException is caught here, so that exception reaches the caller.
         compare(begOffset, oldBuf, newBuf);

         // save the final results
         fReplaceBeg = begOffset;
         fReplaceEnd = endEnd;
         fNewContents = newBuf;
         success = true;

      } catch (BadLocationException ble) {
         XMLPlugin.log(ble);
      }

      return success;
   }

   /**
    * Save the current rules and switch to the rules of the given element, if
    * it has its own.
    */
   private void pushFormatRules (XMLNode node) {
      // A snapshot is pushed for every element, even when its rules do not change, so the matching
      // end tag always finds an entry with its qname on top.
      Rules rules = new Rules(makeQName(node), fRules, fStartLeft, fKeepAsIs,
            fKeepElements, fKeepEndTags, fPrefixToNs);

      if (fRuleStack == null) {
         fRuleStack = new ArrayList();
      }
      fRuleStack.add(rules);

      // Keyed by the outgoing rule set, so a later switch back to it reuses these lookup sets
      // instead of rebuilding them.
      getSavedRules().put(fRules, rules);

      FormatRules newRules;
      // DEFAULT_RULES means the element has no rules of its own, so the inherited rules stay in
      // effect.
      if ((newRules = getElementRules(node)) != fRules && newRules != FormatRules.DEFAULT_RULES) {

         fRules = newRules;
         // The saved entry's rules are the same instance as the key, so restoring it keeps fRules
         // unchanged.
         Rules saved = (Rules) getSavedRules().get(fRules);
         if (saved != null) {
            restoreFromEntry(saved);
         } else {
            initializeFlowElements();
         }

         if (fRules.indentToTabBoundaries) {
            fCount = fTabber.roundUp(fCount);
         }
      }
   }

   /**
    * An accessor for the saved formatting rules.
    */
   private HashMap getSavedRules () {
      if (fSavedRules == null) {
         fSavedRules = new HashMap();
      }
      return fSavedRules;
   }

   /**
    * Remove a formatting rules entry from the stack, if applicable.  This involves
    * restoring the previous state.
    */
   private void popFormatRules (XMLNode node) {
      if (fRuleStack != null && fRuleStack.size() > 0) {
         int end = fRuleStack.size()-1;
         Rules rules = (Rules) fRuleStack.get(end);
         String qname = makeQName(node);
         // Only the top entry is checked; an end tag whose qname does not match it leaves the
         // stack as it is.
         if (equalsQName(qname, rules.qname)) {
            restoreFromEntry(rules);
            fRuleStack.remove(end);
         }
      }
   }

   /**
    * Restore an entry, a set of formatting rules, from storage.
    */
   private void restoreFromEntry (Rules entry) {
      fRules = entry.rules;
      fStartLeft = entry.startLeft;
      fKeepAsIs = entry.keepAsIs;
      fKeepElements = entry.keepElements;
      fKeepEndTags = entry.keepEndTags;
      fPrefixToNs = entry.prefixToNs;
   }

   /**
    * Make the lookup tables for a given set of formatting rules
    */
   private void initializeFlowElements () {
      fKeepElements = FormatRuleRegistry.makeKeepSet(fRules, fRules.keepStartTagsOnSameLine);
      fKeepEndTags = FormatRuleRegistry.makeKeepSet(fRules, fRules.keepEndTagsOnSameLine);
      fKeepAsIs = FormatRuleRegistry.makeKeepSet(fRules, fRules.keepContentsAsIs);
      fStartLeft = FormatRuleRegistry.makeKeepSet(fRules, fRules.startLeft);
   }

   /**
    * Accessor for the rules for a given Node
    */
   private FormatRules getElementRules (XMLNode node) {
      return FormatRuleRegistry.getRules(node.getNamespace(), node.getLocalname());
   }

   /**
    * Get the format rules for a given node.  If none, lookup the rules for its parent,
    * recursively.
    */
   private FormatRules getFormatRules(XMLNode node) {
      // Walks up the ancestors until one has rules of its own; a chain with none gives
      // DEFAULT_RULES.
      if (node == null) {
         return FormatRules.DEFAULT_RULES;
      }

      FormatRules rtn = getElementRules(node);
      if (rtn == FormatRules.DEFAULT_RULES) {
         rtn = getFormatRules(node.getParent());
      }

      return rtn;
   }

   /**
    * Use the new buffer to replace the old one that was just formatted.
    */
   public void applyFormat (IDocument document, ISourceViewer viewer) {
      try {
         // now output the replacement
         //
         document.replace(fReplaceBeg, fReplaceEnd - fReplaceBeg, fNewContents);

         // relocate the previous selection items.
         viewer.setSelectedRange(fRelocateOffset, fRelocateLength);

      } catch (BadLocationException ble) {
         XMLPlugin.log(ble);
      }
   }

   /**
    * Are all the characters in this string whitespace characters?
    */
   public static boolean allWS (String s) {
      // An empty string counts as all whitespace.
      int len = s.length();
      for (int i = 0; i < len; i++) {
         if (!XMLCharacter.isWhitespace(s.charAt(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * goodParent() determines whether or not the given nodes are the first and
    * last in a good start- and end-node pair
    */
   private boolean goodParent (XMLNode n1, XMLNode n2) {
      // n2 must be n1's last child, and the two types must form a start/end pair.
      if (n1 == null || n1.getLastChild() != n2) {
         return false;
      }

      if ((n1.getType() == "com.ralnonor.xmlstarttag" &&
               n2.getType() == "com.ralnonor.xmlendtag") ||
            (n1.getType() == "com.ralnonor.xmldoctypestart" &&
               n2.getType() == "com.ralnonor.xmldoctypeend"))
      {
         return true;
      }

      return false;
   }

   /**
    *  Finds the pair of nodes bounding the region to format around the
    *  given node.  Returns an array of nulls if none is found.
    */
   private XMLNode[] findOuter (XMLNode outerMost, XMLTree tree, IDocument doc) {
      // NO_OUTER is shared; it is returned as is and never written into.
      XMLNode cur = outerMost;
      XMLNode[] rtn = NO_OUTER;
      boolean sl = startsLine(cur, tree, doc);
      boolean el = endsLine(cur, tree, doc);

      switch (XMLConstants.getIntType(cur.getType())) {

      // a node on a line of its own bounds itself; then look at the parent.
      //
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
         if (sl && el) {
            rtn = new XMLNode[2];
            rtn[0] = cur;
            rtn[1] = cur;
         }
         // fall thru

      case 11:
         // The parent always takes precedence: the node's own bounds survive only when it has a
         // parent that is not a good parent.
         cur = cur.getParent();
         if (cur == null) {
            rtn = wholeDocument(tree, new XMLNode[2]);
         }
         else if (goodParent(cur)) {
            rtn = findOuter(cur, cur.getLastChild(), tree, doc);
         }
         break;

      // start tag or doctype start: if this node is a good parent, use it as
      // the boundary, otherwise use its parent.
      //
      case 2:
      // A node that is not a good parent is bounded by its parent, or by the whole document at the
      // top level.
      case 17:
         if (goodParent(cur)) {
            rtn = findOuter(cur, cur.getLastChild(), tree, doc);
         }
         else {
            XMLNode parent = cur.getParent();
            if (parent == null) {
               rtn = wholeDocument(tree, new XMLNode[2]);
            }
            else {
               rtn = findOuter(parent, parent.getLastChild(), tree, doc);
            }
         }
         break;

      // end tag or doctype end: work from the parent.
      //
      case 4:
      case 18:
         // The parent may be null; goodParent(null) is false, so the result stays a pair of nulls.
         XMLNode parent = cur.getParent();
         if (goodParent(parent)) {
            rtn = findOuter(parent, parent.getLastChild(), tree, doc);
         }
         break;

      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
         // These types always widen the range to the whole document.
         rtn = wholeDocument(tree, new XMLNode[2]);
         break;

      default:
         // Any other type yields a pair of nulls, which makes newCalculateRange fail.
         break;
      }
      return rtn;
   }

   /**
    * Computes the line regions and bounding nodes to format for the given
    * selection.  Returns false if none could be found.
    */
   private boolean newCalculateRange (IDocument doc, XMLTree tree, Point point) {

      fBegReg = null;
      fEndReg = null;
      fBegNode = null;
      fEndNode = null;
      // The relocation range starts as the selection and is shifted later by compare().
      fRelocateOffset = point.x;
      fRelocateLength = point.y;

      int begOffset = point.x;
      int endOffset = begOffset + point.y;

      XMLNode[] node = NO_OUTER;
      XMLNode begNode = tree.findExactNode(begOffset);
      // The last selected character; with an empty selection this is the character before the
      // caret, e.g. x=10, y=0 gives offset 9.
      XMLNode endNode = tree.findExactNode(endOffset - 1);

      // strip off whitespace-only nodes around
      //
      XMLNode p1 = begNode;
      // Whitespace-only text at either end is skipped, so a selection that begins in indentation
      // still matches the tag after it; a node with no sibling is kept.
      if (p1.getType() == "com.ralnonor.xmltext" && allWS(p1.getContents())) {
         if ((p1 = p1.getNextSibling()) == null) {
            p1 = begNode;
         }
      }
      XMLNode p2 = endNode;
      if (p2.getType() == "com.ralnonor.xmltext" && allWS(p2.getContents())) {
         if ((p2 = p2.getPrevSibling()) == null) {
            p2 = endNode;
         }
         // an element before it ends at its last node, the end tag goodParent expects
         else if (p2.getLastChild() != null) {
            p2 = p2.getLastChild();
         }
      }

      // find bounds
      //
      XMLNode common;
      // The selection covers exactly one element, from its start node to its last child.
      if (goodParent(p1, p2)) {
         node = new XMLNode[2];
         node[0] = p1;
         node[1] = p2;
      }
      else if (begOffset == endOffset) {
         node = findOuter(tree.findExactNode(begOffset), tree, doc);
      }
      else if (begNode == endNode) {
         node = findOuter(begNode, tree, doc);
      }
      else if ((common = findCommonParent(begNode, endNode)) == null ||
            !goodParent(common)) {
         
         // Falls back to the top level: from the head to the last top-level node, or that node's
         // last child.
         node = new XMLNode[2];
         XMLNode cur = tree.getHead();
         node[0] = cur;
         while (cur.getNextSibling() != null) {
            cur = cur.getNextSibling();
         }

         if (cur.getFirstChild() != null) {
            cur = cur.getLastChild();
         }
         node[1] = cur;
      }
      else {
         node = findOuter(common, common.getLastChild(), tree, doc);
      }

      // determine offsets
      //
      boolean success = false;
      // node[0] is null only when no bounding pair was found.
      if (node[0] != null) {
         try {
            fBegReg = doc.getLineInformationOfOffset(node[0].getOffset());
            // The end region is the line holding the end offset of the last node.
            fEndReg = doc.getLineInformationOfOffset(node[1].getOffset() + node[1].getLength());
            fBegNode = node[0];
            fEndNode = node[1];
            success = true;
         } catch (BadLocationException ble) {
         }
      }

      return success;
   }

   /**
    * Simple method to return the first and last nodes in an xml tree.
    *
    * @param retArray should be an array of size 2 to hold the results.
    */
   private XMLNode[] wholeDocument (XMLTree tree, XMLNode[] retArray) {
      // Callers pass a fresh two-element array, because NO_OUTER must not be filled.
      XMLNode cur = tree.getHead();
      retArray[0] = cur;

      retArray[1] = findLast(cur);
      return retArray;
   }

   /**
    * Find the last document node of a tree from a given node, by recursion 
    * and traversal.
    */
   private XMLNode findLast (XMLNode cur) {
      // Goes to the last sibling, then descends through the first child and repeats, ending at the
      // deepest last descendant; e.g. siblings A, B where B has children C, D gives D.
      while (cur.getNextSibling() != null) {
         cur = cur.getNextSibling();
      }

      if (cur.getFirstChild() != null) {
         return findLast(cur.getFirstChild());
      }

      return cur;
   }
   
   /**
    *  Returns the given node pair if it starts and ends lines and is not in
    *  flowing text; otherwise widens the search to the parent.
    */
   private XMLNode[] findOuter (XMLNode begNode, XMLNode endNode, XMLTree tree, IDocument doc) {
      XMLNode cur = begNode;
      XMLNode[] node = new XMLNode[2];
      boolean sl = startsLine(cur, tree, doc);
      boolean el = endsLine(endNode, tree, doc);
      // A pair is accepted only if it starts and ends lines and its parent holds no non-whitespace
      // text; otherwise the search climbs.
      if (sl && el && !inflow(cur)) {
         node[0] = begNode;
         node[1] = endNode;
      }
      else {
         cur = begNode.getParent();
         // At the top level the bounds are the head and the last top-level sibling, or that
         // sibling's last child.
         if (cur == null) {
            cur = tree.getHead();
            node[0] = cur;
            while (cur.getNextSibling() != null) {
               cur = cur.getNextSibling();
            }
            if (cur.getFirstChild() != null) {
               cur = cur.getLastChild();
            }
            node[1] = cur;
         }
         else if (goodParent(cur)) {
            node = findOuter(begNode.getParent(), begNode.getParent().getLastChild(),
                  tree, doc);
         }
      }
      return node;
   }

   /**
    * Does the given node form a good parent? Yes, if its last child is the
    * matching end node of its start node.
    */
   private boolean goodParent (XMLNode n1) {
      boolean rtn = false;
      if (n1 != null && n1.getLastChild() != null) {
         if ((n1.getType() == "com.ralnonor.xmlstarttag" &&
                  n1.getLastChild().getType() == "com.ralnonor.xmlendtag") ||
               (n1.getType() == "com.ralnonor.xmldoctypestart" &&
                  n1.getLastChild().getType() == "com.ralnonor.xmldoctypeend"))
         {
            rtn = true;
         }
      }
      return rtn;
   }

   /**
    * Does the parent of the given node contain text that is not only
    * whitespace?
    */
   public static boolean inflow (XMLNode node) {
      XMLNode cur;
      XMLNode n1 = node;
      XMLNode parent = n1.getParent();
      boolean rtn = false;

      // The siblings are scanned, including the node itself; a node with no parent is never in
      // flow.
      if (parent != null) {
         cur = parent.getFirstChild();
         while (cur != null) {
            if (cur.getType() == "com.ralnonor.xmltext" && !allWS(cur.getContents())) {
               rtn = true;
               break;
            }
            cur = cur.getNextSibling();
         }
      }
      return rtn;
   }

   /**
    * ends-line means that the end of input or the end of the line follows it,
    * or only whitespace text follows it on its line.
    */
   public static boolean endsLine (XMLNode node, XMLTree tree, IDocument doc) {
      int offset = node.getOffset() + node.getLength();
      boolean res = false;

      // A node ending at the end of the document ends its line.
      if (offset == doc.getLength()) {
         res = true;
      }
      else {
         try {
            IRegion reg = doc.getLineInformationOfOffset(offset);
            int end = reg.getOffset() + reg.getLength();
            // Line regions exclude the delimiter, so equality means a line break follows directly.
            if (end == offset) {
               res = true;
            }
            else {
               // Otherwise the node covering the line end must begin right after this one and be
               // whitespace-only text.
               XMLNode cur = tree.findExactNode(end);
               if (cur.getOffset() == offset) {
                  if (cur.getType() == "com.ralnonor.xmltext") {
                     if (allWS(cur.getContents())) {
                        res = true;
                     }
                  }
               }
            }
         } catch (BadLocationException ble) {
         }
      }
      return res;
   }

   /**
    * starts-line means that the beginning of input, or a newline precedes it,
    * and whatever else is preceding it is just whitespace.
    */
   public static boolean startsLine (XMLNode node, XMLTree tree, IDocument doc) {
      int offset = node.getOffset();
      boolean res = false;

      if (offset == 0) {
         res = true;
      }
      else {
         try {
            IRegion reg = doc.getLineInformationOfOffset(offset);
            int beg = reg.getOffset();
            if (beg == offset) {
               res = true;
            }
            else {
               // Mirror of endsLine: the node covering the line start must end right where this
               // node begins and be whitespace-only text.
               XMLNode cur = tree.findExactNode(beg);
               if (cur.getOffset() + cur.getLength() == offset) {
                  if (cur.getType() == "com.ralnonor.xmltext") {
                     if (allWS(cur.getContents())) {
                        res = true;
                     }
                  }
               }
            }
         } catch (BadLocationException ble) {
         }
      }
      return res;
   }

   /**
    * find the closest parent of both
    */
   private XMLNode findCommonParent (XMLNode n1, XMLNode n2) {

      XMLNode rtn = null;
      XMLNode cur;

      // Siblings share their parent directly, which may be null at the top level.
      if (n1.getParent() == n2.getParent()) {
         return n1.getParent();
      }

      // let i1 be the list of nodes from the toplevel down to n1.
      //
      LinkedList i1 = new LinkedList();
      // Both lists begin with a null entry above the top level, so nodes with no shared ancestor
      // yield null; n1 is appended so it can be the result when it is an ancestor of n2.
      getParentList(n1, i1);
      i1.add(n1);

      LinkedList i2 = new LinkedList();
      getParentList(n2, i2);

      // compare the lists, where the last in common defines the intersection
      //
      while (i1.size() > 0 && i2.size() > 0) {
         cur = (XMLNode) i1.removeFirst();
         if (cur == (XMLNode) i2.removeFirst()) {
            rtn = cur;
         }
         else {
            break;
         }
      }
      return rtn;
   }

   /**
    * get the parents of a node, from the top of the chain down, and add
    * them to the list.
    */
   private void getParentList (XMLNode node, LinkedList list) {
      XMLNode parent = node.getParent();
      if (parent != null) {
         getParentList(parent, list);
      }
      // The null parent of a top-level node is added too, giving every list the same leading
      // entry.
      list.add(parent);
   }

   /**
    * Compares the old buffer to the new buffer, using the whitespace
    * runs as the comparison point.  Where strictly whitespace differences
    * occur, the whitespace it treated as a block.  Two blocks of different
    * lengths are noted as insertions and deletions accordingly.
    */
   private void compare (int offset, String ob, String nb) {
      int oi = 0;      // old-buffer index, comparison point
      int oe = ob.length();

      int ni = 0;      // new-buffer index, comparison point
      int ne = nb.length();

      char[] oa = ob.toCharArray();
      char[] na = nb.toCharArray();

      // Walks both texts in step; at a mismatch the whitespace runs on both sides are measured,
      // and their length difference is noted as an insertion or deletion at the position in the
      // new text. E.g. old "a  b", new "a b": at index 2 the old run is 1 and the new run 0, so
      // one character is deleted at offset+2.
      while (oi < oe && ni < ne) {
         if (oa[oi] != na[ni]) {
            int otmp = oi;
            int ntmp = ni;

            while (oi < oe && XMLCharacter.isWhitespace(oa[oi])) {
               ++oi;
            }
            while (ni < ne && XMLCharacter.isWhitespace(na[ni])) {
               ++ni;
            }

            int ocrr = oi - otmp; // old-char-run-range
            int ncrr = ni - ntmp; // new-char-run-range
            // A mismatch with no whitespace on either side means formatting altered real content.
            if (ocrr == 0 && ncrr == 0) {
               throw new IllegalStateException("format changed non-ws chars");
            }
            else if (ocrr < ncrr) {
               noteInsertCharacters(offset + ntmp + ocrr, ncrr - ocrr);
            }
            else if (ocrr > ncrr) {
               noteDeleteCharacters(offset + ntmp + ncrr, ocrr - ncrr);
            }
         }
         else {
            ++oi;
            ++ni;
         }
      }

      if (oi < oe) {
         // Old characters left over were removed from the end of the new text.
         noteDeleteCharacters(offset + ne, oe - oi);
      }

      if (ni < ne) {
         noteInsertCharacters(offset + ni, ne - ni);
      }

      // Runs only after all insertions and deletions are noted, since it reads positions in the
      // new text.
      fixRelocate(na, offset);
   }

   /**
    * update the relocation range to note deleted characters
    */
   private void noteDeleteCharacters (int begIndex, int num) {
      int endIndex = begIndex + num;
      int relocateEnd = fRelocateOffset + fRelocateLength;

      // A selection wholly after the deleted span moves left, e.g. deleting 3 chars at 10 moves
      // offset 20 to 17.
      if (fRelocateOffset > endIndex) {
         fRelocateOffset -= num;
      }
      else if (relocateEnd > begIndex) {
         // A selection that starts before the span loses its overlap, e.g. [8,12) with [10,13)
         // deleted becomes [8,10).
         if (fRelocateOffset <= begIndex) {
            fRelocateLength -= relocateEnd <= endIndex ? relocateEnd-begIndex : num;
         }
         else {
            fRelocateLength -= relocateEnd <= endIndex ? 0 : endIndex-fRelocateOffset;
            // A selection starting inside the span moves to its start.
            fRelocateOffset = begIndex;
         }
      }
   }

   /**
    * update the relocations to note inserted characters
    */
   private void noteInsertCharacters (int begIndex, int num) {
      int endIndex = begIndex + num;
      int relocateEnd = fRelocateOffset + fRelocateLength;

      // A selection starting after the insertion point moves right; one containing it grows, e.g.
      // inserting 2 at 10 turns [8,12) into [8,14). A caret exactly at the point stays before the
      // new text.
      if (fRelocateOffset > begIndex) {
         fRelocateOffset += num;
      }
      else if (relocateEnd > begIndex) {
         fRelocateLength += num;
      }
   }

   /**
    * Moves both ends of the relocation range past whitespace that follows a
    * line break in the new text.
    */
   private void fixRelocate (char[] newArray, int newOffset) {
      int tmp = fRelocateOffset;
      int tlen = fRelocateLength;

      // Both ends use the saved offset, so the end is computed from the unadjusted start.
      fRelocateOffset = fixRelocate(newArray, newOffset, tmp);
      fRelocateLength = fixRelocate(newArray, newOffset, tmp+tlen) - fRelocateOffset;
   }

   /**
    * If only whitespace back to a newline precedes the relocation point, the
    * point is moved forward past the whitespace that follows it.
    */
   private int fixRelocate (char[] newArray, int newOffset, int relocateOffset) {

      boolean eol;
      int offset = relocateOffset - newOffset;

      // When only spaces or tabs lie back to a line break, the point moves past the indent that
      // follows, e.g. in "<a>\n  <b/>" offset 4 becomes 6.
      // A point past the new text (a selection that runs beyond the formatted lines) stays.
      if (offset > 0 && offset <= newArray.length) {
         eol = false;
         for (int i = offset-1; i >= 0; --i) {
            if (!XMLCharacter.isWhitespace(newArray[i])) {
               break;
            }
            else if (newArray[i] == '\r' || newArray[i] == '\n') {
               eol = true;
               break;
            }
         }

         if (eol) {
            int j = offset;
            while (j < newArray.length) {
               if (!XMLCharacter.isWhitespace(newArray[j])) {
                  break;
               }
               ++j;
            }
            relocateOffset = j > offset ? relocateOffset + j - offset : relocateOffset;
         }
      }
      return relocateOffset;
   }

   /**
    * Format the nodes between the given offsets.
    */
   private void formatNodes (int begIndex, int endIndex)
         throws BadLocationException
   {
      // if we are contained in an element whose contents are not to be
      // flowed, keep all of the contents as is.
      //
      XMLNode node = fTree.findExactNode(begIndex);
      // If any ancestor keeps its contents as is, the whole region is copied verbatim.
      XMLNode parent = node.getParent();
      while (parent != null) {
         if (keepAsIs(parent)) {
            keepAll(begIndex, endIndex);
            return;
         }
         parent = parent.getParent();
      }

      int offset = begIndex;

      boolean inDoctype = false;
      String qname = null;

      while (offset < endIndex) {
         node = fTree.findExactNode(offset);
         // Each iteration consumes a whole node, so a node that runs past endIndex is still
         // emitted in full.
         offset = node.getOffset() + node.getLength();

         switch (XMLConstants.getIntType(node.getType())) {
         case 0:
            if (startsOnNewLine(node)) {
               appendIndent();
            }
            formatComment(node);
            break;

         case 1:
            formatTag(node);
            break;

         // start tag
         //
         case 2:
            // Undone by popFormatRules at the matching end tag.
            pushFormatRules(node); // undone at the matching end tag

            boolean keepStartTags = keepStartTags(node);

            if (!keepStartTags) {
               appendIndent(node);
            }

            formatTag(node);

            if (keepAsIs(node)) {
               // Children are appended verbatim and offset jumps past them.
               offset = formatAsIs(node.getFirstChild(), offset);
               popFormatRules(node);
            }
            else {
               int origCount = fCount;
               // The count and qname are still pushed when start tags are kept, so the end tag
               // pops them; only the deeper indent is cancelled.
               qname = pushCount(node, qname, keepStartTags);
               if (keepStartTags) {
                  fCount = origCount;
               }
            }
            break;

         case 3:
            if (!keepStartTags(node)) {
               appendIndent(node);
            }
            // The node's own rules apply to formatting this tag alone.
            pushFormatRules(node);
            formatTag(node);
            popFormatRules(node);
            break;

         // end tag
         //
         case 4:
            // The end tag gets its own line only when it is not kept and its parent has other
            // children and no non-whitespace text.
            if (!keepEndTags(node) && !textInParentOrEmpty(node)) {
               // With indentEndTags the tag is indented at the children's level before popping;
               // otherwise the pop comes first so it lines up with its start tag.
               if (fRules.indentEndTags) {
                  appendIndent(node);
                  formatTag(node);
                  qname = popCount(makeQName(node), qname);
               } else {
                  qname = popCount(makeQName(node), qname);
                  appendIndent();
                  formatTag(node);
               }
            } else {
               formatTag(node);
               qname = popCount(makeQName(node), qname);
            }
            popFormatRules(node);
            break;

         case 5:
            appendString(node.getContents(), true);
            break;

         case 6:
            // Resets the indent to the left margin; it stays there for the nodes that follow.
            fCount = 0;
            appendIndent();
            formatTag(node);
            break;

         case 7:
            appendIndent();
            formatTag(node);
            break;

         case 8:
            appendIndent();
            appendString(node.getContents(), true);
            break;

         case 9:
            // A line break is added only if the document had whitespace or a control character
            // before the node.
            if (whitespaceBefore(node)) {
               appendIndent();
            }
            formatTag(node);
            break;

         case 10:
            appendIndent();
            formatTag(node);
            break;

         case 11:
            formatText(node);
            break;

         case 12: // fall thru
         case 13: // fall thru
         case 16: // fall thru
         case 19:
            appendIndent();
            if (!inDoctype && node.getParent() != null &&
                  node.getParent().getType() == "com.ralnonor.xmldoctypestart")
            {
               inDoctype = true;
            }
            formatTag(node);
            break;

         case 14:
            appendIndent();
            formatText(node);
            break;

         case 15:
            appendIndent();
            formatNodePreserve(node);
            break;

         // doctype start
         //
         case 17:
            // The doctype starts at the left margin; with indentNestedDeclarations its contents go
            // one level in, and the doctype end pops that level under the same flag.
            fCount = 0;
            appendIndent();
            formatTag(node);
            inDoctype = true;
            if (fRules.indentNestedDeclarations) {
               pushCount(false);
            }
            break;

         // doctype end
         //
         case 18:
            appendIndent();
            formatTag(node);
            inDoctype = false;
            if (fRules.indentNestedDeclarations) {
               popCount();
            }
            break;

         case 20: // fall thru
         case 21:
            if (startsOnNewLine(node)) {
               appendIndent();
            }
            formatText(node);
            break;

         default:
            // no default action
            break;
         }
      }
      // Flushes the last pending clump; without it the final word would be lost.
      pushClump();
   }

   /**
    * Is there some text in the parent of the given node?  Or is the given
    * node the parent's only child?
    */
   private boolean textInParentOrEmpty (XMLNode node) {
      XMLNode parent = node.getParent();
      XMLNode cur;
      boolean text = false;
      boolean empty = true;

      if (parent != null) {
         cur = parent.getFirstChild();
         while (cur != null) {
            if (cur.getType().equals("com.ralnonor.xmltext") && !XMLCharacter.isWhitespace(cur.getContents())) {
               text = true;
               break;
            }
            if (cur != node) {
               empty = false; // any other child makes the parent non-empty
            }
            cur = cur.getNextSibling();
         }
      }
      // Also true for a node without a parent.
      return text || empty ? true : false;
   }

   /**
    * This handles a verbatim area.  There is no moving around whitespace
    * here; the text of the document is appended as is.
    */
   private void keepAll (int begIndex, int endIndex) {
      try {
         // On a bad range nothing is appended.
         fBuf.append(fDocument.get(begIndex, endIndex-begIndex));
      } catch (BadLocationException ble) {
      }
   }

   /**
    * Is the node at the start of the document, or preceded by a whitespace or
    * control character?
    */
   private boolean whitespaceBefore (XMLNode node) {
      int offset = node.getOffset();
      if (offset == 0) {
         return true;
      }
      else {
         try {
            char before = fDocument.get(offset - 1, 1).charAt(0);
            // Any character up to and including a space counts, control characters among them.
            return before <= ' ' ? true : false;
         } catch (BadLocationException ble) {
            return false;
         }
      }
   }

   /**
    * Pushes the count and the current qname on the stacks, and returns the
    * qname of the given node.
    */
   private String pushCount (XMLNode node, String origQName, boolean nocount) {
      // The caller's current qname goes on the stack and the node's qname becomes current, so the
      // stack holds only the outer elements.
      pushCount(nocount);
      pushQName(origQName);
      return makeQName(node);
   }

   /**
    * Pop both the count and the qname if the qnames match, and return the
    * current qname.
    */
   private String popCount (String oldQName, String origQName) {
      // Pops only when the end tag matches the open element, so an unmatched end tag leaves the
      // indent unchanged.
      if (equalsQName(oldQName, origQName)) {
         popCount();
         origQName = popQName();
      }
      return origQName;
   }

   /**
    * format as-is just causes the contents to be appended without any
    * alterations.
    */
   private int formatAsIs (XMLNode node, int offset) {
      XMLNode cur = node;
      while (cur != null) {
         appendString(cur.getContents(), true);
         offset = cur.getOffset() + cur.getLength();
         offset = formatAsIs(cur.getFirstChild(), offset);
         cur = cur.getNextSibling();
      }
      return offset;
   }

   /**
    * keep-start-tags-by-lines decision maker
    */
   private boolean keepStartTags (XMLNode node) {
      return keep(node, fKeepElements);
   }

   /**
    * keep-end-tags-by-lines decision maker
    */
   private boolean keepEndTags (XMLNode node) {
      return keep(node, fKeepEndTags);
   }

   /**
    * keep-as-is-decision maker
    */
   private boolean keepAsIs (XMLNode node) {
      String preserve = node.getAttributeValue("xml:space");
      // xml:space="preserve" keeps contents as is even when the rules do not list the element.
      return keep(node, fKeepAsIs) || "preserve".equals(preserve)
            ? true : false;
   }

   /**
    * start-left decision maker
    */
   private boolean startLeft (XMLNode node) {
      return keep(node, fStartLeft);
   }

   /**
    * is the qname of the node in the given set?
    */
   private boolean keep (XMLNode node, Set set) {
      return set.contains(makeQName(node));
   }

   /**
    * build a qualified name from the namespace and local name of the node.
    */
   private String makeQName (XMLNode node) {
      return FormatRuleRegistry.makeQName(node.getNamespace(), node.getLocalname());
   }

   /**
    * does this qname equal that one?
    */
   private boolean equalsQName (String n1, String n2) {
      // A null current qname never matches; case sensitivity follows the rules.
      if (n2 != null) {
         return fRules.ignoreCaseInElementNames ? n1.equalsIgnoreCase(n2)
               : n1.equals(n2);
      }
      return false;
   }

   /**
    * returns whether this node starts on a new line
    */
   private boolean startsOnNewLine (XMLNode node) {
      boolean onNewLine = false;
      int offset = node.getOffset();
      try {
         IRegion line = fDocument.getLineInformationOfOffset(offset);
         String prefix = fDocument.get(line.getOffset(), offset - line.getOffset());

         if (XMLCharacter.isWhitespace(prefix)) {
            onNewLine = true;
         }
      } catch (BadLocationException ble) {
      }
      return onNewLine;
   }

   /**
    * Format the text of a node, flowing the words together if the rules say
    * so.  Returns false if the text ends in line breaks.
    */
   private boolean formatText (XMLNode node) {
      String tmp = node.getContents();
      boolean rtn = true;
      int emptyLines = 0;

      // Each whitespace character ends a word; line breaks in the run are counted, with CR LF
      // counted once, and replayed as empty lines before the next word.
      if (fRules.flowText) {
         StringBuffer wordBuf = new StringBuffer();

         for (int i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);
            if (XMLCharacter.isWhitespace(c)) {
               String word = wordBuf.toString();
               formatWord(wordBuf);
               appendChar(c, false);
               if (c == '\r' || c == '\n') {
                  emptyLines++;
                  if (c == '\r' && i+1 < tmp.length() && tmp.charAt(i+1) == '\n') {
                     ++i;
                  }
               }
            }
            else {
               appendEmptyLines(emptyLines);
               wordBuf.append(c);
               emptyLines = 0;
            }
         }

         String word = wordBuf.toString();
         formatWord(wordBuf);
         appendEmptyLines(emptyLines);
         // False when the text ends in line breaks.
         rtn = emptyLines == 0;
      }
      else {
         appendString(tmp, true);
      }
      return rtn;
   }

   /**
    * Depending on the rules, keeps all empty lines, or one, from a stream of
    * whitespace containing the given number of line breaks.
    */
   private void appendEmptyLines (int emptyLines) {
      // n line breaks hold n-1 empty lines; e.g. 3 breaks give 2 indents with keepEmptyLines, or 1
      // with keepOneEmptyLine, and a single break gives none.
      if (emptyLines > 1) {
         if (fRules.keepEmptyLines) {
            while (--emptyLines > 0) {
               appendIndent();
            }
         }
         else if (fRules.keepOneEmptyLine) {
            appendIndent();
         }
      }
   }

   /**
    * append a word
    */
   private void formatWord (StringBuffer wordBuf) {
      if (wordBuf.length() > 0) {
         appendString(wordBuf.toString(), false);
         wordBuf.setLength(0);
      }
   }

   /**
    * format the preserve string to force newlines and to indent them
    * appropriately, as taught by the indent state of this instance.
    */
   private void formatPreserve (String str) {
      boolean previous = fAutoIndent;
      // Wrapping is off so only the source's own line breaks start lines; the finally restores it
      // even if appending fails.
      fAutoIndent = false;
      try {
         for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (c == '\r' || c == '\n') {
               if (c == '\r' && i+1 < str.length() && str.charAt(i+1) == '\n') {
                  ++i;
               }
               appendIndent();
               // Leading spaces and tabs of the next line are replaced by the current indent, but
               // further line breaks are kept, so empty lines survive.
               while (i+1 < str.length()) {
                  c = str.charAt(i+1);
                  if (!XMLCharacter.isWhitespace(c) || c == '\r' || c == '\n') {
                     break;
                  }
                  ++i;
               }
            }
            else {
               appendChar(c, true);
            }
         }
      } finally {
         fAutoIndent = previous;
      }
   }

   /**
    * Format a verbatim node, but use the tag, so the tag must start at the
    * beginning of the contents of the node.
    */
   private void formatNodePreserve (XMLNode node) {
      String tag = node.getTagStart();
      String contents = node.getContents();
      appendString(tag, false);
      // Requires the contents to begin with the tag start; its length is cut off.
      formatPreserve(contents.substring(tag.length()));   // remove the tag, preserve the contents
   }

   /**
    * Format a tag, flowing its attributes if the rules allow it; otherwise
    * keep its line breaks.
    */
   private void formatTag (XMLNode node) {
      if (!fRules.flowTagContents) {
         formatNodePreserve(node);
      }
      else {
         String tagStart = node.getTagStart();
         String tagEnd = node.getTagEnd();
         String contents = node.getContents();

         // Contents that do not end with the tag end are copied unchanged.
         if (!contents.endsWith(tagEnd)) {
            appendString(contents, true);
         }
         else {
            String[] attrs = node.getAttributeArray();
            if (attrs.length > 0) {
               // Attributes come as a flat name/value array, so its length must be even; either
               // half may be null.
               if ((attrs.length  & 1) != 0) {
                  throw new IllegalStateException("odd-sized attribute list");
               }

               // Continuation lines of a wrapped tag indent one level deeper than the tag.
               pushCount(false);
               appendString(tagStart, false);

               for (int i = 0; i < attrs.length; i += 2) {
                  appendChar(' ', false);
                  String name = attrs[i];
                  String value = attrs[i+1];
                  String combined;
                  if (name == null) {
                     combined = value;
                  }
                  else if (value == null) {
                     combined = name;
                  }
                  else {
                     combined = name + "=" + value;
                  }
                  appendString(combined, true);
               }
               appendString(tagEnd, true);
               popCount();
            }
            else {
               appendString(tagStart + node.getTagEnd(), false);
            }
         }
      }
   }

   /**
    * Escapes double quotes with a backslash.  Characters already escaped by
    * a backslash are kept as they are.
    */
   private String escapeQuote (String str) {
      StringBuffer rtn = new StringBuffer();
      int len = str.length();
      for (int i = 0; i < len; ++i) {
         char c = str.charAt(i);
         if (c == '\\') {
            rtn.append(c);
            if (i+1 < len) {
               c = str.charAt(++i);
               rtn.append(c);
            }
            else {
               rtn.append('\\');
            }
         }
         else if (c == '"') {
            rtn.append("\\\"");
         }
         else {
            rtn.append(c);
         }
      }
      return rtn.toString();
   }

   /**
    * Are the given nodes on the same line?  The end of the first node and the
    * start of the second must be on the same line, and if the second node is
    * text, it must not begin with a line break after leading blanks.
    */
   private boolean onSameLine (XMLNode n1, XMLNode n2) {
      boolean same1 = getLineNo(n1.getOffset() + n1.getLength()) ==
            getLineNo(n2.getOffset());

      if (same1 && n2.getType().equals("com.ralnonor.xmltext")) {
         String contents = n2.getContents();
         for (int i = 0; i< contents.length(); ++i) {
            char c = contents.charAt(i);
            if (c == '\r' || c == '\n') {
               same1 = false;
               break;
            }
            else if (c != ' ' && c != '\t') {
               break;
            }
         }
      }
      return same1;
   }

   /**
    * get the line number for an offset in the doc.
    */
   private int getLineNo (int offset) {
      try {
         return fDocument.getLineOfOffset(offset);
      } catch (BadLocationException ble) {
         return 0;
      }
   }

   /**
    * Save the current count on the stack and indent one more level.
    */
   private void pushCount (boolean nocount) {
      // Flushes first so pending text wraps at the outer indent; nocount skips the flush.
      if (!nocount) {
         pushClump();
      }

      if (fCountStack == null) {
         fCountStack = new ArrayList();
         // Recorded only when the stack is created, so it is the count outside all pushes.
         fBaseCount = fCount;
      }
      fCountStack.add(new Integer(fCount));
      int oldCount = fCount;
      fCount = fTabber.tabIn(fCount);
   }

   /**
    * Pop the count and replace the existing count with that of the last stack
    * entry.
    */
   private void popCount () {
      // Pending text is flushed at the inner indent before the count is restored.
      pushClump();

      int oldCount = fCount;
      fCount = fBaseCount;

      if (fCountStack != null) {
         fCount = ((Integer) fCountStack.remove(fCountStack.size() - 1)).intValue();
         // The stack is dropped when empty, so the next push records a new base count.
         if (fCountStack.size() == 0) {
            fCountStack = null;
         }
      }
   }

   /**
    * Push a q name onto the list for later retrival.
    */
   private void pushQName (String qname) {
      if (fQNames == null) {
         fQNames = new ArrayList();
      }
      fQNames.add(qname);
   }

   /**
    * Remove and return the last pushed qname, and drop the list when it is
    * empty.
    */
   private String popQName () {
      // Returns null when nothing was pushed.
      if (fQNames == null) {
         return null;
      }

      String rtn = (String) fQNames.remove(fQNames.size()-1);
      if (fQNames.size() == 0) {
         fQNames = null;
      }
      return rtn;
   }

   /**
    * the format for a given comment
    */
   private void formatComment (XMLNode node) {
      if (fRules.preserveSpaceInComments) {
         appendString(node.getContents(), true);
      }
      else if (!fRules.flowComments) {
         formatNodePreserve(node);
      }
      else {
         formatText(node);
      }
   }

   /**
    * Append a string character by character.
    */
   private void appendString (String str, boolean preserveSpace) {
      for (int i = 0; i < str.length(); i++) {
         appendChar(str.charAt(i), preserveSpace);
      }
   }

   /**
    * append a character.  Unless space is preserved, whitespace ends the
    * current clump, and a single space is written before the next one.
    */
   private void appendChar (char c, boolean preserveSpace) {
      // Without preserveSpace, whitespace flushes the clump, so each word is a separate clump that
      // can wrap on its own.
      if (!preserveSpace && XMLCharacter.isWhitespace(c)) {
         pushClump();
         fInWs = true;
      }
      else {
         if (fInWs) {
            appendChar(' ');
         }
         fInWs = false;
         appendChar(c);
      }
   }

   /**
    * Append an actual character to the clump; a space that would start the
    * clump after whitespace is only counted.
    */
   private void appendChar (char c) {
      int fClumpLen = fClump.length();
      if (fClumpLen == 0) {
         fClumpCount = fCount;
      }

      // A separating space at the start of a clump is only counted, so pushClump can drop it when
      // the clump moves to a new line.
      if (fInWs && fClumpLen == 0 && c == ' ') {
         fSpaceCount++;
      }
      else {
         fClump.append(c);
      }
   }

   /**
    * Write the pending clump to the main formatting buffer, starting a new
    * line first if it would pass the wrap margin.
    */
   private void pushClump () {
      if (fClump.length() > 0) {
         int clumplen = fClump.length() + (fSpaceCount > 0 ? 1 : 0);
         
         // E.g. margin 80, position 76 and a clump of 5 (the space before it counted) gives 81,
         // so a new line at the current indent comes first.
         if (fAutoIndent && fPos + clumplen > fWrapMargin) {
            pushIndent(fCount);
         }
         
         // A wrap resets fSpaceCount, so a wrapped line never starts with a space.
         if (fSpaceCount > 0) {
            fBuf.append(' ');
            fPos++;
         }

         fSpaceCount = 0;
         fBuf.append(fClump.toString());
         fPos += fClump.length();
         fClump.setLength(0);
      }
   }

   /**
    * Append an indent to an internal buffer
    */
   private void pushIndent (int count) {
      if (!fFirst) {
         // Every indent after the first begins a new line.
         fBuf.append(EOL);
      }
      fFirst = false;
      fBuf.append(fTabber.countToString(count));
      fPos = count;
      fSpaceCount = 0;
   }

   /**
    * Append an indent, starting at the left margin for start-left elements.
    */
   private void appendIndent (XMLNode node) {
      if (startLeft(node)) {
         // The left-margin indent persists for the nodes that follow.
         fCount = 0;
      }
      appendIndent();
   }

   /**
    * Append an indent to an internal buffer
    */
   private void appendIndent () {
      // Pending text is written before the break, so it stays on the current line.
      pushClump();
      pushIndent(fCount);
      fInWs = false;
      fPos = fCount;
   }
}
