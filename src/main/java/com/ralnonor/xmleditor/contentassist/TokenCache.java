/*
 * Tokenizes a slice of a character buffer with a shared lexer and records tokens until it finds
 * where a given caret offset falls relative to them. The constructor must run first because it
 * clears the lexer's buffer stack and pushes the slice. Each nextToken call then records a token
 * and classifies the caret. Once a location is known, recording stops, so the last recorded token
 * is the one nearest the caret. The prev* accessors read tokens backward from there and add the
 * absolute base offset.
 */
package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.xml.parsers.Lexer;

import java.util.ArrayList;

public class TokenCache
{
  private static final int NTOKENS = 20;
  private int first = -1;
  private int cur = -1;
  ArrayList tokens = new ArrayList();
  private Lexer lexer;
  private int off;
  /**
   * Base added to buffer-relative positions to turn them into document offsets.
   */
  private int abs;
  /**
   * Start of the gap before the next token, used to detect a caret lying between tokens.
   */
  private int lastpos;
  public static final int IN = 0;
  public static final int AFTER = 1;
  public static final int BEFORE = 2;
  public static final int BETWEEN = 3;
  public static final int UNKNOWN = 4;
  private int location = UNKNOWN;
  
  public TokenCache(Lexer lex, 
                    char[] buf, 
                    int start, 
                    int end,
                    int pos,
                    int abspos)
  {
    lex.popAllBuffers();
    lex.pushBuffer(buf, start, end, null, null);
    abs = abspos;
    this.lexer = lex;
    off = pos;
    lastpos = start;
  }
  
  public int nextToken()
  {
    int t = lexer.nextToken();
    if (addToken())
    {
      int end = lexer.getPosition();
      int beg = lexer.getTokenBegin();
      tokens.add(new Token(t, beg, end, lexer.getToken()));
      // Example: lastpos 0, token 3..7; off 3 gives BEFORE, 1 gives BETWEEN, 7 gives AFTER and 5
      // gives IN.
      if (off == beg)
        setLocation(BEFORE);
      else if (off < beg && off >= lastpos)
        setLocation(BETWEEN);
      else if (off == end)
        setLocation(AFTER);
      else
      if (off > beg && off < end)
        setLocation(IN);
      lastpos = end + 1;
    }
    return t;
  }
  
  /**
   * Returns false once the caret is located, freezing the list; cur wraps to 0 after NTOKENS.
   */
  private boolean addToken()
  {
    if (location != UNKNOWN)
      return false;
    if (++cur == NTOKENS)
      cur = 0;
    if (cur == first)
      ++first;
    if (first == NTOKENS || first < 0)
      first = 0;
    return true;
  }
  
  /**
   * Unlike prevBeg, these read the lexer's current token, which may come after the last recorded
   * one.
   */
  public int getBeg() { return abs + lexer.getTokenBegin(); }
  public int getEnd() { return abs + lexer.getTokenEnd(); }
  public String getToken() { return lexer.getToken(); }
  public int prevType(int i) { return getRelToken(i).typ; }
  public int prevBeg(int i) { Token t = getRelToken(i); return abs + t.beg; }
  public int prevEnd(int i) { Token t = getRelToken(i); return abs + t.end; }
  public String prevToken(int i) { return getRelToken(i).tok;}
  
  public boolean haveTokens()
  {
    if (tokens.size() > 0)
      return true;
    else
      return false;
  }
  
  public boolean haveToken(int index)
  {
    // Index 0 is the last recorded token, -1 the one before it, and so on.
    int last = tokens.size() - 1 + index;
    if (last < 0 || last >= tokens.size())
      return false;
    else
      return true;
  }
  
  private Token getRelToken(int i)
  {
    int last = tokens.size() - 1 + i;
    return (Token)tokens.get(last);
  }
  

  private static class Token
  {
    int typ, beg, end;
    String tok;

    public Token(int t, int b, int e, String s)
    {
      typ = t;
      beg = b;
      end = e;
      tok = s;
    }
  }

  public int getLocation()
  {
    return location;
  }

  private void setLocation(int location)
  {
    this.location = location;
  }
}
