/*
 * Auto-indents new lines by copying the current line's leading whitespace after an inserted line
 * delimiter. customizeDocumentCommand filters the command and autoIndent does the copy,
 * normalizing the whitespace to the editor's tab width and spaces-for-tabs setting. getStrategy
 * returns one shared instance.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

public class RNCAutoIndentStrategy extends DefaultAutoIndentStrategy {
  
  private static RNCAutoIndentStrategy fStrategy = new RNCAutoIndentStrategy ();

  public static RNCAutoIndentStrategy getStrategy () {
    return fStrategy;
  }

  public void customizeDocumentCommand (IDocument doc, DocumentCommand command) {
    // Only pure insertions that replace no text and end with a legal delimiter are indented, so a
    // paste ending in a newline qualifies too.
    if (command.length != 0 || command.text == null ||
      TextUtilities.endsWith (doc.getLegalLineDelimiters(), command.text) == -1) {
      return;
    }

    autoIndent (doc, command);
  }

  private void autoIndent (IDocument doc, DocumentCommand command) {
    if (command.offset == -1 || doc.getLength() == 0) {
      return;
    }
    try {
      // At the end of the document the offset is one past the last character, so step back to find
      // the line being ended; for example, offset 10 in a 10-character document looks up the line
      // of offset 9.
      int p = (command.offset == doc.getLength() ? command.offset - 1 : command.offset);
      IRegion info = doc.getLineInformationOfOffset(p);
      int lineOffset = info.getOffset();
      // end is the first non-whitespace offset between the line start and the caret, so only
      // indentation before the caret is copied.
      int end = findEndOfWhiteSpace (doc, lineOffset, command.offset);
      BaseEditor editor = BaseEditor.findEditor (doc);      
      TabCalculator calculator = new TabCalculator (editor.getTabWidth (), editor.getSpacesForTabs());
      String attribs = "";
      // A line with no leading whitespace copies an empty string, leaving the delimiter alone.
      if (end > lineOffset) {
        attribs = doc.get (lineOffset, end - lineOffset);
      }
      attribs = calculator.normalizeLeadingWhitespace(attribs);
      StringBuffer buf = new StringBuffer (command.text);
      buf.append (attribs);
      command.text = buf.toString ();
    } 
    catch (BadLocationException exc) {      
      // Do nothing
    }
  }
}
