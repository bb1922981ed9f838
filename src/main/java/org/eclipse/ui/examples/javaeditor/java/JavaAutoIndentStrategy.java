package org.eclipse.ui.examples.javaeditor.java;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;

/**
 * Indents Java code by its braces: a new line keeps the indent of the line it breaks, plus one tab
 * after an opening brace, and a closing brace typed first on a line takes the indent of the line
 * holding its opening brace.
 */
public class JavaAutoIndentStrategy extends DefaultIndentLineAutoEditStrategy implements IAutoIndentStrategy {

    public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
        // Only a pure insertion whose text ends with a line delimiter counts as a new line. A
        // replacement, or any other typed text, falls through.
        if (c.length == 0 && c.text != null && TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text) != -1) {
            // The superclass copies the broken line's indent into c.text. It must run first so the
            // tab goes after that indent.
            super.customizeDocumentCommand(d, c);
            // Only the text before the caret is checked, so "if (x) {" followed by more text still
            // gets the extra tab.
            if (endsWithOpenBrace(d, c.offset)) {
                c.text += "\t";
            }
        } else if ("}".equals(c.text)) {
            indentClosingBrace(d, c);
        }
    }

    /**
     * Whether the line text before offset, trailing whitespace ignored, ends with '{'.
     */
    private boolean endsWithOpenBrace(IDocument d, int offset) {
        try {
            int start = d.getLineOffset(d.getLineOfOffset(offset));
            return d.get(start, offset - start).trim().endsWith("{");
        } catch (BadLocationException e) {
            return false;
        }
    }

    private void indentClosingBrace(IDocument d, DocumentCommand c) {
        try {
            int start = d.getLineOffset(d.getLineOfOffset(c.offset));
            // Only a brace with nothing but whitespace before it on its line is moved.
            if (findEndOfWhiteSpace(d, start, c.offset) != c.offset) {
                return;
            }
            int match = findMatchingOpenBrace(d, c.offset);
            if (match < 0) {
                return;
            }
            int matchStart = d.getLineOffset(d.getLineOfOffset(match));
            String indent = d.get(matchStart, findEndOfWhiteSpace(d, matchStart, match) - matchStart);
            // Replacing from the line start removes the old whitespace before the copied indent
            // goes in. The length grows by as much as the offset moves back.
            c.length += c.offset - start;
            c.offset = start;
            c.text = indent + "}";
        } catch (BadLocationException e) {
            // leave the command as typed
        }
    }

    /**
     * The offset of the '{' that a '}' at offset would close, or -1 if there is none.
     */
    private int findMatchingOpenBrace(IDocument d, int offset) throws BadLocationException {
        int depth = 0;
        // Each '}' passed on the way back must be cancelled by a '{' first, so for "{ {} }" the
        // '{' at 0 is returned. Braces inside strings or comments count too.
        for (int i = offset - 1; i >= 0; i--) {
            char ch = d.getChar(i);
            if (ch == '}') {
                depth++;
            } else if (ch == '{') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }
}
