package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.XSDEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.swt.graphics.Point;

/**
 * Go-to-definition for XML Schema: the QName in a type, base, itemType, memberTypes,
 * substitutionGroup or ref attribute names a global declaration (a child of schema or of
 * redefine) through its name attribute.
 */
public class XSDDefinitionFinder extends XMLDefinitionFinder {

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    public XSDDefinitionFinder(XSDEditor editor) {
        super(editor);
    }

    /**
     * Returns null unless the selection lies in a referencing attribute of an XML Schema tag. The
     * QName under the selection is taken (memberTypes holds a list of them); its prefix is
     * resolved on the node, an unprefixed name gets the default namespace.
     */
    protected DefinitionTarget getDefinitionTarget(Point selRange, XMLNode node) {
        if (!isXsdTag(node))
            return null;
        // off is relative to the node's start, as findAttributeValue and the contents indices
        // expect.
        int off = selRange.x - node.getOffset();
        XMLNode.AttributeData attData = node.findAttributeValue(off);
        if (attData == null)
            return null;
        String type = getTargetType(node.getLocalname(), attData.name);
        if (type == null)
            return null;
        String contents = node.getContents();
        // beg and end bound the attribute value inside its quotes.
        int beg = attData.quoteBeg + 1;
        int end = attData.quoteEnd - 1;
        int i1 = Util.loId(off, contents, beg, end);
        int i2 = Util.hiId(off, contents, beg, end);
        // An empty identifier run gives no target. The selection's end, off + selRange.y, is
        // checked against the run [i1, i2) with Util.outRange.
        if (i1 >= i2 || !Util.outRange(off + selRange.y, i1, i2))
            return null;
        String qname = contents.substring(i1, i2);
        int colon = qname.indexOf(':');
        // "xs:string" gives prefix "xs" and local name "string". "string" has colon -1, so the
        // prefix is "" and the whole name is kept. ":a" has colon 0, so the prefix is "" and the
        // local name is "a".
        String prefix = colon > 0 ? qname.substring(0, colon) : "";
        return new DefinitionTargetNamespace(type, node.getNamespace(prefix), qname.substring(colon + 1));
    }

    /**
     * The kind of declaration an attribute of an XML Schema element refers to, or null.
     */
    private static String getTargetType(String localName, String attName) {
        // These four attributes hold type QNames whatever element carries them. What ref names
        // depends on the element.
        if ("type".equals(attName) || "base".equals(attName)
            || "itemType".equals(attName) || "memberTypes".equals(attName))
            return "xsd.type";
        if ("substitutionGroup".equals(attName))
            return "xsd.element";
        if ("ref".equals(attName)) {
            if ("element".equals(localName))
                return "xsd.element";
            if ("attribute".equals(localName))
                return "xsd.attribute";
            if ("group".equals(localName))
                return "xsd.group";
            if ("attributeGroup".equals(localName))
                return "xsd.attributeGroup";
        }
        return null;
    }

    /**
     * Matches a global declaration of the target's kind whose name equals the target's local
     * name. Its namespace is targetNamespace when given, else the schema's targetNamespace; a
     * schema without one (no namespace, or included into another) matches any namespace.
     * Selects the value of the name attribute.
     */
    protected DefinitionLocation findDefinition(DefinitionTarget target, XMLNode node, String targetNamespace) {
        if (!isXsdTag(node))
            return null;
        XMLNode schema = getSchema(node);
        if (schema == null)
            return null;
        String type = target.getType();
        String localName = node.getLocalname();
        // The == tests hold because getTargetType returns string literals.
        if (!((type == "xsd.type" && ("complexType".equals(localName) || "simpleType".equals(localName)))
            || (type == "xsd.element" && "element".equals(localName))
            || (type == "xsd.attribute" && "attribute".equals(localName))
            || (type == "xsd.group" && "group".equals(localName))
            || (type == "xsd.attributeGroup" && "attributeGroup".equals(localName))))
            return null;
        String name = node.getAttributeValue("name");
        if (name == null || !name.trim().equals(target.getName()))
            return null;
        String ns = targetNamespace != null ? targetNamespace : schema.getAttributeValue("targetNamespace");
        // A null ns means there is nothing to check, so any target namespace matches. The cast
        // assumes every target with an xsd type was built as a DefinitionTargetNamespace, as
        // getDefinitionTarget does.
        if (ns != null && !ns.trim().equals(((DefinitionTargetNamespace) target).getNamespace()))
            return null;
        XMLNode.AttributeData attData = node.getAttributeData("name");
        // No location unless quoteEnd is positive.
        if (attData.quoteEnd > 0) {
            int beg = attData.quoteBeg + 1;
            // With the node at offset 100, quoteBeg 20 and quoteEnd 26, beg is 21. The location is
            // offset 121 with length 26 - 1 - 21 = 4.
            return new DefinitionLocation(node.getOffset() + beg, attData.quoteEnd - 1 - beg);
        }
        return null;
    }

    /**
     * The schema element of a global declaration, or null when node is not a child of schema or
     * of a redefine in schema.
     */
    private static XMLNode getSchema(XMLNode node) {
        XMLNode parent = node.getParent();
        // A declaration inside redefine also counts as global, so the schema is looked for one
        // level higher.
        if (parent != null && isXsdTag(parent) && "redefine".equals(parent.getLocalname()))
            parent = parent.getParent();
        if (parent != null && isXsdTag(parent) && "schema".equals(parent.getLocalname()))
            return parent;
        return null;
    }

    private static boolean isXsdTag(XMLNode node) {
        String nodeType = node.getType();
        // Node types are compared with == against literals, so the tree must hand out those same
        // literal strings.
        return (nodeType == "com.ralnonor.xmlstarttag" || nodeType == "com.ralnonor.xmlemptytag")
            && XSD_NS.equals(node.getNamespace());
    }
}
