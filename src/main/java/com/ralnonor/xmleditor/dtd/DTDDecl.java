/*
 * Collects the declarations of a DTD and prints them back as DTD text. Elements, general entities
 * and notations are kept in TreeMaps keyed by name, so a later declaration with the same name
 * replaces an earlier one, and output is sorted by name. Parameter entities are kept in a list in
 * insertion order, duplicates included. Each collection is created on its first add, so a null
 * field means nothing of that kind was added. The static helpers build placeholder text around a
 * PUBLIC and SYSTEM id.
 */
package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class DTDDecl {
    public static final String DUMMY_NAME = "n9_-_-";

    public TreeMap elements;
    public TreeMap generalEntities;
    public LinkedList parameterEntities;
    public TreeMap notations;

    public void addElement(ElementDecl decl) {
	// Drops the element that getFakeDocument declares, so parsing a fake document adds no element
	// of its own.
	if (DUMMY_NAME.equals(decl.elementName))
	    return;

	if (elements == null)
	    elements = new TreeMap();

	elements.put(decl.elementName, decl);
    }

    public void addGeneralEntity(EntityDecl entity) {
	if (generalEntities == null) {
	    generalEntities = new TreeMap();
	}
	generalEntities.put(entity.entityName, entity);
    }

    public void addParameterEntity(EntityDecl entity) {
	if (parameterEntities == null) {
	    parameterEntities = new LinkedList();
	}
	parameterEntities.add(entity);	
    }

    public void addNotation(ExternalEntityDecl entity) {
	if (notations == null) {
	    notations = new TreeMap();
	}
	notations.put(entity.entityName, entity);
    }

    /**
     * Return bogus document for the given PUBLIC id and SYSTEM id.
     */
    public static String getFakeDocument(String public_id, String system_id) {
	// A null public id becomes an empty quoted literal, while system_id is appended as given.
	if (public_id == null)
	    public_id = "";

	// Create a DTD with one empty element.
	StringBuffer buf = new StringBuffer();
	buf.append("<!DOCTYPE ")
	    .append(DUMMY_NAME)
	    .append(" PUBLIC \"")
	    .append(public_id)
	    .append("\" \"")
	    .append(system_id)
	    .append("\" ")
	    .append("[<!ELEMENT ")
	    .append(DUMMY_NAME)
	    .append(" EMPTY>]>\n")
	    .append("<")
	    .append(DUMMY_NAME)
	    .append("/>");
	
	return buf.toString();
    }

    /**
     * Return bogus DOCTYPE line for given PUBLIC id and SYSTEM id.
     */
    public static String getFakeDoctype(String name, String public_id, String system_id) {
	if (public_id == null)
	    public_id = "";

	StringBuffer buf = new StringBuffer();
	buf.append("<!DOCTYPE ")
	    .append(name)
	    .append(" PUBLIC \"")
	    .append(public_id)
	    .append("\" \"")
	    .append(system_id)
	    .append("\">");	
	
	return buf.toString();
    }

    public void print(PrintWriter writer) {
	// Headings are written only when more than one kind is present: elements alone count 1 and
	// print bare, while elements plus notations count 2 and get headings.
	boolean comments = 
	    count(elements) + count(generalEntities) +
	    count(parameterEntities) + count(notations) > 1;
	String peClass = comments ? "Parameter Entities" : "";
	String gdClass = comments ? "General Entities" : "";
	String noClass = comments ? "Notations" : "";
	
	if (elements != null) {
	    if (comments)
		writer.println("<!-- ========== Elements ========== -->");

	    Iterator eltints = elements.values().iterator();
	    while (eltints.hasNext()) {
		((ElementDecl)eltints.next()).print(writer);
	    }
	}

	// Output order is elements, parameter entities, notations, then general entities.
	if (parameterEntities != null) {
	    printEntities(writer, parameterEntities.iterator(), peClass);
	}
	if (notations != null) {
	    printEntities(writer, notations.values().iterator(), noClass);
	}
	if (generalEntities != null) {
	    printEntities(writer, generalEntities.values().iterator(), gdClass);
	}
    }

    private void printEntities(PrintWriter writer,
			       Iterator entities, 
			       String title) {
	if (title != null && title.length() > 0) {
	    writer.println("<!-- ========== "+title+" ========== -->");
	}
	
	while (entities.hasNext()) {
	    ((EntityDecl)entities.next()).print(writer);
	}
    }


    /**
     * Tells only whether a collection exists, not how many entries it holds.
     */
    private int count(Object obj) {
	return obj == null ? 0 : 1;
    }
}
