package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.util.Local;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xml.parsers.Lexer;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.template.IVariable;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Point;

public class XMLContentAssistProcessor implements IContentAssistProcessor
{
  public static final int TAG = 0;
  public static final int TPJ = 1;
  public static final int TDT = 2;
  public static final int ATT = 3;
  public static final int ATX = 4;
  public static final int ATJ = 5;
  public static final int VAL = 6;
  public static final int VAX = 7;
  public static final int VAJ = 8;
  public static final int TXT = 9;
  public static final int TDX = 10;
  public static final int ENT = 11;
  public static final int PNT = 12;
  public static final int MOD = 13;
  public static final int NOT = 14;
  public static final int NOQ = 15;
  public static final int VAE = 16;
  public static final int END = 17;
  public static final int ELM = 18;
  public static final int PCD = 19;
  public static final int CDT = 20;
  public static final int TAU = 21;
  
  private char[] fInfoChars;
  private char[] fProposalChars;
  private static final String[] NONE = new String[0];
  private static final String CURSOR = "${cursor}";
  protected IContextInformationValidator fValidator = new Validator();
  
  
  public XMLContentAssistProcessor(char[] proposalChars, char[] infoChars)
  {
    fProposalChars = proposalChars;
    fInfoChars = infoChars;
  }
  
  public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
  {
    fError = null;
    fViewer = viewer;
    fTokens = null;
    fEditor = (XMLEditor)XMLEditor.getEditorForDocument(fViewer.getDocument());
    fTree = fEditor.getXMLTree();
        
    try
    {
      Point selectedRange = fViewer.getSelectedRange();
      int selectStart = selectedRange.x;
      int selectEnd = selectStart + selectedRange.y;
      if (offset != selectStart)
      {
        selectStart = selectEnd = offset;
      }
      fBeg = selectStart;
      fEnd = selectEnd;
      return computeCompletionProposals();
    }
    finally
    {
      fViewer = null;
      fTokens = null;
      fEditor = null;
      fTree = null;
    }
  }

  public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
  {
    IContextInformation[] result = new IContextInformation[0];

    for (int i = 0; i < result.length; i++)
    {
      result[i] = new ContextInformation(
        Local.format(
          "CompletionProcessor.ContextInfo.display.pattern", 
          new Integer(i),
          new Integer(offset)),
        Local.format(
          "CompletionProcessor.ContextInfo.value.pattern", 
          new Integer(i),
          new Integer(offset - 5),
          new Integer(offset + 5)));
    }
    return result;
  }
  
  public char[] getCompletionProposalAutoActivationCharacters()
  {
    return fProposalChars;
  }
  
  private boolean isAutoChar(char ch)
  {
    for (int i = 0, n = fProposalChars.length; i < n; i++)  
      if (ch == fProposalChars[i])
        return true;
    return false;
  }
  
  public char[] getContextInformationAutoActivationCharacters()
  {
    return fInfoChars;
  }
  
  public IContextInformationValidator getContextInformationValidator()
  {
    return fValidator;
  }

  public String getErrorMessage()
  {
    return fError;
  }

  private int computeContext()
  {
    IDocument document = fViewer.getDocument();
    if (fBeg == 0 && document.getLength() == 0)
      return TXT;
    
    String c = "\u0000" + "0";
    try
    {
      if (fBeg > 0)
        c = document.get(fBeg - 1, 1);
    }
    catch (BadLocationException e)
    {
      XMLPlugin.log(e);
    }
    char ch = c.charAt(0);
    
    boolean autoChar = isAutoChar(ch);
    int context;
    switch (ch)
    { 
    case '\u0000':
    case '0':
    case '\t': 
    case '\n': 
    case '\r':
    case ' ':
    {
      context = computeContext(document, autoChar, ch);
      break;
    }
    case '<':
      context = inDTD() ? TDT : TAG;
      break;
    case '&':
      context = ENT;
      break;
    case '%':
      context = PNT;
      break;
    default:
      context = computeContext(document, autoChar, ch);
      break;
    }
    return context;
  }
  
  private boolean inDTD()
  {
    if (fEditor.getEditorKind() == 1)
      return true;
    XMLNode doctype = fEditor.getXMLTree().getDoctype();
    if (doctype != null &&
      doctype.getType() == "com.ralnonor.xmldoctypestart")
    {
      XMLNode next = doctype.getNextSibling();
      if (fBeg >= doctype.getOffset() + doctype.getLength() && 
        (next == null || fBeg < next.getOffset()))
        return true;
    }
    return false;
  }

  private String get(int pos, int len)
  {
    IDocument document = fViewer.getDocument();
    if (pos < 0 || pos + len > document.getLength())
      return "";
    try
    {
      return document.get(pos, len);
    }
    catch (BadLocationException e)
    {
      XMLPlugin.log(e);
    }
    return "";
  }

  private String get(int pos)
  {
    return get(pos, 1);
  }

  private int computeContext(IDocument document, boolean autoChar, char cp)
  {
    try
    {
      XMLNode node = fPartition = fTree.findExactNode(fBeg);
      if (node.getOffset() == fBeg)
      {
        
        if (cp == ' ')
          return sayNo(true);
        
        if (fBeg > 0 && node.getType() != "com.ralnonor.xmltext")
        {
          XMLNode first = node;
          node = fPartition = fTree.findExactNode(fBeg - 1);
          if (node.getType() == "com.ralnonor.xmlstarttag" &&
            first.getType() == "com.ralnonor.xmlendtag" &&
            node.getQName().equals(first.getQName()))
          {
            fPartition = first;
            return VAE;
          }
        }
      }

      int type = XMLConstants.getIntType(node.getType());
      switch (type)
      {
      case 0:
      case 8:
      case 9:
        return sayNo(autoChar);
      case 5:
        return CDT;
      default:
        int offset = node.getOffset();
        int length = node.getLength();
        if (offset == fBeg && type != 11)
          return sayNo(autoChar);
        char[] todo = document.get(offset, length).toCharArray();
        int pos = fBeg - offset;
        switch (type)
        {
        case 1:
        case 12:
        case 13:
          return parseEntityDecl(todo, offset, length, pos, autoChar);
        case 2:
        case 3:
          return parseElement(todo, offset, length, pos, autoChar);
        case 4:
          return parseEndTag(todo, offset, length, pos, autoChar);
        case 6:
          return parseXmlDecl(todo, offset, length, pos, autoChar);
        case 7:
          return parseDoctype(todo, offset, length, pos, autoChar);
        case 10:
          return parseJspDecl(todo, offset, length, pos, autoChar);
        case 11:
          return parseText(todo, offset, length, pos, autoChar);
        case 14:
          return parseElementDecl(todo, offset, length, pos, autoChar);
        case 15:
          return parseAttlist(todo, offset, length, pos, autoChar);
        case 16:
          return parseInclude(node, autoChar);
        default:
        }
      }
    }
    catch (BadLocationException e)
    {
      XMLPlugin.log(e);
    }
    return sayNo(autoChar);
  }

  
  private int parseInclude(XMLNode node, boolean autoChar)
  {
    node = node.getParent();
    if (node == null || inDTD())
    {
      return sayNo(autoChar);
    }
    return TAU; 
  }
  
