package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.XSLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.swt.graphics.Point;

/**
 * Go-to-definition for XSLT: call-template names an xsl:template, use-attribute-sets names
 * xsl:attribute-sets, $name in an attribute value names an xsl:variable or xsl:param, and the
 * quoted first argument of key() names an xsl:key, each through its name attribute.
 */
public class XSLDefinitionFinder extends XMLDefinitionFinder {

    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

    /**
     * A variable reference keeps its node, since a local variable or param is visible only to
     * its following siblings and their descendants.
     */
    private static class VariableTarget extends DefinitionTarget {
        XMLNode fReference;

        VariableTarget(String name, XMLNode reference) {
            super("xsl.variable", name);
            fReference = reference;
        }
    }

    public XSLDefinitionFinder(XSLEditor editor) {
        super(editor);
    }

    /**
     * Returns null unless the selection lies on a name in an attribute value of a start or empty
     * tag, and that name is one of the references above.
     */
    protected DefinitionTarget getDefinitionTarget(Point selRange, XMLNode node) {
        String nodeType = node.getType();
        // Only start and empty tags carry attributes to look in.
        if (nodeType != "com.ralnonor.xmlstarttag" && nodeType != "com.ralnonor.xmlemptytag")
            return null;
        int off = selRange.x - node.getOffset();
        XMLNode.AttributeData attData = node.findAttributeValue(off);
        if (attData == null)
            return null;
        String contents = node.getContents();
        int beg = attData.quoteBeg + 1;
        int end = attData.quoteEnd - 1;
        int i1 = Util.loId(off, contents, beg, end);
        int i2 = Util.hiId(off, contents, beg, end);
        if (i1 >= i2 || !Util.outRange(off + selRange.y, i1, i2))
            return null;
        String name = contents.substring(i1, i2);
        boolean xsl = XSL_NS.equals(node.getNamespace());
        // The checks run in order: call-template name, then use-attribute-sets, then $variable,
        // then key(). The first that fits decides.
        if (xsl && "call-template".equals(node.getLocalname()) && "name".equals(attData.name))
            return new DefinitionTarget("xsl.template", name);
        // A literal result element carries the attribute as xsl:use-attribute-sets.
        String attName = attData.name;
        // On an XSLT element the bare attribute counts. Elsewhere a prefixed attribute counts when
        // its prefix maps to XSLT. endsWith guarantees a colon, so indexOf is never -1 here.
        if (xsl ? "use-attribute-sets".equals(attName)
            : attName.endsWith(":use-attribute-sets")
              && XSL_NS.equals(node.getNamespace(attName.substring(0, attName.indexOf(':')))))
            return new DefinitionTarget("xsl.attribute-set", name);
        // A '$' just before the name makes it a variable reference: select="$count" gives "count".
        if (Util.isChar('$', contents, i1 - 1, end))
            return new VariableTarget(name, node);
        if (isKeyName(contents, beg, end, i1, i2))
            return new DefinitionTarget("xsl.key", name);
        return null;
    }

    /**
     * True when s[i1..i2) is a quoted string that is the first argument of key().
     */
    private static boolean isKeyName(String s, int beg, int end, int i1, int i2) {
        // A quote on each side of the name must fit inside the value.
        if (i1 <= beg || i2 >= end)
            return false;
        char quote = s.charAt(i1 - 1);
        if ((quote != '\'' && quote != '"') || s.charAt(i2) != quote)
            return false;
        // In the value "key( 'idx', .)" with the name idx, before is "key(", which is then cut to
        // "key".
        String before = s.substring(beg, i1 - 1).trim();
        if (!before.endsWith("("))
            return false;
        before = before.substring(0, before.length() - 1).trim();
        // Only the identifier run just before '(' is compared, so earlier text in the expression
        // does not matter.
        return "key".equals(before.substring(Util.loId(before.length(), before, 0, before.length())));
    }

    /**
     * Matches an XSLT element of the target's kind whose trimmed name equals the target's name,
     * and selects the value of its name attribute. The first match in document order wins.
     */
    protected DefinitionLocation findDefinition(DefinitionTarget target, XMLNode node, String location) {
        String nodeType = node.getType();
        if (nodeType != "com.ralnonor.xmlstarttag" && nodeType != "com.ralnonor.xmlemptytag")
            return null;
        if (!XSL_NS.equals(node.getNamespace()))
            return null;
        String type = target.getType();
        String localName = node.getLocalname();
        // The cast to VariableTarget runs only when the type is xsl.variable, and such targets
        // come from getDefinitionTarget as VariableTarget.
        if (!((type == "xsl.template" && "template".equals(localName))
            || (type == "xsl.attribute-set" && "attribute-set".equals(localName))
            || (type == "xsl.key" && "key".equals(localName))
            || (type == "xsl.variable" && ("variable".equals(localName) || "param".equals(localName))
                && isVisible(node, ((VariableTarget) target).fReference))))
            return null;
        String name = node.getAttributeValue("name");
        if (name == null || !name.trim().equals(target.getName()))
            return null;
        XMLNode.AttributeData attData = node.getAttributeData("name");
        if (attData.quoteEnd > 0) {
            int beg = attData.quoteBeg + 1;
            return new DefinitionLocation(node.getOffset() + beg, attData.quoteEnd - 1 - beg);
        }
        return null;
    }

    /**
     * A top-level declaration (a child of the root element) is visible everywhere, a local one
     * to the nodes after it under the same parent and their descendants.
     */
    private static boolean isVisible(XMLNode decl, XMLNode ref) {
        XMLNode parent = decl.getParent();
        // A declaration without a parent is also treated as visible everywhere.
        if (parent == null || parent.getParent() == null)
            return true;
        for (XMLNode n = ref; n != null; n = n.getParent()) {
            // Visible when the reference, or one of its ancestors, is a later sibling of the
            // declaration by offset. A reference inside the declaration has the declaration itself
            // in its chain, at an equal offset, so it does not see it.
            if (n.getParent() == parent && n.getOffset() > decl.getOffset())
                return true;
        }
        return false;
    }
}
