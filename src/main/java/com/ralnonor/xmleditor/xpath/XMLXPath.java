/*
 * Ties a Jaxen BaseXPath expression, given as the context string, to a DocumentNavigator.
 */
package com.ralnonor.xmleditor.xpath;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

public class XMLXPath extends BaseXPath {

	public XMLXPath(String context, DocumentNavigator navigator) throws JaxenException {
		super(context, navigator);
	}
}
