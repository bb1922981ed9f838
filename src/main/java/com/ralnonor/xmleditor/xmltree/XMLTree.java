package com.ralnonor.xmleditor.xmltree;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.DocumentWrapper;
import com.ralnonor.xmleditor.partition.FilterIterator;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.XMLPartitioner;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * A tree representation of a XML document.  This class provides functions for
 * finding the corresponding node in the document tree for an offset in the
 * document.  It updates the tree when given a list of partition positions
 * from a partitioned document.
 * 
 * fixParents() is used as the core tree walking method for all tree walking. 
 * The addChild method should be used for adding all parent/child
 * relationships.
 */

public class XMLTree extends XMLNodeTree implements IOutlineTree
{
    // locals
    protected Position[] fPositions;
    /**
     * buildTree sets this false and repairTree sets it true. isIncremental reports it, since only
     * a repair fills fChanges and fCommonIndex.
     */
    protected boolean fIncremental = true;
    /**
     * Index of the last position that is the same object in both the old and the new position
     * arrays of the last repair. It is -1 when none is shared.
     */
    protected int fCommonIndex;

    // compile options
    protected static boolean fXMLRules = true;
    /**
     * Shared placeholder for fChanges. Nothing is added to it, because repairTree assigns a fresh
     * list before collecting changes.
     */
    protected static final LinkedList EMPTY = new LinkedList();

    protected LinkedList fChanges = EMPTY;
    protected DocumentWrapper fDocument = new DocumentWrapper(null);
    protected Position fTmpPosition = new Position(0, 0);
    protected final Position fFindPosition = new Position(0);

    // state information for incremental repairs
    protected boolean fModified;
    protected boolean fDeleted;
    protected boolean fAdded;


    /**
     * Update the tree associated with the document and list of partition
     * regions.
     * @param xmldoc    the document
     * @param xmlreg    list of partitioned regions in the document
     * @param offset    offset in the document where updating should begin
     */
    public void updateTree(IDocument xmldoc, Position[] xmlreg, int offset)
    {
        fDocument.setDocument(xmldoc);
        updateTree(fDocument, xmlreg, offset);
    }

    
    /**
     * Update the tree associated with the document and list of partition
     * regions.
     * @param xmldoc    the document
     * @param xmlreg    list of partitioned regions in the document
     * @param offset    offset in the document where updating should begin
     */
    public void updateTree(IAbstractDocument xmldoc, Position[] xmlreg, int offset)
    {
        // A full build leaves no change list; only repairTree fills one.
        fChanges = EMPTY;
        // The first update builds from scratch, as does any update while the tree is still empty.
        if (fHead == null)
            buildTree(xmldoc, xmlreg);
        else
            repairTree(xmldoc, xmlreg, offset);

        // Assigned last because repairTree, getDeleted and the relinking step still read the
        // previous array through fPositions.
        fPositions = xmlreg;
    }


    /**
     * Return true if the tree can be updated incrementally.
     */
    public boolean isIncremental()
    {
        return fIncremental;
    }


    /**
     * Return the node at or before the common index of the last change that
     * passes the filter.
     */
    public XMLNode getIncrementalChange(FilterIterator iterator)
    {
        XMLNode node = null;
        if (fPositions != null)
        {
            // Walks back from the common index to the nearest node the filter accepts. Returns
            // null when fCommonIndex is -1 or when nothing at or before it passes.
            int tmp = Math.min(fCommonIndex, fPositions.length -1);
            for ( ; tmp >= 0; --tmp)
            {
                if (iterator.pass((XMLNode)fPositions[tmp]))
                    break;
            }
            
            if (tmp >= 0)
                node = (XMLNode)fPositions[tmp];
        }

        return node;
    }


    /**
     * Return the nodes changed by the last update that pass the filter.
     */
    public List getIncrementalChanges(FilterIterator iterator)
    {
        LinkedList acceptedChanges = new LinkedList();
        for (Iterator iter = fChanges.iterator(); iter.hasNext(); )
        {
            XMLNode node = (XMLNode)iter.next();
            if (iterator.pass(node))
                acceptedChanges.add(node);
        }

        return acceptedChanges;
    }


