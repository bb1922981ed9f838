package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.schema.SchemaConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The built-in XML Schema datatypes, by local name: a name after "xsd:" found here is a datatype.
 */
public class SimpleType
{
  /**
   * HashSet lookups use String.equals, so names match exactly and case counts.
   */
  public static final Set TYPE_SET = new HashSet(Arrays.asList(SchemaConstants.TYPES));
}
