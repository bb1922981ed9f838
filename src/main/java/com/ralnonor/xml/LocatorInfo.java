package com.ralnonor.xml;

/**
 * Where an error was found: the entity's identifiers and a 1-based line with the column on it.
 */
public interface LocatorInfo {
    /**
     * May be null, as the two-argument DefaultLocatorInfo constructor shows.
     */
    public String getPublicId();

    public String getSystemId();

    /**
     * The 1-based line, 0 when unknown.
     */
    public int getLineNo();

    /**
     * The 1-based column on that line, 0 when unknown.
     */
    public int getBegOffset();
}
