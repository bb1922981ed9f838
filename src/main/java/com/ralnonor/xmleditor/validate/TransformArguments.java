/*
 * Carries the input URI, the output file and an optional list of name/value parameters for a
 * transform. The list stays null until the first parameter is added.
 */
package com.ralnonor.xmleditor.validate;

import java.util.ArrayList;

/**
 * A holder for arguments to transform
 */
public class TransformArguments {
    public String inputUri;
    public String outputFile;
    public ArrayList params;

    public void addParameter(String name, String value) {
        Param p = new Param();
        p.name = name;
        p.value = value;
        if (params == null)
            params = new ArrayList();
        params.add(p);
    }

    static public class Param {
        public String name;
        public String value;
    }
}
