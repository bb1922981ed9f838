/*
 * Prints an entity with a literal value as an ENTITY declaration, escaping the value first, so a%b
 * is written as a&#37;b.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public class InternalEntityDecl extends EntityDecl {
    public String value;

    public InternalEntityDecl(String name, String value) {
	super(name);
	this.value = value;
    }
    
    public void print(PrintWriter writer) {
	writer.println("<!ENTITY "+entityName+" "+
		       "\""+escapeEntityValue(value)+"\">");
    }
}
