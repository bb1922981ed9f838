/*
 * Named inline element that nests other inline content; its children list is created on the first
 * addChild.
 */
package com.ralnonor.xmleditor.notes;

import java.util.LinkedList;

public class Tag extends Inline {

   public String name;
   public LinkedList children;

   public Tag(String name) {
      this.name = name;
   }

   public void addChild(Inline i) {
      if (children == null)
         children = new LinkedList();

      children.add(i);
   }

}
