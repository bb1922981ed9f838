/*
 * Implemented by the class that Flattener loads by name to flatten a walker.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;

public interface IFlattener {
	public IWalker flatten(IWalker walker);
}
