package com.ralnonor.xmleditor.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Expands a template, replacing each ${name} with the matching value from the map.
 * Text can be made conditional by enclosing it in ${if(expr)} and ${endif}.
 * Values in the map can be strings, booleans or null. The result is encoded with
 * the "encoding" value of the map, which defaults to UTF-8.
 */
public class Template {
  /**
   * Adds "encoding" to the map when it is absent, so templates can use ${encoding}. "$$" gives
   * "$", and "$x" for any other x is copied as is. outputCount is 0 while emitting; otherwise it
   * is the nesting level of the false if.
   */
  public static InputStream getInputStream(char[] content,
                                           Map values) {
    String encoding = (String) values.get("encoding");
    if (encoding == null) {
      encoding = "UTF-8";
      values.put("encoding", encoding);
    }
    StringBuffer output = new StringBuffer();
    int nestingCount = 0;
    int outputCount = 0;
    boolean b;
    int l = content.length;
    for (int i = 0;  i < l;  ++i) {
      char c = content[i];
      if (c == '$') {
        // A lone '$' at the end of content is dropped.
        if (++i == l) {
          break;
        }
        c = content[i];
        if (c == '$') {
          if (outputCount == 0) {
            output.append(c);
          }
        }
        else if (c != '{') {
          if (outputCount == 0) {
            output.append('$').append(c);
          }
        }
        else {
          StringBuffer sb = new StringBuffer();
          // Returns the index of the closing '}', which the loop's ++i then skips. Without a '}',
          // the name runs to the end of content.
          i = collectName(content, i, l, sb);
          String name = sb.toString();
          if (name.startsWith("if(")) {
            ++nestingCount;
            if (outputCount == 0) {
              // Strips "if(" and ")": "if(a|!b)" gives "a|!b".
              b = getBoolean(name.substring(3, name.length() - 1), values);
              if (!b) {
                // Nested ifs inside a false block are counted but never evaluated.
                outputCount = nestingCount;
              }
            }
          }
          else if (name.equals("endif")) {
            --nestingCount;
            // Output resumes only at the endif matching the false if's level.
            if (outputCount > nestingCount) {
              outputCount = 0;
            }
          }
          else if (outputCount == 0) {
            // Missing or null values expand to nothing.
            Object value = values.get(name);
            if (value != null) {
              output.append(value.toString());
            }
          }
        }
      }
      else if (outputCount == 0) {
        output.append(c);
      }
    }
    try {
      byte[] bytes = output.toString().getBytes(encoding);
      return new ByteArrayInputStream(bytes);
    }
    catch (UnsupportedEncodingException exc) {
      // Falls back to the platform default charset when the encoding name is unsupported.
      byte[] bytes = output.toString().getBytes();
      return new ByteArrayInputStream(bytes);
    }
  }
  
  // orTerms syntax:
  //   orTerms     = term ('|' orTerms)?
  //   term        = ('!')? name
  //   the value of name is false if null,
  //   true if a String with length > 0,
  //   otherwise the Boolean value
  private static boolean getBoolean(String orTerms, Map<String, Object> values) {
    int size = orTerms.length();
    int start = 0;
    while (start < size) {
      boolean not = false;
      if (start < size && orTerms.charAt(start) == '!') {
        // Not (inverted) only affects immediately following
        // value.
        ++start;
        not = true;
      }
      // There are no parentheses and no "and". "a|!b" is true when a is truthy or b is falsy, and
      // an empty expression is false.
      int end = orTerms.indexOf('|', start);
      if (end < 0) {
        end = size;
      }
      Object value = values.get(orTerms.substring(start, end));
      boolean b = getBoolean(value);
      if (not) {
        b = !b;
      }
      if (b) {
        // ||
        return true;
      }
      start = end + 1;
    }
    return false;
  }

  private static int orterm(String orTerms, int start) {
    int end = orTerms.indexOf('|');
    return end < 0 ? orTerms.length() : end;
  }

  /**
   * Only Boolean true or a non-empty String is true. Values of any other type are false.
   */
  private static boolean getBoolean(Object value) {
    // A null or empty string is equivalent to false.
    if (value == null ||
        !(value instanceof Boolean && ((Boolean) value).booleanValue()) &&
        !(value instanceof String && (((String) value).length() > 0))) {
      return false;
    }
    return true;
  }

  private static int collectName(char[] content, int i, int size, StringBuffer sb) {
    ++i;
    while (i < size) {
      char c = content[i];
      if (c == '}') {
        break;
      }
      sb.append(c);
      ++i;
    }
    return i;
  }

}
