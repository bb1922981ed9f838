/*
 * Declares a public class in the xpath package with no members.
 */
package com.ralnonor.xmleditor.xpath;

public class XMLDoc {
}
