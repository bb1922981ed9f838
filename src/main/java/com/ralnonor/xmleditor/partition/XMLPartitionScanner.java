/*
 * Splits XML source into partitions by trying a fixed list of rules in order: tags, plain text,
 * general entity references, a lone ']', and a diagnostic fallback. RuleBasedScanner takes the
 * first rule that returns a token other than UNDEFINED, so each rule that declines must unread
 * every character it read. Text runs stop before '<', '&' and ']' so that the later rules see
 * those characters.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xml.XMLCharacter;

import java.util.LinkedList;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

public class XMLPartitionScanner extends RuleBasedScanner
                                 implements IRuleContainer {    

    /**
     * Shared tokens whose data strings name the content types for text, general entity references
     * and parameter entity references.
     */
    private static final IToken text = new Token("com.ralnonor.xmltext");
    private static final IToken gentity = new Token("com.ralnonor.xmlgentityref");
    private static final IToken pentity = new Token("com.ralnonor.xmlpentityref");

    public XMLPartitionScanner() {
        LinkedList rules = new LinkedList();
	
        rules.add(new XMLTagsRule());            
        //for xml text
        rules.add(new IRule() {
            public IToken evaluate(ICharacterScanner scanner) {
                int ch;
                boolean didSomething = false;
                // The stop character, or the EOF read, is put back by the unread after the loop,
                // so the run ends just before it.
                while ((ch = scanner.read()) != -1) {
                    if (ch == '<' || //tag stop
                        ch == '&' || //gentity stop
                        ch == ']') { //make end tag scanner. 
                        break;
                    }
                    // A '%' followed by a name and ';' is a parameter entity reference; at the
                    // start of a run it becomes its own pentity token covering all of "%name;".
                    if (ch == '%') {
                        int chars = 1;
                        int c = scanner.read();
                        if (XMLCharacter.isIDStart(c)) {
                            chars++;
                            c = scanner.read();
                            while (XMLCharacter.isIDPart(c)) {
                                chars++;
                                c = scanner.read();
                            }
                        }          
                        if (c == ';') {
                            if (didSomething == false) {
                                return pentity;                                
                            }
                            else {
                                //found a dangling param entity.
                                //put back any characters we read.
                                while (chars-- > 0) {
                                    scanner.unread();
                                }
                                break;
                            }
                        }
                        else {//it was trash, keep going
                            // Without a ';', the '%' and any name characters stay in the text run;
                            // only the terminating character is put back, to be rechecked as a
                            // stop.
                            didSomething = true;
                            scanner.unread();                                
                        }
                    }
                    else {
                        didSomething = true;
                    }                    
                }
                //xxx: good place for watching a prolog
                scanner.unread();
                return (didSomething) ? (text)
                                      : Token.UNDEFINED;
            }
        });

        //entity scanner
        rules.add(new IRule() { // entity ref '&' (#(d | xHD) | Name) ';'
            public IToken evaluate(ICharacterScanner scanner) {
               // Accepts '&' followed by a name, "#" and decimal digits, or "#x" and hex digits;
               // an ending ';' is kept in the token and any other ending character is put back.
               // "&amp;" spans five characters, while "&<" yields just "&".
               int ch = scanner.read();
               if (ch == (int) '&') {
                   ch = scanner.read();
                   if (XMLCharacter.isIDStart(ch)) {
                       do {
                           ch = scanner.read();
                       } while (XMLCharacter.isIDPart(ch));
                   }
                   else if (ch == '#') {
                     ch = scanner.read();
                     if (XMLCharacter.isDigit(ch)) {
                       do {
                           ch = scanner.read();
                       } while (XMLCharacter.isDigit(ch));
                     }
                     else if (ch == 'x') {
                       ch = scanner.read();
                       if (XMLCharacter.isHexDigit(ch)) {
                         do {
                           ch = scanner.read();
                         } while (XMLCharacter.isHexDigit(ch));
                       }
                     }
                   }
                   //XXX require the semi-colon?
                   if (ch != ';') {
                       scanner.unread();
                   }
                   return gentity;
               }
               else {
                   scanner.unread();
                   return Token.UNDEFINED;
               }
            }
        });
        
        rules.add(new IRule() { // check for end scanner
            public IToken evaluate(ICharacterScanner scanner) {
               int ch = scanner.read();
               // A ']' stops text runs, so here it becomes a one-character text token.
               if (ch == ']') {
                   //Hand it over to CDATA End scanner.
                   return text;
               }
               else {
                   scanner.unread();
                   return Token.UNDEFINED;
               }
            }
        });
        
        rules.add(new IRule() { // anything else
            public IToken evaluate(ICharacterScanner scanner) {
                // Reached only when no earlier rule matched; it prints up to twenty upcoming
                // characters to standard output, unreads the ones it appended and declines.
                StringBuffer buff = new StringBuffer();
                int i = 0;
                int n;
                while ((n = scanner.read()) != -1 && i < 20) { //EOF signals rule not found
                    buff.append((char) n);
                    i++;
                }
                int cnt = buff.length();
                if (cnt > 0) {
                    String rest = (buff.length() == 0) ? "EOF" : buff.toString();
                    System.out.println("No partition rule matched " + rest);
                    while (cnt-- > 0) {
                       scanner.unread();
                    }
                }
                return Token.UNDEFINED;
            }
        });
        IRule[] rulesArr = (IRule[]) rules.toArray(new IRule[rules.size()]);
        setRules(rulesArr);
    }

    public IRule[] getRules() {
        // fRules is the array installed by setRules in the constructor.
        return fRules;
    }    
}