    /**
     * Return the common index of the last update
     */
    public int getCommonIndex()
    {
        return fCommonIndex;
    }


    /**
     * Find the XMLNode which is at the given offset and accepted by the
     * iterator.  A standard outline filter should return nodes for display in
     * an outline.
     */
    public XMLNode findFilteredNode(FilterIterator iterator, int offset)
    {
        XMLNode node = null;
        if (fPositions != null)
        {
            fTmpPosition.setOffset(offset);
            // findRange can return regions.length for an offset past the last node. It is clamped
            // to the last index before walking back to an accepted node.
            int tmp = Math.min(findRange(fPositions, offset), fPositions.length-1);
            for ( ; tmp >= 0; --tmp)
            {
                if (iterator.pass((XMLNode)fPositions[tmp]))
                    break;
            }
            
            if (tmp >= 0)
                node = (XMLNode)fPositions[tmp];
        }

        return node;
    }


    /**
     * Find the  XMLNode which is at the given offset.  Only XMLNodes occurring
     * before the given offset are searched.  If the offset is greater than the
     * last node, the last node is returned.
     */
    public XMLNode findNode(int offset)
    {
        XMLNode node = null;
        if (fPositions != null)
        {
            // An offset before the first node falls back to the first node rather than null.
            int index = Math.min(findRange(fPositions, offset), fPositions.length-1);
            if (index >= 0)
                node = (XMLNode)fPositions[index];
            else if (fPositions.length > 0)
                node = (XMLNode)fPositions[0];
        }
        return node;
    }


    /**
     * Find the XMLNode which covers the given offset.  If the offset is greater
     * than the last node, the last node is returned.
     */
    public XMLNode findExactNode(int offset)
    {
        XMLNode node = null;
        if (fPositions != null)
        {
            int index = findExactRange(fPositions, offset);
            if (index >= 0)
                node = (XMLNode)fPositions[index];
        }
        return node;
    }


    /**
     * Find the index of the XMLNode which covers the given offset.  If the
     * offset is greater than the last node, the last node index is returned.
     */
    public int findNodeIndex(int offset)
    {
        int index = -1;
        if (fPositions != null)
        {
            index = Math.min(findRange(fPositions, offset), fPositions.length-1);
            // If index is -1 then offset precedes all elements.
            // To be consistent with last index returned
            // return first index, instead
            if (index < 0 && fPositions.length > 0)
            {
                index = 0;
            }
        }
        return index;
    }


    /**
     * Find the region where an offset fits.  Returns -1 if the offset precedes
     * the region list.
     */
    protected int findRange(Position[] regions, int offset)
    {
        fFindPosition.setOffset(offset);
        int result = Misc.findRange(regions, fFindPosition,
                XMLPartitioner.POSITION_COMPARATOR);

            // if the result is a text node, then the offset might be part of
            // the text.  Normally a node found by the range function is the
            // second node because a position is between two nodes.  If offset
            // falls at position.getOffset() the text node corresponding to that
            // offset must be fetched.
        if (result > 0 && result < regions.length)
        {
            // Example: node 0 is at offset 0 with length 5, and node 1 is a start tag at 5. Offset
            // 5 yields index 1, which is stepped back to 0, the node ending there. Had node 1 been
            // text, index 1 would stay.
            if ((regions[result].getOffset() == offset)
                    && (((XMLNode)regions[result]).getType() != XMLType.XML_TEXT))
                result -= 1;
        }
        return result;
    }


    /**
     * Find the first region ending after the given offset, or the last region
     * if there is none.
     */
    protected int findExactRange(Position[] regions, int offset)
    {
        int bestRange = -1;
        // Linear scan. Example: with regions [0,4) and [4,9), offset 3 gives 0, offset 4 gives 1,
        // and offset 9 or more gives the last index. An empty array gives -1.
        for (int i=0; i < regions.length; ++i)
        {
            Position pos = regions[i];
            if (offset < pos.getOffset()+pos.getLength())
            {
                bestRange = i;
                break;
            }
        }
        if (bestRange == -1 && regions.length > 0)
            bestRange = regions.length -1;

        return bestRange;
    }


