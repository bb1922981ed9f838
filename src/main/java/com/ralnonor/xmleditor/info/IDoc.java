/*
 * Contract for a document whose nodes are named by int handles. It covers navigation (root, first
 * child, next sibling, parent, end tag), the start and end offsets of a node, and attribute,
 * entity and schema queries. The constants form four groups. Node kinds run from 0 to 7. Element
 * parts, text parts and doctype parts each count from 0 again, so values repeat across groups.
 */
package com.ralnonor.xmleditor.info;

public interface IDoc {
    
    /**
     * Node kinds are distinct within this group, from ELEMENT = 0 to DOCTYPE = 7.
     */
    public static final int ELEMENT          = 0;
    public static final int END_TAG          = 1;
    public static final int TEXT             = 2;
    public static final int CDATA            = 3;
    public static final int COMMENT          = 4;
    public static final int XML              = 5;
    public static final int PI               = 6;
    public static final int DOCTYPE          = 7;
    
    /**
     * Parts inside a tag count from 0 again, so ELEMENT_OTHER and ELEMENT_NAME equal ELEMENT and
     * END_TAG.
     */
    public static final int ELEMENT_OTHER    = 0;
    public static final int ELEMENT_NAME     = 1;
    public static final int ATTRIBUTE_NAME   = 2;
    public static final int ATTRIBUTE_VALUE  = 3;
    
    /**
     * Text parts: 0 is plain text and 1 is an entity reference.
     */
    public static final int TEXT_OTHER       = 0;
    public static final int ENTITY_REF       = 1;
    
    /**
     * Doctype parts run from 0 to 7, the same range as the node kinds, so they can't be told apart
     * by value alone.
     */
    public static final int DOCTYPE_OTHER    = 0;    	
    public static final int ROOT             = 1;
    public static final int PUBSYS           = 2;
    public static final int PUBID            = 3;
    public static final int SYSID            = 4;
    public static final int BRACKET          = 5;    
	public static final int DTD_TAG          = 6;
	public static final int PARAM_REF        = 7;
        
    public int whereIs(int offset);
    
    public int getRoot();
    
    public int getFirstChild(int node);

    public int getNextSibling(int node);

    public int getParent(int node);
    
    public int getXml();
    
    public int getDoctype();

    public int getBegOffset(int node);

    public int getEndOffset(int node);
    
    public int getEndTag(int node);
    
    public boolean hasSchema();
    
    public String[] getAttrNames(int node);
      
    public String[] getUnusedAttrNames(int node);
      
    public String[] getAllAttrNames(int node);
            
    public String getAttrType(int node, String name);
            
    public String[] getAttrValues(int node, String name);
                
    public String[] getEntities();
                
    public String[] getParamEntities(int node);    
}
