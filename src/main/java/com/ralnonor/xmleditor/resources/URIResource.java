package com.ralnonor.xmleditor.resources;

import com.ralnonor.xmleditor.BaseEditor;

public class URIResource {
  /**
   * Returns the last known modification time of the specified URI if
   * it is present in an editor.
   */
  
  public static long getMod(String uri) {
    // Delegates to BaseEditor.getMod.
    return BaseEditor.getMod(uri);
  }
}
