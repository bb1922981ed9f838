/*
 * Pairs an XML tree with a URL string in two public mutable fields.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.xmltree.XMLTree;

class TreeMapEntry {
    
    public XMLTree tree;
    public String url;
    
    public TreeMapEntry(XMLTree tree, String url) {
        this.tree = tree;
        this.url = url;
    }
}
