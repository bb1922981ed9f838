/*
 * Contract for translating a schema, read with its kind and flags, into in-memory files; it
 * returns a boolean outcome.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.ErrorCallback;

import java.io.Reader;

public interface SchemaTranslator extends Translator {
	public boolean translate(
  					Reader schemaReader, 
  					String schemaEncoding,
					int schemaKind, 
				   	String schemaPubid, 
				   	int transFlags,
  			  		ErrorCallback errCallback,
  			  		MemFiles result
  			  	);
}
