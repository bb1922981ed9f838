/*
 * Compares an attribute's value with a literal, trimming both sides; ne flips the outcome, so with
 * ne set a missing attribute passes.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public class TestAttrValue extends TestAttrExists {

   public String value;
   public boolean ne;

   public TestAttrValue(String qname, NamespaceResolver resolver, 
      String value) {
      super(qname, resolver);
      this.value = value.trim();
   }

      public TestAttrValue(String namespace, String localname, 
         String value) {
         super(namespace, localname);

      this.value = value.trim();
   }

   public boolean pass(Map a) {
      String av = (String) a.get(name);
      // A value of " x " equals the literal "x" because both sides are trimmed.
      boolean success = av != null && av.trim().equals(value);
      return ne ? !success : success;
   }
}
