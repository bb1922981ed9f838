package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xmltree.XMLType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.MultiStatus;
import org.jaxen.DefaultNavigator;
import org.jaxen.XPath;
import org.saxpath.SAXPathException;

/**
 * Jaxen navigator over the editor's tree. The XMLTree is the document node, start and empty tags
 * are elements, text, CDATA sections and entity references are text nodes (with their text as
 * written), comments and processing instructions are themselves, and attributes are XMLAttr
 * objects made on demand; namespace declarations are no attributes and there are no namespace
 * nodes. End tags, declarations and the doctype are left out. The navigator keeps one document at
 * a time.
 */
public class DocumentNavigator extends DefaultNavigator {

    private DocumentFinder fFinder;
    /**
     * This is null until setDocument or the tree constructor sets it. getDocumentNode and
     * getParentNode need it set.
     */
    private TreeMapEntry fDocument;

    public DocumentNavigator(DocumentFinder finder) {
        fFinder = finder;
    }

    /**
     * A fixed document with no finder, so setDocument must not be called on this instance.
     */
    public DocumentNavigator(XMLTree tree, String url) {
        fDocument = new TreeMapEntry(tree, url);
    }

    /**
     * Reads the file with the finder and makes it the current document; null when it could not
     * be read (the problem is in status).
     */
    public XMLTree setDocument(IFile file, MultiStatus status) {
        // A failed read leaves fDocument null, replacing any previous document.
        fDocument = fFinder.find(file, status);
        return fDocument == null ? null : fDocument.tree;
    }

    public XPath parseXPath(String xpath) throws SAXPathException {
        // The XPath made here navigates with this instance, so it sees whatever document is
        // current when it runs.
        return new XMLXPath(xpath, this);
    }

    public Object getDocumentNode(Object context) {
        // The context is ignored, because every node belongs to the one current document.
        return fDocument.tree;
    }

    public Iterator getChildAxisIterator(Object context) {
        XMLNode child = null;
        if (context instanceof XMLTree) {
            child = ((XMLTree) context).getHead();
        } else if (isElement(context)) {
            child = ((XMLNode) context).getFirstChild();
        }
        List children = new LinkedList();
        for (; child != null; child = child.getNextSibling()) {
            // Text outside the root element (whitespace) is no child of the document.
            if (isElement(child) || isComment(child) || isProcessingInstruction(child)
                    || (isText(child) && child.getParent() != null)) {
                children.add(child);
            }
        }
        return children.iterator();
    }

    public Object getParentNode(Object context) {
        if (context instanceof XMLAttr) {
            return ((XMLAttr) context).getParent();
        }
        if (context instanceof XMLNode) {
            XMLNode parent = ((XMLNode) context).getParent();
            // A top-level node has no parent node, so its parent is the document.
            return parent != null ? parent : fDocument.tree;
        }
        return null;
    }

    public Iterator getParentAxisIterator(Object context) {
        Object parent = getParentNode(context);
        // The document has no parent, so its parent axis is empty.
        return parent == null ? Collections.EMPTY_LIST.iterator()
            : Collections.singletonList(parent).iterator();
    }

    /**
     * The attribute offsets are the offsets of the names in the tag, made document offsets here.
     */
    public Iterator getAttributeAxisIterator(Object context) {
        List attributes = new LinkedList();
        if (isElement(context)) {
            XMLNode node = (XMLNode) context;
            Iterator offsets = node.getAttributeOffsets().iterator();
            for (Iterator i = node.getAttributeList().iterator(); i.hasNext();) {
                String qname = (String) i.next();
                // The attribute list alternates names and values, with one offset per pair. For
                // example, a name at offset 5 in a tag at 100 gives 105.
                String value = (String) i.next();
                int offset = node.getOffset() + ((Integer) offsets.next()).intValue();
                // The offset was already taken for this pair, so skipping a namespace declaration
                // keeps offsets in step with the pairs.
                if (qname.equals("xmlns") || qname.startsWith("xmlns:")) {
                    continue;
                }
                // An unprefixed attribute is in no namespace; a valueless one has its own name as
                // value, as in XMLNode.getAttributes.
                int colon = qname.indexOf(':');
                // "x:id" gives prefix "x" and local name "id". "id" gives colon -1 and local name
                // "id". A leading ':' counts as no prefix, and the local name drops it.
                String namespace = colon > 0 ? node.getNamespace(qname.substring(0, colon)) : "";
                attributes.add(new XMLAttr(node, namespace, qname.substring(colon + 1), qname,
                    value != null ? value : qname, offset));
            }
        }
        return attributes.iterator();
    }

