package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.Iterator;

/**
 * A utility class used to obtain a positionned walker.
 */
public class ContentAssistUtil {
    /**
     * Returns a walker advanced to the node corresponding to the XMLElement node given.
     * @param editor The editor.
     * @param root   The root of node tree.
     * @param node   The node to look for.
     * @return The positionned walker or null if node cannot be reached.
     */
    public static IWalker findElement( final XMLEditor editor,
                                       final XMLNode root, final XMLNode node) {
        // The walker is reset to the root context, and root must be accepted as the document
        // element before children are searched. On success the walker has accepted the target
        // element itself.
        final IWalker walker = editor.getWalker();
        walker.setRootContext();
        boolean ok = false;
        if ( walker.acceptElement(root.getNamespace(), root.getLocalname(), root.getQName()) ) {
            if ( root == node ) {
                ok = true;
            } else {
                ok = findElement( root, node, walker );
            }
        }
        return ok ? walker : null;
    }
    /**
     * Returns a walker advanced to the node corresponding to the XMLElement node given.
     * @param parent  The parent node.
     * @param node    The node to look for.
     * @param walker  The walker.
     * @return true if node was found, else false.
     */
    public static boolean findElement(final XMLNode parent, final XMLNode node,
                                      final IWalker walker) {
        boolean ok = false;
        // Snapshot taken so that a failed search in this subtree restores the walker. The caller
        // can then skip the subtree from a known state.
        final IWalkerContext context = walker.getContext();
        // A rejected attribute leaves the walker partway through the attributes. Restoring and
        // skipping them still lets the children be walked.
        if ( !acceptAttributes(parent, walker ) ) {
            walker.setContext( context );
            walker.skipAttributes();
        }
        for (XMLNode n = parent.firstChild; !ok && n != null; n = n.nextSibling) {
            final String type = n.getType();
            // Types are compared by reference, so only the same interned instances as these
            // literals match. Non-element children are passed over with no walker call.
            if ( type == "com.ralnonor.xmlemptytag" || type == "com.ralnonor.xmlstarttag" ) {
                if ( walker.acceptElement(n.getNamespace(), n.getLocalname(), n.getQName()) ) {
                    if ( n == node ) {
                        ok = true;
                    } else {
                        ok = findElement( n, node, walker );
                        if ( !ok ) {
                            // Move the walker past the unmatched child, so the next sibling is
                            // accepted at the right place.
                            walker.skipContents();
                        }
                    }
                }
            }
        }
        if ( !ok ) {
            walker.setContext( context );
        }
        return ok;
    }
    /**
     * Returns a walker advanced to the node corresponding to the XMLNode given.
     * @param editor The editor.
     * @param root   The root of node tree.
     * @param node   The node to look for.
     * @return The positionned walker or null if node cannot be reached.
     */
    public static IWalker findNode( final XMLEditor editor,
                                    final XMLNode root, final XMLNode node) {
        // Unlike findElement, the target node is never accepted itself. The walker stops where the
        // target would be reached, so non-element nodes work too. When root is the target, the
        // walker stays at the root context.
        final IWalker walker = editor.getWalker();
        walker.setRootContext();
        boolean ok = false;
        if ( root == node ) {
            ok = true;
        } else if ( walker.acceptElement(root.getNamespace(), root.getLocalname(), root.getQName()) ) {
            ok = findNode( root, node, walker );
        }
        return ok ? walker : null;
    }
    /**
     * Returns a walker advanced to the node corresponding to the XMLNode given.
     * @param parent  The parent node.
     * @param node    The node to look for.
     * @param walker  The walker.
     * @return true if node was found, else false.
     */
    public static boolean findNode(final XMLNode parent, final XMLNode node,
                                   final IWalker walker) {
        boolean ok = false;
        final IWalkerContext context = walker.getContext();
        if ( !acceptAttributes(parent, walker ) ) {
            walker.setContext( context );
            walker.skipAttributes();
        }
        for (XMLNode n = parent.firstChild; !ok && n != null; n = n.nextSibling) {
            if ( n == node ) {
                ok = true;
            } else {
                final String type = n.getType();
                if ( type == "com.ralnonor.xmlemptytag" || type == "com.ralnonor.xmlstarttag" ) {
                    if ( walker.acceptElement(n.getNamespace(), n.getLocalname(), n.getQName()) ) {
                        ok = findNode( n, node, walker );
                        if ( !ok ) {
                            walker.skipContents();
                        }
                    }
                }
            }
        }
        if ( !ok ) {
            walker.setContext( context );
        }
        return ok;
    }
    /**
     * The attribute list alternates names and values. Returns false as soon as the walker rejects
     * an attribute, leaving the walker for the caller to restore.
     */
    public static boolean acceptAttributes( final XMLNode parent, final IWalker walker ) {
        final Iterator i = parent.getAttributeList().iterator();
        while ( i.hasNext() ) {
            String namespace = "";
            String localname = (String)i.next();
            final String qname = localname;
            final String value = (String)i.next();
            // For 'xlink:href' the prefix is 'xlink' and the local name 'href', while qname keeps
            // the prefix. Prefixed xmlns declarations are skipped unless the walker is a DTD
            // walker. An unknown prefix gives the empty namespace.
            final int p = localname.indexOf( ':' );
            if ( p >= 0 ) {
                final String prefix = localname.substring(0,p);
                if ( "xmlns".equals(prefix) && !walker.isDTD() ) {
                    continue;
                }
                localname = localname.substring(p+1);
                namespace = parent.getNamespace( prefix );
                if ( namespace == null ) {
                    namespace = "";
                }
            } else {
                // A default namespace declaration is never passed to the walker.
                if ( "xmlns".equals(localname) ) {
                    continue;
                }
            }
            if ( !walker.acceptAttribute(namespace, localname, qname, value, new NodeContext(parent,walker) ) ) {
                return false;
            }
        }
        // A refused end of attributes still counts as success; the remaining attributes are
        // skipped.
        if ( !walker.acceptEndAttributes() ) {
            walker.skipAttributes();
        }
        return true;
    }
    
    static class NodeContext implements DocumentContext {
        private XMLNode node;
        private IWalker walker;
        public NodeContext( final XMLNode node, final IWalker walker ) {
            this.node = node;
            this.walker = walker;
        }

        public String resolveNamespacePrefix(final String prefix) {
            String ns = node.getNamespace( prefix );
            // An empty namespace is reported as unbound.
            return ns == null || ns.length() == 0 ? null : ns;
        }

        public String getBaseUri() {
            return null;
        }

        public boolean isUnparsedEntity(String name) {
            Object e = walker.getGE(name);
            if ( e instanceof Entity) {
                // A general entity is unparsed exactly when it names a notation.
                return ((Entity)e).getNotation() != null;
            }
            return false;
        }

        public boolean isNotation(String name) {
            return walker.getNotation(name) != null;
        }
    }
}
