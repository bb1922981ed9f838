/*
 * A BracketRule built with true as its last argument, whose midPattern hook consumes a quoted run
 * when handed a quote character and otherwise gives that character back.
 */
package com.ralnonor.xmleditor.coloring;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;

public class XMLElementRule extends BracketRule
{
   public XMLElementRule(IToken token, String start, String end)
   {
      super(token, start, end, true);
   }

   protected void midPattern(int c)
   {
      if (c == '\'' || c == '\"')
      {
         int d;
         while ((d = read()) != ICharacterScanner.EOF)
            if (d == c)
               break;
      }
      else
         unread();
   }
}
