/*
 * Passes when the attribute map has a key equal to its Name, matching namespace and localname
 * only.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public class TestAttrExists extends Test {

   public Name name = new Name();

   public TestAttrExists(String qname, NamespaceResolver resolver) {
      Attr.resolve(qname, resolver, name);
   }

   public TestAttrExists(String namespace, String localname) {
      name.namespace = namespace;
      name.localname = localname;
   }

   public boolean pass(Map a) {
      return a.containsKey(name);
   }
}
