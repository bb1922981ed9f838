package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Counts the in-scope files of every open project first, then runs an XPathSearchVisitor over the
 * projects that still hold such files, with progress sized to that count.
 */
public class XPathSearchOperation implements ISearchQuery {
	private WorkCalculator calculator;
	private XPathSearchScope scope;
	private XPathSearchMatch match;
	private XPathSearchResult view;
	private String singular;
	private String plural;
	private MultiStatus status;

	private class WorkCalculator extends ScopedVisitor {
		private int count;
		public WorkCalculator( IScope scope ) {
			super( scope );
		}

		/**
		 * Calculate work for all files in the specified projects
		 * (and remove all projects without files in scope from the supplied ArrayList.)
		 * @param allProjects list containing all open projects
		 */
		public int calculate( ArrayList allProjects ) {
			count = 0;
			Iterator projects = allProjects.iterator();
			while ( projects.hasNext() ) {
				IProject p = (IProject) projects.next();
				// Snapshot of the running count. If visiting the project adds no file, the project
				// is dropped from the list, so the search pass never walks it. For example, 7
				// before and 7 after means the project is removed.
				int count1 = count;
				try {
					p.accept( this, IResource.NONE );
				} catch ( CoreException ex ) {
					// A project that cannot be visited is recorded in the shared status, and
					// counting goes on with the rest.
					status.add( ex.getStatus() );
				}
				//control project not touched,
				// remove it from all projects
				if ( count1 == count )
					projects.remove();
			}
			return count;
		}

		protected boolean visitFile( IResourceProxy file )
			throws CoreException {
			if ( super.visitFile( file ) ) {
				count++;
				return true;
			}
			return false;
		}
	}

	public XPathSearchOperation( XPathSearchScope scope, XPathSearchMatch match,
	                            String singular, String plural ) {
		super();
		this.view = new XPathSearchResult( this );
		this.scope = scope;
		this.match = match;
		this.singular = singular;
		this.plural = plural;
		this.calculator = new WorkCalculator( scope );
	}

	/**
	 * Each run starts from no matches and a fresh status, which it returns.
	 * @see ISearchQuery#run(IProgressMonitor)
	 */
	public IStatus run( IProgressMonitor monitor ) {
		view.removeAll();
		status = new MultiStatus( XMLPlugin.getPluginId(), IStatus.OK,
		                          Local.getString("Status message"), null); //$NON-NLS-1$
		execute( monitor );
		return status;
	}

	/**
	 * The label patterns of the search page, with the match count for {0} in the plural one.
	 */
	public String getLabel() {
		int count = view.getMatchCount();
		return count == 1 ? singular : plural.replace( "{0}", String.valueOf( count ) ); //$NON-NLS-1$
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public ISearchResult getSearchResult() {
		return view;
	}

	protected void execute( IProgressMonitor monitor ) {
		// Get all open projects
		IWorkspaceRoot root = SearchUtils.getWorkspace().getRoot();
		IProject[] temp = root.getProjects();
		ArrayList projectList = new ArrayList( 10 );
		for ( int i = 0; i < temp.length; i++ ) {
			IProject p = temp[i];
			if ( p.isOpen() )
				projectList.add( p );
		} // end for
		// Count work
		int work = calculator.calculate( projectList );

		// Total work is the number of in-scope files. The visitor reports one unit per file
		// scanned.
		monitor.beginTask( "", work );
		// With no file in scope no visitor is made, so the result view is never told a search
		// started.
		if ( work > 0 ) {
			monitor.setTaskName( Local.format( "Scanning {0} of {1} files", 1, work ) );
			XPathSearchVisitor v = new XPathSearchVisitor(
			                                             view, this, scope, match,
			                                             monitor, status, singular, plural );
			try {
				v.visitAll( projectList, work );
			} catch ( CoreException ex ) {
				status.add( ex.getStatus() );
			}
		}
	}
}