    /**
     * Find the nodes ending at, beginning at, or covering the given offset.
     */
    public XMLNode[] findNodes(int offset)
    {
        fFindPosition.setOffset(offset);
        int index = Misc.findRange(fPositions, fFindPosition,
                XMLPartitioner.POSITION_COMPARATOR);

        // An offset outside the list yields an empty array, not null.
        if ((index < 0) || (index == fPositions.length))
            return new XMLNode[0];

        // An offset exactly on a boundary touches both the node ending there and the node starting
        // there. At index 0 there is no earlier node, so only one is returned.
        if (fPositions[index].getOffset() == offset)
        {
            if (index > 0)
                return new XMLNode[] { (XMLNode)fPositions[index-1],
                        (XMLNode)fPositions[index] };
        }
        return new XMLNode[] { (XMLNode)fPositions[index] };
    }


    public Position[] getPositions()
    {
        return fPositions;
    }


    /**
     * Update the tree by finding the last common position and fixing the
     * parents of all positions following it.  Unlike buildTree, this method
     * depends on existing information about the tree nodes.
     */
    protected void repairTree(IAbstractDocument doc, Position[] positions, int offset)
    {
        fIncremental = true;
        // The search index is clamped to the shorter array, so the identity comparison that
        // follows stays in bounds for both lists.
        int index = findRange(positions, offset);
        int length = Math.min(fPositions.length-1, positions.length-1);
        index = Math.min(index, length);

            // walk back to the last position shared by the old and new lists
        while (index >= 0 && positions[index] != fPositions[index])
            --index;

        fCommonIndex = index;
        // With nothing shared, the old head may be gone. The head becomes the first new position,
        // or null for an empty list.
        if (index < 0)
            fHead = (positions.length > 0) ? (XMLNode)positions[0] : null;

            // no common position, start at the first position
        if (index < 0)
            ++index;

        // A fresh list is needed because fChanges may still be the shared EMPTY list, which must
        // not be added to.
        fChanges = new LinkedList();
        fAdded = fDeleted = fModified = false;
            // find deleted positions
        getDeleted(index);

            // find added positions
        getAdded(index, positions);

            // a single modified text or comment node does not change the tree
            // structure, so the tree is not repaired
        if (fModified && !fDeleted && !fAdded && fChanges.size() == 1)
        {
            // The index is pushed past the end so the relinking below is skipped, and the node
            // keeps its place in the tree.
            String type = ((XMLNode)fChanges.getFirst()).getType();
            if (type == XMLType.XML_TEXT || type == XMLType.XML_COMMENT)
                index = fPositions.length;
        }

        // This return is also reached when the repair point lies beyond the end of the previous
        // list.
        if (index >= fPositions.length)
            return;

        // fPositions is still the previous array here. Relinking restarts at the top-level
        // ancestor of the repair point, so the whole subtree containing the change is rebuilt
        // starting from no parent.
        XMLNode parent = (XMLNode)fPositions[index];
        while (parent.parent != null)
            parent = parent.parent;
            
        index = 0;
        // The ancestor must be present in the previous array, because this scan has no bound.
        while (fPositions[index] != parent)
            index += 1;

        fixParents(doc, positions, index, null);
    }


    /**
     * Find the deleted nodes.  Since partitions always keep the nodes in the
     * order they are in the file, this information is fairly easy to compute.
     */
    protected void getDeleted(int i)
    {
        // Only the first contiguous run of deleted positions from index i is collected. The scan
        // stops at the first live position after that run.
        boolean foundDeleted = false;
        for ( ; i < fPositions.length; ++i)
        {
            Position oldPos = fPositions[i];
            if (oldPos.isDeleted())
            {
                foundDeleted = true;
                fDeleted = true;
                fChanges.add(oldPos);
            }
            else if (foundDeleted)
                break;
        }
    }


