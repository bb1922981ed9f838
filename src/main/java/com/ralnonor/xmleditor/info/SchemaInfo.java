/*
 * Holds a Doc with either a DTD location or pairs of schema locations. All constructors chain
 * through the one that takes only the Doc. The three lookups return a new empty array for any
 * argument.
 */
package com.ralnonor.xmleditor.info;

import java.util.LinkedList;

public class SchemaInfo {
    private Doc        fDoc;
    private String     fDtdLocation;
    private LinkedList fSchemaLocs = new LinkedList();

	/**
	 * Constructor for SchemaInfo.
	 */
	public SchemaInfo(Doc doc) {
		this.fDoc = doc;
	}
	
	
	public SchemaInfo(Doc doc, String dtdLoc) {
		this(doc);
		this.fDtdLocation = dtdLoc;
	}
	
	public SchemaInfo(Doc doc, String nsLoc, String docLoc) {
		this(doc);
		this.addXMLSchema(nsLoc, docLoc);
	}

	/**
	 * Adds two entries on every call, first nsLoc and then rootLoc. Two calls leave four entries,
	 * so nsLoc values sit at even indexes.
	 */
	public void addXMLSchema(String nsLoc, String rootLoc) {
		this.fSchemaLocs.add(nsLoc);
		this.fSchemaLocs.add(rootLoc);
	}
	                        
    public String[] getElements(int root, int error, boolean warning) {     
        return new String[0];
    }
      
    public String[] getAttributes(int element) {     
        return new String[0];
    }
      
    public String[] getValues(int attribute) {     
        return new String[0];
    }            
}
