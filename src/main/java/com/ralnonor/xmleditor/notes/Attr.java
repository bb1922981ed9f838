/*
 * Attribute step of a locator, holding its resolved name, an optional test and a note.
 */
package com.ralnonor.xmleditor.notes;

public class Attr extends Atom {

   public Name name;
   public Test test;
   public Note note;

	public Attr(String namespace, String localname) {
      name = new Name();
      setName(namespace, localname);
   }

   protected void setName(String namespace, String localname) {
      name.namespace = namespace;
      name.localname = localname;
   }

	public Attr(String qname, NamespaceResolver resolver) {
      name = new Name();
      resolve(qname, resolver, name);
   }

   /**
    * A qname without a colon gets the empty namespace and is the localname; for "p:x" the resolver
    * maps "p" and the localname is "x".
    */
   public static void resolve(String qname, NamespaceResolver resolver, 
      Name name) {
      int p = qname.indexOf(':');

      if (p < 0) {
         name.namespace = "";
         name.localname = qname;
      } else {
         String prefix = qname.substring(0, p);
         name.localname = qname.substring(p+1);
         name.namespace = resolver.getNamespace(prefix);
      }

   }

   public int getKind() {
      return Atom.ATTRIBUTE;
   }
}
