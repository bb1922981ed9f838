/*
 * Colors the inside of an element tag with a stateless list of rules, tried in order with the
 * first match winning. The '<' with its name and the closing '>' take the color of the given style
 * key. Quoted attribute values get the value color, attribute names and '=' the attr color, and
 * '/', '[' and ']' the tag color.
 */
package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLAnyWordDetector;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

public class XMLElementScanner extends RuleBasedScanner
{
   public XMLElementScanner(XMLEditorEnvironment env, String styleKey)
   {
      Token tagToken = new Token(new DeferredTextAttribute(env, styleKey));
      Token attrToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.attr"));
      Token valueToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.value"));

      IRule[] rules = new IRule[11];

      rules[0] = new WhitespaceRule(new XMLWhitespaceDetector());
      rules[1] = new IRule()
      {
         public IToken evaluate(ICharacterScanner scanner)
         {
            // The tag token runs from '<' up to and including '>' when no whitespace comes between
            // them, so "<br>" is one token. For "<a href" it stops at "<a" and gives the space
            // back.
            int c = scanner.read();
            if (c != '<')
            {   // not start
               scanner.unread();
               return Token.UNDEFINED;
            }
            while ((c = scanner.read()) != '>')
               if (XMLCharacter.isWhitespace(c) || c == ICharacterScanner.EOF)
               {
                  scanner.unread();
                  break;
               }

            return tagToken;
         }
      };
      rules[2] = new IRule()
      {
         public IToken evaluate(ICharacterScanner scanner)
         {
            int c = scanner.read();
            if (c != '>')
            {   // not termination
               scanner.unread();
               return Token.UNDEFINED;
            }
            return tagToken;
         }
      };
      // Quoted values may span several lines, since MultiLineRule does not stop at line ends.
      rules[3] = new MultiLineRule("\"", "\"", valueToken);
      rules[4] = new MultiLineRule("'", "'", valueToken);
      // The detector is given the characters that the single-character rules after it color
      // separately.
      rules[5] = new WordRule(new XMLAnyWordDetector("=/[]>"), attrToken);
      rules[6] = new XMLCharRule('=', attrToken);
      rules[7] = new XMLCharRule('/', tagToken);
      rules[8] = new XMLCharRule('>', tagToken);
      rules[9] = new XMLCharRule('[', tagToken);
      rules[10] = new XMLCharRule(']', tagToken);

      setRules(rules);
   }
}
