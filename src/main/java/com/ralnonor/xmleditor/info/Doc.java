/*
 * An empty document model that repeats IDoc's constants as its own but does not declare that it
 * implements IDoc. Every query returns a fixed empty answer whatever its arguments. Node lookups
 * give -1, offsets give 0, and hasSchema gives false. getAttrType gives "", and each name, value
 * and entity lookup gives a new empty array. Results can therefore be looped over or compared
 * without null checks.
 */
package com.ralnonor.xmleditor.info;

public class Doc {
    
    /**
     * Each constant takes IDoc's value, so the two classes agree. The groups overlap:
     * ELEMENT_OTHER, TEXT_OTHER and DOCTYPE_OTHER are all 0, so a value has meaning only within
     * its group.
     */
    public static final int ELEMENT          = IDoc.ELEMENT;
    public static final int END_TAG          = IDoc.END_TAG;
    public static final int TEXT             = IDoc.TEXT;
    public static final int CDATA            = IDoc.CDATA;
    public static final int COMMENT          = IDoc.COMMENT;
    public static final int XML              = IDoc.XML;
    public static final int PI               = IDoc.PI;
    public static final int DOCTYPE          = IDoc.DOCTYPE;
    
    public static final int ELEMENT_OTHER    = IDoc.ELEMENT_OTHER;
    public static final int ELEMENT_NAME     = IDoc.ELEMENT_NAME;
    public static final int ATTRIBUTE_NAME   = IDoc.ATTRIBUTE_NAME;
    public static final int ATTRIBUTE_VALUE  = IDoc.ATTRIBUTE_VALUE;
    
    public static final int TEXT_OTHER       = IDoc.TEXT_OTHER;
    public static final int ENTITY_REF       = IDoc.ENTITY_REF;
    
    public static final int DOCTYPE_OTHER    = IDoc.DOCTYPE_OTHER;    	
    public static final int ROOT             = IDoc.ROOT;
    public static final int PUBSYS           = IDoc.PUBSYS;
    public static final int PUBID            = IDoc.PUBID;
    public static final int SYSID            = IDoc.SYSID;
    public static final int BRACKET          = IDoc.BRACKET;    
	public static final int DTD_TAG          = IDoc.DTD_TAG;
	public static final int PARAM_REF        = IDoc.PARAM_REF;
        
    /**
     * Returns -1 for any offset, including negative offsets or offsets past the end.
     */
    public int whereIs(int offset) {
        return -1;
    }
    
    public int getRoot() {
        return -1;
    }
    
    public int getFirstChild(int i) {
        return -1;
    }

    public int getNextSibling(int i) {
        return -1;
    }

    public int getParent(int i) {
        return -1;
    }
    
    public int getXml() {
        return -1;
    }
    
    public int getDoctype() {
        return -1;
    }      

    /**
     * Offsets come back as 0, not -1, so a node looks like an empty span at the start of the text.
     */
    public int getBegOffset(int i) {
        return 0;
    }

    public int getEndOffset(int i) {
        return 0;
    }
    
    public int getEndTag(int node) {
        return -1;
    }
    
    public boolean hasSchema() {
        return false;
    }
        
    /**
     * A new empty array is made on each call, so a caller can't change a shared result.
     */
    public String[] getAttrNames(int node) {
        return new String[] {};
    }
    
    public String[] getUnusedAttrNames(int node) {
        return new String[] {};
    }
      
    public String[] getAllAttrNames(int node) {
        return new String[] {};
    }
            
    /**
     * Returns "", not null, for any node and name.
     */
    public String getAttrType(int node, String name) {
        return "";
    }
            
    public String[] getAttrValues(int node, String name) {
        return new String[] {};
    }
                
    public String[] getEntities() {
        return new String[] {};               
    }
                
    public String[] getParamEntities(int node) {
        return new String[] {};
    }    
}
