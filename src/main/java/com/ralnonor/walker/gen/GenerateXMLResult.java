package com.ralnonor.walker.gen;

/**
 * The options for generating an XML instance from a grammar, as chosen in the Generate XML
 * dialog.
 */
public class GenerateXMLResult {
    /** Local name of the document element. */
    public String rootName;
    /** Prefix for the first namespace, or null for a generated one. */
    public String prefix;
    /** Whether optional elements are generated too. */
    public boolean optionalElements;
    /** Whether optional attributes are generated too. */
    public boolean optionalAttributes;
    /** Whether choices are made at random instead of taking the first. */
    public boolean randomizeChoices;
    /** Whether the random choices differ from one run to the next. */
    public boolean randomSeed;
    /** How many times a repeatable element is generated; 0 generates none. */
    public int repeatCount;
}
