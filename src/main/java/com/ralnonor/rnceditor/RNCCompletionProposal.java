/*
 * Represents one content-assist proposal that inserts a template pattern, reshaped by the
 * character that triggered it. Only the three-argument apply is supported. It lets adjustCursor
 * rewrite the stored replacement for backslash, '<' and ',' triggers, including where its
 * ${cursor} marker sits. It then expands the text through the shared reusable Template and
 * replaces the document from the proposal's start offset onward. Finally it records the selection
 * that getSelection returns. isValidFor keeps the proposal listed while the typed prefix still
 * matches the display string.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.template.IVariable;
import com.ralnonor.xmleditor.template.Template;
import com.ralnonor.xmleditor.template.TemplateContext;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class RNCCompletionProposal  implements ICompletionProposal, ICompletionProposalExtension {
  private String fDisplay;
  private String fReplace;
  /**
   * Document offset where the completed word starts; the replacement begins here.
   */
  private int fOffset;
  private Image fImage;
  private IContextInformation fContextInfo;
  private String fProposalInfo;
  private char[] fTrigger;
  /**
   * Set by apply; null until apply has run.
   */
  private Point fSelection;
  private IVariable[] fVariables;
  
  public static final char[] TRIGGER = { '\n', '\t' };

  
  public RNCCompletionProposal (String display, String replace, int offset, char[] trigger, IVariable[] vars) {
    this (display, replace, offset, trigger, vars, null, null, null);
  }
  
  public RNCCompletionProposal (
    String display, String replace, int offset, 
    char[] trigger, IVariable[] vars, Image image,
    IContextInformation contextInfo, String proposalInfo) {
    
    fDisplay = display;
    fReplace = replace;
    fTrigger = trigger;
    fOffset = offset;
    fVariables = vars;
    fImage = image;
    fContextInfo = contextInfo;
    fProposalInfo = proposalInfo;
  }

  public void apply(IDocument document) {
    // The extension's three-argument apply is the supported path; this overload always throws.
    throw new IllegalStateException("ICompletionProposal#apply(IDocument) should not be called");
  }

  public Point getSelection(IDocument document) {
    return fSelection;
  }

  public String getAdditionalProposalInfo() {
    return fProposalInfo;
  }

  public String getDisplayString() {
    return fDisplay;
  }

  public Image getImage() {
    return fImage;
  }

  public IContextInformation getContextInformation() {
    return fContextInfo;
  }

  public void apply(IDocument document, char trigger, int offset) {
    // Must run before the pattern is set, because it can rewrite fReplace.
    adjustCursor (document, trigger, offset);
    // The template object is shared, so each apply overwrites its pattern.
    Template reusable = Template.REUSABLE_TEMPLATE;
    reusable.setPattern(fReplace);
    Point position = new Point (-1, -1);
    String pattern = reusable.replace(new TemplateContext(trigger), fVariables, position);

    RNCEditor editor = (RNCEditor)RNCEditor.getEditorForDocument (document);
    // Replace up to the later of the caret and the editor's watch position; for example, fOffset
    // 5, caret 8 and watch position 12 replace 7 characters.
    int watchPos = offset;
    if (editor != null) {
      int tmp = editor.getWatchPos (-1);
      if (watchPos < tmp) {
        watchPos = tmp;
      }
    }
    int startPos = fOffset;
    int length = watchPos - fOffset;
    try {
      document.replace(startPos, length, pattern);
    }
    catch (BadLocationException exc) {
      XMLPlugin.log (exc);
    }

    // A cursor found in the pattern is relative to it, so shift it into document space; otherwise
    // put the caret right after the inserted text with an empty selection.
    if (position.x >= 0) {
      position.x += fOffset;
    }
    else {
      position.x = startPos + pattern.length ();
      position.y = 0;
    }
    fSelection = position;
  }

  /**
   * Rewrites fReplace according to the trigger; any other trigger leaves it unchanged.
   */
  private void adjustCursor (IDocument document, char trigger, int offset) {
    int ix;
    switch (trigger) {
      // Backslash: move the closing-tag part, from the first "</", to the clipboard, drop it from
      // the replacement and set the cursor where it began.
      case '\\':
      ix = fReplace.indexOf("</");
      RNCEditor editor = (RNCEditor)RNCEditor.getEditorForDocument(document);
      if (ix >= 0 && editor != null) {
        
        // Put the closing tag on the clipboard, if possible.
        ISourceViewer viewer = editor.getViewer();
        if (viewer != null) {
          StyledText text = viewer.getTextWidget();
          String closeTag = fReplace.substring(ix);
          fReplace = fReplace.substring (0, ix);
          // The clipboard is bound to the widget's display and disposed as soon as its contents
          // are set.
          Clipboard cb = new Clipboard (text.getDisplay ());
          TextTransfer transfer = TextTransfer.getInstance ();
          cb.setContents (
            new Object [] { closeTag},
            new Transfer [] {transfer});
          cb.dispose ();
          fReplace = moveCursorToPos(fReplace, ix);
        }
      }
      break;

      case '<':
      // '<': move the cursor to the first '<' of the replacement.
      ix = fReplace.indexOf('<');
      if (ix >= 0) {
        fReplace = moveCursorToPos(fReplace, ix);
      }
      break;

      case ',':
      // ',': count '<' characters between the line's indentation and the caret; if there are any,
      // break the replacement before its first '<' onto a tab-indented new line.
      ix = fReplace.indexOf('<');
      if (ix >= 0) {
        try {
          IRegion info = document.getLineInformationOfOffset(offset);
          String line = document.get(info.getOffset(), info.getLength());
          char[] lineArray = line.toCharArray();
          int p = 0;
          int length = offset - info.getOffset();
          StringBuffer leadingWhitespace = new StringBuffer ();
          while (p < length && XMLCharacter.isWhitespace(lineArray[p])) {
            leadingWhitespace.append(lineArray[p]);
            ++p;
          }
          int nextCount = 0;
          while (p < length) {
            if (lineArray[p] == '<') {
              ++nextCount;
            }
            ++p;
          }
          if (nextCount > 0) {
            String newline = System.getProperty("line.separator", "\n");
            String lineDelimiter = document.getLineDelimiter(0);

            // Use the line delimiter from the document if it's 
            // valid, otherwise use the default.
            if (lineDelimiter != null && lineDelimiter.length() > 0 && 
              !lineDelimiter.equals(newline)) newline = lineDelimiter;            
            String leading = leadingWhitespace.toString();
            // With one '<' before the caret a further line with the same indentation follows:
            // "a<b>" with indent "  " becomes "a", newline, "  \t", newline, "  <b>"; with more,
            // "a", newline, "  \t<b>".
            if (nextCount == 1) {
              fReplace = new StringBuffer (fReplace.substring(0, ix)).append(newline).append(leading).append('\t').
                append(newline).append(leading).append(fReplace.substring(ix)).toString();
            }
            else {
              fReplace = new StringBuffer (fReplace.substring(0, ix)).append(newline).append(leading).append('\t').
                append(fReplace.substring(ix)).toString();
            }
            // The prefix length, delimiter, indentation and the one tab place the cursor just
            // after the tab.
            int newPos = ix + 1 + newline.length() + leading.length();
            fReplace = moveCursorToPos(fReplace, newPos);
          }
        }
        catch (BadLocationException exc) {
          XMLPlugin.log (exc);
        }
      }
      break;

      default:
      break;
    }
  }

  /**
   * Removes any existing ${cursor} marker and inserts one at pos, where pos counts the old marker.
   * For example, "ab${cursor}cd" with pos 12 drops 9 characters to pos 3, giving "abc${cursor}d".
   */
  private String moveCursorToPos (String replace, int pos) {
    int cursor = replace.indexOf ("${cursor}");
    if (cursor >= 0) {
      int cursorLength = "${cursor}".length ();
      if (pos > cursor) {
        pos = pos - cursorLength;
      }
      String begin = replace.substring (0, cursor);
      String end = replace.substring (cursor + cursorLength);
      replace = begin + end;
    }
    String begin = replace.substring(0, pos);
    String end = replace.substring (pos);
    return new StringBuffer (begin).append ("${cursor}").append(end).toString ();
  }

  /**
   * The text typed from fOffset to the caret must match the start of the display string, ignoring
   * case; for example, display "element" with typed "Ele" stays valid, while text longer than the
   * display string never matches.
   */
  public boolean isValidFor(IDocument document, int offset) {
    String prefix;
    if (offset < fOffset) {
      return false;
    }
    try {
      prefix = document.get(fOffset, offset - fOffset);
    }
    catch (BadLocationException exc) {
			XMLPlugin.log(exc);
      return false;
    }
    return fDisplay.substring(0, Math.min(fDisplay.length(), prefix.length())).equalsIgnoreCase(prefix);
  }

  public char[] getTriggerCharacters() {
    return fTrigger;
  }

  public int getContextInformationPosition() {
    return -1;
  }
}
