/*
 * Passes only when both tests pass; the right test is skipped once the left one fails.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public class TestAnd extends Test {

   public Test left;
   public Test right;

   public TestAnd(Test left, Test right) {
      this.left = left;
      this.right = right;
   }

   public boolean pass(Map a) {
      if (left.pass(a) && right.pass(a))
         return true;

      return false;
   }
}
