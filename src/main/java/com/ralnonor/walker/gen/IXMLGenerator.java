package com.ralnonor.walker.gen;

import com.ralnonor.walker.IWalker;

import java.io.PrintWriter;

/**
 * Generates an XML instance from a grammar by walking it.
 */
public interface IXMLGenerator {
    /**
     * Writes the document element and its content to writer.
     * @param namespace     namespace of the document element
     * @param localname     local name of the document element
     * @param rootAttributes attributes of the document element as name/value pairs, or null
     * @param options       the options from the Generate XML dialog
     * @param walker        the walker of the grammar
     * @param writer        where the document goes
     * @param prefixed      whether namespaces are declared and names prefixed (false for a DTD)
     * @param tabWidth      width of a tab
     * @param spacesForTabs whether indentation uses spaces instead of tabs
     * @param wrapMargin    line length at which attributes are wrapped
     * @param maxElements   the most elements generated
     */
    public void generate(String namespace, String localname, String[] rootAttributes,
                         GenerateXMLResult options, IWalker walker, PrintWriter writer,
                         boolean prefixed, int tabWidth, boolean spacesForTabs,
                         int wrapMargin, int maxElements);
}
