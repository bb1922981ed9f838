/*
 * Turns the text of a simplified RELAX NG grammar into RNGPatterns, made through the shared
 * RNGPatternBuilder, and returns the pattern of its start. The text is parsed into a
 * namespace-aware DOM. A first pass over the define elements makes one element pattern per name,
 * and a second pass fills in their contents, so a ref may name a definition that comes later or
 * the one it sits in. Names, content and datatypes are then read by recursive descent over the
 * RELAX NG children of each node. fDefines keeps its entries from one read to the next.
 */
package com.ralnonor.xmleditor.xerces;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.relaxng.datatype.ValidationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.thaiopensource.datatype.DatatypeLibraryLoader;

/**
 * Reads a simplified RELAX NG grammar, as Jing's PatternDumper and RELAXNGWalkerDumper write it,
 * into RNGPatterns: a grammar of one start and of definitions that each hold one element, the
 * only patterns a ref names. The built-in datatype library ("") is left to the patterns; the
 * other libraries are looked up through Jing.
 */
class RNGGrammarReader {
    private static final String RNG_NS = "http://relaxng.org/ns/structure/1.0";

    private final RNGPatternBuilder fBuilder;
    /**
     * Resolves datatype library URIs to libraries; datatype() consults it only for a non-empty
     * library URI.
     */
    private final DatatypeLibraryFactory fLibraries = new DatatypeLibraryLoader();
    /**
     * Maps each definition name to its element pattern; pattern() returns these shared objects for
     * a ref.
     */
    private final Map fDefines = new HashMap();

    RNGGrammarReader(RNGPatternBuilder builder) {
        fBuilder = builder;
    }

