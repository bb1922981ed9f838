package com.ralnonor.xmleditor.xmltree;

import java.util.LinkedList;
import java.util.List;

/**
 * Tree representation of XMLNode(s).
 */

public class XMLNodeTree
{
    /**
     * Visitor interface for finding nodes.  Return a non-null object to
     * indicate the node has been accepted.
     */
    public static interface FindVisitor
    {
        public Object visit(XMLNode node);
    }


    /**
     * Visitor interface for visiting each node in the tree
     */
    public static interface Visitor
    {
        public void visit(XMLNode node);
    }

    // local vars
    protected XMLNode fHead;

    
    /**
     * Return the head node.
     */
    public XMLNode getHead()
    {
        return fHead;
    }


    /**
     * Set the head node.
     */
    protected void setHead(XMLNode head)
    {
        fHead = head;
    }


    /**
     * Return a list of XMLNodes of the given type.
     */
    public List getListOfType(String type)
    {
        // Returns an empty list, never null, when the tree has no head.
        List list = new LinkedList();
        if (getHead() != null)
            visit(new TypeVisitor(list, type));
        return list;
    }


    /**
     * Visit each node in the tree using the given visitor.
     */
    public void visit(Visitor visitor)
    {
        XMLNode head = getHead();
        if (head != null)
            visit(head, visitor);
    }


    /**
     * Visit each node in the tree using the given visitor and return the first
     * non-null result of the visitor.
     */
    public Object visit(FindVisitor visitor)
    {
        XMLNode head = getHead();
        if (head != null)
            return visit(head, visitor);

        return null;
    }

    
    /**
     * Visit each node in the tree using the given visitor and return the first
     * non-null result of the visitor.
     */
    private Object visit(XMLNode node, FindVisitor visitor)
    {
        // Pre-order walk: each node is offered before its children, and the children before the
        // node's next sibling. Siblings are looped over rather than recursed into, so recursion
        // depth follows nesting depth only. Starting at the head also covers every top-level
        // sibling.
        for (XMLNode child = node; child != null; child = child.getNextSibling())
        {
            // The first non-null result ends the whole walk, including the callers higher up the
            // recursion.
            Object result = visitor.visit(child);
            if (result != null)
                return result;

            if (child.getFirstChild() != null)
            {
                Object childResult = visit(child.getFirstChild(), visitor);
                if (childResult != null)
                    return childResult;
            }
        }
        return null;
    }


    /**
     * Visit each node in the tree using the given visitor.
     */
    private void visit(XMLNode node, Visitor visitor)
    {
        // Same pre-order as the find walk, but it never stops early.
        for (XMLNode child = node; child != null; child = child.getNextSibling())
        {
            visitor.visit(child);
            if (child.getFirstChild() != null)
                visit(child.getFirstChild(), visitor);
        }
    }

    /**
     * Visitor class that adds nodes of a given type to a list.
     */
    private static class TypeVisitor implements Visitor
    {
        private String type;
        private List list;

        public TypeVisitor(List list, String type)
        {
            this.list = list;
            this.type = type;
        }
        public void visit(XMLNode node)
        {
            // Compares by reference, so the type must be the same String instance as the XMLType
            // constant held by the node. An equal string built elsewhere never matches.
            if (node.getType() == type)
                list.add(node);
        }
    }
}
