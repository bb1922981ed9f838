/*
 * Passes when either test passes; the right test is evaluated only if the left one fails.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public class TestOr extends Test {

   public Test left;
   public Test right;

   public TestOr(Test left, Test right) {
      this.left = left;
      this.right = right;
   }

   public boolean pass(Map a) {
      if (left.pass(a) || right.pass(a))
         return true;

      return false;
   }
}
