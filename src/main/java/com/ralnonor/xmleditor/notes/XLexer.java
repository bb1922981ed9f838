/*
 * Splits a character buffer into locator tokens: path separators, attribute marker, brackets,
 * parentheses, comparison operators, names, quoted literals and the keywords and, or, not. Callers
 * set the buffer, then pull tokens one at a time with nextToken; pushToken makes the last token
 * come back once more, and token or unquote read its text between the begin and pos marks left by
 * the last scan.
 */
package com.ralnonor.xmleditor.notes;

import com.ralnonor.xml.XMLCharacter;

public class XLexer {

   public static final int EOB = 0;
   public static final int DSC = 1;
   public static final int DOC = 2;
   public static final int ATT = 3;
   public static final int NAM = 4;
   public static final int BAD = 5;
   public static final int LBK = 6;
   public static final int RBK = 7;
   public static final int LPN = 8;
   public static final int RPN = 9;
   public static final int EQL =10;
   public static final int NEQ =11;
   public static final int AND =12;
   public static final int ORR =13;
   public static final int LIT =14;
   public static final int NOT =15;

   private char[] buf;
   /**
    * Scan position; after nextToken it sits just past the token read.
    */
   private int pos;
   /**
    * Start of the last scanned token, after skipped whitespace; with pos it bounds the token text.
    */
   private int begin;
   private int end;
   /**
    * Code of the last token, returned again after pushToken.
    */
   private int token;
   /**
    * Set by pushToken; the next nextToken call returns token again without scanning.
    */
   private boolean push;

   public void setBuffer(char[] buf) {
      this.buf = buf;
      pos = 0;
      end = buf.length;
   }

   public int nextToken() {

      //--------------------------------------
      // Return token if pushed already
      //
      if (push) {
         push = false;
         return token;
      }

      while (pos < end && XMLCharacter.isWhitespace(buf[pos]))
         ++pos;
      begin = pos;

      if (pos >= end) {
         token = EOB;
         return token;
      }

      // Any character not matched below leaves BAD, such as a lone '!' or a quote with no closing
      // match.
      token = BAD;
      char c = buf[pos++];

      switch (c) {

         // One slash gives DOC, two in a row give DSC.
         case '/':
            if (pos < end && buf[pos] == '/') {
               ++pos;
               token = DSC;
            } else
               token = DOC;
            break;

         case '@':

            token = ATT;
            break;

         case '[':

            token = LBK;
            break;

         case ']':

            token = RBK;
            break;

         case '(':

            token = LPN;
            break;

         case ')':

            token = RPN;
            break;

         case '=':

            token = EQL;
            break;

         case '!':

            if (pos < end && buf[pos] == '=') {
               ++pos;
               token = NEQ;
            }
            break;

         default:

            // Names run over ID-part characters; the words and, or, not become keywords, so they
            // never come back as NAM.
            if (XMLCharacter.isIDStart(c)) {

               StringBuffer sb = new StringBuffer();
               sb.append(c);

               while (pos < end && XMLCharacter.isIDPart(buf[pos])) {
                  sb.append(buf[pos]);
                  ++pos;
               }

               String s = sb.toString();

               if ("and".equals(s)) {
                  token = AND;
                  return token;
               }

               if ("or".equals(s)) {
                  token = ORR;
                  return token;
               }

               if ("not".equals(s)) {
                  token = NOT;
                  return token;
               }

               token = NAM;

            } else if (c == '"' || c == '\'') {

               // Scans to the same quote character; the token spans both quotes, which unquote
               // later strips. For 'ab' begin is at the first quote and pos ends past the second.
               while (pos < end && buf[pos] != c)
                  ++pos;

               if (pos < end) {
                  ++pos;
                  token = LIT;
               }
            }
      }

      return token;	
   }

   public void pushToken() {
      push = true;
   }

   /**
    * Raw text of the last token, quotes included.
    */
   public String token() {

      StringBuffer sb = new StringBuffer();

      for (int i=begin; i<pos; i++)
         sb.append(buf[i]);

      return sb.toString();
   }

   /**
    * Drops the first and last characters of the last token; for 'ab' that leaves ab.
    */
   public String unquote() {

      StringBuffer sb = new StringBuffer();

      for (int i=begin+1, e=pos-1; i<e; i++)
         sb.append(buf[i]);

      return sb.toString();
   }

}
