/*
 * Preference page for RELAX NG that passes a fixed key string and display name to
 * XMLBasePreferencePage, along with an optional description and image.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Preference page for RELAX NG schemas
 */
public class XMLRngPreferencePage extends XMLBasePreferencePage
{
  public XMLRngPreferencePage()
  {
    super("com.ralnonor.xmleditor.rng","RELAX NG");
  }

  public XMLRngPreferencePage(String description)
  {
    super("com.ralnonor.xmleditor.rng","RELAX NG",description);
  }

  public XMLRngPreferencePage(String description,ImageDescriptor image)
  {
    super("com.ralnonor.xmleditor.rng","RELAX NG",description,image);
  }
}
