package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Assert;

/**
 * Routes each proxy by resource type to one of the abstract visit methods. The return value
 * decides whether the walk goes into that resource's members.
 */
public abstract class ResourceProxyVisitor implements IResourceProxyVisitor
{
    private MultiStatus fStatus;

    /**
     * Called when visiting a proxy for a project
     * 
     * @param proxy
     *            The proxy to be visited
     * @return A boolean flag indicating whether or not to visit the folders and
     *         files contained within the proxied project
     * @throws CoreException
     *             Thrown when error accessing proxy data
     */
    abstract protected boolean visitProject(IResourceProxy proxy)
        throws CoreException;

    /**
     * Called when visiting a proxy for a folder
     * 
     * @param proxy
     *            The proxy to be visited
     * @return A boolean flag indicating whether or not to visit the files or
     *         folders contained within the proxied folder
     * @throws CoreException
     *             Thrown when error accessing proxy data
     */
    abstract protected boolean visitFolder(IResourceProxy proxy)
        throws CoreException;

    /**
     * Called when visiting a proxy for a file
     * 
     * @param proxy
     *            The proxy to be visited
     * @return Flag indicating whether or not to continue visiting
     * @throws CoreException
     *             Thrown when error accessing proxy data
     */
    abstract protected boolean visitFile(IResourceProxy proxy)
        throws CoreException;

    /**
     * A new exception has been encountered while visiting, add it to the status
     * 
     * @param exception
     *            The encountered exception
     */
    protected void addToStatus(CoreException exception)
    {
        if (fStatus == null)
        {
            fStatus = new MultiStatus(exception.getStatus().getPlugin(), IStatus.OK,
                "Errors while visiting resources", null);
        }
        fStatus.add(exception.getStatus());
    }

    /**
     * @see IResourceProxyVisitor#visit(IResourceProxy)
     */
    public boolean visit(IResourceProxy proxy) throws CoreException
    {
        try
        {
            switch (proxy.getType())
            {
                case IResource.FILE :
                    return visitFile(proxy);
                case IResource.FOLDER :
                    return visitFolder(proxy);
                case IResource.PROJECT :
                    return visitProject(proxy);
                default :
                    // Any other type, such as the workspace root, makes Assert throw. That
                    // exception is not a CoreException, so it escapes the catch below.
                    Assert.isTrue(false, "unknown resource type");
                    return false;
            }
        } catch (CoreException exception)
        {
            // The failure is recorded instead of rethrown, so one bad resource does not abort the
            // whole walk. Returning false skips that resource's members.
            addToStatus(exception);
            return false;
        }
    }
}
