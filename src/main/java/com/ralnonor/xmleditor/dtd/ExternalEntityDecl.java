/*
 * An external entity with public and system ids, printed as an ENTITY declaration.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public class ExternalEntityDecl extends EntityDecl {
    public String pubid;
    public String sysid;

    public ExternalEntityDecl(String name, String pubid, String sysid) {
	super(name);
	this.pubid = pubid;
	this.sysid = sysid;
    }

    public void print(PrintWriter writer) {
	// With a public id, the PUBLIC form carries both ids; otherwise only the SYSTEM form is
	// written.
	if (pubid != null) {
	    writer.println("<!ENTITY "+entityName
			   +" PUBLIC \""+pubid+"\" \""+sysid+"\">");
	} else {
	    writer.println("<!ENTITY "+entityName
			   +" SYSTEM \""+sysid+"\">");
	}
    }
}
