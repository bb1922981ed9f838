/*
 * Maps a qname prefix to its namespace while locators are parsed.
 */
package com.ralnonor.xmleditor.notes;

public interface NamespaceResolver {

	public String getNamespace(String prefix);

}
