/*
 * Passes typed text through JavaAutoIndentStrategy.customizeDocumentCommand and checks how it
 * rewrites the command's text, offset and length.
 */
package org.eclipse.ui.examples.javaeditor.java;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.junit.Test;

public class JavaAutoIndentStrategyTest {

    private static DocumentCommand type(IDocument doc, int offset, String text) {
        // Subclassed anonymously so that it can be constructed here; a zero-length insertion at
        // offset.
        DocumentCommand c = new DocumentCommand() { };
        c.offset = offset;
        c.length = 0;
        c.text = text;
        c.doit = true;
        new JavaAutoIndentStrategy().customizeDocumentCommand(doc, c);
        return c;
    }

    @Test
    public void newLineKeepsIndentAndAddsTabAfterOpenBrace() {
        IDocument doc = new Document("  if (a) { \n  x();");
        // Offset 11 is the end of the first line, just after "{ ": the new line gets that line's
        // two spaces plus a tab.
        assertEquals("\n  \t", type(doc, 11, "\n").text);
        assertEquals("\n  ", type(doc, doc.getLength(), "\n").text);
    }

    @Test
    public void closingBraceFirstOnLineTakesIndentOfItsOpenBrace() {
        IDocument doc = new Document("  if (a) {\n    while (b) { }\n      ");
        // The last line is six spaces only; the brace replaces them and takes the indent of the
        // if, since while's brace is closed on its own line.
        DocumentCommand c = type(doc, doc.getLength(), "}");
        assertEquals("  }", c.text);
        assertEquals(doc.getLength() - 6, c.offset);
        assertEquals(6, c.length);

        // after code on the same line the brace is left as typed
        doc = new Document("  if (a) {\n    x();");
        c = type(doc, doc.getLength(), "}");
        assertEquals("}", c.text);
        assertEquals(doc.getLength(), c.offset);
    }
}
