package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xpath.ResultImpl;
import com.ralnonor.xmleditor.xpath.XPathChecker;
import com.ralnonor.xmleditor.xpath.XPathRunner;

import java.io.CharArrayReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * XPath 2.0 with Saxon over the editor's text. The text is parsed with line numbers, and a node is
 * matched with the editor's tree by the position Saxon records for it, the end of the start tag for
 * an element: that finds the context node in Saxon's document and the editor offset of each result
 * node (of its element for an attribute or a text). Rows are ResultImpl as SaxenRunner makes them
 * (type 0 error, 1 node, 6 document, 8 value), with the node's offset in the editor's document as
 * the last argument; errors, of syntax or of evaluation, are rows, never exceptions.
 */
public class Saxon7Evaluator implements XPathRunner, XPathChecker {

    public Saxon7Evaluator() {
    }

    /**
     * The expression is evaluated from the document node when context is null, otherwise from the
     * element of context. Prefixes are those bound at the context (or at the root element).
     */
    public List evaluate(String expression, AbstractEditor editor, XMLNode context) {
        LinkedList result = new LinkedList();
        XMLTree tree = editor.getXMLTree();
        char[] text = editor.getContents();
        // Processor(false) is Saxon without licensed features. A new one is made per call, so
        // nothing is shared between evaluations.
        Processor processor = new Processor(false);

        try {
            // The expression is compiled before the text is parsed, so a syntax error gives its
            // row without parsing the document.
            XPathExecutable xpath = compile(processor, expression,
                    context != null ? context : tree.getRoot());
            DocumentBuilder builder = processor.newDocumentBuilder();
            // Line numbering supplies the line and column that match Saxon's nodes to the editor's
            // offsets.
            builder.setLineNumbering(true);
            // The editor's URL as system id lets relative references in the text resolve against
            // it.
            XdmNode doc = builder.build(new StreamSource(new CharArrayReader(text), editor.getUrl()));
            // The table is built from the same characters Saxon parses, so Saxon's line numbers
            // index it.
            int[] lines = lineStarts(text);
            XPathSelector selector = xpath.load();

            selector.setContextItem(context == null ? doc : findElement(doc, context, lines));
            for (XdmItem item : selector.evaluate())
                addValue(item, tree, lines, result);
        }
        catch (SaxonApiException e) {
            addError(e, result);
        }
        return result;
    }

    /**
     * Compiles the expression only: an empty list when it is accepted, else one error row.
     */
    public List check(String expression, XMLNode context) {
        LinkedList result = new LinkedList();

        try {
            // With a null context no prefix is declared. evaluate falls back to the root element
            // instead.
            compile(new Processor(false), expression, context);
        }
        catch (SaxonApiException e) {
            addError(e, result);
        }
        return result;
    }

    /**
     * Declares the prefixes bound at the node, the nearest binding of each. The default namespace
     * is left out, so an unprefixed name is in no namespace, as with XPath 1.0.
     */
    private XPathExecutable compile(Processor processor, String expression, XMLNode context)
            throws SaxonApiException {
        XPathCompiler compiler = processor.newXPathCompiler();

        if (context != null) {
            HashSet seen = new HashSet();
            // The chain runs from the context outward. seen therefore keeps the nearest binding of
            // a prefix and skips the ones further out.
            for (XMLNode.Namespace ns = context.getNamespaceChain(); ns != null; ns = ns.next) {
                if (ns.prefix != null && ns.prefix.length() > 0 && ns.uri != null
                        && ns.uri.length() > 0 && seen.add(ns.prefix))
                    compiler.declareNamespace(ns.prefix, ns.uri);
            }
        }
        return compiler.compile(expression);
    }

    /**
     * The element whose start tag ends where the context's does, or the document node when there
     * is none (the context is not a tag).
     */
    private XdmNode findElement(XdmNode doc, XMLNode context, int[] lines) {
        int end = context.getOffset() + context.getLength();

        // Descendants come in document order, and the first element that matches wins.
        for (XdmSequenceIterator iter = doc.axisIterator(Axis.DESCENDANT); iter.hasNext(); ) {
            XdmNode node = (XdmNode) iter.next();
            if (node.getNodeKind() == XdmNodeKind.ELEMENT
                    && offset(lines, node.getLineNumber(), node.getColumnNumber()) == end)
                return node;
        }
        return doc;
    }