  private boolean elementContents(ITypedRegion r)
  {
    XMLNode s = ((XMLNode)r).getParent();
    if (s != null && s.getType() == "com.ralnonor.xmlstarttag")
    {
      return true;
    }
    return false;
  }
  
  private boolean noData(XMLNode node)
  {
    for (XMLNode s = node.getFirstChild(); s != null; s = s.getNextSibling())
    {
      String type = s.getType();
      if (!isWhitespace(s) && 
        type != "com.ralnonor.xmlpi" &&
        type != "com.ralnonor.xmlcomment" &&
        type != "com.ralnonor.xmlendtag")
      {
        return false;
      }
    }
    return true;
  }

  private boolean isWhitespace(XMLNode node)
  {
    if (node.getType() == "com.ralnonor.xmltext" && 
      XMLCharacter.isWhitespace(node.getContents()))
    {
      return true;
    }
    return false;
  }
  
  private int parseText(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    int i = 0;
    while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
      ++i;    
    if (i == offset)
      return inDTD() ? TDX : elementContents(fPartition) ? VAE : TXT;
    return sayNo(autoChar);
  }
  
  private int parseEntityDecl(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    int i = "<!ENTITY".length();
    if (end < i)
      return TAU;
    while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
      ++i;
    if (i == end || i == offset)
      return sayNo(autoChar);
    if (todo[i] == '%')
    {
      ++i;
      while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
        ++i;
      if (i == end || i == offset)
        return sayNo(autoChar);
    }
    while (i < end && i < offset && XMLCharacter.isIDPart(todo[i]))
      ++i;
    if (i == end || i == offset)
      return sayNo(autoChar);
    while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
      ++i;
    if (i < end && (todo[i] == '\'' || todo[i] == '"'))
    {
      char delim = todo[i++];
      int startu = i;
      while (i < end && todo[i] != delim)
        ++i;
      if (i == end || i < offset)
        return sayNo(autoChar);
      for (int j = offset - 1; j >= startu; --j)
      {
        char ch = todo[j];
        if (ch == '%')
          return PNT;
        if (ch == '&')
          return ENT;
        if (!XMLCharacter.isIDPart(ch))
          break;
      }
    }
    return sayNo(autoChar);
  }
  
  private int parseElementDecl(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    int i = "<!ELEMENT".length();

    if (end < i)
      return TAU;
    while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
      ++i;
    if (i == end || i == offset)
      return sayNo(autoChar);
    while (i < end && i < offset && XMLCharacter.isIDPart(todo[i]))
      ++i;
    if (i == end || i == offset)
      return sayNo(autoChar);
    while (i < end && i < offset && XMLCharacter.isWhitespace(todo[i]))
      ++i;
    
    if (i == offset)
      return MOD;
    
    if (i == end)
      return sayNo(autoChar);
    
    if (todo[i] == '(')
    { 
      int j = offset;
      while (j > 0 && XMLCharacter.isWhitespace(todo[j-1]))
        --j;
      if (todo[--j] == '(' && j == i)
        return PCD;
      if (todo[j] == '(' || todo[j] == '|' || todo[j] == ',')
        return ELM;
    }
    return sayNo(autoChar);
  }
  
  // Requests triggered by an auto-activation character fail without an error message.
  private int sayNo(boolean autoChar)
  {
    return autoChar ? NOQ : NOT;
  }
  
  private int parseEndTag(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    int type = NOQ;
    if (autoChar)
    {
      if (offset == 2 && todo[0] == '<')
        type = END;
    }
    else
    {
      int i = offset;
      while (--i > 1 && XMLCharacter.isIDPart(todo[i]))
        { }
      if (i == 1 && todo[i] == '/' && todo[i-1] == '<')
      {
        fStart = beg + 2;
        type = END;
      }
    }
    return type;
  }
  
  private int parseXmlDecl(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    fTokens = new TokenCache(fLexer, todo, 0, end, offset, beg);
    fAttrSet = collectAttributes(todo, beg, end, offset, fTokens);
    int loc = fTokens.getLocation();
    if (loc == 0 && fTokens.prevType(0) == 64)
      return VAX;
    if (loc == 3 || loc == 2)
    {
      if (fAttrSet.contains(XMLVERSION) && 
        fAttrSet.contains(XMLENCODING) &&
        fAttrSet.contains(XMLSTANDALONE))
        {
          return sayNo(autoChar);
        }
      return ATX;
    }
    return sayNo(autoChar);
  }
  

  private int parseElement(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    fTokens = new TokenCache(fLexer, todo, 0, end, offset, beg);
    fAttrSet = collectAttributes(todo, beg, end, offset, fTokens);
    int loc = fTokens.getLocation();
    int kind = fTokens.prevType(0);

    
    if ((loc == 0 || loc == 1) && kind == 32)
    {
      if (fTokens.prevType(-1) == 4)
        return TAG;
      return ATT;
    } 
    if (loc == 0 && kind == 64)
      return VAL;
    if (loc == 3 || loc == 2)
    {
      kind = fTokens.prevType(-1);
      if (kind == 64 || kind == 32 && fTokens.prevType(-2) == 4)
        return ATT;
    }
    return sayNo(autoChar);
  }
  
  private boolean isCompletion()
  {
    if (fTokens == null)
      return false;
    int loc = fTokens.getLocation();
    int kind = fTokens.prevType(0);
    if ((loc == 0 || loc == 1) && kind == 32)
      return true;
    return false;
  }

  private int computeStart(int fallback)
  {
    if (fTokens != null)
    {
      int loc = fTokens.getLocation();
      int kind = fTokens.prevType(0);
      if ((loc == 0 || loc == 1) && kind == 32) 
      {
        return fTokens.prevBeg(0);
      }
    }
    XMLNode s = currentTag();
    if (s != null && s.getType() != "com.ralnonor.xmlcomment" && 
      fBeg > s.getOffset())
    {
      String text = s.getContents();
      for (int i = fBeg - s.getOffset() - 1; i >= 0; --i)
        if (!XMLCharacter.isIDPart(text.charAt(i)))
          return s.getOffset() + i + 1;
      return fallback;
    }
    return fallback;
  }

  private int computeEnd(int fallback)
  {
    if (fTokens != null)
    {
      int loc = fTokens.getLocation();
      int kind = fTokens.prevType(0);
      if ((loc == 0 || loc == 1) && kind == 32) 
      {
        return fTokens.prevEnd(0);
      }
    }
    return fallback;
  }

