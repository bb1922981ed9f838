/*
 * Context bound to one matched Elem: lookups of nested elements search that element's children,
 * and getNote gives the element's note.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Iterator;
import java.util.Map;

public class ElementContext extends Context {

   public Elem elem;

   public ElementContext(Memo memo, Elem elem) {
      super(memo);
      this.elem = elem;
   }

   /**
    * Null when no element is bound or it has no children; otherwise the search from Context runs
    * over those children.
    */
   public Context elementContext(String namespace, String localname, Map a){

      if (elem == null || elem.children == null)
         return null;

      return findContext(elem.children, namespace, localname, a);
   }

   public Note attributeNote(String namespace, String localname, String qname) {
    
      if (elem.children == null)
         return null;

      Iterator i = elem.children.iterator();

      while (i.hasNext()) {
         Atom atom = (Atom)i.next();
         if (atom.getKind() != Atom.ATTRIBUTE)
            continue;

         Attr a = (Attr) atom;
         if (namespace.equals(a.name.namespace))
            if (localname.equals(a.name.localname))
               ;

      }

      return null;
   }

   /**
    * Null when no element is bound.
    */
   public Note getNote() {
      return elem == null ? null : elem.note;
   }
}
