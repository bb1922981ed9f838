/*
 * Reads and writes a per-file persistent property that says whether the schema is primary, stored
 * as the string "true" or "false". A missing property or a failed read is logged where needed and
 * treated as true, the same value isSchemaPrimaryDefault returns.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Encapsulates several common settings
 */
public class XMLGeneralSettings
{
  /**
   * Any value other than exactly "true", for example "TRUE", reads as false.
   */
  public boolean isSchemaPrimary(IFile file)
  {
    String v;

    try {
      v = file.getPersistentProperty(XMLConstants.SCHEMA_PRIMARY);
      if (v == null)
        v = "true";
    } 
    catch (CoreException e) {
      XMLPlugin.log(e);
      v = "true";
    }
    return ("true".equals(v));
  }

  public void setSchemaPrimary(IFile file, boolean primary)
  {
    try {
      file.setPersistentProperty(XMLConstants.SCHEMA_PRIMARY, primary ? "true" : "false");
    } 
    catch (CoreException e) {
      XMLPlugin.log(e);
    }
  }

  public boolean isSchemaPrimaryDefault()
  {
    return true;
  }
}
