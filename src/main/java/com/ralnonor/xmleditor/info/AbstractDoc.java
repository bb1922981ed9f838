/*
 * Partial IDoc base in which subclasses must supply whereIs. getRoot returns fRoot, which starts
 * at -1, and this class never assigns it. Every other query returns a fixed value whatever its
 * arguments: 0 for node and offset queries, false for hasSchema, and null for the name, value,
 * type and entity lookups.
 */
package com.ralnonor.xmleditor.info;

public abstract class AbstractDoc implements IDoc {   
    
    private int    fRoot     = -1;
    private int    fXml      = -1;
    private int    fDoctype  = -1;
    /**
     * INIT_TREE_SIZE is static, so it already holds 1000 when this instance initializer runs, even
     * though it is declared below.
     */
    private int[]  fTree     = new int [INIT_TREE_SIZE];
    private int    fSize     = 0;    

    private static final int INIT_TREE_SIZE = 1000;
    
    private static final int TYPE    = 0;
    private static final int OFFSET  = 1;
    private static final int LENGTH  = 2;
    private static final int CHILD   = 3;
    
    /**
     * The only abstract member, so each concrete subclass must implement it.
     */
    public abstract int whereIs(int offset);
        
    public int getRoot() {
        return fRoot;
    }
    
    /**
     * Returns 0, whereas Doc answers -1 for the same query. Callers can't treat the two as
     * interchangeable.
     */
    public int getFirstChild(int node) {    
        return 0;
    }

    public int getNextSibling(int node) {
        return 0;
    }

    public int getParent(int node) {
        return 0;
    }
    
    public int getXml() {
        return 0;
    }
    
    public int getDoctype() {
        return 0;
    }      

    public int getBegOffset(int node) {
        return 0;
    }

    public int getEndOffset(int node) {
        return 0;
    }
        
    public int getEndTag(int i) {
        return 0;
    }
        
    /**
     * Returns null, not an empty array as Doc does, so callers must check for null.
     */
    public String[] getAttrNames(int node) {
        return null;
    }
    
    public boolean hasSchema() {
        return false;
    }
    
    public String[] getUnusedAttrNames(int node) {
        return null;
    }
      
    public String[] getAllAttrNames(int node) {
        return null;
    }
            
    public String getAttrType(int node, String name) {
        return null;
    }
            
    public String[] getAttrValues(int node, String name) {
        return null;
    }
                
    public String[] getEntities() {
        return null;
    }
                
    public String[] getParamEntities(int node) {
        return null;
    }       
        
}
