/*
 * Note attached to a locator step, holding its inline content.
 */
package com.ralnonor.xmleditor.notes;

public class Note {
   public Inline inline;
}
