/*
 * Shows an XPath search result as a flat table of the result's elements, each labelled with its
 * path by the platform's file label provider, and opens a chosen match in its editor. The platform
 * page calls showMatch with the match's offset and length.
 */
package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.internal.ui.text.FileLabelProvider;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Lists the files of an XPath search result, with their path and match count, and opens a match
 * in its editor with the node's name selected.
 */
public class XPathSearchResultPage extends AbstractTextSearchViewPage {

	public XPathSearchResultPage() {
		// Only the flat layout is offered, so only the table viewer is configured and
		// configureTreeViewer stays empty.
		super( FLAG_LAYOUT_FLAT );
	}

	protected void configureTableViewer( TableViewer viewer ) {
		viewer.setContentProvider( new IStructuredContentProvider() {
			public Object[] getElements( Object input ) {
				return ( (AbstractTextSearchResult) input ).getElements();
			}
		} );
		viewer.setLabelProvider( new FileLabelProvider( this, FileLabelProvider.SHOW_LABEL_PATH ) );
	}

	protected void configureTreeViewer( TreeViewer viewer ) {
	}

	protected void elementsChanged( Object[] objects ) {
		getViewer().refresh();
	}

	/**
	 * A plain refresh is enough, because the content provider reads the elements from the input on
	 * every refresh.
	 */
	protected void clear() {
		getViewer().refresh();
	}

	protected void showMatch( Match match, int offset, int length, boolean activate )
		throws PartInitException {
		// The match element is cast to IFile; an editor that is not a text editor opens without a
		// selection.
		IEditorPart editor = IDE.openEditor( getSite().getPage(), (IFile) match.getElement(), activate );
		if ( editor instanceof ITextEditor )
			( (ITextEditor) editor ).selectAndReveal( offset, length );
	}
}
