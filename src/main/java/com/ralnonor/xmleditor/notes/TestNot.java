/*
 * Passes exactly when the wrapped test fails, inverting its result.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public class TestNot extends Test {

   public Test test;

   public TestNot(Test test) {
      this.test = test;
   }

   public boolean pass(Map a) {
      return !test.pass(a);
   }
}