  private int parseJspDecl(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    fTokens = new TokenCache(fLexer, todo, 0, end, offset, beg);
    fAttrSet = collectAttributes(todo, beg, end, offset, fTokens);
    int loc = fTokens.getLocation();
    if (loc == 0 && fTokens.prevType(0) == 64 &&
      offset == fTokens.prevBeg(0) + 1)
    {
      return VAJ;
    }
    if (loc == 3 || loc == 2)
    {
      if (!fAttrSet.isEmpty() && !fTokens.prevToken(-1).equals("%@"))
      {
        return ATJ;
      }
      return TPJ;
    }
    return sayNo(autoChar);
  }
  
  private int parseDoctype(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    return sayNo(autoChar);
  }
  
  private int parseAttlist(char[] todo, int beg, int end, int offset, boolean autoChar)
  {
    return sayNo(autoChar);
  }
  
  private HashSet collectAttributes(
    char[] todo, 
    int beg, 
    int end, 
    int offset, 
    TokenCache tc)
  {
    try
    {
      HashSet set = new HashSet();
      if (tc.nextToken() != 4)
        return set;
      int token;
      if ((token = tc.nextToken()) != 32 &&
          (token != 16 ||
          tc.nextToken() != 32 || !tc.getToken().equals("xml")))
        return set;
      token = tc.nextToken();
      while (token == 32)
      {
        do {
          set.add(tc.getToken());
        } while ((token = tc.nextToken()) == 32);
        while (token == 8388608)
          token = tc.nextToken();
        while (token == 64)
          token = tc.nextToken();
      }
      return set;
    }
    finally
    {
      fLexer.popAllBuffers();
    }
  }

  private String noProposals()
  {
    return Local.getString("completion_No_proposals_available_1");
  }
  
  private String[] computeReplacements(int type, String[] proposals)
  {
    String[] replacements = new String[proposals.length];
    switch (type)
    {
    case TAG:
    case TDT:
    case TDX:
      computeTagReplacements(proposals, replacements);
      break;
    case ATT:
    case ATX:
      computeAttReplacements(proposals, replacements);
      break;
    case VAL:
    case VAX:
    case VAJ:
      computeValueReplacements(proposals, replacements);
      break;
    case TXT:
      computeTextReplacements(proposals, replacements);
      break;
    case ENT:
    case PNT:
      computeEntityReplacements(proposals, replacements);
      break;
    case MOD:
      computeModelReplacements(proposals, replacements);
      break;
    case VAE:
      computeElementValueReplacements(proposals, replacements);
      break;
    case END:
      computeEndTagReplacements(proposals, replacements);
      break;
    case TAU:
      computeTauReplacements(proposals, replacements);
      break;
    default:
      System.arraycopy(proposals, 0, replacements, 0, proposals.length);
      break;
    }
    return replacements;
  }
  
  // Each proposal has the form "display|replacement".
  private void computeTauReplacements(String[] proposals, String replacements[])
  {
    for (int i = 0; i < proposals.length; ++i)
    {
      String name = proposals[i];
      int bar = name.indexOf('|');
      replacements[i] = name.substring(bar + 1);
      proposals[i] = name.substring(0, bar);
    }
  }
  
