package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IResourceProxy;

/**
 * Decides which projects, folders and files a ScopedVisitor walks. Returning false for a project
 * or folder also keeps the visitor out of everything inside it.
 */
public interface IScope
{

    /**
     * Examines a proxy and determines if the proxied project is in scope.
     * 
     * @param proxy
     *            The proxy to be checked for being in scope
     * @return Flag indicating whether or not the proxied project is in the
     *         scope defined by the constraints set in the derived class
     */
    public abstract boolean projectInScope(IResourceProxy proxy);

    /**
     * Examines a proxy and determines if the proxied folder is in scope.
     * 
     * @param proxy
     *            The proxy to be checked for being in scope
     * @return Flag indicating whether or not the proxied folder is in the scope
     *         defined by the constraints set in the derived class
     */
    public abstract boolean folderInScope(IResourceProxy proxy);

    /**
     * Examines a proxy and determines if the proxied file is in scope.
     * 
     * @param proxy
     *            The proxy to be checked for being in scope
     * @return Flag indicating whether or not the proxied file is in the scope
     *         defined by the constraints set in the derived class
     */
    public abstract boolean fileInScope(IResourceProxy proxy);
}
