/*
 * Builds an outline tree from a sorted array of RNC token positions, each of which is an RNCNode,
 * using a small recursive-descent parse. nextNode advances a cursor fPos through the array, and
 * pushNode steps back one token so a rule can leave a token it cannot use for the caller. linkNode
 * attaches each accepted token under a parent, or on the top-level sibling chain that starts at
 * fHead. The first updateTree builds at once; later calls only store the new positions and clear
 * fHead, and the next getHead rebuilds and records deleted, added and modified nodes for
 * getIncrementalChanges.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.DocumentWrapper;
import com.ralnonor.xmleditor.partition.FilterIterator;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.XMLPartitioner;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public class RNCTree extends XMLNodeTree implements IOutlineTree {

    /**
     * Head of the previous tree, kept after repairTree so that getHead can scan it for deleted
     * nodes.
     */
    private XMLNode fLastHead;
    /**
     * The parse input: token positions in document order, each of which nextNode casts to RNCNode.
     */
    private Position fPositions[];
    private boolean fIncremental = true;
    private int fCommonIndex;
    private static boolean fXMLRules = true;
    private static final LinkedList EMPTY = new LinkedList();
    /**
     * EMPTY is a shared placeholder until getHead rebuilds and installs a fresh list, and only
     * that fresh list is ever added to.
     */
    private LinkedList fChanges = EMPTY; 
    /**
     * A reused wrapper that lets the IDocument overload of updateTree delegate to the
     * IAbstractDocument one.
     */
    private DocumentWrapper fDocument = new DocumentWrapper(null);
    /**
     * Parse timings in milliseconds; they are static, so they accumulate over all trees, and
     * parseave is parsecum divided by parsenum.
     */
    static long parsebeg;
    static long parseend;
    static long parseave;
    static long parsecum = 0;
    static long parsenum = 0;
    /**
     * Index of the next token that nextNode will return.
     */
    private int fPos;
    /**
     * Last node on the top-level sibling chain, so linkNode can append there in constant time.
     */
    private RNCNode fTopSibling;
    
    /**
     * The rebuild runs only after repairTree has cleared fHead. checkDeleted walks the old tree
     * before buildTree because linkNode clears the child and sibling links of any token object it
     * links again, which would cut that walk short. checkAddedModified then reads the flags on the
     * new tree.
     */
    public synchronized XMLNode getHead() {
        if (fHead == null) {
            if (fPositions != null) {
                fChanges = new LinkedList();
                checkDeleted(fLastHead);
                buildTree();
                checkAddedModified(fHead);
            }
        }
        return fHead;
    }
    
    public void updateTree(IDocument m, Position[] positions, int index) {
        fDocument.setDocument(m);
        updateTree(fDocument, positions, index);
    }

	/**
	 * Each update discards the previous change list; the new changes are computed later, by
	 * getHead.
	 */
	public void updateTree(IAbstractDocument m, Position[] positions, int index) {
        fChanges = EMPTY;
	    // With no tree yet, the tree is built at once and no changes are recorded; otherwise
	    // building is deferred until getHead.
	    if(fHead == null) {
	        buildTree(m, positions);
	    } 
	    else {
	        repairTree(m, positions, index);
	    }
	    fPositions = positions;
	}
	
	/**
	 * Only schedules a rebuild: the current tree moves to fLastHead and fHead becomes null, which
	 * is exactly what getHead tests.
	 */
	private void repairTree(IAbstractDocument m, Position[] positions, int index) {
        fPositions = positions;
        if (fHead != null) {
            fLastHead = fHead;
            fHead = null;
        }
	    fIncremental = true;
	}

	private void buildTree(IAbstractDocument m, Position[] positions) {
        fPositions = positions;
        buildTree();
	}	

	private void buildTree() {
        // With no tokens nothing is parsed, and fHead stays as it was.
        if (fPositions.length == 0)
            return;
        
	    // Restarts the cursor and the top-level chain, so the first top-level link replaces fHead.
	    fPos = 0;
	    fTopSibling = null;
        parseTree();
	}	
	
	/**
	 * Declarations are parsed first. Then either one top-level pattern follows, or, if the next
	 * token starts no pattern and parsePattern returns null, a sequence of grammar definitions.
	 */
	private void parseTree() {
	    parsenum++;
	    parsebeg = System.currentTimeMillis();
	    try {
	        parseDecls();
	        if (parsePattern(null) == null)
	            parseGrammarContents(null, true);
	    }
	    catch (Throwable thrown) {
	        // Exceptions are logged and swallowed, leaving whatever tree was linked so far in
	        // place; Errors are logged and then rethrown.
	        XMLPlugin.log(thrown);
	        if (thrown instanceof Error)
	            throw (Error)thrown;
	    }	
	    parseend = System.currentTimeMillis();
	    parsecum += parseend - parsebeg;
	    parseave = parsecum/parsenum;
	}
	
	private void parseGrammarContents(RNCNode parent, boolean checkInc) {
	    while (true) {
            if (parseGrammarContent(parent, checkInc) == null)
                break;
	    }
	}

	/**
	 * Skips whitespace, comments, documentation and parentheses, and links any annotations met on
	 * the way under parent.
	 */
	private RNCNode parseGrammarContent(RNCNode parent, boolean checkInc) {
	    RNCNode node = nextNode();
        while (node != null
            && isPatternNoise(parent, node)) {
            node = nextNode();
        }
        if (node == null)
            return null;
        String type = node.getType();
	    // Inside an include body checkInc is false, so a nested include token there is not
	    // accepted and ends the contents.
	    if (type == "com.ralnonor.rncdefine"
	     || type == "com.ralnonor.rncdiv"
	     || checkInc && type == "com.ralnonor.rncinclude"
	     || type == "com.ralnonor.rncstart") {
	            linkNode(node, parent);
	            node.getQName();
	            boolean hasContent = hasContent(node);
	            if (type == "com.ralnonor.rncdefine"
	             || type == "com.ralnonor.rncstart") {
	                // A define or start token gets a body parsed only when its text ends in an
	                // assignment, while div and include recurse only when their text ends in an
	                // opening brace.
	                if (hasEqual(node))
	                    parsePattern(node);
	            }
	            else if (type == "com.ralnonor.rncdiv"
	                  && hasContent) {
	                parseGrammarContents(node, checkInc);
                }
                else if (type == "com.ralnonor.rncinclude"
                      && hasContent) {
	                parseGrammarContents(node, false);
	            }
	        return node;
	    }
	    // Any other token is left for the caller, and the null result ends the loop in
	    // parseGrammarContents.
	    pushNode();
	    return null;
	}

	/**
	 * Parses a datatype's parameter block. Each define token is linked under the datatype and,
	 * when it assigns, the next token must be a value, which is linked under that define. After
	 * the end token, an except token, if present, introduces a pattern under the datatype.
	 */
	private void parseDatatypeContents(RNCNode parent) {
	    RNCNode node = nextNode();
        boolean bad = false;
        while (true) {
            if (node != null
             && isDatatypeNoise(parent, node)) {
                node = nextNode();
                continue;
            }
            if (node == null)
                return;
            // The first token that is not a define ends the parameter list.
            if (node.getType() != "com.ralnonor.rncdefine")
                break;
       	    linkNode(node, parent);
            if (!hasEqual(node)) {
                node = nextNode();
                continue;
            }
            RNCNode child = nextNode();
            if (child.getType() != "com.ralnonor.rncvalue") {
                bad = true;
                break;
            }
            linkNode(child, node);
            node = nextNode();
        }
        // Without a closing end token, the token is pushed back and the block ends.
        if (node.getType() != "com.ralnonor.rncend") {
            pushNode();
            return;
        }
        if (bad)
            return;
        node = nextNode();
        while (node != null
            && isDatatypeNoise(parent, node)) {
            node = nextNode();
        }
        // Only an except token leads on to parsePattern; any other token is returned to the
        // cursor.
        if (node != null
         && node.getType() != "com.ralnonor.rncexcept") {
            pushNode();
            return;
        }
        parsePattern(parent);
	}
	
	/**
	 * For example "x |=" and "x =" return true, while "x" returns false.
	 */
	private boolean hasEqual(RNCNode node) {
	    String c = node.getContents();
	    if (c.endsWith("=")
	     || c.endsWith("|=")
	     || c.endsWith("&="))
	        return true;
	    return false;
	}

    /**
     * Returns the first pattern token it links, the closing parenthesis it consumed, or null when
     * the next token starts no pattern, in which case that token is pushed back. Parentheses and
     * the operators |, comma and & are never linked, so the operands they join become siblings
     * under parent; for example "a | b , c" links a, b and c in turn.
     */
    private RNCNode parsePattern(RNCNode parent) {
	    RNCNode node = nextNode();
        while (node != null
            && isDatatypeNoise(parent, node)) {
            node = nextNode();
        }
        if (node == null)
            return null;
        // An opening parenthesis parses the inner pattern into the same parent, then falls through
        // to the operator loop with node still set to the parenthesis.
        if (node.getType() == "com.ralnonor.rnclparen") {
            parsePattern(parent);
        }
        else if (node.getType() == "com.ralnonor.rncrparen")
            return node;        
	    if (node == null)
	        return null;
	    node.getContents();
	    String type = node.getType();
	    if (type == "com.ralnonor.rncempty"
	     || type == "com.ralnonor.rnctext"
	     || type == "com.ralnonor.rncelement"
	     || type == "com.ralnonor.rncattribute"
	     || type == "com.ralnonor.rnclist"
	     || type == "com.ralnonor.rncmixed"
	     || type == "com.ralnonor.rncgrammar"
	     || type == "com.ralnonor.rncnotallowed"
	     || type == "com.ralnonor.rncvalue"
	     || type == "com.ralnonor.rncdatatype"
	     || type == "com.ralnonor.rncexternal"
	     || type == "com.ralnonor.rncref") {
	        linkNode(node, parent);
	        // grammar, element, attribute, list and mixed read a body only when their text ends in
	        // an opening brace, and then expect an end token, which is linked as the last child.
	        if (type == "com.ralnonor.rncgrammar") {
	            if (hasContent(node)) {
		            parseGrammarContents(node, true);
		            parseEnd(node);
	            }
	        }
	        else if ((type == "com.ralnonor.rncelement" 
	             ||   type == "com.ralnonor.rncattribute"
	             ||   type == "com.ralnonor.rnclist"
	             ||   type == "com.ralnonor.rncmixed")
	             &&  hasContent(node)) {
	            parsePattern(node);
	            parseEnd(node);
	        }
            else if (type == "com.ralnonor.rncdatatype") {
                // A datatype ending in "-" takes an except pattern, and one ending in "{" takes a
                // parameter block.
                if (hasExcept(node)) {
                    parsePattern(node);
                }
                else if (hasContent(node)) {
                    parseDatatypeContents(node);
                }
	        }
	    }
	    else if (type != "com.ralnonor.rnclparen") {
	        pushNode();
	        return null;
	    }
	    // skip ? * + and follow ( ) | , &
	    loop: while (true) {
            RNCNode next = nextNode();
            while (next != null
                && (isDatatypeNoise(parent, next)
                 || isModifier(next))) {
                next = nextNode();
            }
    	    if (next == null)
    	        return node;
            type = next.getType();
    	    if (type == "com.ralnonor.rnclparen") {
    	        parsePattern(parent);
    	    }
    	    else if (type == "com.ralnonor.rncrparen")
    	        return node;
    	    else if (type == "com.ralnonor.rncor"
    	          || type == "com.ralnonor.rnccomma"
    	          || type == "com.ralnonor.rncamp") {
	            parsePattern(parent);
    	    }
    	    else 
		        break loop; 
	    }
        pushNode();
	    return node;
	}
	
	/**
	 * True only for the postfix repetition tokens *, ? and +.
	 */
	private boolean isModifier(RNCNode node) {
	    String type = node.getType();
	    if (type == "com.ralnonor.rncstar"
	     || type == "com.ralnonor.rncquestion"
	     || type == "com.ralnonor.rncplus")
	        return true;
	    return false;
	}

	/**
	 * Links the end token that closes parent's body as its last child after skipping noise; any
	 * other token is pushed back.
	 */
	private void parseEnd(RNCNode parent) {
        RNCNode node = nextNode();
        while (node != null
            && isPatternNoise(parent, node)) {
            node = nextNode();
        }
        if (node == null)
            return;
        if (node.getType() != "com.ralnonor.rncend") {
            pushNode();
            return;
        }
        linkNode(node, parent);
	}

	
	/**
	 * Token text carries its trailing except sign or opening brace, so the last character decides;
	 * for example "element a {" has content.
	 */
	private boolean hasExcept(RNCNode node) {
	    return node.getContents().endsWith("-");
	}
	private boolean hasContent(RNCNode node) {
	    return node.getContents().endsWith("{");
	}
	
    /**
     * Annotations are not simply skipped: parseAnnotation links them under parent, consumes their
     * tokens and reports true. Parentheses count as noise only here and not in isDatatypeNoise,
     * because parsePattern handles them itself.
     */
    private boolean isPatternNoise(RNCNode parent, RNCNode node) {
        String type = node.getType();
        if (type == "com.ralnonor.rncanno")
            return parseAnnotation(parent, node);
        return isDeclNoise(parent, node)
           || type == "com.ralnonor.rncrparen"
           || type == "com.ralnonor.rnclparen";
    }

    private boolean isDatatypeNoise(RNCNode parent, RNCNode node) {
        String type = node.getType();
        if (type == "com.ralnonor.rncanno")
            return parseAnnotation(parent, node);
        return isDeclNoise(parent, node);
    }

    /**
     * Links namespace, default and datatypes declarations at the top level, skipping whitespace,
     * comments and documentation, and stops at the first other token, which is pushed back.
     */
    private void parseDecls() {
        RNCNode node = nextNode();
        boolean decl;
        while (node != null
            && ((decl = isDecl(node))
             || isDeclNoise(null, node))) {
            if (decl) {
                linkNode(node, null);
            }
            node = nextNode();
        }
        pushNode();
	}
    
    private boolean isDeclNoise(RNCNode parent, RNCNode node) {
        String type = node.getType();
        if (type == "com.ralnonor.rncanno")
            return parseAnnotation(parent, node);
        return type == "com.ralnonor.rncws"
           || type == "com.ralnonor.rnccomment"
           || type == "com.ralnonor.rncdocumentation";
    }

	
    /**
     * Links the annotation under parent, with nested annotations and the closing annotation token
     * under it; its other tokens are skipped. Always returns true, so callers skip it as noise.
     */
    private boolean parseAnnotation(RNCNode parent, RNCNode node) {
        linkNode(node, parent);
        RNCNode child = nextNode();
        while (child != null) {
            String type = child.getType();
            if (type == "com.ralnonor.rncanno") {
                // A nested annotation consumes up to its own end token, so this loop resumes after
                // it.
                parseAnnotation(node, child);
                child = nextNode();
                continue;
            }
            else if (type == "com.ralnonor.rncannoend")
                linkNode(child, node);
            else {
                child = nextNode();
                continue;
            }
            break;
        }    
        return true;
    }

    private boolean isDecl(RNCNode node) {
        String type = node.getType();
        return type == "com.ralnonor.rncnamespace"
            || type == "com.ralnonor.rncdefault"
            || type == "com.ralnonor.rncdatatypes";
    }

	/**
	 * Clears the node's old links first, so that a token object linked in an earlier parse does
	 * not keep its former children or siblings. Children are appended at lastChild, which keeps
	 * them in source order.
	 */
	private void linkNode(RNCNode node, RNCNode parent) {
	    node.nextSibling = null;
	    node.firstChild = null;
	    node.lastChild = null;
	    node.parent = null;
	    node.inTree = true;
	    if (parent == null) {
	        if (fTopSibling != null)
	            fTopSibling.nextSibling = node;
	        else
	            fHead = node;
	        fTopSibling = node;
	    }
	    else {
	        node.parent = parent;
	        if (parent.lastChild == null) {
	            parent.lastChild = node;
	            parent.firstChild = node;
	        }
	        else {
	            parent.lastChild.nextSibling = node;
	            parent.lastChild = node;
	        }
	    }
	}
	
	/**
	 * A one-step backtrack; at index 0 there is nothing to return, so IllegalStateException is
	 * thrown, and parseTree catches and logs it.
	 */
	private void pushNode() {
	    if (fPos == 0)
	        throw new IllegalStateException();
	    fPos--;
	}
	
	/**
	 * Returns null once every token has been consumed.
	 */
	private RNCNode nextNode() {
	    if (fPos == fPositions.length)
	        return null;
	    RNCNode node = (RNCNode)fPositions[fPos++];
	    return node;
	}
	
	public boolean isIncremental() {
		return fIncremental;
	}

	/**
	 * getHead() forces any pending rebuild, and that rebuild is what fills fChanges. The list is
	 * kept until the next updateTree, so repeated calls in between return the same nodes again,
	 * filtered by fi.
	 */
	public List getIncrementalChanges(FilterIterator fi) {
	    getHead();
	    List l = new LinkedList();
	    if (fChanges == null)
	    	return l;
	    Iterator i = fChanges.iterator();
	    while (i.hasNext()) {
	        RNCNode node = (RNCNode)i.next();
			if (fi.pass(node))
			    l.add(node);
		}
		return l;
	}

	/**
	 * Walks the old top-level chain, collecting depth first every node that reports isDeleted().
	 */
	private void checkDeleted(XMLNode node) {
		while (node != null) {
			checkDeleted(node, fChanges);
			node = node.getNextSibling();
		}
	}

	private void checkAddedModified(XMLNode node) {
		while (node != null) {
			checkAddedModified(node, fChanges);
			node = node.getNextSibling();
		}
	}

	private void checkDeleted(XMLNode node, LinkedList addChanges) {
		if (node == null)
			return;
		if (node.isDeleted())
			addChanges.add(node);
		RNCNode child = (RNCNode)node.getFirstChild();
		while (child != null) {
			checkDeleted(child, addChanges);
			child = (RNCNode)child.getNextSibling();
		}
	}

	/**
	 * Collects nodes flagged as added or modified and clears both flags, so the next rebuild
	 * reports only newer changes.
	 */
	private void checkAddedModified(XMLNode node, LinkedList addChanges) {
		if (node == null)
			return;
		if (node.added || node.modified)
			addChanges.add(node);
		node.added = false;
		node.modified = false;
		RNCNode child = (RNCNode)node.getFirstChild();
		while (child != null) {
			checkAddedModified(child, addChanges);
			child = (RNCNode)child.getNextSibling();
		}
	}

	/**
	 * Forces any pending rebuild before searching.
	 */
	public XMLNode findNode(int offset) {
	    RNCNode head = (RNCNode)getHead();
		if (head == null)
			return null;
		return findSibling(head, offset);
	}
	/**
	 * A pre-order walk that returns the first node whose end lies past offset, without checking
	 * its start, so an offset in a gap maps to the next node. A token may end before its children
	 * begin, which is why the walk descends: an element token covering 0..12 with a child at
	 * 13..17 yields the child for offset 14.
	 */
	private XMLNode findSibling(RNCNode node, int offset) {
		while (node != null) {
			if (node.getOffset() + node.getLength() > offset)
				return node;
			RNCNode child = (RNCNode)node.getFirstChild();
			if (child != null) {
				XMLNode n = findSibling(child, offset);
				if (n != null)
					return n;
			}
			node = (RNCNode)node.getNextSibling();
		}
		return null;
	}
	
    /**
     * getHead is called first so any pending rebuild runs, and then the stored array itself is
     * returned.
     */
    public Position[] getPositions() {
        getHead();
        return fPositions;
    }

    /**
     * Searches the position array directly, without the tree or a rebuild; a negative index means
     * no token was found.
     */
    public RNCNode fastFindNode(int offset) {
        int index = findIndex(fPositions, offset);
        if (index >= 0)
            return (RNCNode) fPositions[index];
        return null;
    }
    
    protected int findIndex(Position[] fTokenPositions, int offset) {
        // A single Position serves as the search key, with its offset reset on each lookup.
        fFindPosition.setOffset(offset);
        return Misc.findRange(fTokenPositions, fFindPosition, XMLPartitioner.POSITION_COMPARATOR);
    }

    protected final Position fFindPosition = new Position(0);

    public String getDoctypeContents(boolean includeDocType) {
        return null;
    }
}
