package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.gen.GenerateXMLResult;
import com.ralnonor.walker.gen.IXMLGenerator;
import com.ralnonor.xmleditor.notes.Name;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Generates a sample instance of a grammar for the Generate XML action: the document element
 * and its content as the walker of the grammar allows them, written by the plug-in's XML
 * generator (com.ralnonor.xmleditor.actions.XMLGenerator) from the root of the grammar.
 */
public class XMLGenerator implements IXMLGenerator {

    public XMLGenerator() {
    }

    public void generate(String namespace, String localname, String[] rootAttributes,
                         GenerateXMLResult options, IWalker walker, PrintWriter writer,
                         boolean prefixed, int tabWidth, boolean spacesForTabs,
                         int wrapMargin, int maxElements) {
        // Only the spaces option wraps the writer. Otherwise, tabs reach the writer unchanged.
        PrintWriter out = spacesForTabs
            ? new PrintWriter(new SpacesForTabs(writer, tabWidth)) : writer;
        // Generation always starts from the grammar's root, whatever state the walker was left in.
        walker.setRootContext();
        new com.ralnonor.xmleditor.actions.XMLGenerator().generate(
            new Name(namespace, localname), rootAttributes, options, walker, out, prefixed,
            tabWidth, wrapMargin, maxElements);
        // Pushes whatever is held in the wrappers through to writer before returning.
        out.flush();
    }

    /**
     * Writes the tabs that begin a line, the indentation, as tabWidth spaces each.
     */
    private static class SpacesForTabs extends FilterWriter {
        private final char[] fSpaces;
        /**
         * Starts true, so the first line's indentation is also converted.
         */
        private boolean fLineStart = true;

        SpacesForTabs(Writer out, int tabWidth) {
            super(out);
            // A tabWidth of 0 drops leading tabs entirely. A negative width fails here.
            fSpaces = new char[tabWidth];
            Arrays.fill(fSpaces, ' ');
        }

        public void write(int c) throws IOException {
            // fLineStart stays set, so each leading tab expands. With tabWidth 4, "\t\t<a>"
            // becomes 8 spaces then "<a>". Tabs after other text stay tabs.
            if (c == '\t' && fLineStart) {
                out.write(fSpaces);
            }
            else {
                out.write(c);
                // Both \r and \n start a line, so "\r\n" works as one line break.
                fLineStart = c == '\n' || c == '\r';
            }
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            // Each char goes through write(int), so the line-start check sees every character.
            for (int i = off; i < off + len; i++)
                write(cbuf[i]);
        }

        public void write(String str, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++)
                write(str.charAt(i));
        }
    }
}
