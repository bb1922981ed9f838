package com.ralnonor.xmleditor.preferences;

import java.util.ArrayList;

/**
 * Helpers to keep a table column in one preference string. Each cell is hex-escaped so that it
 * holds no whitespace, and the escaped cells are joined with single spaces; for example the cells
 * {"-//W3C//DTD XHTML 1.0//EN", "a%b"} are kept as "-//W3C//DTD%20XHTML%201.0//EN a%25b".
 */
public class PrefUtils
{
  private static final String HEX = "0123456789ABCDEF";

  /**
   * Replaces whitespace, other control characters and '%' by "%XX", XX being the character's
   * code in two upper-case hex digits. Every other character is kept.
   */
  public static String hexEscape(String s)
  {
    StringBuffer buf = new StringBuffer();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      // c <= ' ' covers every character from 0 to 32. '%' is escaped too, so hexUnescape never
      // mistakes a literal '%' for an escape. For example, a space gives "%20" and '%' gives
      // "%25".
      if (c <= ' ' || c == '%') {
        // c is at most 0x25 here, so two hex digits always suffice.
        buf.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
      }
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Reverses hexEscape: each "%XX" with two hex digits (either case) becomes that character. A '%'
   * not followed by two hex digits is kept as is.
   */
  public static String hexUnescape(String s)
  {
    StringBuffer buf = new StringBuffer();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      // Two more characters must follow the '%'.
      if (c == '%' && i + 2 < len) {
        int hi = Character.digit(s.charAt(i + 1), 16);
        int lo = Character.digit(s.charAt(i + 2), 16);
        if (hi >= 0 && lo >= 0) {
          // For example, "%2a" gives 2*16+10 = 42.
          buf.append((char)(hi * 16 + lo));
          // Skips the two digits; the loop's i++ moves past the escape.
          i += 2;
          continue;
        }
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Normalizes a public identifier as XML does: runs of spaces, tabs, carriage returns and line
   * feeds become one space, and leading and trailing ones are dropped.
   */
  public static String normalizePubid(String pubid)
  {
    StringBuffer buf = new StringBuffer();
    boolean space = false;
    int len = pubid.length();
    for (int i = 0; i < len; i++) {
      char c = pubid.charAt(i);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        // Whitespace before any output is never emitted, and trailing whitespace is dropped
        // because a space is written only before a later non-space. For example, "  a \n b " gives
        // "a b".
        space = buf.length() > 0;
      }
      else {
        if (space) {
          buf.append(' ');
          space = false;
        }
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Joins escaped cells with single spaces. When the last cell is empty one more space is added,
   * so that unpackNormalizedArray tells {""} from no cell at all: {} gives "", {""} gives " " and
   * {"a", ""} gives "a  ".
   */
  public static String packNormalizedArray(String[] cells)
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < cells.length; i++) {
      if (i > 0) {
        buf.append(' ');
      }
      buf.append(cells[i]);
    }
    // The length check avoids reading cells[-1] for an empty array.
    if (cells.length > 0 && cells[cells.length - 1].length() == 0) {
      buf.append(' ');
    }
    return buf.toString();
  }

  /**
   * Splits a string made by packNormalizedArray at each single space, keeping empty cells: ""
   * gives no cell, "a  b" gives {"a", "", "b"}.
   */
  public static String[] unpackNormalizedArray(String packed)
  {
    ArrayList cells = new ArrayList();
    int len = packed.length();
    if (len > 0) {
      // Only one trailing space is removed; any space before it still separates cells.
      if (packed.charAt(len - 1) == ' ') {
        // the space packNormalizedArray adds after an empty last cell
        --len;
      }
      int start = 0;
      // The pass with i == len closes the last cell. For example, "a  " is trimmed to "a " and
      // gives {"a", ""}.
      for (int i = 0; i <= len; i++) {
        if (i == len || packed.charAt(i) == ' ') {
          cells.add(packed.substring(start, i));
          start = i + 1;
        }
      }
    }
    return (String[])cells.toArray(new String[cells.size()]);
  }
}
