/*
 * Colors a DOCTYPE declaration and its internal subset by running a small state machine inside one
 * RuleBasedScanner. The only registered rule checks for end of input and then passes the position
 * to the rule array chosen by the state field. Header rules apply before '[', subset rules inside
 * the brackets and inside ELEMENT, ENTITY and ATTLIST declarations, value rules inside quotes, and
 * comment rules after '<!--'. Rules change state as they read '[', ']', '<!', quotes and '>', so
 * each token depends on the tokens this instance scanned before it. Reaching end of input puts the
 * state back to INITIAL for the next scan.
 */
package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLAnyWordDetector;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

public class XMLDoctypeScanner extends RuleBasedScanner
{
   /**
    * Scanner modes; the value of state picks which rule array the top-level rule consults.
    */
   private static final int INITIAL  = 0;
   private static final int ELEMENT  = 1;
   private static final int ENTITY   = 2;
   private static final int ATTLIST  = 3;
   private static final int VALUE    = 4;
   private static final int DECLVALUE= 5;
   private static final int INTERNAL = 6;
   private static final int COMMENT  = 7;

   /**
    * Current mode, carried from one nextToken call to the next; it starts at INITIAL and is set
    * back to INITIAL at end of input.
    */
   private int state = INITIAL;
   /**
    * Mode to go back to when the closing quote of a value is read; it is saved when the opening
    * quote is seen.
    */
   private int push = INITIAL;
   /**
    * Character that opened the current value, either ' or ". Only that same character closes the
    * value, so an apostrophe inside a double-quoted value stays part of the value.
    */
   private int quote;