    /**
     * Find the added nodes.  Since partitions always keep the nodes in the
     * order they are in the file, this information is fairly easy to compute.
     */
    protected void getAdded(int i, Position[] positions)
    {
        // Only the first contiguous run of added or modified nodes is collected. Their flags are
        // cleared so a later repair does not report them again. The accumulated fAdded and
        // fModified decide whether relinking can be skipped.
        boolean foundAdded = false;
        for ( ; i < positions.length; ++i)
        {
            // disconnect the nodes and add them to a list
            XMLNode node = (XMLNode)positions[i];
            if (node.added || node.modified)
            {
                foundAdded = true;
                node.chain = null;
                node.attlist = null;
                node.attoffs = null;
                fAdded |= node.added;
                fModified |= node.modified;
                node.modified = node.added = false;
                fChanges.add(node);
            }
            else if (foundAdded)
                break;
        }
    }


    /**
     * Find parent nodes by walking node positions and checking node types.
     * The node argument is the current parent; start tags and doctype starts
     * become the parent of the following nodes, and matching end tags restore
     * the parent of the start tag.  While the parent is null, nodes are linked
     * as top-level siblings.
     */
    protected void fixParents(IAbstractDocument doc, Position[] positions, int index, XMLNode node)
    {
        // lastNode links the top-level nodes. It starts null, so the first node handled is not
        // linked from any earlier sibling.
        XMLNode lastNode = null;
        for (int i = index; i < positions.length; ++i)
        {
            XMLNode currentNode = (XMLNode)positions[i];

                // use the current node as the parent of the next child
            if (node != null)
                addChild(node, currentNode);
            else
            {
                    // fix the siblings
                if (lastNode != null)
                    lastNode.nextSibling = currentNode;
                lastNode = currentNode;
                currentNode.parent = null;
                currentNode.nextSibling = null;
            }
            // Child links are cleared on every node before it can become a parent, so links from
            // an earlier build never survive. Later nodes reattach themselves through addChild.
            currentNode.lastChild = null;
            currentNode.firstChild = null;

            switch (XMLConstants.getIntType(currentNode.getType()))
            {
            case XMLType.STARTTAG_TYPE:
            case XMLType.DOCTYPESTART_TYPE:
                currentNode.getQName(doc);
                node = currentNode;
                break;

            // By this point the end tag has already been added as the last child of the open
            // element, so it sits inside the element it closes.
            case XMLType.ENDTAG_TYPE:
                String name = currentNode.getQName(doc);
                        // the current end tag can be used
                for (XMLNode parent = node; parent != null; parent = parent.parent)
                {
                    String sname = parent.getQName(doc);
                    int stype = XMLConstants.getIntType(parent.getType());
                        // if the start tag was found, then continue from the
                        // parent of the start tag
                    if (name.equals(sname) && stype == XMLType.STARTTAG_TYPE)
                    {
                        node = parent.parent;
                        break;
                    }
                    // With fXMLRules set, only the innermost open element is tried. On a name
                    // mismatch the end tag stays its child and that element remains open.
                    // Otherwise the search goes up through the ancestors, and a match closes every
                    // unmatched element in between.
                    if (fXMLRules)
                        break;
                }
                break;
            // Doctype ends ignore fXMLRules and close the nearest enclosing doctype start. With
            // none open, the parent is unchanged.
            case XMLType.DOCTYPEEND_TYPE:
                        // walk up the tree and find the start tag that matches
                        // this end tag
                for (XMLNode parent = node; parent != null; parent = parent.parent)
                {
                    int stype = XMLConstants.getIntType(parent.getType());
                    if (stype == XMLType.DOCTYPESTART_TYPE)
                    {
                        node = parent.parent;
                        break;
                    }
                }
                break;
            }
        }
    }