    public boolean isDocument(Object object) {
        return object instanceof XMLTree;
    }

    public boolean isElement(Object object) {
        return object instanceof XMLNode && ((XMLNode) object).isElement();
    }

    public boolean isAttribute(Object object) {
        return object instanceof XMLAttr;
    }

    public boolean isText(Object object) {
        if (!(object instanceof XMLNode)) {
            return false;
        }
        String type = ((XMLNode) object).getType();
        // Types are compared by identity, so a node's type must be the XMLType constant itself,
        // not an equal string.
        return type == XMLType.XML_TEXT || type == XMLType.XML_CDATA
            || type == XMLType.XML_GENTITYREF;
    }

    public boolean isComment(Object object) {
        return object instanceof XMLNode && ((XMLNode) object).getType() == XMLType.XML_COMMENT;
    }

    public boolean isProcessingInstruction(Object object) {
        return object instanceof XMLNode && ((XMLNode) object).getType() == XMLType.XML_PI;
    }

    public boolean isNamespace(Object object) {
        return false;
    }

    public String getElementName(Object element) {
        return ((XMLNode) element).getLocalname();
    }

    public String getElementQName(Object element) {
        return ((XMLNode) element).getQName();
    }

    public String getElementNamespaceUri(Object element) {
        return ((XMLNode) element).getNamespace();
    }

    /**
     * The text of all text descendants, in document order.
     */
    public String getElementStringValue(Object element) {
        StringBuffer b = new StringBuffer();
        appendText((XMLNode) element, b);
        return b.toString();
    }

    private void appendText(XMLNode node, StringBuffer b) {
        // Comments and processing instructions add nothing. Only text children and the text under
        // child elements count.
        for (XMLNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (isText(child)) {
                b.append(getTextStringValue(child));
            } else if (child.isElement()) {
                appendText(child, b);
            }
        }
    }

    public String getAttributeName(Object attr) {
        return ((XMLAttr) attr).getLocalname();
    }

    public String getAttributeQName(Object attr) {
        return ((XMLAttr) attr).getQName();
    }

    public String getAttributeNamespaceUri(Object attr) {
        return ((XMLAttr) attr).getNamespace();
    }

    public String getAttributeStringValue(Object attr) {
        return ((XMLAttr) attr).getValue();
    }

    /**
     * A CDATA section gives the text between its markers.
     */
    public String getTextStringValue(Object text) {
        XMLNode node = (XMLNode) text;
        String contents = node.getContents();
        if (node.getType() == XMLType.XML_CDATA) {
            // "<![CDATA[a]]>" gives "a" and "<![CDATA[ab" gives "ab". Contents shorter than the
            // opening marker give "".
            int end = contents.endsWith("]]>") ? contents.length() - "]]>".length() : contents.length();
            return contents.substring(Math.min("<![CDATA[".length(), end), end);
        }
        return contents;
    }

    public String getCommentStringValue(Object comment) {
        String contents = ((XMLNode) comment).getContents();
        int end = contents.endsWith("-->") ? contents.length() - "-->".length() : contents.length();
        // "<!--x-->" gives "x". A missing "-->" keeps the rest, and contents shorter than "<!--"
        // give "".
        return contents.substring(Math.min("<!--".length(), end), end);
    }

    public String getProcessingInstructionTarget(Object pi) {
        return ((XMLNode) pi).getQName();
    }

    /**
     * What follows the target, without the leading whitespace and the closing "?>".
     */
    public String getProcessingInstructionData(Object pi) {
        XMLNode node = (XMLNode) pi;
        String contents = node.getContents();
        int end = contents.endsWith("?>") ? contents.length() - "?>".length() : contents.length();
        // The target must follow "<?" directly. "<?pi  data?>" gives start 4, skips two spaces and
        // returns "data".
        int start = Math.min("<?".length() + node.getQName().length(), end);
        while (start < end && XMLCharacter.isWhitespace(contents.charAt(start))) {
            ++start;
        }
        return contents.substring(start, end);
    }

    public String getNamespacePrefix(Object ns) {
        return null;
    }

    public String getNamespaceStringValue(Object ns) {
        return null;
    }
}
