/*
 * Top-level holder whose children list is created empty with the object.
 */
package com.ralnonor.xmleditor.notes;

import java.util.LinkedList;

public class Notes {

   public LinkedList children = new LinkedList();

}
