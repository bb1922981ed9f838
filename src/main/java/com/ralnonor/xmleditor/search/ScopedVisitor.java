/*
 * Walks workspace resources and leaves every in-or-out decision to an IScope, so one visitor can
 * serve any scope rule. Projects and folders are asked through their own scope methods; files go
 * through one extra check first.
 */
package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.runtime.CoreException;

public class ScopedVisitor extends ResourceProxyVisitor
{
    /**
     * Asked for every proxy visited; the constructor does not reject null.
     */
    private IScope scope;

    /**
     * Creates a new <code>ScopedVisitor</code>
     * 
     * @param scope
     *            The scope for this visitor
     */
    public ScopedVisitor(IScope scope)
    {
        super();
        this.scope = scope;
    }

    protected boolean visitFile(IResourceProxy proxy) throws CoreException
    {
        // Derived files are never in scope, whatever the scope says; the scope is not asked about
        // them at all.
        if (!proxy.isDerived() && this.scope.fileInScope(proxy))
            return true;
        return false;
    }

    protected boolean visitFolder(IResourceProxy proxy) throws CoreException
    {
        return this.scope.folderInScope(proxy);
    }

    protected boolean visitProject(IResourceProxy proxy) throws CoreException
    {
        return this.scope.projectInScope(proxy);
    }
}
