/*
 * Colors the inside of one DTD markup declaration with a fixed, stateless list of rules, tried in
 * array order with the first match winning. The opening '<' with its keyword and the closing '>'
 * get the color of the given style key. Quoted literals get the value color, names and '=' the
 * attr color, and a '%' reference gets the peref color only when it ends with ';'.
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

public class XMLDtdTagScanner extends RuleBasedScanner
{
   public XMLDtdTagScanner(XMLEditorEnvironment env, String styleKey)
   {
      Token tagToken = new Token(new DeferredTextAttribute(env, styleKey));
      Token refToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.peref"));
      Token attrToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.attr"));
      Token valueToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.value"));

      IRule[] rules = new IRule[12];

      rules[0] = new WhitespaceRule(new XMLWhitespaceDetector());
      // Reads from '<' up to and including '>', or up to whitespace or end of input, which is
      // given back, so "<!ENTITY %" yields "<!ENTITY" as one token.
      rules[1] = new IRule()
      {
         public IToken evaluate(ICharacterScanner scanner)
         {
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
      rules[3] = new MultiLineRule("\"", "\"", valueToken);
      rules[4] = new MultiLineRule("'", "'", valueToken);
      // The detector is given the punctuation that the single-character rules after it color on
      // their own.
      rules[5] = new WordRule(new XMLAnyWordDetector("=/%[]>"), attrToken);
      rules[6] = new XMLCharRule('=', attrToken);
      rules[7] = new XMLCharRule('/', tagToken);
      rules[8] = new XMLCharRule('>', tagToken);
      rules[9] = new XMLCharRule('[', tagToken);
      rules[10] = new XMLCharRule(']', tagToken);
      rules[11] = new IRule()
      {
         public IToken evaluate(ICharacterScanner scanner)
         {
            int c = scanner.read();
            if (c != '%')
            {   // not ref
               scanner.unread();
               return Token.UNDEFINED;
            }
            int len = 1;
            // Reads the characters that XMLCharacter.isIDPart accepts after '%'. "%name;" becomes
            // one peref token that includes ';', while "%name " gives "%name" in the tag color.
            while (XMLCharacter.isIDPart(c = scanner.read()))
               len++;
            if (c != ';')
            {	// an entity ref should be terminated with ';'. since
            	// we didn't get it, give back the last char and color as tag
               scanner.unread();
               return tagToken;
            }

            return refToken;
         }
      };
      setRules(rules);
   }
}
