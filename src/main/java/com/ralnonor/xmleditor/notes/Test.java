/*
 * Predicate over an attribute map, evaluated when matching an element step.
 */
package com.ralnonor.xmleditor.notes;

import java.util.Map;

public abstract class Test {

   public abstract boolean pass(Map a);

}
