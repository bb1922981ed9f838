/*
 * Holds one ATTLIST attribute and writes it back as DTD text, adding the mode and the quoted
 * default only when they are non-null.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public class AttributeDecl {
    public String attributeName;
    public String type;
    public String mode;
    public String defaultValue;

    public AttributeDecl(String attributeName, String type,
			 String mode, String defaultValue) {
	this.attributeName = attributeName;
	this.type = type;
	this.mode = mode;
	this.defaultValue = defaultValue;
    }

    /**
     * Writes a leading space and no line end, for example " id CDATA #IMPLIED", so the caller ends
     * each line.
     */
    public void print(PrintWriter writer) {
	writer.print(" "+attributeName+" "+type);
	if (mode != null)
	    writer.print(" "+mode);
	if (defaultValue != null)
	    writer.print(" \""+defaultValue+"\"");
    }
}
