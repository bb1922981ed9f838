/*
 * Preference page for RELAX NG compact syntax that only passes a fixed key string and its display
 * name to XMLBasePreferencePage.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Preference page for RELAX NG Compact Syntax schemas
 */
public class XMLRncPreferencePage extends XMLBasePreferencePage
{
  public XMLRncPreferencePage()
  {
    super("com.ralnonor.xmleditor.rnc","RELAX NG Compact Syntax");
  }

  /**
   * The title argument is not passed on; the fixed display name is used in its place.
   */
  public XMLRncPreferencePage(String title,String description)
  {
    super("com.ralnonor.xmleditor.rnc","RELAX NG Compact Syntax",description);
  }

  public XMLRncPreferencePage(String title,String description,ImageDescriptor image)
  {
    super("com.ralnonor.xmleditor.rnc","RELAX NG Compact Syntax",description,image);
  }
}
