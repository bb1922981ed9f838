/*
 * Handles a double click by selecting, within a single line, the run of identifier characters,
 * digits or quote marks around the click. It turns the click offset into a position within its
 * line and classifies the character there, or the character just before it at the end of the line.
 * It then extends the run right and left while characters stay in that class. An unclassified
 * character leaves an empty selection at the click.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * RNC Double Click Strategy
 *
 */

public class RNCDoubleClickSelector implements ITextDoubleClickStrategy
	{
   /**
    * Character classes that decide how far the selection grows; UNK means no growth in either
    * direction.
    */
   private static final int UNK=0;
   private static final int ID=1;
   private static final int NUM=2;
   private static final int QUOTE=3;
   
	/**
 	 * Constructor
	 */
	public RNCDoubleClickSelector()
      {
      super();
      }

	/**
	 * @see ITextDoubleClickStrategy#doubleClicked
	 */
	public void doubleClicked(ITextViewer viewer)
      {
      // The start of the current selection is taken as the click offset.
      int pos=viewer.getSelectedRange().x;
              
      if(pos<0)
         {
         return;
         }
         
      IDocument doc=viewer.getDocument();
      
      int start=-1;
      int end=-1;
      String str;
      int start2;
      
      try
         {
         IRegion info = doc.getLineInformationOfOffset(pos);
         str = doc.get(info.getOffset(), info.getLength());
         start2=doc.getLineOffset(doc.getLineOfOffset(pos));
         }
      catch(BadLocationException e)
         {
         // A bad offset is logged, and the selection is left as it was.
         XMLPlugin.log(e);
         return;
         }
      
      // pos now counts from the start of the line, so it can index str directly.
      pos-=start2;
      int len=str.length();
      
      int mode=UNK;
      
      // The identifier test runs first, so the digit branch only sees characters that isIDPart
      // rejects. When pos equals len (a click at the end of the line), the character before it is
      // classified instead.
      if(pos<len)
         {
         char ch=str.charAt(pos);
         if(XMLCharacter.isIDPart(ch))
            {
            mode=ID;           
            }
         else if(ch>='0' && ch<='9')
            {
            mode=NUM;
            }
         else if(ch=='\'' || ch=='\"')
            {
            mode=QUOTE;
            }
         }
      else if(pos>0 && mode==UNK)
         {
         char ch=str.charAt(pos-1);
         if(XMLCharacter.isIDPart(ch))
            {
            mode=ID;           
            }
         else if(ch>='0' && ch<='9')
            {
            mode=NUM;
            }
         else if(ch=='\'' || ch=='\"')
            {
            mode=QUOTE;
            }
         }
      
      start=end=pos;
      
      // Scans right from the clicked character. For example, in the line "a = foo" a click at
      // index 5 (the middle 'o') sets end to 7.
      if(pos<len)
         {
      	switch(mode)
         	{
            case ID:
         		while(end<len)
               	{
         			char ch=str.charAt(end);
         			if(!XMLCharacter.isIDPart(ch))
                  	{
                  	break;
         				}
         			end++;
         			}
               break;
            case NUM:
           		while(end<len)
               	{
               	char ch=str.charAt(end);
        				if(ch<'0' || ch>'9')
        					{
        					break;
        					}
         			end++;
         			}
               break;
            // In QUOTE mode only adjacent quote characters are collected, not the text between
            // them.
            case QUOTE:
           		while(end<len)
               	{
               	char ch=str.charAt(end);
        				if(ch!='\'' && ch!='\"')
        					{
        					break;
        					}
         			end++;
         			}
               break;
         	}
         }
                            
      // Scans left starting at the character before pos. In the "a = foo" example, start moves
      // back from 5 to 4, which selects "foo".
      if(pos>0)
         {
      	switch(mode)
         	{
            case ID:
          		while(start>0)
             		{
            		char ch=str.charAt(start-1);
            		if(!XMLCharacter.isIDPart(ch))
                  	{
            			break;
              			}
            		--start;
           			}
               break;
            case NUM:
          		while(start>0)
             		{
            		char ch=str.charAt(start-1);
         			if(ch<'0' || ch>'9')
         				{
         				break;
         				}
         			--start;
         			}
         		break;
            case QUOTE:
          		while(start>0)
             		{
            		char ch=str.charAt(start-1);
         			if(ch!='\'' && ch!='\"')
         				{
         				break;
         				}
         			--start;
         			}
         		break;
         	}
         }
               
      // Adds the line offset back to turn the line-relative bounds into document offsets.
      setSelection(viewer, start+start2, end+start2);
      }
   
   /**
    * Sets the current selection.
    *
    * @param viewer viewer with text to select
    * @param from Beginning of selection
    * @param to Ending of selection
    */
   private void setSelection(ITextViewer viewer, int from, int to)
      {
      // When from equals to, because no class matched, the caret is placed at from with zero
      // length.
      if(from<to)
         {
         viewer.setSelectedRange(from, to-from);
         }
      else
         {
         viewer.setSelectedRange(from, 0);
         }
      }
	}
