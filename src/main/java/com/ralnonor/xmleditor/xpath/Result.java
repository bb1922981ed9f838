package com.ralnonor.xmleditor.xpath;

/**
 * One row of an XPath evaluation or check: its type (0 error, 1 node, 6 document, 8 value), the
 * name shown in the first column and the value shown in the second, or the message of an error.
 */
public interface Result {

    public int getType();

    public String getDisplayName();

    /**
     * For a type 0 row this holds the error message rather than a value.
     */
    public String getDisplayValue();
}
