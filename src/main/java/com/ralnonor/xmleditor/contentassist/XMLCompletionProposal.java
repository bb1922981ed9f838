/*
 * A content-assist proposal for the XML editor that rewrites its replacement text according to the
 * trigger character, expands it as a template, and inserts it. apply(IDocument, char, int) first
 * reshapes the text in adjustCursor, using moveCursorToPos to place a ${cursor} marker. It then
 * expands the pattern through the shared reusable Template with the given variables and replaces
 * the typed range in the document. The caret selection it computes is stored for getSelection.
 * isValidFor keeps the proposal listed while the typed text is a case-insensitive prefix of the
 * display string.
 */
package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.template.CursorVariable;
import com.ralnonor.xmleditor.template.IVariable;
import com.ralnonor.xmleditor.template.Template;
import com.ralnonor.xmleditor.template.TemplateContext;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class XMLCompletionProposal 
  implements ICompletionProposal, ICompletionProposalExtension
{
  private String fDisplay;
  private String fReplace;
  private int fOffset;
  private Image fImage;
  private IContextInformation fContextInfo;
  private String fProposalInfo;
  private char[] fTrigger;
  private Point fSelection;
  private IVariable[] fVariables;
  /**
   * These three characters select the special branches in adjustCursor; newline and tab fall
   * through to its default branch.
   */
  public static final char[] TAG_TRIGGER = new char[]{'\\', '<', ','};
  public static final char[] TDT_TRIGGER = new char[]{'\n', '\t'};
  public static final char[] ATT_TRIGGER = new char[] {'\n', '\t'};
  public static final char[] VAL_TRIGGER = new char[] {'\n', '\t'};
  public static final char[] ENT_TRIGGER = new char[] {'\n', '\t'};
  public static final IVariable[] BUILTINVARIABLES = new IVariable[] {CursorVariable.CURSOR_VARIABLE};

  public XMLCompletionProposal(String display, 
                               String replace, 
                               int offset, 
                               char[] trigger,
                               IVariable[] variables)
  {
    this(display, replace, offset, trigger, variables, null, null, null);
  }
  
  public XMLCompletionProposal(String display, 
                               String replace, 
                               int offset,
                               char[] trigger,
                               IVariable[] variables,
                               Image image,
                               IContextInformation contextInfo,
                               String proposalInfo)
  {
    fDisplay = display;
    fReplace = replace;
    fTrigger = trigger;
    fOffset = offset;
    fVariables = variables;
    fImage = image;
    fContextInfo = contextInfo;
    fProposalInfo = proposalInfo;
  }
  
	/* 
	 * @see ICompletionProposal#apply(IDocument)
	 */
	public void apply(IDocument document)
  {
		// Only the trigger-aware apply below performs the insertion.
		throw new IllegalStateException("ICompletionProposal#apply(IDocument) should not be called");
	}
  
	public Point getSelection(IDocument document)
  {
		return fSelection;
	}

	public String getAdditionalProposalInfo()
  {
		return fProposalInfo;
	}

	public String getDisplayString()
  {
		return fDisplay;
	}

	public Image getImage()
  {
		return fImage;
	}

	public IContextInformation getContextInformation()
  {
		return fContextInfo;
	}

  public void apply(IDocument document, char trigger, int offset)
  {
		Assert.isTrue(fOffset <= offset);
    String replace = fReplace;
    int length = replace.length();
    // A trailing comma in the replacement marks it as comma-completed: the comma is dropped, and
    // any trigger outside the three tag triggers is treated as ','.
    if (length > 0 && replace.charAt(length - 1) == ',')
    {
      if (trigger != '<' && trigger != ',' && trigger != '\\')
        trigger = ',';
      replace = replace.substring(0, length - 1);
    }
    XMLEditor editor = (XMLEditor)XMLEditor.getEditorForDocument(document);
    replace = adjustCursor(document, trigger, offset, replace);
    Template tmpl = Template.REUSABLE_TEMPLATE;
    // The template object is shared, so its pattern is reset for every application before
    // expansion.
    tmpl.setPattern(replace);
    Point point = new Point(-1,-1);
    // point.x becomes a position relative to the expanded text if the template sets one; otherwise
    // it stays -1.
    replace = tmpl.replace(new TemplateContext(trigger), fVariables, point);
    int currOffset = fOffset;
    // The typed characters from fOffset up to the caret are overwritten, or up to the editor's
    // watch position if that lies further right.
    int currLength = offset - fOffset;
    
    if (editor != null)
    {
      int min = editor.getWatchPos(-1);
      if (offset < min)
        currLength = min - fOffset;
    }
    try
    {
      document.replace(currOffset, currLength, replace);
    }
    catch (BadLocationException x)
    {
      XMLPlugin.log(x);
    }
    // With no cursor from the template, the caret lands just after the inserted text and nothing
    // is selected.
    if (point.x >= 0)
    {
      point.x += fOffset;
    }
    else
    {
      point.x = currOffset + replace.length();
      point.y = 0;
    }
    fSelection = point;
	}
  
  /**
   * Rewrites the replacement for the trigger, returning the pattern with a ${cursor} marker where
   * the caret should go, and may also set the editor's watch position or the clipboard.
   */
  private String adjustCursor(IDocument document, 
                              char trigger, 
                              int offset, 
                              String replace)
  {
    XMLEditor ed = (XMLEditor)XMLEditor.getEditorForDocument(document);
    TabCalculator tabcal = ed == null ? null : new TabCalculator(ed.getTabWidth(), 
                                                                 ed.getSpacesForTabs());
    
    switch (trigger)
    {
      case ',' :
      {
        int lticket = replace.indexOf('<');
        if (lticket >= 0 && tabcal != null)
        {
          try
          {
            IRegion lreg = document.getLineInformationOfOffset(offset);
            // Reads the whole current line so its leading whitespace and the '<' characters before
            // the caret can be examined.
            char[] whitsp = document.get(lreg.getOffset(), 
                                         lreg.getLength()).toCharArray();
            int i = 0;
            int rgt = offset - lreg.getOffset();
            StringBuffer spaces = new StringBuffer();
            while (i < rgt && XMLCharacter.isWhitespace(whitsp[i]))
            {
              spaces.append(whitsp[i]);
              ++i;
            }
            int nbrackets = 0;
            while (i < rgt)
            {
              if (whitsp[i] == '<')
                ++nbrackets;
              ++i;
            }
            if (nbrackets > 0)
            {
              // The platform line separator is used unless the document's first line delimiter
              // differs, keeping inserted lines consistent with the file.
              String nl = System.getProperty("line.separator", "\n");
              String ld = document.getLineDelimiter(0);
              if (ld != null && ld.length() > 0 && !ld.equals(nl))
                nl = ld;
              String sp = tabcal.normalizeLeadingWhitespace(spaces.toString());
              String tsp = tabcal.tabIn(sp);
              // Example with replace "></a>" (lticket 1) and one bracket: the result is ">" nl tsp
              // nl sp "</a>", so the closing tag sits at the line's indent below an indented empty
              // line, where the cursor goes.
              if (nbrackets == 1)
                replace = new StringBuffer(replace.substring(0, lticket)).
                                           append(nl).append(tsp).append(nl).
                                           append(sp).
                                           append(replace.substring(lticket)).
                                           toString();
              else
                replace = new StringBuffer(replace.substring(0, lticket)).
                                           append(nl).append(tsp).
                                           append(replace.substring(lticket)).
                                           toString();
              // The cursor lands at the end of the indented inner line.
              replace = moveCursorToPos(replace, lticket + nl.length() + tsp.length());
            }
          }
          catch (BadLocationException ble)
          {
            XMLPlugin.log(ble);
          }
        }
        break;
      }
      case '<' :
      {
        // The caret is put just before the first '<' of the replacement.
        int lticket = replace.indexOf('<');
        if (lticket >= 0)
        {
          replace = moveCursorToPos(replace, lticket);
        }
        break;
      }
      case '\\' :
      {
        // The closing-tag part from "</" onward goes to the system clipboard as text and is cut
        // from the replacement. The caret then ends where the cut was made.
        int i = replace.indexOf("</");
        if (i >= 0)
        {
          if (ed != null)
          {
            ISourceViewer sviewer = ed.getViewer();
            if (sviewer != null)
            {
              StyledText stext = sviewer.getTextWidget();
              
              String cont = replace.substring(i);
              replace = replace.substring(0, i);
              Clipboard cp = new Clipboard(stext.getDisplay());
              TextTransfer textTransfer = TextTransfer.getInstance();
              Object[] thedata = new Object[] {cont};
              Transfer[] typedata = new Transfer[] {textTransfer};
              cp.setContents(thedata, typedata);
              // The clipboard handle is released at once; the copied contents are set before
              // disposal.
              cp.dispose(); 
              replace = moveCursorToPos(replace, i);
            }
          }
        }
        break;
      }
      default :
      {
        if (ed != null)
        {
          try
          {
            // Only for the listed node types whose text ends with '>' (or ';' for 20 and 21) and
            // only when the caret sits on a name character.
            XMLNode n = ed.getXMLTree().findExactNode(offset);
            int tp = XMLConstants.getIntType(n.getType());
            boolean putcursor = false;
            switch (tp)
            {
              case 2 :
              case 3 :
              case 4 :
              case 6 :
              case 10 :
              case 12 :
              case 13 :
              case 14 :
              case 15 :
              case 19 :
              {
                String cont = n.getContents();
                int cl = cont.length();
                if (cl > 0 && (cont.charAt(cl - 1) == '>'))
                  putcursor = true;
                break;
              }
              case 20 :
              case 21 :
              {
                String cont = n.getContents();
                int cl = cont.length();
                if (cl > 0 && (cont.charAt(cl - 1) == ';'))
                  putcursor = true;
                break;
              }
              default:
                break;
            }
            if (putcursor)
            {
              IRegion lreg = document.getLineInformationOfOffset(offset);
              String lcont = document.get(lreg.getOffset(), lreg.getLength());
              int loc = offset - lreg.getOffset();
            
              if (loc >= 0 && loc < lcont.length() && XMLCharacter.isIDPart(lcont.charAt(loc)))
              {
                int len = replace.length();
                if (len > 0 && XMLCharacter.isIDPart(replace.charAt(0)))
                {
                  int i = 1;
                  while (i < len && XMLCharacter.isIDPart(replace.charAt(i)))
                    ++i;
                  
                  replace = new StringBuffer(replace.substring(0, i)).
                                          append("${cursor}").toString();
                  ++loc;
                  // The scan then finds the end of the existing name in the line, and that
                  // document offset becomes the watch position.
                  while (loc < lreg.getLength() && XMLCharacter.isIDPart(lcont.charAt(loc)))
                    ++loc;
                  ed.setWatchPos(loc + lreg.getOffset());
                }
              }
            }
          }
          catch (BadLocationException ble)
          {
            XMLPlugin.log(ble);
          }
        }
      }
    }
    return replace;
  }
  
  /**
   * Puts a ${cursor} marker at pos, an index into the text with any existing marker still present.
   */
  private String moveCursorToPos(String replace, int pos)
  {
    // First remove ${cursor} if necessary
    int c = replace.indexOf("${cursor}");
    if (c >= 0)
    {
      int len = "${cursor}".length();
      // An existing marker is kept as is unless the new spot follows '>' or is at the start.
      if (pos > 0 && replace.charAt(pos - 1) != '>')
        return replace;
      // Example: "ab${cursor}>cd" with pos 12; the marker at 2 is removed, pos becomes 3, giving
      // "ab>${cursor}cd".
      if (pos > c)
        pos -= len;
      replace = new StringBuffer(replace.substring(0, c)).
                              append(replace.substring(c + len)).toString();
    }
    return new StringBuffer(replace.substring(0, pos)).append("${cursor}").
                            append(replace.substring(pos)).toString();
  }

  public boolean isValidFor(IDocument document, int offset)
  {
    if (offset < fOffset)
      return false;
    try
    {
      String compare = document.get(fOffset, offset - fOffset);
      // Example: fOffset 10, offset 13, typed "TaB", display "table": "tab" matches ignoring case,
      // so true. Typed text longer than the display never matches.
      String contains = fDisplay.substring(0, Math.min(fDisplay.length(), compare.length() ));
      return contains.equalsIgnoreCase(compare);
    }
    catch (BadLocationException e)
    {
      XMLPlugin.log(e);
    }
    return false;
  }

	/*
	 * @see ICompletionProposalExtension#getTriggerCharacters()
	 */
	public char[] getTriggerCharacters()
  {
		return fTrigger;
	}
  
	/*
	 * @see ICompletionProposalExtension#getContextInformationPosition()
	 */
	public int getContextInformationPosition()
  {
		// -1 is returned, so no context-information position is given.
		return -1;
	}

}
