/*
 * Base context that finds the context of a matching element in a locator node list; its own
 * elementContext and attributeNote return null, and hits are wrapped by the shared Memo.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Context {

   private Memo memo;

   public Context(Memo memo) {
      this.memo = memo;
   }

   public Context elementContext(String namespace, String local, Map a) {
      return null;
   }

   public Note attributeNote(String namespace, String local) {
      return null;
   }

   /**
    * Returns the context of the first element child whose namespace and localname are equal and
    * whose test is absent or passes on a; with no hit, it repeats the search in the last
    * descendant node seen, else returns null.
    */
   public Context findContext(LinkedList children, String namespace, String local,
      Map a) {

       //--------------------------------------
      // Find the element or the parent Desc as we
      // iterate through the children.
      Desc desc = null;

      Atom atom = null;

      Iterator i = children.iterator();
      while (i.hasNext()) {
         atom = (Atom)i.next();

         if (atom.getKind() == Atom.ELEMENT) {

            Elem e = (Elem)atom;
            if (e.name.namespace.equals(namespace) &&
               e.name.localname.equals(local) &&
               (e.test == null || e.test.pass(a))) {
               return memo.context(e);
            }

         } else if (atom.getKind() == Atom.DESCENDANT) {

            desc = (Desc)atom;

         }
      }

      if (desc != null) {
         return findContext(desc.children, namespace, local, a);
      }

      return null;
   }
}
