package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.search.ui.text.Match;

/**
 * Runs the XPath match on each in-scope file, turns each hit reported through accept into a match
 * of the search result, and drives the progress monitor.
 */
public class XPathSearchVisitor extends ScopedVisitor implements IResultCollector {
	private XPathSearchMatch match;
	private XPathSearchResult view;
	private String singular;
	private String plural;
	private int matchCount;
	private IProgressMonitor monitor;
	private MultiStatus status;
	private long lastUpdateTime;
	private XPathSearchOperation operation;
	private int filesToScan;
	private int filesScanned;
	private static final String MATCH = Local.getString( "{0} match" ); //$NON-NLS-1$
	private static final String MATCHES = Local.getString( "{0} matches" ); //$NON-NLS-1$
	private static final String DONE = Local.getString( "Search done: {0}." ); //$NON-NLS-1$	
	private Object[] messageFormatArgs = new Object[1];

	/**
	 * @param scope
	 *            The IScope instance for this request
	 * @param match
	 *            The XPathSearchMatch instance for this request
	 * @param monitor
	 *            The IProgressMonitor instance for this request
	 * @param status
	 *            The MultiStatus instance for this request
	 */
	public XPathSearchVisitor( XPathSearchResult view,
			XPathSearchOperation operation, XPathSearchScope scope,
			XPathSearchMatch match, IProgressMonitor monitor,
			MultiStatus status, String singular, String plural ) {
		super( scope );
		this.view = view;
		this.operation = operation;
		this.match = match;
		this.monitor = monitor;
		this.status = status;
		this.singular = singular;
		this.plural = plural;
	}

	/**
	 * Visits all files of the given projects.
	 * @param projects the projects to search
	 * @param filesToScan the number of files expected to be scanned
	 */
	public void visitAll( ArrayList projects, int filesToScan )
			throws CoreException {
		this.filesToScan = filesToScan;
		filesScanned = 0;
		lastUpdateTime = 0;

		// Visit projects
		for ( int i = 0; i < projects.size(); i++ )
			( (IProject) projects.get( i ) ).accept( this, 0 );
	}

	public void done() {
		if ( !monitor.isCanceled() ) {
			String msg = getMatchesString( matchCount );
			monitor.setTaskName( Local.format( "Search done: {0}.", msg ) );
		}
	}

	/**
	 * @see ScopedVisitor#visitFile(IResourceProxy)
	 */
	protected boolean visitFile( IResourceProxy file ) throws CoreException {
		if ( !super.visitFile( file ) )
			return false;
		IFile f = (IFile) file.requestResource();
		// Progress advances in finally, so a file whose match throws still counts toward the
		// total.
		try {
			match.match( f, status, this );
		} finally {
			updateProgressMonitor();
		}
		return true;
	}

	private void updateProgressMonitor() {
		++filesScanned;
		// Update first message more quickly. Then only update every second.
		if ( filesScanned < filesToScan
				&& System.currentTimeMillis() - lastUpdateTime > 1000 ) {
			monitor.setTaskName( Local.format( "Scanning {0} of {1} files",
					filesScanned, filesToScan ) );
			lastUpdateTime = System.currentTimeMillis();
		}
		monitor.worked( 1 );
		// Checked after every file. The exception unwinds the whole resource traversal.
		if ( monitor.isCanceled() )
			throw new OperationCanceledException(
					Local.getString( "XPath search canceled" ) );
	}

	public void accept( final IResource resource, String line, int start,
			int length, int lineNumber ) throws CoreException {
		view.addMatch( new Match( resource, start, length ) );
		++matchCount;
		// Shares lastUpdateTime with file progress, so match counts and file counts together
		// refresh at most once a second.
		if ( !monitor.isCanceled()
				&& System.currentTimeMillis() - lastUpdateTime > 1000 ) {
			monitor.subTask( getMatchesString( matchCount ) );
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	private String getMatchesString( int matches ) {
		String msg = null;
		if ( matchCount == 1 ) {
			msg = MATCH;
		} else {
			messageFormatArgs[0] = new Integer( matches );
			return MessageFormat.format( MATCHES, messageFormatArgs );
		}
		return msg;
	}

}
