/*
 * Contract for parsing a DTD from a reader into a DTDDecl. Flattener loads an implementation by
 * class name.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;

import java.io.Reader;

public interface DTDDeclReader {
	public DTDDecl parse(boolean validate, Reader reader, String name, String pub, 
						 					String sys, ErrorCallback eb, 
						 			String enc);
}
