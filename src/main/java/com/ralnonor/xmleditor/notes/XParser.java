/*
 * Parses locator text into a tree of Atom nodes by recursive descent over XLexer tokens. parse
 * stores the resolver and resets the lexer, then parseLocator reads steps separated by / or //;
 * each step is an element or attribute name with an optional bracketed test, which parseTest
 * builds from and, or, not, parentheses and attribute comparisons. peek and push give one token of
 * lookahead, and paths starting with a slash hang under the Memo's shared Doc.
 */
package com.ralnonor.xmleditor.notes;

import com.ralnonor.util.Local;

public class XParser {

   private Memo memo;
   private XLexer lex = new XLexer();
   private NamespaceResolver resolver;

   private String[] name = new String[2];

   public XParser(Memo memo) {
      this.memo = memo;
   }

   /**
    * Each call restarts the lexer on src; the resolver is used for every name in this parse.
    */
   public Atom parse(String src, NamespaceResolver resolver) throws
   XParseException {

      lex.setBuffer(src.toCharArray());
      this.resolver = resolver;
      return parseLocator();
   }

   /**
    * Reads the next token and pushes it back, so the following next returns the same one.
    */
   public int peek() {
      int token = lex.nextToken();
      lex.pushToken();
      return token;
   }

   public int next() {
      return lex.nextToken();
   }

   public void push() {
      lex.pushToken();
   }

   /**
    * A leading / hangs the first step under the shared Doc, a leading // puts a Desc between them,
    * and otherwise the first step is itself the returned root. For //a/b the tree is Doc, Desc, a,
    * b.
    */
   private Atom parseLocator() throws XParseException {

      Atom a;
      Atom root;
      int t = next();

      if (t == XLexer.DOC) {
         root = memo.doc();
         root.addChild(a = parseStep());
      } else if (t == XLexer.DSC) {
         root = memo.doc();
         Atom d = new Desc();
         root.addChild(d);
         d.addChild(a = parseStep());
      } else {
         push();
         root = a = parseStep();
      }

      // The token consumed here is the separator between steps; a "//" separator inserts a Desc
      // node. Each following step becomes a child of the one before it.
      while ((t = lex.nextToken()) != XLexer.EOB) {

         if (t == XLexer.DSC) {
            Atom d = new Desc();
            a.addChild(d);
            a = d;
         }

         Atom b = parseStep();
         a.addChild(b);
         a = b;
      }

      return root;
   }

   private Atom parseStep()
   throws XParseException {

      //--------------------------------------
      // "@" name
      //
      Atom root = null;

      String[] name = new String[2];

      int t = next();

      // After @ a name must follow, otherwise expect throws.
      if (t == XLexer.ATT) {
         if (next() != XLexer.NAM)
            return (Atom)expect(Local.getString("attribute name"));

         root = new Attr(lex.token(), resolver); 

      } else if (t == XLexer.NAM) {

         root = new Elem(lex.token(), resolver); 
      } else {
         // expect always throws, so root is set whenever the bracket check below runs.
         expect(Local.getString("element or attribute name"));
      }

      //--------------------------------------
      // "[" Test "]"
      //
      t = peek();
      // peek leaves the [ in place for parseTest to consume.
      if (t == XLexer.LBK) {

         Test test = parseTest();

         if (root.getKind() == Atom.ATTRIBUTE)
            ((Attr) root).test = test;
         else
            ((Elem) root).test = test;
      }

      return root;
   }

   private Test parseTest() throws XParseException {

      //--------------------------------------
      // '['
      //
      next();

      // The [ seen by peek in parseStep was consumed just above; a missing ] throws through
      // expectTest.
      Test t = parseTestExpr();

      if (next() != XLexer.RBK)
         return (Test) expectTest("]");

      return t;
   }

   private Test parseTestExpr() throws XParseException {

      Test a = parseTestOr();

      while (next() == XLexer.AND)
         a = new TestAnd(a, parseTestOr());

      push();
      return a;
   }

   /**
    * Left-associative or-chain of primaries; the token that stops it is pushed back.
    */
   private Test parseTestOr() throws XParseException {

      Test a = parseTestPrimary();

      while (next() == XLexer.ORR)
         a = new TestOr(a, parseTestPrimary());

      push();
      return a;
   }

   private Test parseTestPrimary() throws XParseException {

      Test a;
      boolean ne;
      int t = next();

      if (t == XLexer.LPN) {

         a = parseTestExpr();
         if (next() != XLexer.RPN)
            return (Test) expectTest(")");

      } else if (t == XLexer.ATT) {

         if (next() != XLexer.NAM)
            return (Test) expectTest("attribute name");

         String nam = lex.token();
         int op = next();

         // The assignment inside the condition records whether the operator was != before the
         // literal is read.
         if ((ne = op == XLexer.NEQ) ||
            op == XLexer.EQL) {

            if (next() != XLexer.LIT)
               return (Test) expectTest("literal");

            TestAttrValue tav = new TestAttrValue(nam, resolver, lex.unquote());
            tav.ne = ne;
            a = tav;
         } else {
            // Without = or != the token is handed back and the test only checks that the attribute
            // is present.
            push();
            a = new TestAttrExists(nam, resolver);
         }

      } else if (t == XLexer.NOT) {

         if (next() != XLexer.LPN)
            return (Test) expectTest("( after not");

         Test b = parseTestPrimary();
         if (next() != XLexer.RPN)
            return (Test) expectTest(")");

         a = new TestNot(b);

      } else
         return (Test) expectTest(Local.getString("), @ or not"+  
         " in test"));

      return a;
   }

   /**
    * Always throws; the Atom and Test return types let callers write return expect(...) to end a
    * branch.
    */
   private Atom expect(String what) throws XParseException {
      throw new XParseException(Local.format("Expecting {1} found \"" + 
         "{1}\"", what, lex.token()));
   }

   private Test expectTest(String what) throws XParseException {
      throw new XParseException(Local.format("Expecting {1} found \"" + 
         "{1}\"", what, lex.token()));
   }

}
