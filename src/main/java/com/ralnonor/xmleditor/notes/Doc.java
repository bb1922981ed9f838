/*
 * Root locator node for the document, reporting DOCUMENT kind.
 */
package com.ralnonor.xmleditor.notes;

public class Doc extends Atom {
   public int getKind() {
      return Atom.DOCUMENT;
   }
}
