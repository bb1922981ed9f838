/*
 * Plain holder pairing an attribute name with its string value.
 */
package com.ralnonor.xmleditor.notes;

public class Attribute {
   public String name;
   public String value;
}
