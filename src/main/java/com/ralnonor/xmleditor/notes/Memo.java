package com.ralnonor.xmleditor.notes;

import java.util.HashMap;

/**
 * Hands out one context per distinct element and builds the document root only once, on first
 * request.
 */
public class Memo {

   //--------------------------------------
   // Map holding the ElementContext objects
   // handed out so far.
   //
   private HashMap map;

   //--------------------------------------
   // ElementContext that gets reused
   //
   private ElementContext freeContext;

   private Doc doc;

   public Memo() {
      map = new HashMap();
   }

   //--------------------------------------
   // Return an ElementContext for the
   // element pointed to by this locator.
   //
   public Context context(Elem elem) {

      // A spare context is filled in first and the element is used as the lookup key. It is
      // stored only on a miss, and then a new spare is made on the next call.
      if (freeContext == null)
         freeContext = new ElementContext(this, elem);
      else
         freeContext.elem = elem;
      
      Context c = (Context) map.get(elem);

      if (c == null) {
         map.put(elem, freeContext);
         c = freeContext;
         freeContext = null;
      }

      return c;
   }

   public Doc doc() {
      if (doc == null)
         doc = new Doc();

      return doc;
   }

}