   public XMLDoctypeScanner(XMLEditorEnvironment env)
   {
      // Tokens are created once and shared by every rule array below, so the same kind of text
      // gets the same token in every mode.
      Token elementDecl = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.elementdecl"));
      Token attlistDecl = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.attlistdecl"));
      Token entityDecl = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.entitydecl"));
      Token entityRef = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.entity"));
      Token comment = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.comment"));
      Token tag = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.doctype"));
      Token attrToken = new Token(new DeferredTextAttribute(env,
         "com.ralnonor.xmleditor.color.attr"));
      Token valueToken = new Token(new DeferredTextAttribute(env, 
         "com.ralnonor.xmleditor.color.value"));

      // Header rules, used in INITIAL. Their order matters because evaluate returns the token of
      // the first rule that yields a defined one.
      List initialRules = new LinkedList();
      initialRules.add(new WhitespaceRule(new XMLWhitespaceDetector()));
      initialRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               // Reads from '<' up to '>', whitespace or end of input. A '>' is consumed into the
               // token, while whitespace or EOF is given back, so "<!DOCTYPE root" yields
               // "<!DOCTYPE" as one token.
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

               return tag;
            }
         });
      initialRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != '>')
               {   // not termination
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // A '>' ends the header, so the state is INITIAL again even if it already was.
               state = INITIAL;
               return tag;
            }
         });
      initialRules.add(new MultiLineRule("\"", "\"", valueToken));
      initialRules.add(new MultiLineRule("'", "'", valueToken));
      // The detector is given '=', '[' and '>', which are the characters that the rules after it
      // handle one at a time.
      initialRules.add(new WordRule(new XMLAnyWordDetector("=[>"), attrToken));
      initialRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != '[')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // From here on the top-level rule uses the subset rules until a ']' is read.
               state = INTERNAL;
               return tag;
            }
         });
      initialRules.add(new XMLCharRule('=', attrToken));
      initialRules.add(new XMLCharRule('>', tag));
      final IRule[] initialRule = (IRule[])initialRules.toArray(new IRule[initialRules.size()]);

      // Subset rules, used in INTERNAL and inside ELEMENT, ENTITY and ATTLIST declarations.
      List internalRules = new LinkedList();
      internalRules.add(new WhitespaceRule(new XMLWhitespaceDetector()));
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               // Recognizes '<!' followed by '--', 'ENTITY', 'ELEMENT' or 'ATTLIST' and enters the
               // matching mode. On any other text the three characters '<', '!' and the next one
               // are given back so later rules can try them; in the '-' case the fourth character
               // read is given back first. Because match restores what it read on failure, a
               // failed "NTITY" after 'E' still leaves the scanner just after 'E' to try "LEMENT".
               int c = scanner.read();
               if (c != '<')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               c = scanner.read();
               if (c != '!')
               {
                  scanner.unread();
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               c = scanner.read();
               if (c == '-')
                  if (scanner.read() == '-')
                  {
                     state = COMMENT;
                     return comment;
                  }
                  else
                     scanner.unread();
               else if (c == 'E')
               {
                  if (match(scanner, "NTITY"))
                  {
                     state = ENTITY;
                     return entityDecl;
                  }
                  else
                  if (match(scanner, "LEMENT"))
                  {
                     state = ELEMENT;
                     return elementDecl;
                  }
               }
               else if (c == 'A' && match(scanner, "TTLIST"))
               {
                  state = ATTLIST;
                  return attlistDecl;
               }
               scanner.unread();
               scanner.unread();
               scanner.unread();
               return Token.UNDEFINED;
            }
         });
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != '<')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // Any other '<' markup, such as '<?', is read like the header tag: up to and
               // including '>', or up to whitespace, end of input or a nested '<', which is given
               // back.
               while ((c = scanner.read()) != '>')
                  if (XMLCharacter.isWhitespace(c) ||
                      c == ICharacterScanner.EOF ||
                      c == '<')
                  {
                     scanner.unread();
                     break;
                  }
               state = INTERNAL;
               return tag;
            }
         });
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != '>')
               {   // not termination
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // The state before the reset picks the color of the closing '>'. A '>' that ends an
               // ATTLIST gets attlistDecl, and in INTERNAL it gets the plain tag token.
               int last = state;
               state = INTERNAL;
               switch (last)
               {
				case ELEMENT:
					return elementDecl;
				case ATTLIST:
					return attlistDecl;
				case ENTITY:
					return entityDecl;
				default:
					return tag;
               }
            }
         });
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c == '\'' || c == '"')
               {
                  // Only the opening quote is returned here. The value rules then color the
                  // contents and the closing quote, and push brings back the declaration mode
                  // afterwards.
                  quote = c;
                  push = state;
                  state = VALUE;
                  return valueToken;
               }
               else
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
            }
         });
      internalRules.add(new WordRule(new XMLAnyWordDetector("]%>"), attrToken));
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != ']')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // A ']' closes the subset, and the header rules then handle the final '>' of the
               // DOCTYPE.
               state = INITIAL;
               return tag;
            }
         });
      internalRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               // This rule acts only between declarations; it ignores '%' while the scanner is
               // inside an ELEMENT, ENTITY or ATTLIST declaration.
               if (state != INTERNAL)
                  return Token.UNDEFINED;
               int c = scanner.read();
               if (c != '%')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // Consumes up to and including ';', '<', whitespace or end of input, so "%ents;"
               // becomes one tag token.
               scanEntityRef(scanner, '<');
               return tag;
            }
         });
      internalRules.add(new XMLCharRule('>', tag));
      final IRule[] internalRule = (IRule[])internalRules.toArray(new IRule[internalRules.size()]);

      // Value rules, used while state is VALUE or DECLVALUE.
      List valueRules = new LinkedList();
      valueRules.add(new WhitespaceRule(new XMLWhitespaceDetector()));
      valueRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != '%' && c != '&')
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // A reference inside a value stops at ';', the opening quote character, whitespace
               // or end of input, so "&amp;" is one entityRef token.
               scanEntityRef(scanner, quote);
               return entityRef;
            }
         });
      valueRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               int c = scanner.read();
               if (c != quote)
               {
                  scanner.unread();
                  return Token.UNDEFINED;
               }
               // Restores the mode saved when the value opened, for example ENTITY for a literal
               // inside an entity declaration.
               state = push;
               return valueToken;
            }
         });
      valueRules.add(new WordRule(new XMLAnyWordDetector(""), valueToken));
      final IRule[] valueRule = (IRule[])valueRules.toArray(new IRule[valueRules.size()]);

      // Comment rules, used in COMMENT. Plain words and runs of '-' and '>' both get the comment
      // token.
      List commentRules = new LinkedList();
      commentRules.add(new WhitespaceRule(new XMLWhitespaceDetector()));
      commentRules.add(new WordRule(new XMLAnyWordDetector("-"), comment));
      // Accepts runs that begin with '-' and continue with '-' or '>', so '--' and '-->' are each
      // read as one word. Any such run other than '-->' falls back to the rule's default token,
      // which is also comment.
      IWordDetector detector = new IWordDetector()
         {
            public boolean isWordStart(char c)
            {
               if (c == '-')
                  return true;
               return false;
            }

            public boolean isWordPart(char c)
            {
               if (c == '-' || c == '>')
                  return true;
               return false;
            }
            
         };
      WordRule rule = new WordRule(detector, comment);
      rule.addWord("-->", comment);
      commentRules.add(rule);
      final IRule[] commentRule = (IRule[])commentRules.toArray(new IRule[commentRules.size()]);

      List scannerRules = new LinkedList();
      scannerRules.add(new IRule()
         {
            public IToken evaluate(ICharacterScanner scanner)
            {
               // Reads one character and puts it back, so the mode rules start at the same
               // position.
               boolean eof = (scanner.read() == ICharacterScanner.EOF);
               scanner.unread();
               if (eof)
               {
                  // At end of input the mode returns to INITIAL so that the next scan starts in
                  // the header. UNDEFINED leaves RuleBasedScanner to report EOF itself.
                  state = INITIAL;
                  return Token.UNDEFINED;
               }

               switch (state)
               {
				case INITIAL:
					return XMLDoctypeScanner.this.evaluate(scanner, initialRule);
				case VALUE:
				case DECLVALUE:
					return XMLDoctypeScanner.this.evaluate(scanner, valueRule);
				case COMMENT:
					return XMLDoctypeScanner.this.evaluate(scanner, commentRule);
				case INTERNAL:
				case ELEMENT:
				case ENTITY:
				case ATTLIST:
					return XMLDoctypeScanner.this.evaluate(scanner, internalRule);
				default:
					return Token.UNDEFINED;
               }
            }
         });

      IRule[] rules = (IRule[])scannerRules.toArray(new IRule[scannerRules.size()]);
      setRules(rules);
   }

   /**
    * Tries each rule in array order and returns the first defined token. UNDEFINED means no rule
    * matched, and RuleBasedScanner then consumes one character as its default token.
    */
   private IToken evaluate(ICharacterScanner scanner, IRule[] rule)
   {
      for (int r = 0; r < rule.length; r++)
      {
         IToken t = rule[r].evaluate(scanner);
         if (!t.isUndefined())
            return t;
      }
      return Token.UNDEFINED;
   }


   /**
    * Reads forward until ';', the end character, whitespace or end of input. The stopping
    * character is consumed unless it is EOF.
    */
   private void scanEntityRef(ICharacterScanner scanner, int end)
   {
      int c;
      while ((c = scanner.read()) != ICharacterScanner.EOF)
         if (c == ';' || c == end || XMLCharacter.isWhitespace(c))
            break;
   }

   /**
    * Returns true only when every character of str matches, leaving them consumed; on failure the
    * position is back where it was before the call. Example: matching "NTITY" against input
    * "LEMENT" fails on 'L' at index 0, and one character is given back.
    */
   private boolean match(ICharacterScanner scanner, String str)
   {
      for (int i = 0; i < str.length(); i++)
      {
         int c = scanner.read();
         if (c != str.charAt(i))
         {
            // give back every character read, including the mismatch
            while (i-- >= 0)
               scanner.unread();
            return false;
         }
      }
      return true;
   }

   /**
    * Consumes characters through the first '>' that follows two '-', keeping the previous two
    * characters in prev and ppv; otherwise it stops at end of input.
    */
   private void scanComment(ICharacterScanner scanner)
   {
      int prev = 0;
      int ppv = 0;
      int c;

      while ((c = scanner.read()) != ICharacterScanner.EOF)
      {
         if (c == '>' && prev == '-' && ppv == '-')
            break;
         ppv = prev;
         prev = c;
      }
   }
}
