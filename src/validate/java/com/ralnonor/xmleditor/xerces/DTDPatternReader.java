package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.Entity;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.impl.ExternalEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLContentSpec;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLEntityDecl;
import org.apache.xerces.impl.dtd.XMLNotationDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;

import com.thaiopensource.datatype.xsd.DatatypeLibraryFactoryImpl;

/**
 * Turns the DTD grammar Xerces has read into the patterns of an RNGWalker, the way a DTD reads
 * as RELAX NG: each declared element allows its attributes (required, or optional) and its
 * content model; ANY allows text and any declared element; the document element may be any
 * declared element. An element that is used but not declared may hold anything. Attribute
 * values are typed with the XML Schema datatypes of the same names; an enumeration or a
 * notation attribute is a choice of values.
 */
class DTDPatternReader {
    /**
     * The library the attribute datatypes are taken from. Each data pattern names it as well.
     */
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema-datatypes";

    private final IDocumentReaderFactory fFactory;
    private final RNGPatternBuilder fBuilder = new RNGPatternBuilder();
    private final DatatypeLibrary fXsd = new DatatypeLibraryFactoryImpl()
        .createDatatypeLibrary(XSD_NS);
    /** qualified name -> element pattern, declared or not */
    private final Map fElements = new LinkedHashMap();
    /** the elements that may hold anything */
    private final List fAny = new ArrayList();

    DTDPatternReader(IDocumentReaderFactory factory) {
        fFactory = factory;
    }

    /**
     * @param skipPE the parameter entity that is no declaration of the DTD
     */
    RNGWalker read(DTDGrammar grammar, String skipPE) {
        // One declaration object is filled again for each index.
        XMLElementDecl decl = new XMLElementDecl();
        // Starts as notAllowed, which adds nothing to a choice, so the start allows exactly the
        // declared elements; with no declaration, it allows nothing.
        RNGPattern start = fBuilder.makeNotAllowed();
        // the first index is 0 even when there is no declaration; an element named in an
        // ATTLIST only has type -1
        for (int i = grammar.getFirstElementDeclIndex(); i >= 0 && grammar.getElementDecl(i, decl);
             i = grammar.getNextElementDeclIndex(i))
            if (decl.type >= 0)
                start = fBuilder.makeChoice(start, element(decl.name.rawname));
        // Built from fElements after the first loop, so it holds text and the declared elements
        // only, not names first met in content models below.
        RNGPattern any = fBuilder.makeText();
        for (Iterator i = fElements.values().iterator(); i.hasNext(); )
            any = fBuilder.makeChoice(any, (RNGPattern) i.next());
        // Any mix of text and declared elements, in any number, including none.
        any = fBuilder.makeZeroOrMore(any);
        for (int i = grammar.getFirstElementDeclIndex(); i >= 0 && grammar.getElementDecl(i, decl);
             i = grammar.getNextElementDeclIndex(i)) {
            // element gives the same pattern any content model refers to, so setting fP1 below
            // reaches every reference.
            RNGPattern element = element(decl.name.rawname);
            RNGPattern content;
            // An element named only in an ATTLIST (type below 0) holds anything, like an
            // undeclared one.
            if (decl.type == XMLElementDecl.TYPE_EMPTY)
                content = fBuilder.makeEmpty();
            else if (decl.type == XMLElementDecl.TYPE_ANY || decl.type < 0)
                content = any;
            else if (decl.type == XMLElementDecl.TYPE_MIXED) {
                // Xerces keeps the names of mixed content, without #PCDATA and the star
                content = fBuilder.makeText();
                // Below 0 for (#PCDATA) alone, which allows text only.
                int index = grammar.getContentSpecIndex(i);
                if (index >= 0)
                    content = fBuilder.makeZeroOrMore(fBuilder.makeChoice(content,
                        contentSpec(grammar, index)));
            }
            else
                content = contentSpec(grammar, grammar.getContentSpecIndex(i));
            element.fP1 = fBuilder.makeGroup(attributes(grammar, i), content);
            // Declared now, so it no longer holds anything; what stays in fAny was met only in
            // content models.
            fAny.remove(element);
        }
        // Done after every declaration, as content models may add names to fAny up to the last
        // one.
        for (Iterator i = fAny.iterator(); i.hasNext(); )
            ((RNGPattern) i.next()).fP1 = any;

        Map ges = new LinkedHashMap();
        Map pes = new LinkedHashMap();
        XMLEntityDecl entity = new XMLEntityDecl();
        // getEntityDecl returns false past the last entity.
        for (int i = 0; grammar.getEntityDecl(i, entity); i++) {
            // The stored name of a parameter entity has one leading character, which is dropped.
            String name = entity.isPE ? entity.name.substring(1) : entity.name;
            Map map = entity.isPE ? pes : ges;
            // The first declaration of a name binds, as in XML. The entity that brings in the
            // external subset is no declaration of the DTD.
            if (map.containsKey(name) || entity.isPE && name.equals(skipPE))
                continue;
            // A value makes an internal entity; a notation makes an unparsed one; otherwise the
            // entity is external.
            if (entity.value != null)
                map.put(name, entity.value);
            else if (entity.notation != null)
                map.put(name, new Entity(entity.notation));
            else
                map.put(name, external(entity.baseSystemId, entity.publicId, entity.systemId));
        }
        Map notations = new LinkedHashMap();
        XMLNotationDecl notation = new XMLNotationDecl();
        // As with entities, the first declaration of a notation name is kept.
        for (int i = 0; grammar.getNotationDecl(i, notation); i++)
            if (!notations.containsKey(notation.name))
                notations.put(notation.name,
                    external(notation.baseSystemId, notation.publicId, notation.systemId));
        // true marks the walker as one of a DTD, with its entities and notations.
        return new RNGWalker(fBuilder, start, true, null, ges, pes, notations);
    }

