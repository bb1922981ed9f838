/*
 * Models one element declaration with its content model, which starts as ANY, and its attributes
 * in a TreeMap keyed by name, then prints both as ELEMENT and ATTLIST text.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;

public class ElementDecl {
    public static final String ANY = "ANY";

    public String elementName;
    public String model;

    public TreeMap attributes;

    public ElementDecl(String elementName) {
	this.elementName = elementName;
	this.model = ANY;
    }

    public void addAttribute(AttributeDecl attr) {
	if (attributes == null)
	    attributes = new TreeMap();

	attributes.put(attr.attributeName, attr);
    }

    public void print(PrintWriter writer) {
	writer.println("<!ELEMENT "+elementName+" "+model+">");
	// The ATTLIST is skipped when no attribute was added, and each attribute gets its own line,
	// sorted by name.
	if (attributes != null) {
	    writer.println("<!ATTLIST "+elementName);
	    Iterator attrs = attributes.values().iterator();
	    while (attrs.hasNext()) {
		((AttributeDecl)attrs.next()).print(writer);
		writer.println();
	    }
	    writer.println(">");
	}
    }
}
