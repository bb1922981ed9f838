package com.ralnonor.xmleditor.actions;

/**
 * DefinitionLocation is where a definition was found: the document offset and length of the
 * text to select.
 */

public class DefinitionLocation
{
    /**
     * An absolute document offset: the finders add the node's offset before building a location.
     */
    private int fOffset;
    private int fLength;

    /**
     * Constructor.
     */
    public DefinitionLocation(int offset, int length)
    {
        fOffset = offset;
        fLength = length;
    }

    /**
     * Get the document offset of the definition.
     */
    public int getOffset()
    {
        return fOffset;
    }

    /**
     * Get the length of the definition.
     */
    public int getLength()
    {
        return fLength;
    }
}
