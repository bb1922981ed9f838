package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * The kind values are fixed ints, and UNK is 10, so they do not form a dense range after
 * RNC_FRAGMENT.
 */
public interface JingValidator extends Validator {
	public static final int RNG = 0;			// RELAX NG syntax
	public static final int RNC = 1;			// RELAX NG compact syntax
	public static final int XSD = 2;			// W3C schemas
	public static final int NRL = 3;
	public static final int RNC_FRAGMENT = 4;	// RELAX NG compact syntax that 
												// doesn't have a start pattern
	public static final int UNK = 10;	        // unknown.
	  
	/**
	 * Diagnostics go to errCallback, and resources read during validation are reported to
	 * rwCallback.
	 */
	public void validate(
	  					String docName, 
	  					Reader docReader, 
	  					String docEncoding,
						int docType, 
						String schemaPubid, 
						Reader schemaReader,
						String schemaEncoding,
  			  			ErrorCallback errCallback,
  			  			ResourceWatcherCallback rwCallback);
}
