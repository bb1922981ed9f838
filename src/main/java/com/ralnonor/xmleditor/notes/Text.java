/*
 * Inline content holding a run of plain text in value.
 */
package com.ralnonor.xmleditor.notes;

public class Text extends Inline {
   public String value;
}
