/*
 * Prints an external entity bound to a notation, adding NDATA and the notation name after the
 * PUBLIC or SYSTEM ids, which are chosen as in ExternalEntityDecl.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public class UnparsedEntityDecl extends ExternalEntityDecl {
    private String notationName;

    public UnparsedEntityDecl(String name, String pubid, 
			      String sysid, String notationName) {
	super(name, pubid, sysid);
	this.notationName = notationName;
    }

    public void print(PrintWriter writer) {
	if (pubid != null) {
	    writer.println("<!ENTITY "+entityName
			   +" PUBLIC \""+pubid+"\" \""+sysid+"\" "
			   +"NDATA "+notationName+">");
	} else {
	    writer.println("<!ENTITY "+entityName
			   +" SYSTEM \""+sysid+"\" "
			   +"NDATA "+notationName+">");
	}
    }
}
