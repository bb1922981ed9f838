package com.ralnonor.xml.schema;

/**
 * A name split into its namespace and local part. The fields are public so that one object can
 * be filled again and again.
 */
public class QName {
    /** The namespace URI, "" for none. */
    public String namespace;
    /** The name without its prefix. */
    public String localname;
}
