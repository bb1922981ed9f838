package com.ralnonor.xmleditor.resources;

import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * Interface common to the plugin's editors.
 */

public interface AbstractEditor {
  /**
   * Returns the contents of this editor.
   */
  
  public char[] getContents();
  /**
   * Returns the tree representing the edited resource.
   */
  
  public XMLTree getXMLTree();
  /**
   * Returns the URL used to reference this resource.
   */
  
  public String getUrl();
}
