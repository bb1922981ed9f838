package com.ralnonor.xmleditor;

import org.eclipse.jface.preference.IPreferenceStore;

public class XMLTextTools
{

  /**
   * The store is shared with XMLEditorEnvironment, which reads colors and styles from it.
   */
  private IPreferenceStore fStore;

  /**
   * Creates a text tool collection backed by the given preference store.
   * 
   * @param store
   *            the preference store to be used
   */
  public XMLTextTools(IPreferenceStore store)
  {
    fStore = store;
  }

  public IPreferenceStore getStore ( )
  {
    return fStore;
  }

}
