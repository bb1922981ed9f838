/*
 * Runs an XPath expression through Jaxen over an editor's XML tree and turns the outcome into a
 * flat list of ResultImpl rows. evaluate parses the expression with a DocumentNavigator, binds the
 * namespaces in scope at the context node, evaluates, and passes the raw value to addValues for
 * formatting. Jaxen's checked exceptions are not thrown; each becomes a single error row built by
 * addError.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.saxpath.SAXPathException;

public class SaxenRunner implements XPathRunner {

    /**
     * A parse failure returns with only its error row. A null context means the whole tree is
     * evaluated while prefixes come from the root element; with no root, no prefixes are bound.
     */
    public List evaluate(String expression, AbstractEditor editor, XMLNode context) {
        LinkedList result = new LinkedList();
        XMLTree tree = editor.getXMLTree();
        DocumentNavigator navigator = new DocumentNavigator(tree, editor.getUrl());
        XPath xpath;
        try {
            xpath = navigator.parseXPath(expression);
        } catch (SAXPathException e) {
            addError(e, result);
            return result;
        }

        // Add namespaces applicable at the context node.
        XMLNode ctxt = nearestContext(context, tree);
        if(ctxt != null) {
            addNamespaces(xpath, ctxt);
        }

        // Now run the xpath expression.
        try {
            Object r = xpath.evaluate(context == null ? tree : context);
            addValues(r, result);
        } catch (JaxenException je) {
            addError(je, result);
        }
        return result;
    }

    /**
     * Recursion flattens nested lists into one row per item; null and values of any type not
     * handled below add nothing.
     */
    private void addValues(Object o, List result) {
        if(o == null) {
            return;
        }
        if(o instanceof List) {
            List list = (List) o;
            Iterator values = list.iterator();
            while(values.hasNext()) {
                Object value = values.next();
                addValues(value, result);
            }
            return;
        }

        boolean beforeSpace;
        // An element row pairs its qualified name with its text. Only direct text children count,
        // and their whitespace runs collapse to one space with leading and trailing whitespace
        // dropped; attributes follow in parentheses. For text "  foo \n bar " and attributes id=x,
        // lang=en the value is foo bar (id="x" lang="en").
        if(o instanceof XMLNode) {
            XMLNode node = (XMLNode) o;
            StringBuffer name = new StringBuffer();
            beforeSpace = false;
            boolean start = true;
            XMLNode child = node.getFirstChild();
            while(child != null) {
                if(child.getType() == "com.ralnonor.xmltext") {
                    String contents = child.getContents();
                    int len = contents.length();
                    for(int i=0; i<len; ++i) {
                        char ch = contents.charAt(i);
                        if(XMLCharacter.isWhitespace(ch)) {
                            beforeSpace = true;
                        } else {
                            if(beforeSpace && !start) {
                                name.append(' ');
                            }
                            beforeSpace = false;
                            start = false;
                            name.append(ch);
                        }
                    }
                }
                child = child.getNextSibling();
            }
            boolean first = true;
            // The list is read as alternating key and value strings, so a trailing key with no
            // value is skipped; the opening parenthesis gets a space before it only when some text
            // was written.
            List attributes = node.getAttributeList();
            for(Iterator i = attributes.iterator(); i.hasNext();) {
                String key = (String) i.next();
                if(i.hasNext()) {
                    if(first) {
                        if(!start) {
                            name.append(' ');
                        }
                        first = false;
                        name.append('(');
                    } else {
                        name.append(' ');
                    }
                    String value = (String) i.next();
                    name.append(key).append("=\"").append(value).append('"');
                }
            }
            if(!first) {
                name.append(')');
            }
            result.add(new ResultImpl(1, node.getQName(), name.toString(), 0));
            return;
        }
        if(o instanceof XMLTree) {
            result.add(new ResultImpl(6, "Document", "", 0));
        } else if(o instanceof Boolean) {
            result.add(new ResultImpl(8, "Boolean", o.toString(), 0));
        } else if(o instanceof String) {
            result.add(new ResultImpl(8, "String", o.toString(), 0));
        } else if(o instanceof Number) {
            result.add(new ResultImpl(8, "Number", o.toString(), 0));
        }
    }

    /**
     * Reports Jaxen's wrapped root cause when there is one, and falls back to toString when there
     * is no message. Type 0 is what XPathView treats as an error and shows on the status line.
     */
    private void addError(Throwable t, LinkedList result) {
        if(t instanceof JaxenException) {
            JaxenException je = (JaxenException) t;
            if(je.getRootCause() != null) {
                t = je.getRootCause();
            }
        }
        String message = t.getLocalizedMessage();
        if(message == null) {
            message = t.toString();
        }
        result.add(new ResultImpl(0, Local.getString("Error"), message, 0));
    }

    private XMLNode nearestContext(XMLNode node, XMLTree tree) {
        if(node == null) {
            return tree.getRoot();
        }
        return node;
    }
    
    /**
     * Walks the namespace chain from the context node and binds each prefix that has a non-empty
     * URI; a binding Jaxen rejects is logged and the rest are still added.
     */
    private void addNamespaces(XPath xpath, XMLNode context) {
        XMLNode.Namespace ns = context.getNamespaceChain();
        while(ns != null) {
            try {
                if(ns.prefix != null && ns.uri != null && ns.uri.length() > 0) {
                    xpath.addNamespace(ns.prefix, ns.uri);
                }
            } catch(JaxenException je) {
                XMLPlugin.log(je);
            }
            ns = ns.next;
        }
    }
}
