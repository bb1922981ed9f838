/*
 * Locator node standing for a descendant step, reporting DESCENDANT kind.
 */
package com.ralnonor.xmleditor.notes;

public class Desc extends Atom {
   public int getKind() {
      return Atom.DESCENDANT;
   }
}
