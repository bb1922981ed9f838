/*
 * Writes a sample XML instance document by recursing from a root element name. At each step it
 * asks an IWalker which attributes and child elements are required, optional or repeating, and
 * reports every choice back so the walker's state follows the output. generate resets the per-run
 * state and calls generateElement, which recurses through generateAttributes and generateChildren.
 * Markup goes straight to the PrintWriter through small print helpers that track the current
 * column for wrapping. Namespace prefixes are allocated on demand, declared on the tag that first
 * needs them, and dropped when that element closes; recursion is capped per name and by a total
 * element count.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.DummyContext;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.gen.GenerateXMLResult;
import com.ralnonor.xml.schema.SchemaConstants;
import com.ralnonor.xmleditor.notes.Name;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
  * XML generator
  *
  */
public class XMLGenerator
  {
  /**
   * Number of times each Name is currently open on the recursion path, held as the shared ONE, TWO
   * or TRE objects; the entry is restored or removed when that element ends.
   */
  private HashMap genCount;
  /**
   * Context passed to acceptAttribute for every generated attribute value.
   */
  private DocumentContext dummyContext = new DummyContext();
  /**
   * Prefix bound to each namespace URI in the current scope; popTopNs removes entries as scopes
   * close.
   */
  private HashMap nsToPrefix;
  private HashMap nsToAliasPrefix;
  /**
   * Stack of declared namespaces in declaration order; popTopNs matches entries by reference, so
   * two pushes of the same URI stay distinct.
   */
  private LinkedList nslist;
    /**
     * Namespace currently bound to the "alt" attribute prefix, also held on nslist; null when
     * there is none.
     */
    private StringBuffer altNs;
  /**
   * Declaration recorded by getPrefix or getAltPrefix but not yet written; pushPendingNs emits it
   * as an xmlns attribute and clears both fields.
   */
  private String pendingPrefix;
    private String pendingNs;
    private String defaultPrefix;
  /**
   * Counter for generated "ns" prefixes; generate does not reset it.
   */
  private int prefixCount;
  /**
   * Counter for generated ID values; IDREF values reuse "id0", the first ID this instance
   * produces.
   */
  private int uniqueId;
  private int elementCount;
  /**
   * Element budget: once elementCount reaches it, no further elements are written.
   */
  private int maxElements;
  private PrintWriter writer;
  /**
   * Current depth; it starts at -1 so the root, after startElement's increment, is indented by
   * zero tabs.
   */
  private int nest;
  private int tabCount;
  /**
   * Column limit for wrapping attributes; lineLength holds the current column, counting each tab
   * as tabCount.
   */
  private int lineMax;
  private int lineLength;
  /**
   * True while a start tag is written without its closing '>', so attributes may still be added to
   * it.
   */
  boolean inElement;
  /**
   * Set after inline text so endElement writes the closing tag on the same line.
   */
  private boolean inText;
  /**
   * Name/value pairs written once, on the first accepted element, and then cleared.
   */
  private String[] rootAttrs;

  /**
   * Compared by reference in generateElement; only these three objects are ever stored in
   * genCount.
   */
  private static final Integer ONE = new Integer(1);
  private static final Integer TWO = new Integer(2);
  private static final Integer TRE = new Integer(3);

  public XMLGenerator()
    {
    }

  public void generate( Name root,
                        String[] rootAttrs,
                        GenerateXMLResult result,
                        IWalker walker,
                        PrintWriter writer,
                        boolean prefixed,
                        int tabSize,
                        int maxLine,
                        int maxElements )
    {
    this.writer = writer;
    this.genCount = new HashMap();
    this.nsToPrefix = new HashMap();
    this.nsToAliasPrefix = new HashMap();
    this.nslist = new LinkedList();
    this.nest = -1;
    this.tabCount = tabSize;
    this.lineMax = maxLine;
    this.maxElements = maxElements;
    this.rootAttrs = rootAttrs;
    // elementCount restarts with each run, while uniqueId and prefixCount carry over.
    elementCount = 0;
    defaultPrefix = result.prefix;
    generateElement( root, walker, result, prefixed );
    // The per-run maps are dropped once the root element has been closed.
    genCount = null;
    nsToPrefix = null;
    nsToAliasPrefix = null;
    nslist = null;
    }

 /**
   * Generates element
   */
  private void generateElement(Name name, IWalker walker, GenerateXMLResult result, boolean prefix)
    {
    // Cycle guard: a name may be open at most three times on the current path. The fourth nested
    // occurrence is replaced by a comment, and the walker is told to skip that element's
    // attributes and contents.
    Integer oldLevel = (Integer)genCount.get(name);
    if (oldLevel == null)
        {
        genCount.put( name, ONE );
        }
    else if (oldLevel == ONE)
        {
        genCount.put( name, TWO );
        }
    else if (oldLevel == TWO)
        {
        genCount.put( name, TRE );
        }
    else
        {
        addComment( Local.format("Possible recursive cycle on element {0}. Not generated",name.localname) );
        if (walker.acceptElement( name.namespace, name.localname, name.localname ))
            {
            walker.skipAttributes();
            walker.skipContents();
            }
        return;
        }
    // Example: with maxElements 3, the first two elements are written and the third call writes
    // the limit comment and returns, so at most maxElements - 1 elements appear.
    elementCount++;
    if (elementCount == maxElements)
      addComment( Local.format("Maximum of {0} elements exceeded",maxElements) );
    if (elementCount >= maxElements) // generates no more
      return;

    String elementName = name.localname;
    // Snapshot of the namespace stack taken before this element may push a prefix, so popTopNs
    // drops exactly the declarations made in its scope.
    StringBuffer topNs = getTopNs();
    if (prefix && name.namespace.length() > 0)
        {
        String pref = getPrefix( name.namespace );
        // An empty prefix (defaultPrefix "") leaves the name unprefixed, bound by a default xmlns
        // declaration.
        if (pref.length() > 0)
          elementName = pref + ':' + name.localname;
        }
    // The start tag is written before the walker is asked, so an element the walker refuses still
    // comes out as an empty tag.
    startElement( elementName );
    if (walker.acceptElement( name.namespace, name.localname, name.localname))
      {
        // Root attributes follow any namespace declaration that startElement has just written.
        if (rootAttrs != null) {
          for (int i = 0; i < rootAttrs.length; i+=2)
            {
            addAttribute( rootAttrs[i], rootAttrs[i+1] );
            }
          rootAttrs = null;
        }


      generateAttributes( walker, result, prefix);
      // Attributes must be finished before children, so the walker is moved past them if it did
      // not end them itself.
      if (!walker.acceptEndAttributes()) // if element contents not started by walker, start now
        walker.skipAttributes();
      generateChildren( walker, result, prefix );
      // If the walker does not take the end tag here, it skips the remaining content so it is
      // positioned after this element.
      if (!walker.acceptEndTag( name.namespace, name.localname, name.localname ))
        walker.skipContents();
      }
    popTopNs( topNs );
    endElement( elementName );

    // Restores the open count this name had on entry, so later siblings with the same name are not
    // taken for recursion.
    if (oldLevel == null)
        {
        genCount.remove( name );
        }
    else
        {
        genCount.put( name, oldLevel );
        }
    }

  /**
   * Unwinds nslist back to topNs, removing the prefix mapping of each namespace pushed since then,
   * or clearing altNs for the alt binding. With a null topNs everything is popped, and the size
   * check inside the loop stops it on an empty list.
   */
  private void popTopNs( StringBuffer topNs )
    {
    if (topNs == null && nslist.size() == 0)
        return;
    StringBuffer last = (StringBuffer) nslist.getLast();
    while (last != topNs)
        {
        if (last == altNs)
            altNs = null;
        else
            nsToPrefix.remove( last.toString() );
        nslist.removeLast();
        if (nslist.size() == 0)
            break;
        last = (StringBuffer) nslist.getLast();
        } // while
    return;
    }

  /**
    * Returns the most recently declared namespace, or null if none
    */
  private StringBuffer getTopNs()
    {
    if (nslist.size() > 0)
        return (StringBuffer) nslist.getLast();
    else
        return null;
    }

  /**
    * Generates element children.
    */
  private void generateChildren(IWalker walker, GenerateXMLResult result, boolean prefix)
    {
    //process text only
    if (walker.isTextOnly())
      {
      // A text-only element gets the walker's first value, or else a sample for its declared type.
      String[] values = walker.getTextValues();
      String[] elementType = walker.getElementTypes();
      addText( getValueForType( new Name(elementType[0], elementType[1]), values ) );
      return;
      }


    // Names already handled by the repeating step; it is created lazily, and while it is null
    // getNewName returns the first offered pair unchecked.
    HashSet generated = null;
    while (elementCount < maxElements)
      {
      // Required elements are taken one at a time, because generating one changes what the walker
      // reports next.
      String[] names = walker.getRequiredElements();
      while (names.length > 0 && elementCount < maxElements)
        {
        generateElement( new Name( names[0],names[1]), walker, result, prefix );
        names = walker.getRequiredElements();
        }
      // repeating elements
      names = walker.getRepeatingElements();
      // With a repeat count, one unused repeating element is generated repeatCount times per pass,
      // and the loop restarts to pick up newly required elements. Example: with repeatCount 2 and
      // repeating names A and B, one pass writes A, A and the next writes B, B.
      if (result.repeatCount > 0)
        {
          if (generated == null)
            generated = new HashSet();
          Name name = getNewName(names,generated);
          if (name != null)
            {
              generated.add( name );
              for (int i = 0; i < result.repeatCount; i++)
                generateElement( name, walker, result, prefix );
              continue;
            }

        }
      else if (names.length > 0)
        {
          // Without a repeat count, every repeating name is marked as used, so the optional step
          // below never picks one.
          if (generated == null)
            generated = new HashSet();
          Name name = getNewName(names,generated);
          while (name != null)
            {
              generated.add(name);
              name = getNewName(names, generated);
            }
        }
      // Optional elements are added one per pass; the loop ends when the walker offers none or
      // offers only used names.
      if (!result.optionalElements)
          break;
      names = walker.getElements();
      if (names.length <= 0)
          break;
      Name name = getNewName(names, generated);
      if (name != null)
          generateElement(name, walker, result, prefix);
      else
          break;
      } // while less than max elements
    return;
    }

  /**
   * Scans the flat array of name pairs and returns the first pair not in generated, or null when
   * every pair is present. A null set returns the first pair unchecked, so names must then hold at
   * least one pair.
   */
  private Name getNewName(String[] names, HashSet generated)
    {
    if (generated == null)
        return new Name(names[0],names[1]);
    Name newName = null;
    for (int i = 0; i < names.length; i+=2)
      {
        newName = new Name( names[i], names[i+1]);
        if (!generated.contains( newName ))
          break;
        else
          newName = null;
      }
    return newName;
    }

  /**
    * Generates element attributes.
    */
  private void generateAttributes(IWalker walker, GenerateXMLResult result, boolean prefix)
    {
    // Each pass writes every required attribute and then at most one optional one. It repeats
    // until optionals are disabled or the walker offers none.
    while (true)
      {
      String[] names = walker.getRequiredAttributes();
      while (names.length > 0)
          {
          generateAttribute( new Name( names[0], names[1]), walker, result, prefix );
          names = walker.getRequiredAttributes();
          }
      if (!result.optionalAttributes)
        return;
      names = walker.getAttributes();
      if (names.length <= 0)
          return;
      generateAttribute( new Name( names[0],names[1]), walker, result, prefix );
      }
    }

  private void generateAttribute(Name name, IWalker walker, GenerateXMLResult result, boolean prefix)
    {
    String attrName = name.localname;
    if (prefix && name.namespace.length() > 0)
      {
      String pref = getPrefix( name.namespace );
      // Emits at once any declaration getPrefix just recorded, since the start tag is already
      // open.
      pushPendingNs();
      if (pref.length() == 0)  // an unprefixed name cannot carry the namespace
          {
          // Example: with defaultPrefix "" the namespace is the default one, so the attribute is
          // written as alt:name with its own xmlns:alt declaration.
          pref = getAltPrefix( name.namespace );
          pushPendingNs();
          }
      attrName = pref + ':' + name.localname;
      }

    String[] value = walker.getAttributeValues( name.namespace, name.localname, name.localname );
    String[] valueTypes = walker.getAttributeTypes( name.namespace, name.localname, name.localname );
    String attrValue = getValueForType( new Name( valueTypes[0],valueTypes[1]), value);
    addAttribute( attrName, attrValue );
    // The walker is given the value actually written; if it rejects that value, it is told to skip
    // the attribute value instead.
    if (!walker.acceptAttribute( name.namespace, name.localname, name.localname, attrValue, dummyContext ))
      walker.acceptAttributeSkipValue( name.namespace, name.localname, name.localname );
    }

  /**
    * Returns value for specified type
    */
  private String getValueForType( Name type, String[] values)
    {
    // A value offered by the walker wins. Otherwise a sample is chosen by the type's namespace and
    // local name, falling back to "String", so the result is never null.
    if (values.length > 0)
        return values[0];
    String value = null;
    if (type.namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes") || type.namespace.equals( "http://www.w3.org/2001/XMLSchema" ))
      {
      if (type.localname.equals("ID"))
          {
            // Yields id0, id1, … in generation order.
            value = new StringBuffer("id").append(uniqueId++).toString();
          }
      else if (type.localname.equals("IDREF") || type.localname.equals("IDREFS"))
          {
          value = "id0";
          }
      else
        value = (String) SchemaConstants.TYPE_VALUES.get( type.localname );
      }
    else if (type.namespace.length() == 0)
        {
        if ("string".equals( type.localname ))
          value = "string";
        else if ("token".equals( type.localname ))
          value = "token";
        }
    if (value == null)
      value = "String";
    return value;
    }

  /**
    * Returns prefix for namespace, empty string for no namespace
    */
  private String getPrefix(String namespace)
    {
    if (namespace.length() == 0)
        return "";
    String pref = (String) nsToPrefix.get( namespace );
    // New namespaces get prefixes in order: the first takes defaultPrefix (possibly empty) or
    // "ns", and later ones take "ns" plus the counter, skipping any that equal defaultPrefix.
    // Example with a null defaultPrefix: "ns", then "ns2", "ns3", because the extra increment
    // skips "ns1".
    if (pref == null)
          {
          if ((prefixCount++) == 0)
              {
              if (defaultPrefix != null)
                  pref = defaultPrefix;
              else
                  {
                  pref = "ns";
                  prefixCount++;
                  }
              }
          else
              {
              // generate new unique prefix
              do
                  {
                  pref = new StringBuffer("ns").append(prefixCount++).toString();
                  }
              while (pref.equals( defaultPrefix ));
              }
          // The binding is recorded and queued here; the xmlns attribute itself is written by the
          // next pushPendingNs.
          nsToPrefix.put( namespace, pref );
          nslist.add( new StringBuffer(namespace) );
          pendingNs = namespace;
          pendingPrefix = pref;
          }
    return pref;
    }

  /**
    * Returns alternative prefix for an attribute namespace that has no prefix
    */
  private String getAltPrefix(String namespace)
    {
    // Only one alt binding is held at a time; any queued declaration is written first so it is not
    // overwritten.
    if (altNs == null)
      {
      pushPendingNs();
      altNs = new StringBuffer(namespace);
      nslist.add(altNs);
      pendingNs = namespace;
      pendingPrefix = "alt";
      }
    return "alt";
    }

  /**
    * Starts element
    */
  private void startElement(String name)
    {
    // Closing the parent's open start tag first puts this element on its own line.
    endStartTag();
    nest++;
    indent();
    print('<');
    print(name);
    inElement = true;
    // Writes the declaration queued by getPrefix for this element's own name.
    pushPendingNs();
    }

  private void pushPendingNs()
    {
    if (pendingNs != null)
      {
      String pref = pendingPrefix;
      // An empty prefix is declared as the default namespace.
      if (pref.length() > 0)
          addAttribute(new StringBuffer("xmlns:").append(pref).toString(), pendingNs);
      else
          addAttribute("xmlns", pendingNs);
      pendingNs = null;
      pendingPrefix = null;
      }
    }

  /**
    * Ends attributes section in element
    */
  private void endStartTag()
    {
    if (inElement)
        {
        println(">");
        inElement = false;
        }
    }

  /**
    * Add text content to element.
    */
  private void addText( String text)
    {
    // Text must follow an open start tag; the '>' is written without a newline so the text and the
    // closing tag share the line.
    if (!inElement)
        throw new IllegalStateException( "text node not in element" );
    print( ">" ); //force end of start tag
    inElement = false;
    print( text );
    inText = true;
    }

  private void addComment( String comment)
    {
    // Closes any open start tag first, so a comment can sit among an element's children.
    endStartTag();
    indent();
    print( "<!--" );
    print( comment );
    println( "-->" );
    }

  /**
    * Ends element
    */

  private void endElement(String name)
    {
    // A start tag that is still open means no content was written, so the element is closed as an
    // empty tag "/>".
    if (inElement)
        {
        print('/');
        endStartTag();
        }
    else // otherwise printed already
        {
        if (!inText)
            indent();
        inText = false;
        print("</");
        print(name);
        println(">");
        }
    nest--;
    }

  /**
    * Adds attribute
    */
  private void addAttribute(String name, String value)
    {
    if (!inElement)
      throw new IllegalStateException("Attribute outside element");
    // The extra 4 covers the leading space, the '=' and the two quotes. Example: at column 70 with
    // lineMax 76, id="id0" needs 9 and wraps to a new line one tab deeper than the element.
    int attrLength = name.length() + value.length() + 4;
    if (lineLength + attrLength > lineMax)
      {
        println();
        indent();
        printTab();
      }
    else
      print(' ');
    print(name);
    print("=\"");
    print(value);
    print('"');
    }

  private void indent()
    {
    for (int i = 0; i < nest; i++)
      printTab();
    }

  private void print(char ch)
    {
    lineLength++;
    writer.print(ch);
    }

  private void print(String text)
    {
    lineLength += text.length();
    writer.print(text);
    }

  private void println(String text)
    {
    writer.println(text);
    lineLength = 0;
    }

  private void println()
    {
    writer.println();
    lineLength = 0;
    }

  private void printTab()
    {
    writer.print('\t');
    // A tab advances lineLength by tabCount, not by one.
    lineLength += tabCount;
    }
  }
