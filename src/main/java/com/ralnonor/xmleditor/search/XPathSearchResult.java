package com.ralnonor.xmleditor.search;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/**
 * The matches of an XPath search, grouped by file: each match is the file with the offset and
 * length of the selected node's name.
 */
public class XPathSearchResult extends AbstractTextSearchResult {
	/**
	 * The query that produced this result. It also supplies the label and tooltip.
	 */
	private XPathSearchOperation query;

	public XPathSearchResult( XPathSearchOperation query ) {
		this.query = query;
	}

	public String getLabel() {
		return query.getLabel();
	}

	public String getTooltip() {
		return getLabel();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public IEditorMatchAdapter getEditorMatchAdapter() {
		// With no editor or file adapter, the search framework cannot map open editors or files to
		// these matches.
		return null;
	}

	public IFileMatchAdapter getFileMatchAdapter() {
		return null;
	}
}