    /**
     * Returns the element of that name, made to hold anything until its declaration is read.
     */
    private RNGPattern element(String name) {
        // Names stay raw and in no namespace: "p:a" is the local name "p:a".
        RNGPattern element = (RNGPattern) fElements.get(name);
        if (element == null) {
            element = fBuilder.makeElement(RNGNameClass.makeName("", name), name);
            fElements.put(name, element);
            fAny.add(element);
        }
        return element;
    }

    /**
     * base is the system id that systemId is relative to. It becomes the parent entity, so
     * systemId is resolved against it.
     */
    private IExternalEntity external(String base, String publicId, String systemId) {
        IExternalEntity parent = base == null ? null : new ExternalEntity(null, null, base, fFactory);
        return new ExternalEntity(parent, publicId, systemId, fFactory);
    }

    /**
     * Xerces keeps a content model as a binary tree. A leaf's value is the element name; other
     * nodes hold child indexes as the first int of value and otherValue. Sequences fall to the
     * default case.
     */
    private RNGPattern contentSpec(DTDGrammar grammar, int index) {
        XMLContentSpec spec = new XMLContentSpec();
        grammar.getContentSpec(index, spec);
        switch (spec.type) {
        case XMLContentSpec.CONTENTSPECNODE_LEAF:
            return element((String) spec.value);
        case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_ONE:
            return fBuilder.makeOptional(contentSpec(grammar, ((int[]) spec.value)[0]));
        case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_MORE:
            return fBuilder.makeZeroOrMore(contentSpec(grammar, ((int[]) spec.value)[0]));
        case XMLContentSpec.CONTENTSPECNODE_ONE_OR_MORE:
            return fBuilder.makeOneOrMore(contentSpec(grammar, ((int[]) spec.value)[0]));
        case XMLContentSpec.CONTENTSPECNODE_CHOICE:
            return fBuilder.makeChoice(contentSpec(grammar, ((int[]) spec.value)[0]),
                contentSpec(grammar, ((int[]) spec.otherValue)[0]));
        default:
            return fBuilder.makeGroup(contentSpec(grammar, ((int[]) spec.value)[0]),
                contentSpec(grammar, ((int[]) spec.otherValue)[0]));
        }
    }

    /**
     * Returns the attributes of the element declared at elementIndex.
     */
    private RNGPattern attributes(DTDGrammar grammar, int elementIndex) {
        // Starts empty and groups each attribute in turn; with no attributes (first index -1), the
        // result stays empty.
        RNGPattern attributes = fBuilder.makeEmpty();
        XMLAttributeDecl decl = new XMLAttributeDecl();
        for (int i = grammar.getFirstAttributeDeclIndex(elementIndex); i >= 0;
             i = grammar.getNextAttributeDeclIndex(i)) {
            grammar.getAttributeDecl(i, decl);
            XMLSimpleType type = decl.simpleType;
            RNGPattern value;
            // A FIXED value must equal the default: compared as a string for CDATA, and as a token
            // (whitespace normalized) for other types.
            if (type.defaultType == XMLSimpleType.DEFAULT_TYPE_FIXED)
                value = fBuilder.makeValue("", type.type == XMLSimpleType.TYPE_CDATA ? "string"
                    : "token", null, type.defaultValue, "", null);
            else if (type.type == XMLSimpleType.TYPE_ENUMERATION
                     || type.type == XMLSimpleType.TYPE_NOTATION) {
                // A choice of the listed names; with no names, nothing is allowed.
                value = fBuilder.makeNotAllowed();
                for (int j = 0; j < type.enumeration.length; j++)
                    value = fBuilder.makeChoice(value, fBuilder.makeValue("", "token", null,
                        type.enumeration[j], "", null));
            }
            else if (type.type == XMLSimpleType.TYPE_CDATA)
                value = fBuilder.makeText();
            else
                value = data(type);
            RNGPattern attribute = fBuilder.makeAttribute(RNGNameClass.makeName("",
                decl.name.rawname), value, type.defaultValue);
            // IMPLIED and defaulted attributes may be left out.
            if (type.defaultType != XMLSimpleType.DEFAULT_TYPE_REQUIRED)
                attribute = fBuilder.makeOptional(attribute);
            attributes = fBuilder.makeGroup(attributes, attribute);
        }
        return attributes;
    }

    /**
     * Returns the XML Schema datatype of an ID, IDREF(S), ENTITY/ENTITIES or NMTOKEN(S)
     * attribute.
     */
    private RNGPattern data(XMLSimpleType type) {
        String name;
        switch (type.type) {
        case XMLSimpleType.TYPE_ID:
            name = "ID";
            break;
        case XMLSimpleType.TYPE_IDREF:
            name = type.list ? "IDREFS" : "IDREF";
            break;
        case XMLSimpleType.TYPE_ENTITY:
            name = type.list ? "ENTITIES" : "ENTITY";
            break;
        default:
            name = type.list ? "NMTOKENS" : "NMTOKEN";
        }
        Datatype datatype;
        try {
            datatype = fXsd.createDatatype(name);
        }
        catch (DatatypeException e) {
            // The pattern still names the type; only its datatype object is null.
            datatype = null;
        }
        return fBuilder.makeData(XSD_NS, name, datatype, new String[0], null);
    }
}
