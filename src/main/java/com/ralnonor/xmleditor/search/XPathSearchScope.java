package com.ralnonor.xmleditor.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IWorkingSet;

/**
 * Designates the reach of XPath searches. The searches can either
 * be limited to a user selection or working sets, or be across the workspace.
 */
public class XPathSearchScope implements IScope {
	protected Wildcard wildcard;
	/**
	 * Full paths of each chosen resource's ancestors, plus the resource itself when it is a
	 * container. Selecting /p/src/a.xml adds "/p/src" and "/p". Folders and projects are entered
	 * only when their path is in this set, unless the set is empty; folders below a chosen
	 * resource are entered as well.
	 */
	private HashSet pathParts = new HashSet();
	/**
	 * Stays null until a resource is added, and stays null for the workspace scope and for empty
	 * selections.
	 */
	protected LinkedList resources;

	/**
	 * Constructs an XPathSearchScope scope for a resource selection.
	 * @param sel the selected resources.
	 */
	public XPathSearchScope( Wildcard wild, ISelection sel ) {
		this( wild );
		if ( sel instanceof IStructuredSelection ) {
			// A selection that is not structured, or is empty, adds no resources. The path set
			// then stays empty, which puts every folder and project in scope.
			if ( !sel.isEmpty() ) {
				IStructuredSelection selection = (IStructuredSelection) sel;
				for ( Iterator iter = selection.iterator(); iter.hasNext(); ) {
					Object elem = iter.next();
					// A search match is resolved through its element, which is used when it is a
					// resource.
					if ( elem instanceof Match ) {
						elem = ( (Match) elem ).getElement();
					}
					if ( elem instanceof IResource ) {
						addResource( (IResource) elem );
					} else if ( elem instanceof IAdaptable ) {
						IAdaptable adaptable = (IAdaptable) elem;
						IResource r = (IResource) adaptable.getAdapter(
						                                               IResource.class );
						if ( r != null ) {
							addResource( r );
						}
					}
				}
			}
		}
		calculatePathParts();
	}

	/**
	 * Inner class for search scope wrapping the workspace
	 */
	private static class WorkspaceScope extends XPathSearchScope {
		/**
		 * Constructor: Just call super()
		 */
		public WorkspaceScope( Wildcard wild ) {
			super( wild );
		}

		/**
		 * Override super.fileInScope()
		 */
		public boolean fileInScope( IResourceProxy proxy ) {
			// The workspace scope filters files by name pattern only, and enters every folder and
			// project.
			return wildcard.match( proxy.getName() );
		}

		/**
		 * Override super.folderInScope()
		 */
		public boolean folderInScope( IResourceProxy proxy ) {
			return true;
		}

		/**
		 * Override super.projectInScope()
		 */
		public boolean projectInScope( IResourceProxy proxy ) {
			return true;
		}

	}

	/**
	 * @param sets the working sets.
	 */
	public XPathSearchScope( Wildcard wild, IWorkingSet[] sets ) {
		this( wild );
		for ( int i = 0; i < sets.length; i++ ) {
			IAdaptable[] elements = sets[i].getElements();
			for ( int j = 0; j < elements.length; j++ ) {
				IAdaptable adaptable = elements[j];
				IResource r = (IResource) adaptable.getAdapter( IResource.class );
				if ( r != null ) {
					addResource( r );
				}
			}
		}
		calculatePathParts();
	}

	private void calculatePathParts() {
		if ( resources == null )
			return;
		for ( Iterator iter = resources.iterator(); iter.hasNext(); ) {
			IResource res = (IResource) iter.next();
			IPath path = res.getFullPath();
			String pathString = path.toString();
			IFile ifile = (IFile) res.getAdapter( IFile.class );
			// Containers get a trailing '/' so the loop below also adds the container's own path.
			// For example, "/p/src/" yields "/p/src", then "/p".
			if ( ifile == null ) {
				// Make sure we append a trailing '/' on
				// container paths
				if ( pathString.charAt( pathString.length() - 1 ) != '/' ) {
					pathString += "/"; //$NON-NLS-1$
				}
			}
			//calculate path parts
			int firstSlash = pathString.length();
			while ( true ) {
				if ( firstSlash <= 0 ) {
					break;
				}
				firstSlash = pathString.lastIndexOf( '/', firstSlash );
				if ( firstSlash < 0 ) {
					break;
				}
				String subpath = pathString.substring( 0, firstSlash );
				if ( subpath.length() == 0 ) {
					break;
				}
				// Once a known prefix is reached, its ancestors were already added along with it.
				if ( pathParts.contains( subpath ) ) {
					break; // already in set
				}
				pathParts.add( subpath );
				// The next search starts left of the slash just used.
				--firstSlash; // skip the '/'
			} // end while
		} // end for loop
	}

	// use the inner class for the search scope, when no
	// scope is defined.
	public static XPathSearchScope getWorkspaceScope( Wildcard wild ) {
		return new WorkspaceScope( wild );
	}

	/**
	 * @param wild the file name patterns
	 */
	public XPathSearchScope( Wildcard wild ) {
		wildcard = wild;
	}

	/**
	 * Stuff the resource into list
	 * @param r resource represents projects, folders, or files.
	 */
	private void addResource( IResource r ) {
		if ( resources == null )
			resources = new LinkedList();
		resources.add( r );
	}

	private boolean isInChosenResource( IPath path ) {
		if ( resources == null )
			return false;
		for ( Iterator iter = resources.iterator(); iter.hasNext(); ) {
			if ( ( (IResource) iter.next() ).getFullPath().isPrefixOf( path ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see IScope#fileInScope( IResourceProxy )
	 */
	public boolean fileInScope( IResourceProxy proxy ) {
		// Files are matched by name, and must lie in a chosen resource unless nothing is chosen.
		return wildcard.match( proxy.getName() )
		    && ( pathParts.size() == 0 || isInChosenResource( proxy.requestFullPath() ) );
	}

	/**
	 * @see IScope#folderInScope( IResourceProxy )
	 */
	public boolean folderInScope( IResourceProxy proxy ) {
		// An empty set means no restriction. This also holds when none of the working set elements
		// adapt to a resource.
		if ( ( pathParts.size() == 0 )
		    || ( pathParts.contains( proxy.requestFullPath().toString() ) )
		    || isInChosenResource( proxy.requestFullPath() ) ) {
			return true;
		}
		return false;
	}

	/**
	 * @see IScope#projectInScope( IResourceProxy )
	 */
	public boolean projectInScope( IResourceProxy proxy ) {
		if ( ( pathParts.size() == 0 )
		    || ( pathParts.contains( proxy.requestFullPath().toString() ) ) ) {
			return true;
		}
		return false;
	}
}
