/*
 * Element step of a locator, holding its resolved name, an optional attribute test and a note.
 */
package com.ralnonor.xmleditor.notes;

public class Elem extends Atom {

   public Name name;
   public Test test;
   public Note note;

   protected void setName(String namespace, String localname) {
      name.namespace = namespace;
      name.localname = localname;
   }

   /**
    * Unlike Attr, an unprefixed qname is resolved too: the prefix stays empty and is still passed
    * to the resolver, and with p = -1 substring(0) keeps the whole name.
    */
   public Elem(String qname, NamespaceResolver resolver) {

      this.name = new Name();

      int p = qname.indexOf(':');

      String prefix = "";
      if (p >= 0)
         prefix = qname.substring(0, p);

      String localname = qname.substring(p+1);

      setName(resolver.getNamespace(prefix), localname);
   }

   public Elem(String namespace, String local) {
      this.name = new Name();
      setName(namespace, local);

   }

   public int getKind() {
      return Atom.ELEMENT;
   }


}
