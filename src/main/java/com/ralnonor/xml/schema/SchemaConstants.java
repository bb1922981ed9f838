package com.ralnonor.xml.schema;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in datatypes of XML Schema (http://www.w3.org/2001/XMLSchema-datatypes) that a
 * RELAX NG schema can use.
 */
public class SchemaConstants {
    private SchemaConstants() {
    }

    /**
     * The local names of the datatypes.
     */
    public static final String[] TYPES = {
        "string", "normalizedString", "token", "language", "Name", "NCName", "NMTOKEN",
        "NMTOKENS", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "QName", "NOTATION",
        "anyURI", "boolean", "base64Binary", "hexBinary", "decimal", "integer",
        "nonPositiveInteger", "negativeInteger", "nonNegativeInteger", "positiveInteger",
        "long", "int", "short", "byte", "unsignedLong", "unsignedInt", "unsignedShort",
        "unsignedByte", "float", "double", "duration", "dateTime", "date", "time",
        "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth",
    };

    /**
     * A valid value of each datatype, by local name, for generating sample documents.
     */
    public static final Map TYPE_VALUES = new HashMap();

    static {
        // This array runs in step with TYPES: entry i is a value for TYPES[i]. Both have 44
        // entries. Adding to one without the other shifts every pairing, or throws while the class
        // is loaded. ID, IDREF and IDREFS share "id0", so a sample reference names a sample ID.
        String[] values = {
            "string", "normalizedString", "token", "en", "Name", "NCName", "NMTOKEN",
            "NMTOKENS", "id0", "id0", "id0", "ENTITY", "ENTITIES", "QName", "NOTATION",
            "http://www.example.com/", "true", "AA==", "00", "1.0", "1",
            "0", "-1", "0", "1",
            "1", "1", "1", "1", "1", "1", "1",
            "1", "1.0", "1.0", "P1D", "2000-01-01T00:00:00", "2000-01-01", "00:00:00",
            "2000-01", "2000", "--01-01", "---01", "--01",
        };
        for (int i = 0; i < TYPES.length; ++i)
            TYPE_VALUES.put(TYPES[i], values[i]);
    }
}
