/*
 * Abstract node of a parsed locator tree, its kind given by getKind; addChild links nodes, refuses
 * children on attribute nodes and also tracks descendant nodes in desc.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class Atom {

   public Desc desc;
   public LinkedList children;

   public final static int ELEMENT = 0;
   public final static int ATTRIBUTE = 1;
   public final static int DESCENDANT = 2;
   public final static int DOCUMENT = 3;

   public abstract int getKind();

   public void addChild(Atom a) {

      if (getKind() == ATTRIBUTE)
         throw new IllegalStateException("Can't add a child to an attribute");

      //--------------------------------------
      // This Atom is pushed in front of an existing desc
      //
      if (a.getKind() == DESCENDANT) {
         // A descendant child of a descendant parent merges its children in; otherwise the first
         // becomes desc and later ones pass their children to it, and each is still appended
         // below.
         if (getKind() == DESCENDANT)
            addChildren(a.children);
         else if (desc == null)
            desc = (Desc) a;
         else
            desc.addChildren(a.children);
      }

      if (children == null)
         children = new LinkedList();

      children.add(a);
   }

   public void addChildren(LinkedList l) {

      if (l == null)
         return;

      Iterator i = l.iterator();

      while (i.hasNext())
         addChild((Atom)i.next());

   }

}
