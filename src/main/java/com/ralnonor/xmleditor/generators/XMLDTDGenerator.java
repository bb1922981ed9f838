package com.ralnonor.xmleditor.generators;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.ILogger;
import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Infers a grammar from the element trees of one or more XML documents and writes it as a DTD,
 * an XML Schema, a RELAX NG grammar or a RELAX NG compact grammar.
 * <p>
 * Documents are taken in through {@link #run(XMLNode, ILogger)} for a DTD, which names elements
 * and attributes by their qualified names, or through {@link #parseRoot(XMLNode, boolean)} for
 * the other three, which name them by namespace and local name. Each call adds one document to
 * the same model, so a generator fed several documents describes them all; one generator takes
 * its documents through one of the two. Every element name gets one declaration, whatever its
 * parent, as in a DTD:
 * <ul>
 * <li>an element never seen with child elements is EMPTY when it never held any character data,
 * text otherwise;</li>
 * <li>an element seen with child elements and with text other than whitespace is mixed;</li>
 * <li>otherwise its children make a sequence when every occurrence holds each child name in one
 * run and the runs come in one order; a name absent from some occurrence is optional, a name
 * repeated in a run is repeated. When no occurrence holds more than one run, the names are a
 * choice. When there is no such order, the content is a repeated choice of the names.</li>
 * <li>an attribute present on every occurrence is required, else optional; its values are an
 * enumeration when they are few and repeat (see {@link #MAX_ENUMERATION}), otherwise any
 * text.</li>
 * </ul>
 * Problems in the document go to the error handler; when it answers false the document is not
 * read further, and the model keeps what was read until then.
 */
public class XMLDTDGenerator {

    /**
     * The most distinct values an attribute can have and still be written as an enumeration.
     * Each value must also be seen twice on average (occurrences &gt;= 2 * values), so that a
     * value seen once, like an identifier, is not taken for the only one allowed, and every value
     * must be a name token, which is what a DTD enumeration can hold.
     */
    private static final int MAX_ENUMERATION = 8;

    /**
     * Attributes in this namespace are left out of the XML Schema entirely: they get no
     * declaration and are not added to the anyAttribute list.
     */
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * The compact syntax binds the prefix "xml" to this namespace without a declaration, so the
     * prefix is reserved and never written out.
     */
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    /** Content kinds. */
    private static final int EMPTY = 0;
    private static final int TEXT = 1;
    private static final int MIXED = 2;
    private static final int SEQUENCE = 3;
    /**
     * CHOICE is the default branch of every switch on the kind in the print methods, so any new
     * kind needs its own case there.
     */
    private static final int CHOICE = 4;

    /** Reserved words of the compact syntax; an identifier spelled so is written with a '\'. */
    private static final Set RNC_KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "attribute", "default", "datatypes", "div", "element", "empty", "external", "grammar",
        "include", "inherit", "list", "mixed", "namespace", "notAllowed", "parent", "start",
        "string", "text", "token" }));

    /** An element name with what was seen of it. */
    private static class Element {
        String fQName;
        String fLocal;
        String fUri;
        String fPrefix;
        int fCount;
        /** Text other than whitespace, a CDATA section or an entity reference was seen. */
        boolean fText;
        /** Any character data was seen, whitespace included. */
        boolean fChars;
        /** The child element runs of each occurrence, a List of Run per occurrence. */
        List fOccurrences = new ArrayList();
        /**
         * Keyed like fElements, by qualified name or by "{uri}local". The insertion order is the
         * order the attributes are written in.
         */
        Map fAttributes = new LinkedHashMap();
        /** The define name in RELAX NG. */
        String fDefine;
    }

    /** Consecutive children of one name. */
    private static class Run {
        Element fElement;
        /**
         * A run is made on the first child of its name, so it starts at one.
         */
        int fCount = 1;

        Run(Element element) {
            fElement = element;
        }
    }

    /** An attribute name of one element with what was seen of it. */
    private static class Attribute {
        String fQName;
        String fLocal;
        String fUri;
        String fPrefix;
        int fCount;
        /** Distinct values, at most MAX_ENUMERATION + 1 of them. */
        Set fValues = new LinkedHashSet();
    }

    /** A content model: its kind, its element names and the quantifier of each. */
    private static class Content {
        int fKind;
        List fElements = new ArrayList();
        /** One of ' ', '?', '*', '+' per element of a sequence; one for the whole choice. */
        StringBuffer fQuantifiers = new StringBuffer();
    }

    private IErrorHandler fHandler;
    /** Elements by key, in the order they were first seen. */
    private Map fElements = new LinkedHashMap();
    /**
     * The root element of each document, each element once. With more than one, the RELAX NG start
     * is a choice.
     */
    private Set fRoots = new LinkedHashSet();
    /** Names are {namespace}local rather than qualified names. */
    private boolean fNamespaceAware;
    /** The one namespace elements may have, or null when any is allowed. */
    private String fNamespace;

    /**
     * Both are set by each print method before line is called.
     */
    private Writer fOut;
    private String fNl;

    public XMLDTDGenerator(IErrorHandler handler) {
        fHandler = handler;
    }

    /**
     * Adds a document to the model for {@link #printDTD(Writer, String)}.
     *
     * @param head the first top-level node of the document; the root element is the first
     *        element among it and its siblings
     * @param logger not needed: everything found wrong is a problem of the document and goes to
     *        the error handler
     */
    public void run(XMLNode head, ILogger logger) {
        // This flag decides how getElement and parseAttributes make their keys. It has to be the
        // same for every document fed to one generator.
        fNamespaceAware = false;
        XMLNode root = head;
        // Top-level nodes before the first element are skipped. With no element at all, root ends
        // as null and parse reports it.
        while (root != null && !root.isElement())
            root = root.getNextSibling();
        parse(root);
    }

    /**
     * Adds a document to the model for {@link #printSchema(Writer, String, String)}, where all
     * elements must be in the namespace of the (first) root element.
     *
     * @return the namespace URI of the root element, "" for none
     */
    public String parseRoot(XMLNode root) {
        return parseRoot(root, false);
    }

    /**
     * Adds a document to the model, naming elements and attributes by namespace.
     *
     * @param anyNamespace true when elements may be in any namespace (RELAX NG); false when they
     *        must all be in that of the first root element (XML Schema, one target namespace)
     * @return the namespace URI of the root element, "" for none; the print methods take it as
     *         the default or target namespace
     */
    public String parseRoot(XMLNode root, boolean anyNamespace) {
        fNamespaceAware = true;
        String namespace = root != null ? root.getNamespace() : "";
        // Only the first document sets the required namespace. A later root in another namespace
        // is reported by getElement.
        if (!anyNamespace && fNamespace == null)
            fNamespace = namespace;
        parse(root);
        return namespace;
    }

    private void parse(XMLNode root) {
        if (root == null) {
            fHandler.error(Local.getString("The document has no root element"));
            return;
        }
        Element element = getElement(root);
        if (element != null) {
            // A root also seen as a child elsewhere shares the same entry, so it gets one
            // declaration.
            fRoots.add(element);
            parseElement(root, element);
        }
    }

    /**
     * Returns the model entry of an element node, made on first sight, or null when a problem of
     * its name stops the work.
     */
    private Element getElement(XMLNode node) {
        String qName = node.getQName();
        String local = node.getLocalname();
        String uri = "";
        // Without namespaces the qualified name is the key, so "a:x" and "b:x" are two elements.
        String key = qName;
        if (fNamespaceAware) {
            uri = node.getNamespace();
            // An unbound prefix leaves uri empty. When the handler answers true, the element is
            // kept under the empty namespace. A leading ':' is not taken as a prefix.
            if (uri.length() == 0 && qName.indexOf(':') > 0
                    && !error(Local.format("The prefix of element {0} is not declared", qName)))
                return null;
            if (fNamespace != null && !uri.equals(fNamespace)
                    && !error(Local.format("Element {0} is not in the namespace of the root element; "
                        + "an XML Schema describes one namespace", qName)))
                return null;
            // For example "{urn:x}item". Two prefixes bound to one URI share an entry, which keeps
            // the qualified name and prefix seen first.
            key = '{' + uri + '}' + local;
        }
        Element element = (Element)fElements.get(key);
        if (element == null) {
            element = new Element();
            element.fQName = qName;
            element.fLocal = local;
            element.fUri = uri;
            element.fPrefix = prefix(qName);
            // fElements keeps insertion order, and every print method writes elements in it. A
            // parent is entered before its children.
            fElements.put(key, element);
        }
        return element;
    }

    /**
     * Adds one occurrence of an element: its attributes, its character data and the runs of its
     * child elements, whose occurrences are added first.
     *
     * @return false when the error handler stopped the work
     */
    private boolean parseElement(XMLNode node, Element element) {
        // Counted before anything else, so isRequired compares an attribute's count with every
        // occurrence of the element.
        element.fCount++;
        if (!parseAttributes(node, element))
            return false;

        List runs = new ArrayList();
        // Node types are compared with the XMLType constants by identity. Only a start tag holds
        // children; an empty-element tag adds an occurrence with no runs.
        if (node.getType() == XMLType.XML_STARTTAG) {
            XMLNode last = node.getLastChild();
            for (XMLNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                String type = child.getType();
                if (child.isElement()) {
                    Element childElement = getElement(child);
                    // Child occurrences are added before this one. A stop anywhere below ends the
                    // whole document.
                    if (childElement == null || !parseElement(child, childElement))
                        return false;
                    // Consecutive children of one name merge into one run. For <a/><a/><b/><a/>
                    // the runs are a×2, b, a.
                    Run run = runs.isEmpty() ? null : (Run)runs.get(runs.size() - 1);
                    if (run != null && run.fElement == childElement)
                        run.fCount++;
                    else
                        runs.add(new Run(childElement));
                }
                else if (type == XMLType.XML_TEXT) {
                    // Whitespace alone sets only fChars. Indentation between children therefore
                    // does not make the content mixed, but an element holding only whitespace
                    // becomes TEXT rather than EMPTY.
                    element.fChars = true;
                    if (!XMLCharacter.isWhitespace(child.getContents()))
                        element.fText = true;
                }
                else if (type == XMLType.XML_CDATA || type == XMLType.XML_GENTITYREF
                        || type == XMLType.XML_PENTITYREF) {
                    // The contents of CDATA sections and entity references are not inspected, so
                    // they always count as text.
                    element.fChars = element.fText = true;
                }
                // The tree keeps an end tag that closes nothing inside the open element, so only
                // a last child of the element's own name closes it.
                else if (type == XMLType.XML_ENDTAG
                        && (child != last || !child.getQName().equals(node.getQName()))
                        && !error(Local.format("End tag {0} does not match start tag {1}",
                            child.getContents(), node.getQName())))
                    return false;
            }
            // A start tag with no children at all has no end tag node either, so it is reported
            // here.
            if ((last == null || last.getType() != XMLType.XML_ENDTAG)
                    && !error(Local.format("Element {0} has no end tag", node.getQName())))
                return false;
        }
        // The occurrence is recorded only once all its children were read without a stop.
        element.fOccurrences.add(runs);
        return true;
    }

    private boolean parseAttributes(XMLNode node, Element element) {
        // The list alternates name and value. A trailing name without a value slot is dropped.
        for (Iterator i = node.getAttributeList().iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            if (!i.hasNext())
                break;
            String value = (String)i.next();
            // A valueless attribute stands for its own name, as in XMLNode.getAttributes.
            if (value == null)
                value = name;
            String key = name;
            String uri = "";
            String local = name;
            if (fNamespaceAware) {
                // Namespace declarations are no attributes for XML Schema and RELAX NG.
                if (name.equals("xmlns") || name.startsWith("xmlns:"))
                    continue;
                String prefix = prefix(name);
                // An unprefixed attribute has no namespace, unlike an unprefixed element, as XML
                // Namespaces defines.
                if (prefix.length() > 0) {
                    uri = node.getNamespace(prefix);
                    local = name.substring(prefix.length() + 1);
                    // An empty URI means the prefix is unbound. When the handler goes on, the
                    // attribute is keyed under the empty namespace by its local name.
                    if (uri.length() == 0
                            && !error(Local.format("The prefix of attribute {0} is not declared", name)))
                        return false;
                }
                key = '{' + uri + '}' + local;
            }
            Attribute attribute = (Attribute)element.fAttributes.get(key);
            if (attribute == null) {
                attribute = new Attribute();
                attribute.fQName = name;
                attribute.fLocal = local;
                attribute.fUri = uri;
                attribute.fPrefix = prefix(name);
                element.fAttributes.put(key, attribute);
            }
            attribute.fCount++;
            // Collection stops at MAX_ENUMERATION + 1 distinct values, since one more than allowed
            // already rules out an enumeration. With 8 held, a new value makes 9 and all later
            // ones are dropped.
            if (attribute.fValues.size() <= MAX_ENUMERATION)
                attribute.fValues.add(value);
        }
        return true;
    }

    private boolean error(String message) {
        return fHandler.error(message);
    }

    private static String prefix(String qName) {
        int colon = qName.indexOf(':');
        // The prefix is cut at a colon only when the colon is not the first character, so ":x" has
        // no prefix.
        return colon > 0 ? qName.substring(0, colon) : "";
    }

    // ---- inference ----

    /**
     * Works out the content model of an element from its occurrences (see the class comment).
     */
    private static Content getContent(Element element) {
        Content content = new Content();
        Set names = new LinkedHashSet();
        boolean several = false;    // an occurrence holds more than one run
        boolean repeated = false;   // a run holds more than one element
        boolean empty = false;      // an occurrence holds no child element
        for (Iterator i = element.fOccurrences.iterator(); i.hasNext(); ) {
            List runs = (List)i.next();
            several |= runs.size() > 1;
            empty |= runs.isEmpty();
            for (Iterator j = runs.iterator(); j.hasNext(); ) {
                Run run = (Run)j.next();
                names.add(run.fElement);
                repeated |= run.fCount > 1;
            }
        }
        if (names.isEmpty()) {
            // No occurrence had a child element.
            content.fKind = element.fChars ? TEXT : EMPTY;
            return content;
        }
        // fText covers all occurrences. An element with text in one and children in another is
        // mixed.
        if (element.fText) {
            content.fKind = MIXED;
            content.fElements.addAll(names);
            // Mixed content is always a starred choice, so the choice gets one quantifier.
            content.fQuantifiers.append('*');
            return content;
        }
        List order = getOrder(element, names);
        // When no occurrence holds more than one run but there are several names, each occurrence
        // held a single name. For <x><a/></x><x><b/></x> the content is (a | b).
        if (order == null || (!several && names.size() > 1)) {
            content.fKind = CHOICE;
            content.fElements.addAll(names);
            if (order == null)
                content.fQuantifiers.append(empty ? '*' : '+');
            else
                content.fQuantifiers.append(quantifier(empty, repeated));
            return content;
        }
        // A single name with repeats ends here too. <x><a/><a/></x> gives (a+).
        content.fKind = SEQUENCE;
        for (Iterator i = order.iterator(); i.hasNext(); ) {
            Element name = (Element)i.next();
            boolean absent = false;
            boolean many = false;
            for (Iterator j = element.fOccurrences.iterator(); j.hasNext(); ) {
                Run run = find((List)j.next(), name);
                // An occurrence lacking the name makes it optional, so an occurrence with no
                // children makes every name optional.
                absent |= run == null;
                many |= run != null && run.fCount > 1;
            }
            content.fElements.add(name);
            content.fQuantifiers.append(quantifier(absent, many));
        }
        return content;
    }

    private static char quantifier(boolean optional, boolean many) {
        // Optional and many gives '*', many gives '+', optional gives '?', and once gives ' ',
        // which prints as nothing.
        return many ? (optional ? '*' : '+') : (optional ? '?' : ' ');
    }

    private static Run find(List runs, Element name) {
        for (Iterator i = runs.iterator(); i.hasNext(); ) {
            Run run = (Run)i.next();
            if (run.fElement == name)
                return run;
        }
        return null;
    }

    /**
     * Returns the child names in an order that every occurrence follows, or null when an
     * occurrence holds a name in two runs or two occurrences disagree. Where the occurrences
     * leave the order open, names seen first come first.
     */
    private static List getOrder(Element element, Set names) {
        Map before = new HashMap();     // name -> Set of names that must come before it
        for (Iterator i = names.iterator(); i.hasNext(); )
            before.put(i.next(), new HashSet());
        for (Iterator i = element.fOccurrences.iterator(); i.hasNext(); ) {
            List runs = (List)i.next();
            Set seen = new HashSet();
            for (Iterator j = runs.iterator(); j.hasNext(); ) {
                Element name = ((Run)j.next()).fElement;
                // A name in two runs of one occurrence, as in a, b, a, cannot be one item of a
                // sequence.
                if (!seen.add(name))
                    return null;
                ((Set)before.get(name)).addAll(seen);
                ((Set)before.get(name)).remove(name);
            }
        }
        List order = new ArrayList();
        while (order.size() < names.size()) {
            Element next = null;
            // The first name in first-seen order whose predecessors are all placed comes next, so
            // ties keep the order of first sight.
            for (Iterator i = names.iterator(); i.hasNext() && next == null; ) {
                Element name = (Element)i.next();
                if (!order.contains(name) && order.containsAll((Set)before.get(name)))
                    next = name;
            }
            // No name can be placed when the constraints form a cycle, as when one occurrence has
            // a before b and another has b before a.
            if (next == null)
                return null;
            order.add(next);
        }
        return order;
    }

    /**
     * An attribute's values make an enumeration when there are at most MAX_ENUMERATION of them,
     * each is seen twice on average and each is a name token.
     */
    private static boolean isEnumeration(Attribute attribute) {
        int n = attribute.fValues.size();
        // The size may be MAX_ENUMERATION + 1 when collection was stopped. With 3 values, at least
        // 6 occurrences are needed.
        if (n > MAX_ENUMERATION || attribute.fCount < 2 * n)
            return false;
        for (Iterator i = attribute.fValues.iterator(); i.hasNext(); ) {
            String value = (String)i.next();
            // An empty value is not a name token.
            if (value.length() == 0)
                return false;
            for (int j = 0; j < value.length(); j++) {
                if (!XMLCharacter.isIDPart(value.charAt(j)))
                    return false;
            }
        }
        return true;
    }

    private static boolean isRequired(Element element, Attribute attribute) {
        // Counts are per occurrence, so an attribute on every occurrence has the element's count.
        return attribute.fCount >= element.fCount;
    }

    // ---- printing ----

    private void line(int depth, String text) throws IOException {
        for (int i = 0; i < depth; i++)
            fOut.write("  ");
        fOut.write(text);
        fOut.write(fNl);
    }

    /**
     * Writes the model as DTD declarations, one ELEMENT and one ATTLIST per element.
     *
     * @return false when there is nothing to write
     */
    public boolean printDTD(Writer writer, String nl) throws IOException {
        // Nothing is written when no document added an element.
        if (fElements.isEmpty())
            return false;
        fOut = writer;
        fNl = nl;
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            Content content = getContent(element);
            String model;
            switch (content.fKind) {
            case EMPTY:
                model = "EMPTY";
                break;
            case TEXT:
                model = "(#PCDATA)";
                break;
            case MIXED:
                // A DTD allows mixed content only in this form, with #PCDATA first and a '*'.
                model = "(#PCDATA | " + join(content, " | ", false) + ")*";
                break;
            case SEQUENCE:
                model = "(" + join(content, ", ", true) + ")";
                break;
            default:
                // Only CHOICE reaches here. trim drops a ' ' quantifier, so a choice taken once
                // prints as "(a | b)".
                model = "(" + join(content, " | ", false) + ")" + content.fQuantifiers.toString().trim();
            }
            line(0, "<!ELEMENT " + element.fQName + " " + model + ">");
            if (!element.fAttributes.isEmpty()) {
                line(0, "<!ATTLIST " + element.fQName);
                for (Iterator j = element.fAttributes.values().iterator(); j.hasNext(); ) {
                    Attribute attribute = (Attribute)j.next();
                    String type = "CDATA";
                    if (isEnumeration(attribute))
                        type = "(" + join(attribute.fValues, " | ", "", "") + ")";
                    line(1, attribute.fQName + " " + type + " "
                        + (isRequired(element, attribute) ? "#REQUIRED" : "#IMPLIED")
                        + (j.hasNext() ? "" : ">"));
                }
            }
            line(0, "");
        }
        return true;
    }

    /** The DTD names of a content's elements, with their quantifiers when asked for. */
    private static String join(Content content, String separator, boolean quantified) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < content.fElements.size(); i++) {
            if (i > 0)
                b.append(separator);
            b.append(((Element)content.fElements.get(i)).fQName);
            // Only a sequence has a quantifier per element. A ' ' is written as nothing.
            if (quantified && content.fQuantifiers.charAt(i) != ' ')
                b.append(content.fQuantifiers.charAt(i));
        }
        return b.toString();
    }

    private static String join(Set values, String separator, String open, String close) {
        StringBuffer b = new StringBuffer();
        for (Iterator i = values.iterator(); i.hasNext(); ) {
            b.append(open).append(i.next()).append(close);
            if (i.hasNext())
                b.append(separator);
        }
        return b.toString();
    }

    /**
     * Writes the model as an XML Schema with a global declaration per element.
     *
     * @param namespace the target namespace, "" or null for none
     * @return false when there is nothing to write
     */
    public boolean printSchema(Writer writer, String nl, String namespace) throws IOException {
        if (fElements.isEmpty())
            return false;
        fOut = writer;
        fNl = nl;
        String ns = "";
        if (namespace != null && namespace.length() > 0)
            ns = " targetNamespace=\"" + namespace + "\" xmlns=\"" + namespace + "\"";
        line(0, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" + ns + ">");
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            Content content = getContent(element);
            // Attributes in a namespace need a schema of their own; they are let in unchecked.
            // Those of the schema instance namespace are always allowed.
            List attributes = new ArrayList();
            Set namespaces = new LinkedHashSet();
            for (Iterator j = element.fAttributes.values().iterator(); j.hasNext(); ) {
                Attribute attribute = (Attribute)j.next();
                // Unqualified attributes are declared. Those in other namespaces, XSI excepted,
                // are let in through anyAttribute.
                if (attribute.fUri.length() == 0)
                    attributes.add(attribute);
                else if (!attribute.fUri.equals(XSI))
                    namespaces.add(attribute.fUri);
            }
            boolean noAttributes = attributes.isEmpty() && namespaces.isEmpty();
            String start = "<xs:element name=\"" + element.fLocal + "\"";
            // Text content with no attributes can use the simple type directly.
            if (content.fKind == TEXT && noAttributes) {
                line(1, start + " type=\"xs:string\"/>");
                continue;
            }
            line(1, start + ">");
            // EMPTY with attributes takes the last branch, which writes no group, only the
            // attributes.
            if (content.fKind == EMPTY && noAttributes)
                line(2, "<xs:complexType/>");
            else if (content.fKind == TEXT) {
                line(2, "<xs:complexType>");
                line(3, "<xs:simpleContent>");
                line(4, "<xs:extension base=\"xs:string\">");
                printXsdAttributes(5, element, attributes, namespaces);
                line(4, "</xs:extension>");
                line(3, "</xs:simpleContent>");
                line(2, "</xs:complexType>");
            }
            else {
                line(2, "<xs:complexType" + (content.fKind == MIXED ? " mixed=\"true\"" : "") + ">");
                if (content.fKind != EMPTY) {
                    String group = content.fKind == SEQUENCE ? "xs:sequence" : "xs:choice";
                    // A choice carries its quantifier on the group, while a sequence carries one
                    // per element below.
                    line(3, "<" + group + (content.fKind == SEQUENCE ? "" : occurs(content.fQuantifiers.charAt(0))) + ">");
                    for (int j = 0; j < content.fElements.size(); j++) {
                        char q = content.fKind == SEQUENCE ? content.fQuantifiers.charAt(j) : ' ';
                        line(4, "<xs:element ref=\"" + ((Element)content.fElements.get(j)).fLocal + "\"" + occurs(q) + "/>");
                    }
                    line(3, "</" + group + ">");
                }
                printXsdAttributes(3, element, attributes, namespaces);
                line(2, "</xs:complexType>");
            }
            line(1, "</xs:element>");
        }
        line(0, "</xs:schema>");
        return true;
    }

    private static String occurs(char quantifier) {
        switch (quantifier) {
        case '?':
            return " minOccurs=\"0\"";
        case '*':
            return " minOccurs=\"0\" maxOccurs=\"unbounded\"";
        case '+':
            // minOccurs defaults to 1, so '+' needs only maxOccurs.
            return " maxOccurs=\"unbounded\"";
        }
        return "";
    }

    private void printXsdAttributes(int depth, Element element, List attributes, Set namespaces) throws IOException {
        for (Iterator i = attributes.iterator(); i.hasNext(); ) {
            Attribute attribute = (Attribute)i.next();
            String start = "<xs:attribute name=\"" + attribute.fLocal + "\""
                + (isRequired(element, attribute) ? " use=\"required\"" : "");
            if (!isEnumeration(attribute)) {
                line(depth, start + " type=\"xs:string\"/>");
                continue;
            }
            line(depth, start + ">");
            line(depth + 1, "<xs:simpleType>");
            line(depth + 2, "<xs:restriction base=\"xs:token\">");
            for (Iterator j = attribute.fValues.iterator(); j.hasNext(); )
                line(depth + 3, "<xs:enumeration value=\"" + j.next() + "\"/>");
            line(depth + 2, "</xs:restriction>");
            line(depth + 1, "</xs:simpleType>");
            line(depth, "</xs:attribute>");
        }
        if (!namespaces.isEmpty())
            line(depth, "<xs:anyAttribute namespace=\"" + join(namespaces, " ", "", "")
                + "\" processContents=\"skip\"/>");
    }

    /**
     * Gives each element a define name: its local name, numbered when taken.
     */
    private void nameDefines() {
        Set taken = new HashSet();
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            String name = element.fLocal;
            // Defines are named in first-seen order, so repeated calls give the same names. Two
            // elements with local name "item" in different namespaces become "item" and "item-2".
            for (int n = 2; !taken.add(name); n++)
                name = element.fLocal + "-" + n;
            element.fDefine = name;
        }
    }

    /**
     * Writes the model as a RELAX NG grammar in the XML syntax, with a define per element.
     *
     * @param namespace the default namespace of element names, "" or null for none
     * @return false when there is nothing to write
     */
    public boolean printRngSchema(Writer writer, String nl, String namespace) throws IOException {
        if (fElements.isEmpty())
            return false;
        fOut = writer;
        fNl = nl;
        // "" stands for no namespace, so that the equals tests below work.
        if (namespace == null)
            namespace = "";
        nameDefines();
        line(0, "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\""
            + (namespace.length() > 0 ? " ns=\"" + namespace + "\"" : "") + ">");
        line(1, "<start>");
        boolean choice = fRoots.size() > 1;
        if (choice)
            line(2, "<choice>");
        for (Iterator i = fRoots.iterator(); i.hasNext(); )
            line(choice ? 3 : 2, ref((Element)i.next()));
        if (choice)
            line(2, "</choice>");
        line(1, "</start>");
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            Content content = getContent(element);
            line(1, "<define name=\"" + element.fDefine + "\">");
            line(2, "<element name=\"" + element.fLocal + "\""
                + (element.fUri.equals(namespace) ? "" : " ns=\"" + element.fUri + "\"") + ">");
            for (Iterator j = element.fAttributes.values().iterator(); j.hasNext(); ) {
                Attribute attribute = (Attribute)j.next();
                boolean required = isRequired(element, attribute);
                // Optional attributes sit one level deeper, inside <optional>.
                int depth = required ? 3 : 4;
                if (!required)
                    line(3, "<optional>");
                String start = "<attribute name=\"" + attribute.fLocal + "\""
                    + (attribute.fUri.length() > 0 ? " ns=\"" + attribute.fUri + "\"" : "");
                if (!isEnumeration(attribute))
                    line(depth, start + "/>");
                else {
                    line(depth, start + ">");
                    // A single value needs no <choice> around it.
                    boolean values = attribute.fValues.size() > 1;
                    if (values)
                        line(depth + 1, "<choice>");
                    for (Iterator k = attribute.fValues.iterator(); k.hasNext(); )
                        line(values ? depth + 2 : depth + 1, "<value>" + k.next() + "</value>");
                    if (values)
                        line(depth + 1, "</choice>");
                    line(depth, "</attribute>");
                }
                if (!required)
                    line(3, "</optional>");
            }
            switch (content.fKind) {
            case EMPTY:
                // The element pattern needs some content. When attributes are present they alone
                // already allow no children.
                if (element.fAttributes.isEmpty())
                    line(3, "<empty/>");
                break;
            case TEXT:
                line(3, "<text/>");
                break;
            case SEQUENCE:
                for (int j = 0; j < content.fElements.size(); j++) {
                    String pattern = quantified(content.fQuantifiers.charAt(j));
                    String ref = ref((Element)content.fElements.get(j));
                    line(3, pattern == null ? ref : "<" + pattern + ">" + ref + "</" + pattern + ">");
                }
                break;
            default:
                // MIXED and CHOICE reach here, and depth grows with each wrapper. Mixed a and b
                // gives mixed, then zeroOrMore, then choice.
                int depth = 3;
                if (content.fKind == MIXED)
                    line(depth++, "<mixed>");
                String pattern = quantified(content.fQuantifiers.charAt(0));
                if (pattern != null)
                    line(depth++, "<" + pattern + ">");
                // A choice of one name is written as the bare ref.
                boolean several = content.fElements.size() > 1;
                if (several)
                    line(depth, "<choice>");
                for (int j = 0; j < content.fElements.size(); j++)
                    line(several ? depth + 1 : depth, ref((Element)content.fElements.get(j)));
                if (several)
                    line(depth, "</choice>");
                if (pattern != null)
                    line(--depth, "</" + pattern + ">");
                if (content.fKind == MIXED)
                    line(--depth, "</mixed>");
            }
            line(2, "</element>");
            line(1, "</define>");
        }
        line(0, "</grammar>");
        return true;
    }

    private static String ref(Element element) {
        return "<ref name=\"" + element.fDefine + "\"/>";
    }

    /** The RELAX NG pattern for a quantifier, null for exactly once. */
    private static String quantified(char quantifier) {
        switch (quantifier) {
        case '?':
            return "optional";
        case '*':
            return "zeroOrMore";
        case '+':
            return "oneOrMore";
        }
        return null;
    }

    /**
     * Writes the model as a RELAX NG grammar in the compact syntax, with a define per element.
     *
     * @param namespace the default namespace of element names, "" or null for none
     * @return false when there is nothing to write
     */
    public boolean printRncSchema(Writer writer, String nl, String namespace) throws IOException {
        if (fElements.isEmpty())
            return false;
        fOut = writer;
        fNl = nl;
        if (namespace == null)
            namespace = "";
        nameDefines();

        // A prefix for each namespace that names cannot take by default: that of elements not in
        // the default namespace, and that of attributes in any namespace. The document's own
        // prefix is kept when it is free.
        Map prefixes = new LinkedHashMap();
        Set taken = new HashSet();
        // "xml" is reserved for XML and is never given to another namespace.
        taken.add("xml");
        prefixes.put(XML, "xml");
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            // Elements in the default namespace need no prefix. Attributes in a namespace always
            // do, since an unprefixed attribute name has no namespace.
            if (!element.fUri.equals(namespace))
                addPrefix(prefixes, taken, element.fUri, element.fPrefix);
            for (Iterator j = element.fAttributes.values().iterator(); j.hasNext(); ) {
                Attribute attribute = (Attribute)j.next();
                if (attribute.fUri.length() > 0)
                    addPrefix(prefixes, taken, attribute.fUri, attribute.fPrefix);
            }
        }
        if (namespace.length() > 0)
            line(0, "default namespace = \"" + namespace + "\"");
        for (Iterator i = prefixes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            // The xml prefix is bound by the compact syntax itself, so it is not declared.
            if (!entry.getKey().equals(XML))
                line(0, "namespace " + entry.getValue() + " = \"" + entry.getKey() + "\"");
        }
        line(0, "");

        StringBuffer roots = new StringBuffer();
        for (Iterator i = fRoots.iterator(); i.hasNext(); ) {
            roots.append(identifier(((Element)i.next()).fDefine));
            if (i.hasNext())
                roots.append(" | ");
        }
        line(0, "start = " + roots);
        for (Iterator i = fElements.values().iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            Content content = getContent(element);
            List items = new ArrayList();
            for (Iterator j = element.fAttributes.values().iterator(); j.hasNext(); ) {
                Attribute attribute = (Attribute)j.next();
                String name = attribute.fUri.length() == 0 ? identifier(attribute.fLocal)
                    : prefixes.get(attribute.fUri) + ":" + attribute.fLocal;
                // Enumerated values are written as string literals separated by '|'.
                String value = isEnumeration(attribute) ? join(attribute.fValues, " | ", "\"", "\"") : "text";
                items.add("attribute " + name + " { " + value + " }"
                    + (isRequired(element, attribute) ? "" : "?"));
            }
            switch (content.fKind) {
            case EMPTY:
                // As in the XML syntax, "empty" is needed only when there is no attribute to fill
                // the element body.
                if (items.isEmpty())
                    items.add("empty");
                break;
            case TEXT:
                items.add("text");
                break;
            case SEQUENCE:
                for (int j = 0; j < content.fElements.size(); j++) {
                    char q = content.fQuantifiers.charAt(j);
                    items.add(identifier(((Element)content.fElements.get(j)).fDefine) + (q == ' ' ? "" : String.valueOf(q)));
                }
                break;
            default:
                StringBuffer b = new StringBuffer();
                for (int j = 0; j < content.fElements.size(); j++) {
                    if (j > 0)
                        b.append(" | ");
                    b.append(identifier(((Element)content.fElements.get(j)).fDefine));
                }
                // trim drops a ' ' quantifier, so a choice taken once has none.
                String group = "(" + b + ")" + content.fQuantifiers.toString().trim();
                items.add(content.fKind == MIXED ? "mixed { " + group + " }" : group);
            }
            String name = element.fUri.equals(namespace) ? identifier(element.fLocal)
                : prefixes.get(element.fUri) + ":" + element.fLocal;
            line(0, "");
            line(0, identifier(element.fDefine) + " =");
            line(1, "element " + name + " {");
            for (int j = 0; j < items.size(); j++)
                line(2, items.get(j) + (j < items.size() - 1 ? "," : ""));
            line(1, "}");
        }
        return true;
    }

    private static void addPrefix(Map prefixes, Set taken, String uri, String preferred) {
        // Each URI gets one prefix, chosen when it is first met.
        if (prefixes.containsKey(uri))
            return;
        String prefix = preferred;
        // The document's prefix is used when it is non-empty, not a keyword and free. Otherwise
        // ns1, ns2 and so on are tried until one is free. A keyword prefix is never marked as
        // taken.
        for (int n = 1; prefix.length() == 0 || RNC_KEYWORDS.contains(prefix) || !taken.add(prefix); n++)
            prefix = "ns" + n;
        prefixes.put(uri, prefix);
    }

    /** A name as an identifier of the compact syntax, where keywords are escaped. */
    private static String identifier(String name) {
        // For example, a define named "element" is written as "\element".
        return RNC_KEYWORDS.contains(name) ? "\\" + name : name;
    }
}
