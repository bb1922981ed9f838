package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IMarker;

/**
 * Groups search result markers by the resource they sit on, so all matches in one file share one
 * group.
 */
public class Computer
{

    /**
     * Compute the key for all elements that should be grouped
     * together.
     * 
     * @param element
     *            the element to be grouped
     * @return a key for all elements grouped together
     */
    public Object computeGroupByKey(IMarker element)
    {
        // A null marker yields a null key instead of throwing.
        if (element == null)
        return null;
        return element.getResource();
    }
}
