/*
 * Editor action that moves the caret forward to the next stop in an XML editor document, using the
 * node positions held by the editor's XMLTree. run finds the node under the caret and picks a
 * target node, skipping text and CDATA nodes when the caret sits on a node boundary. selectForward
 * then jumps to the target's start or end, or scans the node text for the next quoted value or
 * terminator. Every move goes through setSelection, which selects a range or places a bare caret.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class XMLNextAction implements IEditorActionDelegate
  {
  /**
   * Set by setActiveEditor; it is null when the active editor is not an XMLEditor, and run then
   * does nothing.
   */
  private XMLEditor fEditor;
  /**
   * Refreshed on each run and read by the scan helpers.
   */
  private IDocument fDocument;
  private ISourceViewer fViewer;

  public XMLNextAction()
    {
    }

  public void setActiveEditor(IAction action, IEditorPart editor)
    {
    if (editor instanceof XMLEditor)
      fEditor = (XMLEditor) editor;
    else
      fEditor = null;
    }

  public void selectionChanged(IAction action, ISelection selection)
    {
    }

  public void run(IAction action)
    {
    if (fEditor != null && fEditor instanceof XMLEditor)
      {
      if (fEditor.getXMLTree() == null)
        return;
      fDocument = fEditor.getDocument();
      if (fDocument == null)
        return;
      ISelection sel = fEditor.getSelectionProvider().getSelection();
      // Assumes the editor's selection is a text selection; its offset is the caret position.
      int offset = ((ITextSelection)sel).getOffset();

      fViewer = fEditor.getViewer();
      XMLTree xmlTree = fEditor.getXMLTree();
      if (fViewer == null || xmlTree == null)
        return;
      Position[] positions = xmlTree.getPositions();
      // A negative index means no node contains the caret, so nothing moves.
      int index = xmlTree.findNodeIndex( offset );
      if (index < 0)
        return;
      XMLNode node = (XMLNode) positions[index];

      String type = node.getType();
      int nodeOffset = node.getOffset();
      int nodeLength = node.getLength();
      int nodeOffsetEnd = nodeOffset + nodeLength;
      // Caret at a node's start: consecutive text and CDATA nodes are passed over. For any other
      // node type the loop does not run, and that node itself is scanned.
      if (nodeOffset == offset)
        { // move to node just after text
        XMLNode prevNode = node;
        while (node != null && (type == "com.ralnonor.xmltext" || type == "com.ralnonor.xmlcdata"))
          {
          index++;
          if (index == positions.length)
            {
            node = null;  // signal end of document
            break;
            }
          prevNode = node;
          node = (XMLNode) positions[index];
          type = node.getType();
          }
         if (node != null)
           {
           selectForward( node, offset );
           }
         else
           {
           selectEnd( prevNode );
           }
        }
      else if (nodeOffsetEnd == offset)
        { // move to the next node that is not text
        XMLNode prevNode = node;
        do
          {
          index++;
          if (index == positions.length)
            {
            node = null;
            break;
            }
          prevNode = node;
          node = (XMLNode) positions[index];
          type = node.getType();
          } while (type == "com.ralnonor.xmltext" || type == "com.ralnonor.xmlcdata");
          if (node != null)
            {
            selectForward( node, offset );
            }
          else
            {
            selectEnd( prevNode );
            }
        }
      else if (nodeOffset < offset && offset < nodeOffsetEnd)
        { // offset is within node
        selectForward( node, offset );
        }

      }
    }

  // gone to the end of the document
  private void selectEnd( XMLNode node)
    {
    int offset = node.getOffset() + node.getLength();
    setSelection( offset, offset );
    }

  private void selectForward( XMLNode node, int offset)
    {
    int start = node.getOffset();
    int end = start + node.getLength();
    // If the target lies ahead, stop at its start; if the caret is on its last character, step
    // past the node.
    if (start > offset)
      { // move to node start
      setSelection( start, start );
      return;
      }
    else if (offset == end-1)
      { // after node
      setSelection( end, end );
      return;
      }

    // node type codes as returned by XMLConstants.getIntType
    switch (XMLConstants.getIntType(node.getType()))
      {
      case 0 :
        scanJsp( start, end, offset, "-->" );
        break;
      case 1 :
        scanTag( start, end, offset, '<' );
        break;
      case 2 :
      case 7 :
        scanTag( start, end, offset, '>' );
        break;
      case 3 :
        scanTag( start, end, offset, '/' );
        break;
      case 4 :
      case 5 :
      case 11 :
      case 12 :
      case 13 :
      case 14 :
      case 15 :
      case 16 :
      case 18 :
      case 19 :
      case 20 :
      case 21 :
        setSelection( end, end );
        break;
      case 6 :
        scanTag( start, end, offset, '?' );
        break;
      case 8 :
      case 10 :
        scanTag( start, end, offset, '%' );
        break;
      case 9 :
        scanJsp( start, end, offset, "%>" );
        break;
      case 17 :
        scanTag( start, end, offset, '[' );
        break;
      default :
        break;
      }
    }

  private void scanJsp( int start, int end, int offset, String ending)
    {
    // The scan works in offsets relative to the node start.
    offset = offset - start;
    try
      {
      String text = fDocument.get( start, end-start );
      char[] chars = text.toCharArray();
      // Example: for node text "<!-- a -->" with ending "-->", index starts at 9, drops to 6, then
      // skips the space back to 5. The caret stops before "a" if it is currently earlier than
      // that, otherwise it moves to the node end.
      int index = chars.length-1;
      if (text.endsWith( ending ))
        {
        index -= ending.length();
        }
      while (index > 0 && XMLCharacter.isWhitespace( chars[index] ) )
        index--;
      if (index > offset)
        setSelection( start+index, start+index );
      else
        setSelection( end, end );
      }
    catch (BadLocationException e)
      {
      XMLPlugin.log( e );
      }
    }

  private void scanTag( int start, int end, int offset, char ending)
    {
    offset = offset - start;
    try
      {
      char[] chars = fDocument.get( start, end-start ).toCharArray();
      int index = 0;
      int n = chars.length;
      // Skips the leading non-whitespace run, the tag opening and name, before looking at
      // attributes.
      while (index < n && !XMLCharacter.isWhitespace( chars[index] ))
        index++;
      while (index < n)
        {
        char ch = chars[index];
        // A quoted value is selected whole, without its quotes, when it begins after the caret.
        // Example: for <a x="1"> with the caret at the node start, the scan skips "<a", meets the
        // quote at 5 and selects "1" at 6..7.
        if (ch == '\'' || ch == '\"')
          {
          char quote = ch;
          index++;
          int attrStart = index;
          while (index < n && chars[index] != quote)
            index++;
          int attrEnd = index;
          if (attrStart > offset)
            {
            setSelection( start+attrStart, start+attrEnd );
            return;
            }
          index++; // skip closing quote
          }
        else
          {
          // The terminator is a stop only when it lies after the caret; reaching it at or before
          // the caret ends the scan at the node end.
          if (ch == ending)
            {
            if (index > offset)
              {
              setSelection( start+index, start+index );
              return;
              }
            else
              {
              break; // exit loop
              }
            }
          else // continue loop
            index++;
          }
        }
      // Nothing ahead of the caret was found, so the caret moves past the node.
      setSelection( end, end );
      }
    catch (BadLocationException e)
      {
      XMLPlugin.log( e );
      }
    }
  /**
   * Sets the current selection in the viewer.
   * @param offset the selection start
   * @param end the selection end
   */
  private void setSelection(int offset, int end)
    {
    // A non-empty range is selected; otherwise only the caret is placed at offset.
    if (offset < end)
      fViewer.setSelectedRange( offset, end-offset);
    else
      fViewer.setSelectedRange( offset, 0);
    }
  }
