package com.ralnonor.xmleditor.actions;

/**
 * DefinitionTarget names what an 'Open Definition' looks for: a type (e.g. "dtd.element") and
 * the name of the declaration.
 */

public class DefinitionTarget
{
    /**
     * Kept as given: finders compare it with == against their string literals.
     */
    private String fType;
    /**
     * Compared with a declaration's trimmed name attribute. The name itself is not trimmed.
     */
    private String fName;

    /**
     * Constructor.
     */
    public DefinitionTarget(String type, String name)
    {
        // type must be a string literal or an interned string. An equal string built at run time
        // fails the finders' == tests.
        fType = type;
        fName = name;
    }

    /**
     * Get the type of this DefinitionTarget.
     */
    public String getType()
    {
        return fType;
    }

    /**
     * Get the name of the declaration looked for.
     */
    public String getName()
    {
        return fName;
    }
}
