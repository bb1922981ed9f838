package com.ralnonor.xmleditor;

/**
 * The grammar chosen for a document: which DTD or schema to load or
 * validate with, and where the choice came from (built by the editors'
 * getDTDParams).
 */
public class DTDParams {
    /**
     * Offsets, relative to the doctype start, that bracket the internal
     * subset; equal when there is none.
     */
    public int beg;
    public int end;

    /**
     * Public and system ids written in the document's DOCTYPE.
     */
    public String epub;
    public String esys;

    /**
     * Public and system ids of the DTD chosen from the file properties or
     * the preferences.
     */
    public String pub;
    public String sys;

    /**
     * Schema URL (RELAX NG, RNC or XML Schema), or the xsi:schemaLocation
     * value list.
     */
    public String url;

    /**
     * The schema is the primary one for this file.
     */
    public boolean prim;

    /**
     * DTD handling modes: generate a DTD automatically, use none, use the
     * preferences.
     */
    public boolean auto;
    /**
     * auto, none and pref are separate flags, and nothing here stops more than one of them being
     * set.
     */
    public boolean none;
    public boolean pref;

    /**
     * The grammar was chosen by the root/namespace match table.
     */
    public boolean matc;

    /**
     * Validate with a DTD, RELAX NG, RELAX NG compact or XML Schema grammar.
     */
    public boolean tdtd;
    public boolean trng;
    public boolean trnc;
    public boolean txsd;

    /**
     * The schema location was found in the instance
     * (xsi:schemaLocation/noNamespaceSchemaLocation).
     */
    public boolean exsd;

    /**
     * The schema is a no-namespace schema.
     */
    public boolean nxsd;

    /**
     * Every field starts at its Java default: null ids, false flags, and beg == end == 0, which
     * reads as no internal subset.
     */
    public DTDParams() {
    }
}
