/*
 * Static helpers for the editor's actions. They turn validation errors into Eclipse status
 * objects, open files given by path in an editor, link outside files into a workspace project,
 * store string lists as persistent resource properties, and handle file names. openFile falls back
 * to makeLink, which uses getExternalProject, so a file outside the workspace ends up as a linked
 * resource in the project named by a preference. List properties go through packCollection and
 * unpackString, which are inverse encodings.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.schema.impl.SchemaError;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.MigrationUtils;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class ActionUtils {
    public static final int ALL_STATUS_MASK = IStatus.INFO | IStatus.WARNING | IStatus.ERROR;
    public static final int NOT_OK_STATUS_MASK = IStatus.INFO | IStatus.WARNING | IStatus.ERROR;
    private static final Exception NO_EXCEPTION = null;
    
    public static IStatus errorsToStatus( int code, String plugin, ErrorCollector lister ) {
        return errorsToStatus( code, plugin, lister.getErrors().iterator() );
    }

    public static IStatus errorsToStatus( int code, String plugin, List errors ) {
        return errorsToStatus( code, plugin, errors.iterator() );
    }

    /**
     * Each element must be an ErrorTuple or a SchemaError, and anything else fails the cast. Each
     * element becomes one child status, and the highest child severity becomes the parent's
     * severity. IStatus uses OK 0, INFO 1, WARNING 2 and ERROR 4, so the numeric comparison picks
     * the worst. An empty iterator yields a parent with no children and severity OK.
     */
    public static IStatus errorsToStatus( int code, String plugin, Iterator errors ) {
        IStatus status;
        List stats = new LinkedList();
        int severity = IStatus.OK;
        while ( errors.hasNext() ) {
            Object obj = errors.next();
            String message;
            int sev;
            if ( obj instanceof ErrorTuple  ) {
                ErrorTuple tuple = (ErrorTuple) obj;                    
                sev = callbackSeverityToStatusSeverity( tuple.level );
                message = tuple.message;
            } else {
                SchemaError error = (SchemaError) obj;
                sev = schemaSeverityToStatusSeverity( error.getSeverity() );
                message = error.getMessage();
            }   
            if ( severity < sev ) {
                severity = sev;
            }
            status = new Status( sev, "com.ralnonor.xmleditor", code, message, NO_EXCEPTION );
            stats.add( status );
        }
        IStatus[] children = (IStatus[]) stats.toArray( new IStatus[ stats.size() ] );
        // The plugin argument sits in MultiStatus's message position, so it becomes the parent's
        // message text. The parent code is 1 whatever code was passed in.
        DoWeNeedThis dwnt = new DoWeNeedThis( "com.ralnonor.xmleditor", 1, children, plugin, NO_EXCEPTION );
        // setSeverity is protected on MultiStatus, and the nested subclass exposes it so the
        // severity computed in the loop can be forced.
        dwnt.fixSeverity( severity );
        return  dwnt;        
    }
    
    /**
     * Maps 0 to INFO, 1 to WARNING, 2 and 3 to ERROR, and any other value to OK.
     */
    public static int schemaSeverityToStatusSeverity( int sev ) {
        switch ( sev ) {
        case 0:
            return IStatus.INFO;
        case 1:
            return IStatus.WARNING;
        case 2:
        case 3:
            return IStatus.ERROR;
        }
        return IStatus.OK;
    }

    /**
     * Unlike the schema mapping, 0 maps to ERROR here along with 2 and 3. 1 is WARNING and
     * anything else is OK.
     */
    public static int callbackSeverityToStatusSeverity( int sev ) {
        switch ( sev ) {
        case 0:
        case 2:
        case 3:
            return IStatus.ERROR;
        case 1:
            return IStatus.WARNING;
        }
        return IStatus.OK;        
    }

    private static class DoWeNeedThis extends MultiStatus {
        public DoWeNeedThis( String id, int code, IStatus[] stats, String plugin, Throwable exc ) {
            super( id, code, stats, plugin, exc );
        }
        
        public void fixSeverity( int severity ) {
            setSeverity( severity );
        }
    }

    public static IStatus makeErrorStatus( int code, String message, Exception exc ) {
        return new Status( IStatus.ERROR, "com.ralnonor.xmleditor", code, message, exc );
    }

    public static IStatus makeErrorStatus( int code, String message ) {
        return new Status( IStatus.ERROR, "com.ralnonor.xmleditor", code, message, NO_EXCEPTION );
    }
    
    /**
     * Returns null for a directory, or when no workspace file can be found or linked. A path
     * already known to the workspace is used directly; otherwise makeLink supplies a linked file.
     * The editor opens in the active page of the active workbench window, and a null editorId
     * calls openEditor without an id.
     */
    public static IEditorPart openFile( String filePath, String editorId ) 
    throws CoreException {
        File file = new File( filePath );
        if ( file.isDirectory() ) return null;
        
        IEditorPart part = null;
        
        IPath path = new Path( filePath );
        IWorkspace workspace = XMLPlugin.getWorkspace();
        IFile ifile = workspace.getRoot().getFileForLocation( path );
        if ( ifile == null || !ifile.exists() ) {
            ifile = makeLink( path );
        }
        if ( ifile != null ) {
            IWorkbench wb = XMLPlugin.getDefault().getWorkbench();
            IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
            IWorkbenchPage page = win.getActivePage();
            part = editorId == null
            ? MigrationUtils.openEditor( page, ifile )
            : MigrationUtils.openEditor( page, ifile, editorId );
        }
        
        return part;
    }
    
    /**
     * Tries three sources in order: an existing workspace file at this location, a link in the
     * external project that already points there, and finally a new link. Name clashes are settled
     * by numbering.
     */
    public static IFile makeLink( IPath path ) throws CoreException {
        // Reuse an existing workspace file for this location if there is one.
        {
            IWorkspace ws = XMLPlugin.getWorkspace();
            IFile[] files = ws.getRoot().findFilesForLocation( path );
            for ( int i = 0; i < files.length; ++i ) {
                IFile ifile = files[ i ];
                if ( ifile != null && ifile.exists() ) {
                    return ifile;
                }
            }
        }
        
        IFile file;
        
        String name = path.lastSegment();
        IProject proj = getExternalProject();
        file = proj.getFile( name );
        // The plain name is taken, so the code scans the project for a link to the same location
        // and, failing that, for numbered siblings. Example: for /tmp/a.xml with a.xml and
        // a(2).xml present, maxExt ends at 2 and the new link is a(3).xml.
        if ( file.exists() ) {
            IPath temp = path.removeFileExtension();
            String desiredName = temp.lastSegment();
            String desiredExt = path.getFileExtension();
            int maxExt = 0;
            IResource[] members = getExternalProject().members();
            for ( int i = 0; i < members.length; ++i ) {
                IResource imember = members[ i ];
                if ( imember.isLinked() && imember.getRawLocation().equals( path ) ) {
                    return (IFile) imember;
                } else {
                    String existName = imember.getFullPath().removeFileExtension().lastSegment();
                    String existExt = imember.getFullPath().getFileExtension();
                    // Only names that start with the base name and share the extension count. A
                    // path without an extension never matches here, so it always gets name(1).
                    if ( existName.startsWith( desiredName ) && existExt != null && desiredExt != null && existExt.equals( desiredExt ) ) {
                        int start = existName.lastIndexOf( '(' );
                        int end = existName.lastIndexOf( ')' );
                        // Requiring end > start + 1 ensures at least one character sits between
                        // the brackets before it is parsed as a number.
                        if ( start != -1 && end != -1 && end > start + 1 ) {
                            int ext = Integer.parseInt( existName.substring( start + 1, end ) );
                            if ( ext > maxExt ) {
                                maxExt = ext;
                            }
                        }
                    }
                }
            }
            name = desiredName + '(' + (maxExt + 1) + ')';
            if ( desiredExt != null ) {
                name += '.' + desiredExt;
            }
            file = getExternalProject().getFile( name );        
            file.createLink( path, IResource.NONE, null );
            return file;
        }
        
        file.createLink( path, IResource.NONE, null );
        return file;
    }

    /**
     * The project name comes from a preference, and the project is created and opened on demand,
     * so callers receive an open project. Each call repeats these checks.
     */
    public static IProject getExternalProject() throws CoreException {
        IPreferenceStore ps = XMLPlugin.getDefault().getPreferenceStore();
        String name = ps.getString( "com.ralnonor.desktopproject" );
        IWorkspace ws = XMLPlugin.getWorkspace();
        IProject proj = ws.getRoot().getProject( name );
        if ( !proj.exists() ) {
            proj.create( null );
        }
        if ( !proj.isOpen() ) {
            proj.open( null );        
        }
        return proj;
    }

    public static String getNonNullProperty( IFile file, QualifiedName key ) {
        String value = getProperty( file, key );
        return value == null ? "" : value;
    }
    
    /**
     * A CoreException is logged and reported as null, the same result as a missing property.
     */
    public static String getProperty( IFile file, QualifiedName key ) {
        try {
            return file.getPersistentProperty( key );
        } catch ( CoreException exc ) {
            XMLPlugin.log( exc );
            return null;
        }
    }
    
    public static void setProperty( IFile file, QualifiedName key, String value ) {
        try {
            file.setPersistentProperty( key, value );
        } catch ( CoreException exc ) {
            XMLPlugin.log( exc );
        }       
    }
    
    public static void setProperty( IFile file, QualifiedName key, Collection value ) {
        String packed = packCollection( value );
        setProperty( file, key, packed );
    }

    /**
     * Fills value in place. unpackString clears it first, so a missing property leaves the list
     * empty.
     */
    public static void getProperty( IFile file, QualifiedName key, List value ) {
        String packed = getProperty( file, key );
        unpackString( packed, value );
    }

    /**
     * Joins the toString of each element with single '/' separators and doubles any '/' inside an
     * element. Example: ["a/b", "c"] packs to "a//b/c".
     */
    public static String packCollection( Collection value ) {
        boolean[] fnd = new boolean[ '~' + 1 ];
        Iterator it = value.iterator();
        StringBuffer sb = new StringBuffer();
        while ( it.hasNext() ) {
            if ( sb.length() > 0 ) {
                sb.append( '/' );
            }
            String str = it.next().toString();
            int start, end;
            // Each pass copies the text up to the next '/' and writes that slash doubled. start
            // then moves past it, so a trailing slash leaves nothing more to copy.
            for ( start = end = 0; (end = str.indexOf('/', start )) >= 0; start = end + 1 ) {
                sb.append( str.substring( start, end ) ).append( "//" );
            }
            if ( start < str.length() ) {
                sb.append( str.substring( start ));
            }
        }
        
        return sb.toString();
    }

    /**
     * Reverses packCollection: '//' becomes one '/', and a single '/' ends an entry. Example:
     * "a//b/c" gives ["a/b", "c"]. Null or empty input leaves dst empty.
     */
    public static void unpackString( String value, List dst ) {
        dst.clear();
        if ( value == null || value.length() == 0 ) return;
        StringBuffer sb = new StringBuffer();
        for ( int i = 0, iend = value.length(); i < iend; ++i ) {
            char c = value.charAt( i );
            if ( c != '/' ) {
                sb.append( c );
            } else if ( i + 1 < iend && value.charAt( i + 1 ) == '/' ) {
                sb.append( '/' );
                ++i;
            } else {
                dst.add( sb.toString() );
                sb.setLength( 0 );
                // A separator at the very end means an empty last entry, which the final length
                // check would otherwise drop.
                if ( i + 1 == iend ) {
                    dst.add( "" );
                }
            }
        }
        if ( sb.length() > 0 ) {
            dst.add( sb.toString() );
        }
    }

    public static String getName( String fileName ) {
        int idx = fileName.lastIndexOf( '/' );
        return idx < 0 ? fileName : fileName.substring( idx + 1 );
    }

    /**
     * Example: "a.b.xml" gives "xml", and a name with no dot gives "".
     */
    public static String getExtension( String fullName ) {
        int idx = fullName.lastIndexOf( '.' );
        return idx >= 0 ? fullName.substring( idx + 1 ) : "";
    }

    /**
     * Replaces everything from the last dot on, or appends when there is no dot. With "xsd",
     * "a.dtd" gives "a.xsd" and "a" gives "a.xsd".
     */
    public static String replaceExtension( String fullName, String extension ) {
        int idx = fullName.lastIndexOf( '.' );
        return idx < 0 
        ? fullName + '.' + extension
        : fullName.substring( 0, idx ) + '.' + extension;
    }

    public static boolean isActionable() {
        return Config.pro();
    }    
}
