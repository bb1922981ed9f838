/*
 * Preference page for XML Schema that gives XMLBaseNRLPreferencePage a fixed key string and
 * display name.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Configure XML/Schema preferences for editors
 */
public class XMLSchemaPreferencePage extends XMLBaseNRLPreferencePage
{
  public XMLSchemaPreferencePage()
  {
    super("com.ralnonor.xmleditor.xsd","XML Schema");
  }

  /**
   * The title argument is ignored; only the description reaches the base class.
   */
  public XMLSchemaPreferencePage(String title,String description)
  {
    super("com.ralnonor.xmleditor.xsd","XML Schema",description);
  }

  public XMLSchemaPreferencePage(String title,String description,ImageDescriptor image)
  {
    super("com.ralnonor.xmleditor.xsd","XML Schema",description,image);
  }
}
