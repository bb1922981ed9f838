package com.ralnonor.xmleditor.xmltree;

/**
 * Visitor base class for the visit method.  This class maps the visit() method
 * to one of the abstract visitXXX methods based on the node type.  The
 * visitXXX methods can then operate on the node using get methods in XMLNode.
 */
public abstract class XMLNodeVisitor
{
        // bridge class to determine the visitor type and invoke the appropriate
        // visit method
    private static NodeVisitor visitor = new NodeVisitor();


    /**
     * Visit the supplied node.  This method maps the node type to a visitXXX
     * method and calls it with the supplied node as the first argument.
     */
    public void visit(XMLNode node)
    {
        // Every XMLNodeVisitor shares this one static dispatcher, which keeps the current visitor
        // and node in fields. Visits must therefore not run concurrently on several threads. A
        // nested visit from inside a visitXXX method works, because the outer node has already
        // been passed on before the fields are overwritten.
        visitor.visit(this, node);
    }


    /**
     * There is one method per XMLType constant. A new type needs a method here and a forwarding
     * method in NodeVisitor.
     */
    public abstract void visitComment(XMLNode node);
    public abstract void visitTag(XMLNode node);
    public abstract void visitStartTag(XMLNode node);
    public abstract void visitEmptyTag(XMLNode node);
    public abstract void visitEndTag(XMLNode node);
    public abstract void visitCData(XMLNode node);
    public abstract void visitXmlDecl(XMLNode node);
    public abstract void visitDoctype(XMLNode node);
    public abstract void visitPI(XMLNode node);
    public abstract void visitJasp(XMLNode node);
    public abstract void visitJaspDecl(XMLNode node);
    public abstract void visitText(XMLNode node);
    public abstract void visitGEntity(XMLNode node);
    public abstract void visitPEntity(XMLNode node);
    public abstract void visitElement(XMLNode node);
    public abstract void visitAttlist(XMLNode node);
    public abstract void visitInclude(XMLNode node);
    public abstract void visitDoctypeStart(XMLNode node);
    public abstract void visitDoctypeEnd(XMLNode node);
    public abstract void visitNotation(XMLNode node);
    public abstract void visitGEntityRef(XMLNode node);
    public abstract void visitPEntityRef(XMLNode node);


    /**
     * A gateway class that translates visit(type) calls into visitXXX(node)
     * calls.
     */
    private static class NodeVisitor extends XMLTypeVisitor
    {
        private XMLNodeVisitor visitor;
        private XMLNode node;


        NodeVisitor()
        {
        }

        /**
         * The fields are set before dispatch because visit(node.getType()) selects one of the
         * no-argument methods below, and those read the fields.
         */
        public void visit(XMLNodeVisitor visitor, XMLNode node)
        {
            this.visitor = visitor;
            this.node = node;
            visit(node.getType());
        }

        public void visitComment()
        {
            visitor.visitComment(node);
        }

        public void visitTag()
        {
            visitor.visitTag(node);
        }

        public void visitStartTag()
        {
            visitor.visitStartTag(node);
        }

        public void visitEmptyTag()
        {
            visitor.visitEmptyTag(node);
        }

        public void visitEndTag()
        {
            visitor.visitEndTag(node);
        }

        public void visitCData()
        {
            visitor.visitCData(node);
        }

        public void visitXmlDecl()
        {
            visitor.visitXmlDecl(node);
        }
        
        public void visitDoctype()
        {
            visitor.visitDoctype(node);
        }

        public void visitPI()
        {
            visitor.visitPI(node);
        }

        public void visitJasp()
        {
            visitor.visitJasp(node);
        }

        public void visitJaspDecl()
        {
            visitor.visitJaspDecl(node);
        }

        public void visitText()
        {
            visitor.visitText(node);
        }

        public void visitGEntity()
        {
            visitor.visitGEntity(node);
        }

        public void visitPEntity()
        {
            visitor.visitPEntity(node);
        }

        public void visitElement()
        {
            visitor.visitElement(node);
        }

        public void visitAttlist()
        {
            visitor.visitAttlist(node);
        }

        public void visitInclude()
        {
            visitor.visitInclude(node);
        }

        public void visitDoctypeStart()
        {
            visitor.visitDoctypeStart(node);
        }

        public void visitDoctypeEnd()
        {
            visitor.visitDoctypeEnd(node);
        }

        public void visitNotation()
        {
            visitor.visitNotation(node);
        }

        public void visitGEntityRef()
        {
            visitor.visitGEntityRef(node);
        }

        public void visitPEntityRef()
        {
            visitor.visitPEntityRef(node);
        }
    }
}
