package com.ralnonor.xmleditor.dtd;

import java.io.PrintWriter;

public abstract class EntityDecl {
    String entityName;

    public abstract void print(PrintWriter writer);

    protected EntityDecl(String name) {
	this.entityName = name;
    }

    /**
     * Escape the value string.
     */
    protected String escapeEntityValue(String value) {
	StringBuffer output = new StringBuffer();
	// num is reused as scratch space for every numeric reference.
	StringBuffer num = new StringBuffer();
	for (int i = 0, len = value.length(); i < len; i++) {
	    char c = value.charAt(i);
	    if (c == '&') {
		output.append("&amp;");
	    } else if (c == '<') {
		output.append("&lt;");
	    } else if (c == '\'') {
		output.append("&apos;");
	    } else if (c == '"') {
		output.append("&quot;");
	    } else if (c == '>') {
		output.append("&gt;");
	    } else if (c > 127 || c == '%') {
		// non-ascii or '%'
		output.append("&#")
		    .append(numeric(c, num))
		    .append(';');
	    } else {
		output.append(c);
	    }
	}
	
	return output.toString();
    }


    /**
     * Gives the decimal digits of c. For example, '%' (37) gives "37", so escapeEntityValue writes
     * &#37;. A literal '%' would start a parameter entity reference inside an entity value.
     */
    private String numeric(char c, StringBuffer buf) {
	buf.setLength(0);
	num(c, buf);
	return buf.toString();
    }

    private void num(char c, StringBuffer buf) {
	// Recurses for the higher digits first, so the most significant digit is written first.
	if (c >= 10) {
	    num( (char)(c/10), buf );
	}
	buf.append( (char)('0' + (c % 10)) );
    }
}