    /**
     * Walk the node chain alongside the list of Positions, clearing the added
     * flag of each following XMLNode.  Returns false.
     */
    protected boolean equivalent(XMLNode node, Position[] positions)
    {
        XMLNode xmlNode = node;
        for (int i = 0; i < positions.length; ++i)
        {
            if (xmlNode != positions[i])
                return false;

            xmlNode = xmlNode.next;
            xmlNode.added = false;
        }
        return false;
    }


    /**
     * Build the tree up from the list of partitioned file regions by chaining
     * the nodes in order and letting fixParents assign the parent and sibling
     * relationships.
     */
    protected void buildTree(IAbstractDocument xmlDoc, Position[] positions)
    {
        fIncremental = false;

            // trivial case - no regions = empty tree
        if (positions.length > 0)
        {
            // With no positions this block is skipped and fHead stays null, so the next update
            // builds from scratch again.
            fHead = (XMLNode)positions[0];

            XMLNode previousNode = null;
            for (int i = 0; i < positions.length; ++i)
            {
                XMLNode currentNode = (XMLNode)positions[i];
                currentNode.added = false;
                // The next chain links every node in document order, separately from the parent
                // and sibling links that fixParents sets.
                if (previousNode != null)
                    previousNode.next = currentNode;
                previousNode = currentNode;
            }
            fixParents(xmlDoc, positions, 0, null);
        }
    }


    /**
     * Add a child to a parent node.  A null parent leaves the child without a
     * parent.
     */
    protected void addChild(XMLNode parent, XMLNode child)
    {
        if (parent != null)
        {
            // lastChild makes appending constant time. The child becomes the new tail, so its own
            // nextSibling is cleared.
            if (parent.lastChild == null)
                parent.firstChild = parent.lastChild = child;
            else
            {
                  parent.lastChild.nextSibling = child;
                  parent.lastChild = child;
            }
        }
        child.parent = parent;
        child.nextSibling = null;
    }


    // *** IOutlineTree methods ****
    /** Return the DocType node of the file **/
    public XMLNode getDoctype()
    {
        // Only top-level siblings are scanned, and types are compared by reference against the
        // XMLType constants.
        for (XMLNode root = fHead; root != null; root = root.nextSibling)
        {
            String type = root.getType();
            if (type == XMLType.XML_DOCTYPE || type == XMLType.XML_DOCTYPESTART)
                return root;
        }
        return null;
    }


    /** Return the root node **/
    public XMLNode getRoot()
    {
        for (XMLNode root = fHead; root != null; root = root.nextSibling)
        {
            String type = root.getType();
            if (type == XMLType.XML_STARTTAG || type == XMLType.XML_EMPTYTAG)
                return root;
        }
        return null;
    }


    
    public XMLNode getXMLDecl()
    {
        // An XML declaration counts only when it is the very first node.
        if (fHead != null && fHead.getType() == XMLType.XML_XML)
            return fHead;
        return null;
    }


    public String getDoctypeContents(boolean internalOnly)
    {
        String contents = null;
        XMLNode doctype = getDoctype();
        // With internalOnly, text is read only for a doctype with an internal subset; otherwise a
        // plain doctype gives its whole text.
        if (doctype != null && (!internalOnly || doctype.getType() == XMLType.XML_DOCTYPESTART))
        {
            int offset = doctype.getOffset();
            int docLength = offset + doctype.getLength();
            if (doctype.getType() == XMLType.XML_DOCTYPESTART)
            {
                XMLNode child = doctype.lastChild;
                if (child != null)
                {
                    // The doctype end is excluded; without one, the text runs to the end of the
                    // last child. Example: a start at 10 and an end child at 80 read 70 characters
                    // from offset 10.
                    if (child.getType() == XMLType.XML_DOCTYPEEND)
                        docLength = child.getOffset();
                    else
                        docLength = child.getOffset() + child.getLength();
                }
            }

            try
            {
                contents = fDocument.get(offset, docLength - offset);
            }
            catch (BadLocationException e)
            {
                // A bad range is logged, and null is returned.
                XMLPlugin.log(e);
            }
        }

        return contents;
    }
}
