/*
 * Holds one attribute as a read-only record: the element node it belongs to, its namespace, local
 * and qualified names, value and an integer offset. The constructor fixes all of them and the
 * getters return them unchanged; nothing checks them, so nulls pass through.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.xmltree.XMLNode;

public class XMLAttr {

    private XMLNode parent;
    private String namespace;
    private String localname;
    private String qname;
    private String value;
    private int offset;
    
    public XMLAttr(XMLNode parent, String namespace, String localname, String qname, String value, int offset) {
        this.parent = parent;
        this.namespace = namespace;
        this.localname = localname;
        this.qname = qname;
        this.value = value;
        this.offset = offset;
    }

    public XMLNode getParent() {
        return parent;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalname() {
        return localname;
    }

    public String getQName() {
        return qname;
    }
    
    public String getValue() {
        return value;
    }
    
    public int getOffset() {
        return offset;
    }
}
