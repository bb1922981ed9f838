/*
 * Hands out one empty ActionGroup, made once with the factory and returned for every search result
 * view part, so callers get a group with no actions of its own.
 */
package com.ralnonor.xmleditor.search;

import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.ui.actions.ActionGroup;

class NullActionGroupFactory
{
    private NullActionGroup fNullGroup;

    NullActionGroupFactory()
    {
        super();
        this.fNullGroup = new NullActionGroup();
    }

    /**
     * {@inheritDoc}
     */
    public ActionGroup createActionGroup(ISearchResultViewPart part)
    {
        return this.fNullGroup;
    }

    private static class NullActionGroup extends ActionGroup
    {
        NullActionGroup()
        {
            super();
        }
    }
}
