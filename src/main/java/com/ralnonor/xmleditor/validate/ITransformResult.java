/*
 * One transform output: its characters and the system id associated with them.
 */
package com.ralnonor.xmleditor.validate;

public interface ITransformResult {
	public char[] getContents();
	public String getSystemId();
}
