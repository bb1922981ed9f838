/*
 * Contract for writing an IWalker out as characters, either formatted with flatten and wrap
 * options or literally.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;

import java.io.CharArrayWriter;

public interface IWalkerDumper {
	public CharArrayWriter dump(IWalker walker, String systemId, boolean flatten, 
													int wrapWidth);
	public CharArrayWriter literalDump(IWalker walker);
}