    /**
     * Returns the start pattern of the grammar in text.
     */
    RNGPattern read(String text) throws IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed because children() compares getNamespaceURI with RNG_NS; without namespace
        // awareness that URI would be null and no children would be found.
        factory.setNamespaceAware(true);
        Element grammar;
        try {
            grammar = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)))
                .getDocumentElement();
        }
        catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // First pass: each element is made with notAllowed content before any content is read, so
        // every ref resolves to an existing pattern.
        List defines = children(grammar, "define");
        for (int i = 0; i < defines.size(); i++) {
            Element define = (Element) defines.get(i);
            // The first RELAX NG child of a define is taken as its element; a define with no such
            // child throws IndexOutOfBoundsException.
            Element element = (Element) children(define, null).get(0);
            String name = define.getAttribute("name");
            fDefines.put(name, fBuilder.makeElement(nameClass(element), name));
        }
        for (int i = 0; i < defines.size(); i++) {
            Element define = (Element) defines.get(i);
            Element element = (Element) children(define, null).get(0);
            RNGPattern p = (RNGPattern) fDefines.get(define.getAttribute("name"));
            // Second pass: the content is set through the mutable fP1 on the same object that
            // earlier refs already hold.
            p.fP1 = content(element);
        }
        // The children of start are grouped; a single child yields that pattern itself.
        return group(children((Element) children(grammar, "start").get(0), null));
    }

    /**
     * Returns the name class of an element or attribute: its name and ns attributes, or its
     * first child.
     */
    private RNGNameClass nameClass(Element e) {
        // getAttribute returns "" for a missing ns attribute, so such a name is in no namespace.
        if (e.hasAttribute("name"))
            return RNGNameClass.makeName(e.getAttribute("ns"), e.getAttribute("name").trim());
        return nameClassOf((Element) children(e, null).get(0));
    }

    private RNGNameClass nameClassOf(Element e) {
        String kind = e.getLocalName();
        if (kind.equals("name"))
            return RNGNameClass.makeName(e.getAttribute("ns"), e.getTextContent().trim());
        if (kind.equals("choice"))
            return nameChoice(children(e, null));
        // Only anyName and nsName reach this point; an except child's name classes are joined by
        // choice into the names taken out.
        List except = children(e, "except");
        RNGNameClass exceptNc = except.isEmpty() ? null
                                                : nameChoice(children((Element) except.get(0), null));
        if (kind.equals("anyName"))
            return RNGNameClass.makeAnyName(exceptNc);
        // Any kind that is not name, choice or anyName is read as nsName.
        return RNGNameClass.makeNsName(e.getAttribute("ns"), exceptNc);
    }

    private RNGNameClass nameChoice(List ncs) {
        RNGNameClass nc = nameClassOf((Element) ncs.get(0));
        // Builds a left-nested chain, e.g. a, b, c gives choice(choice(a, b), c); makeChoice then
        // reorders it into right-nested form.
        for (int i = 1; i < ncs.size(); i++)
            nc = RNGNameClass.makeChoice(nc, nameClassOf((Element) ncs.get(i)));
        return nc;
    }

    /**
     * Returns the content of an element or attribute: its children after the name class.
     */
    private RNGPattern content(Element e) {
        List children = children(e, null);
        // Without a name attribute, the first child is the name class and is not content; removing
        // it is safe because children() returns a new list.
        if (!e.hasAttribute("name"))
            children.remove(0);
        // Content with no pattern, e.g. an attribute holding only its name class, is read as text.
        if (children.isEmpty())
            return fBuilder.makeText();
        return group(children);
    }

    /**
     * Folds the patterns into left-nested groups; an empty list throws IndexOutOfBoundsException.
     */
    private RNGPattern group(List patterns) {
        RNGPattern p = pattern((Element) patterns.get(0));
        for (int i = 1; i < patterns.size(); i++)
            p = fBuilder.makeGroup(p, pattern((Element) patterns.get(i)));
        return p;
    }

    private RNGPattern pattern(Element e) {
        String kind = e.getLocalName();
        List children = children(e, null);
        if (kind.equals("empty"))
            return fBuilder.makeEmpty();
        if (kind.equals("notAllowed"))
            return fBuilder.makeNotAllowed();
        if (kind.equals("text"))
            return fBuilder.makeText();
        // Returns the shared element made in the first pass; an unknown name yields null.
        if (kind.equals("ref"))
            return (RNGPattern) fDefines.get(e.getAttribute("name"));
        if (kind.equals("group"))
            return group(children);
        if (kind.equals("choice") || kind.equals("interleave")) {
            RNGPattern p = pattern((Element) children.get(0));
            for (int i = 1; i < children.size(); i++) {
                RNGPattern q = pattern((Element) children.get(i));
                // Folds the children from the left with the same operator, e.g. three children
                // give op(op(a, b), c).
                p = kind.equals("choice") ? fBuilder.makeChoice(p, q)
                                          : fBuilder.makeInterleave(p, q);
            }
            return p;
        }
        if (kind.equals("optional"))
            return fBuilder.makeOptional(group(children));
        if (kind.equals("zeroOrMore"))
            return fBuilder.makeZeroOrMore(group(children));
        if (kind.equals("oneOrMore"))
            return fBuilder.makeOneOrMore(group(children));
        // Mixed content is its group interleaved with text.
        if (kind.equals("mixed"))
            return fBuilder.makeInterleave(fBuilder.makeText(), group(children));
        if (kind.equals("list"))
            return fBuilder.makeList(group(children));
        if (kind.equals("element")) {
            // An inline element has no definition name, and its content is set after it is made,
            // as for defines.
            RNGPattern p = fBuilder.makeElement(nameClass(e), null);
            p.fP1 = content(e);
            return p;
        }
        if (kind.equals("attribute"))
            return fBuilder.makeAttribute(nameClass(e), content(e), null);
        String library = e.getAttribute("datatypeLibrary");
        String type = e.getAttribute("type");
        final String ns = e.getAttribute("ns");
        // Only the empty prefix resolves, to the pattern's ns attribute; every name counts as an
        // unparsed entity and a notation, so ENTITY and NOTATION values are not rejected on those
        // grounds.
        ValidationContext context = new ValidationContext() {
            public String resolveNamespacePrefix(String prefix) {
                return prefix.length() == 0 ? ns : null;
            }

            public String getBaseUri() {
                return null;
            }

            public boolean isUnparsedEntity(String name) {
                return true;
            }

            public boolean isNotation(String name) {
                return true;
            }
        };
        if (kind.equals("value")) {
            String value = e.getTextContent();
            // A value takes no parameters.
            Datatype datatype = datatype(library, type, new String[0], context);
            return fBuilder.makeValue(library, type, datatype, value, ns,
                datatype == null ? null : datatype.createValue(value, context));
        }
        // data
        List params = children(e, "param");
        // Flat name/value list, e.g. two params give four entries: name, value, name, value.
        String[] pairs = new String[params.size() * 2];
        for (int i = 0; i < params.size(); i++) {
            Element param = (Element) params.get(i);
            pairs[2 * i] = param.getAttribute("name");
            pairs[2 * i + 1] = param.getTextContent();
        }
        List except = children(e, "except");
        return fBuilder.makeData(library, type, datatype(library, type, pairs, context), pairs,
            except.isEmpty() ? null : choice(children((Element) except.get(0), null)));
    }

    private RNGPattern choice(List patterns) {
        RNGPattern p = pattern((Element) patterns.get(0));
        for (int i = 1; i < patterns.size(); i++)
            p = fBuilder.makeChoice(p, pattern((Element) patterns.get(i)));
        return p;
    }

    /**
     * Returns the datatype, or null for the built-in library or a type that cannot be made
     * (its values are then taken as strings).
     */
    private Datatype datatype(String library, String type, String[] params,
                              ValidationContext context) {
        // The built-in library is left to the patterns, which compare its values as strings or
        // tokens.
        if (library.length() == 0)
            return null;
        DatatypeLibrary lib = fLibraries.createDatatypeLibrary(library);
        if (lib == null)
            return null;
        try {
            DatatypeBuilder builder = lib.createDatatypeBuilder(type);
            // Reads the flat array two entries at a time, as a name and its value.
            for (int i = 0; i < params.length; i += 2)
                builder.addParameter(params[i], params[i + 1], context);
            return builder.createDatatype();
        }
        catch (DatatypeException e) {
            // An unknown type or a rejected parameter yields null, so values are then taken as
            // plain strings.
            return null;
        }
    }

    /**
     * Returns the RELAX NG child elements of e with that local name (any if name is null).
     */
    private static List children(Element e, String name) {
        List list = new ArrayList();
        // Only elements in the RELAX NG namespace count; text, comments and foreign elements are
        // skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && RNG_NS.equals(n.getNamespaceURI())
                && (name == null || name.equals(n.getLocalName())))
                list.add(n);
        return list;
    }
}