    private void addValue(XdmItem item, XMLTree tree, int[] lines, List result) {
        if (item.isNode()) {
            XdmNode node = (XdmNode) item;
            XdmNodeKind kind = node.getNodeKind();
            QName qname = node.getNodeName();

            if (kind == XdmNodeKind.DOCUMENT) {
                result.add(new ResultImpl(6, "Document", "", 0));
            }
            else {
                String name;
                String value = node.getStringValue();
                // Saxon places a text where the parser's next event ended, so a text, like an
                // attribute, is placed at its element.
                XdmNode at = node;

                if (kind == XdmNodeKind.ELEMENT) {
                    name = qname.toString();
                    value = elementValue(node);
                }
                else if (kind == XdmNodeKind.ATTRIBUTE) {
                    name = "@" + qname;
                    at = node.getParent();
                }
                else if (kind == XdmNodeKind.TEXT) {
                    name = "Text";
                    at = node.getParent();
                }
                else if (kind == XdmNodeKind.COMMENT) {
                    name = "Comment";
                }
                else {
                    // a processing instruction or a namespace
                    name = qname.toString();
                    if (kind == XdmNodeKind.NAMESPACE)
                        at = node.getParent();
                }
                result.add(new ResultImpl(1, name, value, editorOffset(at, tree, lines)));
            }
        }
        else if (item.isAtomicValue()) {
            XdmAtomicValue value = (XdmAtomicValue) item;
            String name;

            // Untyped atomic and xs:anyURI values are shown as strings; any other type is shown by
            // its primitive type name.
            if (ItemType.BOOLEAN.matches(value))
                name = "Boolean";
            else if (ItemType.NUMERIC.matches(value))
                name = "Number";
            else if (ItemType.STRING.matches(value) || ItemType.UNTYPED_ATOMIC.matches(value)
                    || ItemType.ANY_URI.matches(value))
                name = "String";
            else
                name = value.getPrimitiveTypeName().toString();
            result.add(new ResultImpl(8, name, value.getStringValue(), 0));
        }
        else {
            // a function, map or array
            result.add(new ResultImpl(8, "Item", item.toString(), 0));
        }
    }

    /**
     * The element's text children with runs of whitespace collapsed to one space, then its
     * attributes in parentheses: hi (a="1" b="2"), as SaxenRunner shows an element.
     */
    private String elementValue(XdmNode node) {
        StringBuffer name = new StringBuffer();
        boolean beforeSpace = false;
        boolean start = true;

        // Only direct text children count, and text inside child elements is left out. So <p> x
        // <b>y</b>  z </p> gives "x z".
        for (XdmNode child : node.children()) {
            if (child.getNodeKind() == XdmNodeKind.TEXT) {
                String contents = child.getStringValue();
                for (int i = 0, len = contents.length(); i < len; ++i) {
                    char ch = contents.charAt(i);
                    if (XMLCharacter.isWhitespace(ch)) {
                        beforeSpace = true;
                    }
                    else {
                        // No space goes before the first character, and trailing whitespace is
                        // never written, so the value comes out trimmed.
                        if (beforeSpace && !start)
                            name.append(' ');
                        beforeSpace = false;
                        start = false;
                        name.append(ch);
                    }
                }
            }
        }
        boolean first = true;
        for (XdmSequenceIterator iter = node.axisIterator(Axis.ATTRIBUTE); iter.hasNext(); ) {
            XdmNode attr = (XdmNode) iter.next();
            if (first) {
                // With no text there is no space before the parenthesis: <e a="1"/> gives (a="1").
                if (!start)
                    name.append(' ');
                first = false;
                name.append('(');
            }
            else {
                name.append(' ');
            }
            name.append(attr.getNodeName()).append("=\"").append(attr.getStringValue()).append('"');
        }
        if (!first)
            name.append(')');
        return name.toString();
    }

    /**
     * The offset of the editor's node that holds the character before the position Saxon recorded
     * for the node (the end of an element's start tag, of a text), 0 when it is not known.
     */
    private int editorOffset(XdmNode node, XMLTree tree, int[] lines) {
        int end = offset(lines, node.getLineNumber(), node.getColumnNumber());
        // An unknown position (-1) or position 0 has no character before it, so the row gets
        // offset 0.
        XMLNode found = (end > 0) ? tree.findExactNode(end - 1) : null;

        return (found != null) ? found.getOffset() : 0;
    }

    /**
     * The offset of a 1-based line and column, -1 when the line is not in the text.
     */
    private static int offset(int[] lines, int line, int column) {
        // Saxon gives -1 for an unknown line, and that is caught here.
        if (line < 1 || line > lines.length)
            return -1;
        return lines[line - 1] + column - 1;
    }

    /**
     * The offset where each line starts; a line ends with CR LF, CR or LF, as the parser counts.
     */
    private static int[] lineStarts(char[] text) {
        int[] lines = new int[16];
        int n = 1;

        for (int i = 0; i < text.length; ++i) {
            char ch = text[i];
            // CR LF ends one line, not two: i moves onto the LF, and the next line starts after
            // it.
            if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n')
                ++i;
            if (ch == '\r' || ch == '\n') {
                if (n == lines.length)
                    lines = Arrays.copyOf(lines, n * 2);
                lines[n++] = i + 1;
            }
        }
        // The array is trimmed so that lines.length is the line count. offset relies on it to
        // reject line numbers past the end.
        return Arrays.copyOf(lines, n);
    }

    private void addError(SaxonApiException e, List result) {
        String message = e.getMessage();
        // Some exceptions have no message, so the exception's own string form keeps the row
        // non-empty.
        if (message == null)
            message = e.toString();
        result.add(new ResultImpl(0, Local.getString("Error"), message, 0));
    }
}