  private void computeElementValueReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < proposals.length; ++i)
    {
      String name = proposals[i];
      if (name.charAt(0) == '<')
        computeTagReplacements(proposals, replacements, i);
      else
        replacements[i] = name + CURSOR;
    }
  }

  private void computeModelReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < replacements.length; ++i)
      replacements[i] = (String)fModelReplacements.get(proposals[i]);
  }
  
  private void computeEndTagReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < replacements.length; ++i)
      replacements[i] = proposals[i] + ">" + CURSOR;
  }

  private void computeValueReplacements(String[] proposals, String[] replacements)
  {
    char q = '\"';
    if (fStart > 0)
    {
      IDocument document = fViewer.getDocument();
      try {
        String prev = document.get(fStart - 1, 1);
        if (prev.charAt(0) == '\'')
          q = '\'';
      } catch (BadLocationException e) {
        XMLPlugin.log(e);
      }
    }
    computeTrailingReplacements(proposals, replacements, q);
  }

  private void computeTrailingReplacements(String[] proposals, String[] replacements, char pad)
  {  
    IDocument document = fViewer.getDocument();
    if (fEnd < document.getLength())
    {
      try {
        String next = document.get(fEnd, 1);
        if (next.charAt(0) == pad)
          fEnd++;
      } catch (BadLocationException e) {
        XMLPlugin.log(e);
      }
    }
    for (int i = 0; i < proposals.length; ++i)
    {
      String name = proposals[i];
      replacements[i] = name + pad;
    }
  }

  private void computeEntityReplacements(String[] proposals, String[] replacements)
  {
    computeTrailingReplacements(proposals, replacements, ';');
  }

  private void computeAttReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < proposals.length; ++i)
    {
      String name = proposals[i];
      replacements[i] = name + "=\"" + CURSOR + "\"";
    }
  }

  private void computeTagReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < proposals.length; ++i)
      computeTagReplacements(proposals, replacements, i);
  }
  
  private void computeTagReplacements(String[] proposals, String[] replacements, int i)
  {
    String name = proposals[i];
    
    String replca = (String)fTagReplacements.get(name);
    if (replca == null)
    {
      int len = name.length();
      int slen = name.length();
      for (int j = 1; j < slen; ++j)
      {
        char ch = name.charAt(j);
        if (ch == ' ' || ch == '/' || ch == '>' || ch == '$' || ch == ',')
        {
          len = j;
          break;
        }
      }
      String tagName = name;
      name = name.substring(name.charAt(0) == '<' ? 1 : 0, len);
      boolean isEndTag = tagName.charAt(0) == '/' ||
        (tagName.charAt(0) == '<' && tagName.charAt(1) == '/');
      boolean hasCursor = tagName.indexOf(CURSOR) >= 0;
      boolean explicitStart = tagName.endsWith(">");
      boolean explicitEnd = tagName.endsWith("/");
      boolean isEmpty = explicitEnd || 
        (explicitStart && tagName.charAt(tagName.length() - 2) == '/');
      boolean isChoice = tagName.endsWith(",") ||
        (explicitStart && tagName.charAt(tagName.length() - 2) == ',');
      replca = tagName.substring(0,
        tagName.length() - (explicitStart ? 1 : 0)
                         - (isEmpty ? 1 : 0)
                         - (isChoice ? 1 : 0));
      if (!isEndTag)
      {
        if (isEmpty)
        {
          if (hasCursor)
            replca += "/>";
          else if (!explicitStart)
            replca += CURSOR + "/>";
          else
            replca += "/>" + CURSOR;
        }
        else
        {
          String local = name.charAt(0) == '<' ? name.substring(1) : name;
          String endTag = "</" + local + ">" + (isChoice ? "," : "");
          if (hasCursor)
            replca += ">" + endTag;
          else if (!explicitStart)
            replca += CURSOR + ">" + endTag;
          else
            replca += ">" + CURSOR + endTag;
        }
      }
    }
    proposals[i] = name;
    replacements[i] = replca;
  }
 
  private void computeTextReplacements(String[] proposals, String[] replacements)
  {
    for (int i = 0; i < proposals.length; ++i)
    {
      if (proposals[i].charAt(0) == '<')
        computeTagReplacements(proposals, replacements, i);
      else
        replacements[i] = proposals[i];
    }
  }
  
  private String[] computeProposals(int type)
  {    
    String[] proposals = NONE;
    switch (type)
    {
    case TAG:
      proposals = computeNodeProposals("");
      break;
    case TPJ:
      proposals = fTpjProposals;
      break;
    case TDT:
      proposals = computeDTDTagProposals("");
      break;
    case ATT:
      proposals = computeAttrProposals();
      break;
    case ATX:
      proposals = computeXmlProposals();
      break;
    case VAL:
    case VAJ:
      proposals = computeValueProposals();
      break;
    case VAX:
      proposals = computeXmlValueProposals();
      break;
    case TXT:
      proposals = computeNodeProposals("<");
      break;
    case TDX:
      proposals = computeDTDTagProposals("<");
      break;
    case ENT:
      proposals = computeEntityProposals();
      break;
    case PNT:
      proposals = computeParameterEntityProposals();
      break;
    case MOD:
      proposals = computeModelProposals();
      break;
    case END:
      proposals = computeEndTagProposals();
      break;
    case VAE:
      proposals = computeElementValueProposals();
      break;
    case NOQ:
    case NOT:
      break;
    case ELM:
    case PCD:
      proposals = computePCDataOrElementProposals(type == PCD);
      break;
    case CDT:
      proposals = computeCDataProposals();
      break;
    case TAU:
      proposals = computeTauProposals();
      break;
    default:
    }
    return proposals;
  }
  
  private String[] computeTauProposals()
  {
    LinkedList list = new LinkedList();
    XMLNode s = currentTag();
    String text = s.getContents();
    fStart = s.getOffset();
    int off = fBeg - s.getOffset();
    if (off > 0)
    {
      text = text.substring(0, off);
      add(list, text, "<!--", "<!--" + CURSOR + "-->");
      if (fEditor.getEditorKind() == 1)
      {
        add(list, text, "<![", "<![" + CURSOR + "[ ]]>");
        add(list, text, "<!ELEMENT", "<!ELEMENT " + CURSOR + ">");
        add(list, text, "<!ATTLIST", "<!ATTLIST " + CURSOR + ">");
        add(list, text, "<!ENTITY", "<!ENTITY " + CURSOR + ">");
        add(list, text, "<!ENTITY %", "<!ENTITY % " + CURSOR + ">");
        add(list, text, "<!NOTATION", "<!NOTATION " + CURSOR + ">");
      }
      else
      {
        if (inDTD())
        {
          add(list, text, "<!ELEMENT", "<!ELEMENT " + CURSOR + ">");
          add(list, text, "<!ATTLIST", "<!ATTLIST " + CURSOR + ">");
          add(list, text, "<!ENTITY", "<!ENTITY " + CURSOR + ">");
          add(list, text, "<!ENTITY %", "<!ENTITY % " + CURSOR + ">");
          add(list, text, "<!NOTATION", "<!NOTATION " + CURSOR + ">");
        }
        else 
        {
          add(list, text, "<![CDATA[", "<![CDATA[" + CURSOR + "]]>");
        }
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }
  
  private void add(LinkedList list, String text, String cand, String repl)
  {
    int o = text.length();
    if (cand.length() > o && cand.substring(0, o).equalsIgnoreCase(text))
      list.add(cand.substring(o) + "|" + repl);
  }
  
  private String[] computeCDataProposals()
  {
    String[] proposals = NONE;
    XMLNode s = currentTag();
    if (s.getType() == "com.ralnonor.xmlcdata")
    {
      if (!"]]>".equals(get(s.getOffset() + s.getLength() - 3, 3)))
      {
        proposals = new String[] { "]]>" };
      }
    }
    return proposals;
  }
  
  private String[] computePCDataOrElementProposals(boolean cand)
  {
    LinkedList list = new LinkedList();
    IWalker walker = fEditor.getWalker();
    walker.setRootContext();
    String[] elems = walker.getElements();
    for (int i = 1; i < elems.length; i += 2)
    {
      list.add(elems[i]);
    }
    if (cand)
      list.add("#PCDATA");
    return (String[])list.toArray(new String[list.size()]);
  }

  private String[] computeElementValueProposals()
  {
    String[] proposals = NONE;
    XMLNode end = fPartition;
    XMLNode root = fTree.getRoot();
    IWalker walker = ContentAssistUtil.findNode(fEditor, root, end);
    if (walker != null)
    {
      proposals = walker.getElements();
      if (proposals.length == 0 && noData(end.getParent()))
      {
        proposals = walker.getTextValues();
      }
      else
      {
        LinkedList list = new LinkedList();
        getAllowedInContext(list, end, walker, "<");
        proposals = array(list);
      }
      proposals = addGenericProposals(proposals);
      proposals = addCData(proposals, end, walker);
    }
    return proposals;
  }
  
  private String[] addCData(String[] proposals, XMLNode end, IWalker walker)
  {
    if (!walker.canContainText())
      return proposals;
    return addProposal(proposals, "<![CDATA[");
  }

  private String[] addGenericProposals(String[] proposals)
  {
    String[] tmp = new String[proposals.length + 2];
    System.arraycopy(proposals, 0, tmp, 0, proposals.length);
    tmp[tmp.length - 2] = "<!--";
    tmp[tmp.length - 1] = "<?";
    return tmp;
  }
  
  private String[] addProposal(String[] proposals, String prop)
  {
    String[] tmp = new String[proposals.length + 1];
    System.arraycopy(proposals, 0, tmp, 0, proposals.length);
    tmp[tmp.length - 1] = prop;
    return tmp;
  }
  
  private String[] computeModelProposals()
  {
    String[] proposals = new String[4];
    proposals[0] = "ANY";
    proposals[1] = "EMPTY";
    proposals[2] = "(#PCDATA)";
    proposals[3] = "(#PCDATA|" + ")*";
    return proposals;
  }

  private String[] computeDTDTagProposals(String prefix)
  {
    String[] proposals = new String[7];
    proposals[0] = prefix + "!ELEMENT";
    proposals[1] = prefix + "!ATTLIST";
    proposals[2] = prefix + "!ENTITY";
    proposals[3] = prefix + "!ENTITY %";
    proposals[4] = prefix + "!NOTATION";
    proposals[5] = prefix + "!--";
    proposals[6] = prefix + "?";
    return proposals;
  }

  private String[] computeEndTagProposals()
  {
    String[] proposals = NONE;
    XMLNode t = fTree.findNode(fBeg);
    if (t != null && t.getType() == "com.ralnonor.xmlendtag")
    {
      XMLNode p = t.parent;
      if (p != null)
      {
        String qn = p.getQName();
        XMLNode n = p.lastChild;
        if (n == null || n == t || 
          n.getType() != "com.ralnonor.xmlendtag" || !n.getQName().equals(qn))
          proposals = new String[] { qn };
      }
    }
    return proposals; 
  }

  private String[] computeTagProposals()
  {
    LinkedList list = new LinkedList();
    XMLNode root = fTree.getRoot();
    XMLNode doctype = fTree.getDoctype();
    if (fBeg == 0 && fTree.getXMLDecl() == null)
      return addXmlProposals(list, doctype == null, root == null);
    if (root != null && fBeg >= root.getOffset())
      return computeSchemaTagProposals(list, root, fTree.findExactNode(fBeg == 0 ? 0 : fBeg - 1));
    return addDoctypeProposals(list, doctype == null, root == null);
  }

  private String[] computeSchemaTagProposals(LinkedList list, XMLNode root, XMLNode node)
  {
    list.add("!--");
    list.add("?");
    IWalker walker = findParentContext(root, node);
    if (walker != null)
    {
      walker.skipAttributes();
      getAllowedInContext(list, node, walker, "");
    }
    return array(list);
  }
  
  private static HashMap fWellKnownPrefix = new HashMap();
  
  static
  {
    fWellKnownPrefix.put("http://relaxng.org/ns/structure/1.0", "rng");
    fWellKnownPrefix.put("http://relaxng.org/ns/annotation/1.0", "doc");
    fWellKnownPrefix.put("http://www.w3.org/XML/1998/namespace", "xml");
    fWellKnownPrefix.put("http://www.w3.org/2001/XMLSchema-datatypes", "xsd");
    fWellKnownPrefix.put("http://www.w3.org/2001/XMLSchema", "xs");
    fWellKnownPrefix.put("http://www.w3.org/2001/XMLSchema-instance", "xsi");
  }
  
  private HashSet fAttrSet;
  
  private String inventPrefix(IWalker walker, XMLNode parent, String uri, HashMap invented)
  {
    Collection already = invented == null ? 
      new LinkedList() : (Collection)invented.values();
    String ns = walker.getDefaultPrefix(uri);
    if (ns == null || already.contains(ns)) 
    {
      ns = wellKnownPrefix(uri); 
    }
    if (ns == null || already.contains(ns))
    {
      if (parent != null)
      {
        String nso;
        String prefix = null;
        int i = 1;
        prefix = "ns";
        while (already.contains(prefix) ||
            (nso = parent.getNamespace(prefix)) != "" &&
            !uri.equals(nso))
        {
          prefix = "ns" + i++;
        }
        ns = prefix;
      }
      else if (ns == null)
      {
        String prefix = null;
        int i = 1;
        prefix = "ns";
        while (already.contains(prefix))
          prefix = "ns" + i++;
        ns = prefix;
      }
    }
    return ns;
  }

  private String wellKnownPrefix(String uri)
  {
    return (String)fWellKnownPrefix.get(uri);
  }

  private String[] addDoctypeProposals(LinkedList list, boolean noDoctype, boolean noRoot)
  {
    if (noDoctype)
      list.add("!DOCTYPE");
    if (noRoot)
      addRootProposals(list);
    list.add("!--");
    return array(list);
  }

  private String[] array(Collection collection)
  {
    return (String[])collection.toArray(new String[collection.size()]);
  }

  private String[] addXmlProposals(LinkedList list, boolean noDoctype, boolean noRoot)
  {
    list.add("?xml");
    return addDoctypeProposals(list, noDoctype, noRoot);
  }

  private String[] addRootProposals(LinkedList list)
  {
    IWalker walker = fEditor.getWalker();
    walker.setRootContext();
    getAllowedInContext(list, null, walker, "");
    return array(list);
  }

  private ICompletionProposal[] computeCompletionProposals()
  {    
    char[] pcs = new char[1];
    String[] old = NONE;
    String[] proposals = NONE;
        
    fStart = fBeg;
    
    int type = computeContext();
    switch (type)
    {
    case TAG:
    case END:
    case TAU:
      pcs = XMLCompletionProposal.TAG_TRIGGER; 
      break;
    case TPJ:
    case ATT:
    case ATX:
    case ATJ:
    case TXT:
      pcs = XMLCompletionProposal.ATT_TRIGGER;
      break;
    case TDT:
    case TDX:
    case MOD:
      pcs = XMLCompletionProposal.TDT_TRIGGER;
      break;
    case VAL:
    case VAX:
    case VAJ:
    case VAE:
    case CDT:
      pcs = XMLCompletionProposal.VAL_TRIGGER;
      break;
    case ENT:
    case PNT:
      pcs = XMLCompletionProposal.ENT_TRIGGER;
      break;
    case NOT:
      fError = noProposals();
      return new ICompletionProposal[0];
    default:
      return new ICompletionProposal[0];
    case ELM:
    case PCD:
      pcs = XMLCompletionProposal.TDT_TRIGGER;
      break;
    }
    
    fStart = computeStart(fStart);
    
    
    String[] choices = computeProposals(type);
    String[] replacements = computeReplacements(type, choices);
      
    IVariable[] variables = XMLCompletionProposal.BUILTINVARIABLES;

    if (fStart < fBeg && type != TAU)
    { 
      LinkedList prop = new LinkedList();
      LinkedList repll = new LinkedList();
      String match = "";
      try
      {
        match = fViewer.getDocument().get(fStart, fBeg - fStart);
      }
      catch (BadLocationException e)
      {
        XMLPlugin.log(e);
      }
      int loo = match.length();
      
      
      
      for (int i = 0; i < choices.length; ++i)
      {
        if (choices[i].length() >= loo && 
          choices[i].substring(0, loo).equalsIgnoreCase(match))
        {
          prop.add(choices[i]);
          repll.add(replacements[i]);
        }
      }
      if (prop.size() == 0)
      {
        fError = noProposals();
        return new ICompletionProposal[0];
      }
      choices = (String[])prop.toArray(new String[prop.size()]);
      replacements = (String[])repll.toArray(new String[repll.size()]);
    }
    
    
    int count = (choices == null ? 0 : choices.length);
    ICompletionProposal[] result = new ICompletionProposal[count];
    
    if (count > 0)
      fEditor.setWatchPos(fEnd);
    for (int i = 0; i < count; i++)
    {
      result[i] = new XMLCompletionProposal(
        choices[i], 
        replacements[i], 
        fStart, 
        pcs, 
        variables);           
    }

    Arrays.sort(
      result, 
      new Comparator() 
      {
        public int compare(Object o1, Object o2)
        {
          ICompletionProposal p1 = (ICompletionProposal)o1;
          ICompletionProposal p2 = (ICompletionProposal)o2;
          String s1 = p1.getDisplayString();
          String s2 = p2.getDisplayString();
          char c1 = s1.length() > 0 ? s1.charAt(0) : 0;
          char c2 = s2.length() > 0 ? s2.charAt(0) : 0;
          boolean isC1Word = XMLCharacter.isIDPart(c1);
          boolean isC2Word = XMLCharacter.isIDPart(c2);
          if (isC1Word && !isC2Word)
            return -1;
          if (!isC1Word && isC2Word)
            return 1;
          else
            return s1.compareToIgnoreCase(s2);
        }
      });
          
    return result;
  }
  
  private String[] computeNodeProposals(String prefix)
  {
    IWalker walker = fEditor.getWalker();
    walker.setRootContext();
    
    XMLTree tree = fEditor.getXMLTree();
    XMLNode xmldecl = tree.getXMLDecl();
    XMLNode doctype = tree.getDoctype();
    XMLNode root = tree.getRoot();
    
    LinkedList list = new LinkedList();
    list.add(prefix + "!--");
    list.add(prefix + "?");
    XMLNode s = currentTag();
    XMLNode parent;
    if (s == null || (parent = s.getParent()) == null ||
      root == null)
    {
      if (xmldecl == null && fBeg == 0)
        list.add(prefix + "?xml");
      if (doctype == null && (root == null ||
        fBeg <= root.getOffset()))
      {
        list.add(prefix + "!DOCTYPE");
      }
      if (root == null && 
        (xmldecl == null || fBeg > xmldecl.getOffset() + xmldecl.getLength()) &&
        (doctype == null || fBeg > doctype.getOffset() + doctype.getLength()))
      {
        if (doctype != null)
        {
          String rootName = getRootNameFromDoctype(doctype);
          if (rootName.length() > 0)
          {
            list.add(prefix + rootName + CURSOR + ">");
            return (String[])list.toArray(new String[list.size()]);
          }
        }
        return contextNodeProposals(walker, s, list, prefix);
      }
    }
    else
    {
      IWalker walker2;
      if ((walker2 = ContentAssistUtil.findNode(fEditor, root, s)) != null)
      {
        if (s.getNextSibling() == null)
          getEndTagProposal(parent, list, prefix);
        return contextNodeProposals(walker2, s, list, prefix);
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  private void getEndTagProposal(XMLNode parent, LinkedList list, String prefix)
  {
    String nsPrefix = Util.getPrefix(parent.getQName());
    String localname = parent.getLocalname();
    String nsend = nsPrefix.length() == 0 ? "" : nsPrefix + ":";
    list.add(prefix + "/" + nsend + localname + ">" + CURSOR);
  }
  
  private String[] computeValueProposals()
  {
    String[] proposals = NONE;
    XMLNode s = currentTag();
    if (s == null)
      return proposals;
    XMLNode root = fTree.getRoot();
    IWalker walker = ContentAssistUtil.findElement(fEditor, root, s);
    if (walker != null)
    {
      proposals = getAttrValueProposals(walker);
    }
    return proposals;
  }

  private String[] getAttrValueProposals(IWalker walker)
  {
    String[] proposals = NONE;
    if (fTokens.getLocation() == 0 && 
      fTokens.prevType(0) == 64 &&
      fTokens.prevType(-1) == 8388608 &&
      fTokens.prevType(-2) == 32)
    {
      String ntn = fTokens.prevToken(-2);
      String qName = ntn;
      String local = ntn;
      String ns = "";
      int colon = ntn.indexOf(':');
      if (colon > 0)
      {
        XMLNode node = fEditor.getXMLTree().findExactNode(fBeg);
        if (node.getType() == "com.ralnonor.xmlstarttag" ||
          node.getType() == "com.ralnonor.xmlemptytag")
        {
           String uri = node.getNamespace(ntn.substring(0, colon));
           if (uri != null && uri.length() > 0)
           {
             ns = uri;
             local = ntn.substring(colon + 1);
           }
        }
      }
      proposals = getAttrValueProposals(walker, qName, local, ns);
    }
    return proposals;
  }
  
  
  private String[] getAttrValueProposals(
                                            IWalker walker, 
                                            String qName, 
                                            String local, 
                                            String ns)
  {
    String[] attr = NONE;
    String[] proposals = walker.getAttributeValues(ns, local, qName); 
    if (proposals.length > 0)
    {
      attr = new String[proposals.length];
      for (int i = 0; i < proposals.length; ++i)
        attr[i] = proposals[i];
    }
    else
    {
      String[] types = walker.getAttributeTypes(ns, local, qName);
      int type = types.length;
    }
    walker.acceptAttributeSkipValue(ns, local, qName);
    return attr;
  }
  
  private String[] computeXmlProposals()
  {
    String[] proposals = NONE;
    XMLNode xmlndecl = fEditor.getXMLTree().getXMLDecl();
    if (xmlndecl != null)
    {
      boolean[] rip = new boolean[xmlattrs.length];
      Arrays.fill(rip, true);
      for (Iterator i = xmlndecl.getAttributeList().iterator(); 
        i.hasNext();) 
      {
        String attr = (String)i.next();
        for (int j = 0; j < xmlattrs.length; ++j)
          if (attr.equals(xmlattrs[j]))
            rip[j] = false;
      }
      LinkedList list = new LinkedList();
      for (int j = 0; j < rip.length; ++j)
      {
        if (rip[j])
          list.add(xmlattrs[j]);
      }
      return (String[])list.toArray(new String[list.size()]);
    }
    return proposals;
  }
  
  private String[] computeXmlValueProposals()
  {
    String[] proposals = NONE;
    String name = fTokens.prevToken(-2);
    for (int i = 0; i < xmlattrs.length; ++i)
    {
      if (xmlattrs[i].equals(name))
      {
        switch (i)
        {
        case IXMLVERSION:
          proposals = VXMLVERSION;
          break;
        case IXMLENCODING:
          proposals = Encoding.getStandardEncodings();
          break;
        case IXMLSTANDALONE:  
          proposals = VXMLSTANDALONE;
          break;
        }
        break;
      }
    }
    return proposals;
  }

  private String[] computeAttrProposals()
  {
    String[] proposals = NONE;

        
    XMLNode session = currentTag();
    if (session == null)
      return proposals;
    
    XMLNode root = fTree.getRoot();
    IWalker walker2 = ContentAssistUtil.findElement(fEditor, root, session);
    if (walker2 == null && fTopLevelElements)
    {
      IWalker walker = fEditor.getWalker();
      walker.setRootContext();
      if (walker.acceptElement(session.getNamespace(), session.getLocalname(), session.getQName()))
        walker2 = walker;
    }
    if (walker2 != null)
    {
      String[] attr = walker2.getAttributes();
      Map map = session.getAttributes();
      LinkedList list = new LinkedList();
      for (int i = 1; i < attr.length; i += 2)
        if (!map.containsKey(attr[i])) 
          list.add(attr[i]);
      proposals = (String[])list.toArray(new String[list.size()]);
    }
    return proposals;
  }
  
  private IWalker findParentContext(XMLNode root, XMLNode node)
  {
    boolean found = false;
    IWalker walker = fEditor.getWalker();
    walker.setRootContext();
    if (root == node)
      found = true;
    else if (walker.acceptElement(
      root.getNamespace(), root.getLocalname(), root.getQName()))
    {
      found = findParentContext(root, node, walker);
    }
    return found ? walker : null;
  }
  
  private boolean findParentContext(XMLNode parent, XMLNode node, IWalker walker)
  {
    boolean found = false;
    IWalkerContext wc = walker.getContext();
    walker.skipAttributes();
    XMLNode son = parent.firstChild;
    while (!found && son != null)
    {
      if (son == node)
        found = true;
      else 
      {
        String type = son.getType();
        if ((type == "com.ralnonor.xmlemptytag" ||
          type == "com.ralnonor.xmlstarttag") &&
          walker.acceptElement(son.getNamespace(), 
                               son.getLocalname(), 
                               son.getQName()))
        {
          found = findParentContext(son, node, walker);
          if (!found)
            walker.skipContents();
        }
      }
      son = son.nextSibling;
    }
    if (!found)
      walker.setContext(wc);
    return found;
  }
  
  private String[] contextTextProposals(IWalker walker)
  {
    return contextTextProposals(walker, new LinkedList());
  }
  
  private String[] contextTextProposals(IWalker walker, LinkedList list)
  {
    getAllowedInContext(list, null, walker, "<");
    String[] proposals = walker.getTextValues();
    for (int j = 0; j < proposals.length; ++j)
      list.add(proposals[j]);
    return (String[])list.toArray(new String[list.size()]);
  }

  private String[] contextNodeProposals(
    IWalker walker, 
    XMLNode s,
    LinkedList list, 
    String prefix
  )
  {
    getAllowedInContext(list, s, walker, prefix);
    
    String[] proposals;
    if (prefix.length() > 0)
    {
      proposals = walker.getTextValues();
      for (int j = 0; j < proposals.length; ++j)
        list.add(proposals[j]);
    }
    if (walker.canContainText())
      list.add("![CDATA["); 
    
    return (String[])list.toArray(new String[list.size()]);
  }
  
  private void getAllowedInContext(
    LinkedList list, XMLNode s, IWalker walker, String prefix)
  {
    String[] proposals = walker.getElements();
    IWalkerContext wc = walker.getContext();
    for (int i = 0; i < proposals.length; i += 2)
    {
      String ns = proposals[i];
      String qn = proposals[i + 1];
      String nse = "";
      String attrs = "";
      String fwd = "";
      HashMap invented = null;
      if (walker.acceptElement(ns, qn, qn))
      {
        if (walker.getAttributes().length > 0)
        {
          String[] reqs = walker.getRequiredAttributes();
          if (reqs.length > 0)
          {
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < reqs.length; j += 2)
            {
              String attrNs = reqs[j];
              String local = reqs[j + 1];
              String attrnse = "";
              if (attrNs.length() > 0)
              {
                String prefix2 = null;
                if (invented != null)
                  prefix2 = (String)invented.get(attrNs);
                if (prefix2 == null && s != null)
                  prefix2 = s.getPrefix(attrNs);
                if (prefix2 == null)
                {
                  prefix2 = inventPrefix(walker, s, attrNs, invented);
                  if (invented == null)
                    invented = new HashMap();
                  invented.put(attrNs, prefix2);
                }
                attrnse = prefix2 + ":";
              }
              buf.append(' ').append(attrnse).append(local).append("=\"");
              if (j == 0)
                buf.append(CURSOR);
              buf.append('\"');
            }
            if (invented != null)
            {
              for (Iterator itr = invented.keySet().iterator(); itr.hasNext(); )
              {
                String attrNs = (String)itr.next();
                String prefix2 = (String)invented.get(attrNs);
                buf.append(" xmlns").append(':').append(prefix2).append("=\"");
                buf.append(attrNs).append('\"');
              }
            }
            attrs = buf.toString();
          }
        }
        else
          fwd = ">";
        walker.skipAttributes();
        if (walker.isEmpty())
          nse = "/";
        else if (walker.isElementOnly())
          nse = ",";
      }
      else
      {
        Assert.isTrue(false, "Internal error: element " + qn + " not accepted"); 
      }
      String prefix2 = "";
      
      
      
      if (!walker.isDTD())
      {
        if ("".equals(ns))
        {
          if (s != null)
          {
            String defaultUri = s.getNamespace("");
            if (defaultUri != null && !"".equals(defaultUri))
              attrs += " xmlns=\"\"";
          }
        }
        else if (
          s != null && s.getParent() != null 
          && ns.equals(s.getParent().getNamespace()))
        {
          prefix2 = Util.getPrefix(s.getParent().getQName());
        }
        else if (s != null && s.getParent() == null)
        {
          if (!"".equals(ns))
            attrs += " xmlns=\"" + ns + '\"';
        }
        else if (
          (prefix2 = s == null ? null : s.getPrefix(ns)) == null 
        &&
          (prefix2 = invented == null ? null : (String)invented.get(ns)) == null)
        {
          prefix2 = inventPrefix(walker, s, ns, invented);
          attrs += " xmlns:" + prefix2 + "=\"" + ns + '\"';
        }
      }
      if (prefix2.length() == 0)
        list.add(prefix + qn + attrs + nse + fwd);
      else
        list.add(prefix + prefix2 + ':' + qn + attrs + nse + fwd);
      walker.setContext(wc);
    }
  }
  
  private XMLNode currentTag()
  {
    return fTree.findExactNode(fBeg > 0 ? fBeg - 1 : fBeg);
  }
  
  private String[] computeEntityProposals()
  {
    return fEditor.getWalker().getGEs();
  }
  
  private String[] computeParameterEntityProposals()
  {
    return fEditor.getWalker().getPEs();
  }
  
  private String[] computeTextProposals()
  {
    IWalker walker = fEditor.getWalker();
    walker.setRootContext();
    
    XMLTree tree = fEditor.getXMLTree();
    XMLNode xmldecl = tree.getXMLDecl();
    XMLNode doctype = tree.getDoctype();
    XMLNode root = tree.getRoot();
    
    XMLNode s = currentTag();
    if (s == null)
      return xmlAndDoctypeProposals(xmldecl, doctype, walker);
    
    if (s.getParent() == null)
    {
      LinkedList list = new LinkedList();
      list.add("<!--");
      if (xmldecl == null && fBeg == 0)
        list.add("<?xml");
      if (doctype == null && (root == null ||
        fBeg <= root.getOffset()))
      {
        list.add("<!DOCTYPE");
      }
      if (root == null && 
        (xmldecl == null || fBeg > xmldecl.getOffset() + xmldecl.getLength()) &&
        (doctype == null || fBeg > doctype.getOffset() + doctype.getLength()))
      {
        if (doctype != null)
        {
          String rootName = getRootNameFromDoctype(doctype);
          if (rootName.length() > 0)
          {
            list.add("<" + rootName + CURSOR + ">");
            return (String[])list.toArray(new String[list.size()]);
          }
        }
        return contextTextProposals(walker, list);
      }
      return (String[])list.toArray(new String[list.size()]);
    }
    
    IWalker walker2;
    if ((walker2 = ContentAssistUtil.findNode(fEditor, root, s)) != null)
      return contextTextProposals(walker2);
    
    return NONE;
  }
  
  private String getRootNameFromDoctype(XMLNode doctype)
  {
    String contents = doctype.getContents();
    int i = "<!DOCTYPE".length();
    while (i < contents.length() && 
      XMLCharacter.isWhitespace(contents.charAt(i)))
      ++i;
    StringBuffer name = new StringBuffer();
    while (i < contents.length() &&
      XMLCharacter.isIDPart(contents.charAt(i)))
      name.append(contents.charAt(i++));
    return name.toString();
  }
  
  private String[] xmlAndDoctypeProposals(
    XMLNode xmldecl, 
    XMLNode doctype, 
    IWalker walker)
  {
    LinkedList list = new LinkedList();
    if (xmldecl == null && fBeg == 0)
      list.add("<?xml");
    if (doctype == null)
      list.add("<!DOCTYPE");
    return contextTextProposals(walker, list);
  }

  private ITextViewer fViewer;
  private XMLEditor fEditor;
  private XMLTree fTree;
  private int fBeg;
  private int fEnd;
  
  private int fStart;

  private boolean fTopLevelElements = true;
  
  private String fError;
  
  private XMLNode fPartition;
  
  private TokenCache fTokens;

  private final static int NTOKENS = 10;
  private final static Lexer fLexer = new Lexer();
  
  private static final HashMap fTagReplacements;
  private static final HashMap fModelReplacements;
  
  static
  {
    fTagReplacements = new HashMap(9);
    
    fTagReplacements.put("?xml", "?xml version=\"1.0\"" + CURSOR + "?>");
    fTagReplacements.put("?", "?" + CURSOR + "?>");
    fTagReplacements.put("!DOCTYPE", "!DOCTYPE " + CURSOR + ">");
    fTagReplacements.put("!--", "!--" + CURSOR + "-->");
    fTagReplacements.put("![CDATA[", "![CDATA[" + CURSOR + "]]>");
    fTagReplacements.put("!ELEMENT", "!ELEMENT " + CURSOR + ">");
    fTagReplacements.put("!ATTLIST", "!ATTLIST " + CURSOR + ">");
    fTagReplacements.put("!ENTITY", "!ENTITY " + CURSOR + ">");
    fTagReplacements.put("!ENTITY %", "!ENTITY % " + CURSOR + ">");
    fTagReplacements.put("!NOTATION", "!NOTATION " + CURSOR + ">");
    
    fTagReplacements.put("<?xml", "<?xml version=\"1.0\"" + CURSOR + "?>");
    fTagReplacements.put("<?", "<?" + CURSOR + "?>");
    fTagReplacements.put("<!DOCTYPE", "<!DOCTYPE " + CURSOR + ">");
    fTagReplacements.put("<!--", "<!--" + CURSOR + "-->");
    fTagReplacements.put("<![CDATA[", "<![CDATA[" + CURSOR + "]]>");
    fTagReplacements.put("]]>", "]]>" + CURSOR);
    fTagReplacements.put("<!ELEMENT", "<!ELEMENT " + CURSOR + ">");
    fTagReplacements.put("<!ATTLIST", "<!ATTLIST " + CURSOR + ">");
    fTagReplacements.put("<!ENTITY", "<!ENTITY " + CURSOR + ">");
    fTagReplacements.put("<!ENTITY %", "<!ENTITY % " + CURSOR + ">");
    fTagReplacements.put("<!NOTATION", "<!NOTATION " + CURSOR + ">");
    
    fModelReplacements = new HashMap(4);
    
    fModelReplacements.put("ANY", "ANY" + CURSOR);
    fModelReplacements.put("EMPTY", "EMPTY" + CURSOR);
    fModelReplacements.put("(#PCDATA)", "(#PCDATA)" + CURSOR);
    fModelReplacements.put("(#PCDATA|" + ")*", "(#PCDATA|" + CURSOR + ")*");
  }
  
  protected static class Validator 
          implements IContextInformationValidator, IContextInformationPresenter
  {
    
    protected int fOffset;
    protected ITextViewer fViewer;
    protected IContextInformation fInfo;

    public boolean isContextInformationValid(int offset)
    {
      return false;
    }
    
    public void install(IContextInformation info, ITextViewer viewer, int offset)
    {
      fInfo= info;
      fViewer= viewer;
      fOffset= offset;
    }
    
    public boolean updatePresentation(int offset, TextPresentation presentation)
    {
      return false;
    }
  }
  
  private String[] fTpjProposals = 
    new String[] { "page", "include", "taglib" };

  protected static final String[] fTagProposals = new String[] 
    { "?xml", "?", "!--", "!DOCTYPE" };
  
  private static final String XMLVERSION = "version";
  private static final String XMLENCODING = "encoding";
  private static final String XMLSTANDALONE = "standalone";
  private static final String[] xmlattrs =
    new String[] { XMLVERSION, XMLENCODING, XMLSTANDALONE };
  private static final int IXMLVERSION = 0;
  private static final int IXMLENCODING = 1;
  private static final int IXMLSTANDALONE = 2;
  private static final String[] VXMLVERSION = new String[] 
    { "1.0" };
  private static final String[] VXMLSTANDALONE = new String[] 
    { "no", "yes" };
}
