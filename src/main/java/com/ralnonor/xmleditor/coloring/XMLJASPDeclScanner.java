/*
 * Colors declaration text with a stateless list of rules, tried in order with the first match
 * winning. The run that starts at '<' and the '%>' sequence use the tag color. Quoted strings get
 * the value color, and names and '=' the attr color.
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

public class XMLJASPDeclScanner extends RuleBasedScanner
{
   public XMLJASPDeclScanner(XMLEditorEnvironment env)
   {
      Token tagToken = new Token(new DeferredTextAttribute(env,
         "com.ralnonor.xmleditor.color.tag"));
      Token attrToken = new Token(new DeferredTextAttribute(env,
         "com.ralnonor.xmleditor.color.attr"));
      Token valueToken = new Token(new DeferredTextAttribute(env,
         "com.ralnonor.xmleditor.color.value"));

      IRule[] rules = new IRule[8];

      rules[0] = new WhitespaceRule(new XMLWhitespaceDetector());
      rules[1] = new IRule()
      {
         public IToken evaluate(ICharacterScanner scanner)
         {
            // From '<' the tag token stops at '>', which it includes, or at whitespace or end of
            // input, which it gives back. So "<%!" followed by a space is one token.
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
      // Quoted strings may run over several lines.
      rules[3] = new MultiLineRule("\"", "\"", valueToken);
      rules[4] = new MultiLineRule("'", "'", valueToken);
      // The detector is given '=' and '%'. The rules after it handle '=' alone, and build a
      // tag-colored rule from the sequence '%>'.
      rules[5] = new WordRule(new XMLAnyWordDetector("=%"), attrToken);
      rules[6] = new XMLCharRule('=', attrToken);
      rules[7] = new XMLWordRule("%>", tagToken);

      setRules(rules);
   }
}
