/*
 * Prints a notation declaration, reusing the name and ids from ExternalEntityDecl.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public class NotationDecl extends ExternalEntityDecl {
    public NotationDecl(String name, String pubid, String sysid) {
	super(name, pubid, sysid);
    }

    public void print(PrintWriter writer) {
	// Unlike an entity, a PUBLIC notation may omit the system id, so the second literal is written
	// only when sysid is non-null.
	if (pubid != null) {
	    if (sysid != null) {
		writer.println("<!NOTATION "+entityName
			       +" PUBLIC \""+pubid+"\" \""+sysid+"\">");
	    } else {
		writer.println("<!NOTATION "+entityName
			       +" PUBLIC \""+pubid+"\">");
	    }
	} else {
	    writer.println("<!NOTATION "+entityName
			   +" SYSTEM \""+sysid+"\">");
	}
    }
}
