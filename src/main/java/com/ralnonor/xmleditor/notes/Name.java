/*
 * Namespace and local name pair; equality and hash use only those two, so the qname never affects
 * map lookups.
 */
package com.ralnonor.xmleditor.notes;

public class Name {
   public String namespace;
   public String localname;
   public String qname;

   public Name(String namespace, String localname) {
      this.namespace = namespace;
      this.localname = localname;
   }

   public Name(String namespace, String localname, String qname) {
      this(namespace, localname);
      this.qname = qname;
   }

   public Name() {}

   /**
    * Sum of the two string hashes, consistent with equals; both fields must be non-null.
    */
   public int hashCode() {
      return namespace.hashCode() + localname.hashCode();
   }

   public boolean equals(Object o) {

      if (!(o instanceof Name))
         return false;

      Name name = (Name) o;
      if (namespace.equals(name.namespace) && 
         localname.equals(name.localname))
         return true;

      return false;
   } 
}
