/*
 * Turns a walker's grammar into RELAX NG text. dump and literalDump both get an RNGWalker from
 * rngWalker and hand its patterns to a new Writer. For any other walker, rngWalker moves that
 * walker through elements, content and particle, building element patterns in a map shared by the
 * whole exploration, then puts it back where it was. Writer writes element patterns as refs and
 * names their definitions as it meets them; grammar then writes each named definition, including
 * those named while writing earlier ones. Call pattern for a walker's position before grammar so
 * the elements it refers to get definitions too.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xmleditor.validate.IWalkerDumper;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;

/**
 * Writes the grammar of a walker out as a simplified RELAX NG grammar: a start and one
 * definition for each element. The grammar of an RNGWalker is written as it was read (flattened
 * already: includes, definitions and DTD parameter entities are resolved). Any other walker is
 * first explored through the IWalker interface from its root: each element name gets one
 * definition, made where the name is first met, with the attributes the walker allows there
 * and the text and children it allows in that element: in the order and numbers of its content
 * model where a XercesSchemaWalker gives one (see getParticle), else in any order and number.
 */
public class RELAXNGWalkerDumper implements IWalkerDumper {
    private static final String RNG_NS = "http://relaxng.org/ns/structure/1.0";

    public RELAXNGWalkerDumper() {
    }

    /**
     * @param systemId  a line written after the XML declaration (e.g. a comment), or null
     * @param flatten   not used: the grammar is always written flattened
     * @param wrapWidth not used
     */
    public CharArrayWriter dump(IWalker walker, String systemId, boolean flatten, int wrapWidth) {
        // A new Writer per call, so definition names start afresh with each dump.
        Writer out = new Writer();
        out.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (systemId != null)
            out.line(0, systemId);
        // declareNs is true because here the grammar is the root element and must carry the RELAX
        // NG namespace itself.
        out.grammar(0, rngWalker(walker).getStart(), true);
        return out.fOut;
    }

    /**
     * Writes the walker as it is: its position (the pattern left to match, where after(a, b)
     * is the rest a of the current element followed by the rest b of its parent), its grammar,
     * and the entities and notations of a DTD.
     */
    public CharArrayWriter literalDump(IWalker walker) {
        RNGWalker w = rngWalker(walker);
        Writer out = new Writer();
        out.line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The dtd attribute comes from the walker passed in, not from the RNGWalker made from it.
        out.line(0, "<walker xmlns=\"" + RNG_NS + "\" dtd=\"" + walker.isDTD() + "\">");
        out.line(1, "<position inTag=\"" + w.isInTag() + "\">");
        // Written before the grammar on purpose: element refs in the position name their
        // definitions here, and grammar below then writes those definitions as well.
        out.pattern(2, w.getState());
        out.line(1, "</position>");
        // No namespace here: the enclosing walker element has declared it as the default already.
        out.grammar(1, w.getStart(), false);
        // Entities are read from the walker passed in. getGEs and getPEs give names, and each
        // value goes through entity, which writes it by its kind.
        String[] names = walker.getGEs();
        for (int i = 0; i < names.length; i++)
            out.entity(1, "entity", names[i], walker.getGE(names[i]));
        names = walker.getPEs();
        for (int i = 0; i < names.length; i++)
            out.entity(1, "parameterEntity", names[i], walker.getPE(names[i]));
        // The notation map may be null, in which case no notation is written.
        Map notations = w.getNotationMap();
        if (notations != null)
            for (Iterator i = notations.keySet().iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                out.entity(1, "notation", name, notations.get(name));
            }
        out.line(0, "</walker>");
        return out.fOut;
    }

    /**
     * Returns walker itself if it is an RNGWalker, else an RNGWalker over the grammar explored
     * through walker, whose position is kept.
     */
    static RNGWalker rngWalker(IWalker walker) {
        // An RNGWalker is returned itself, not a copy, so changes to the result change the
        // caller's walker.
        if (walker instanceof RNGWalker)
            return (RNGWalker) walker;
        // Exploring moves the walker, so its position is saved here and restored after the
        // exploration, which starts from the root.
        IWalkerContext position = walker.getContext();
        RNGPatternBuilder builder = new RNGPatternBuilder();
        walker.setRootContext();
        // The LinkedHashMap holds one pattern for each element name across the whole grammar. The
        // HashSet holds the names met at the root level.
        RNGPattern start = elements(walker, builder, new LinkedHashMap(), new HashSet());
        walker.setContext(position);
        RNGWalker w = new RNGWalker(builder, start, walker.isDTD(), null, null, null, null);
        // The explored walker is kept as the entity walker of the new one.
        w.setEntityWalker(walker);
        return w;
    }

    /**
     * Returns the choice of the elements walker allows from where it is to the end of the
     * current element, in any order: those allowed here, then those allowed after each of them.
     * @param defined namespace + " " + local name -> element pattern, for the whole grammar
     * @param seen    the names met in the current element
     */
    private static RNGPattern elements(IWalker walker, RNGPatternBuilder builder, Map defined,
                                       Set seen) {
        // getElements gives flat pairs, namespace then local name, hence the step of two below.
        String[] names = walker.getElements();
        IWalkerContext here = walker.getContext();
        // notAllowed is the neutral start for a choice, so a position that allows no element gives
        // notAllowed.
        RNGPattern choice = builder.makeNotAllowed();
        for (int i = 0; i < names.length; i += 2) {
            String key = names[i] + " " + names[i + 1];
            // seen is shared by the recursion below for the whole content of one element, so each
            // name joins the choice once and the recursion ends when no new name turns up.
            // Example: if b may follow a and a may follow b, a is added, then b, then a is skipped
            // and the chain stops.
            if (!seen.add(key))
                continue;
            RNGPattern element = (RNGPattern) defined.get(key);
            // The pattern is stored in defined before its content is explored, so an element that
            // can contain itself finds its own pattern there and refers to it instead of recursing
            // without end.
            if (element == null) {
                element = builder.makeElement(RNGNameClass.makeName(names[i], names[i + 1]),
                    names[i + 1]);
                defined.put(key, element);
                if (walker.acceptElement(names[i], names[i + 1], names[i + 1]))
                    element.fP1 = content(walker, builder, defined);
                // Restores the position, whether or not the element was accepted, before the same
                // name is accepted again below.
                walker.setContext(here);
            }
            choice = builder.makeChoice(choice, element);
            // Accepting again and skipping the attributes and contents puts the walker just after
            // the element. What may follow it is joined as a choice, not a sequence, which is why
            // the result is in any order.
            if (walker.acceptElement(names[i], names[i + 1], names[i + 1])) {
                walker.skipAttributes();
                walker.skipContents();
                choice = builder.makeChoice(choice, elements(walker, builder, defined, seen));
            }
            // Every name in the list is tried from the same position.
            walker.setContext(here);
        }
        return choice;
    }

    /**
     * Returns the attributes and content walker allows for the element it has just accepted.
     */
    private static RNGPattern content(IWalker walker, RNGPatternBuilder builder, Map defined) {
        // Attributes and required attributes both come as namespace, local name pairs. Required
        // ones are kept as "namespace local" keys for the check below.
        String[] names = walker.getAttributes();
        List required = new ArrayList();
        String[] req = walker.getRequiredAttributes();
        for (int i = 0; i < req.length; i += 2)
            required.add(req[i] + " " + req[i + 1]);
        RNGPattern attributes = builder.makeEmpty();
        for (int i = 0; i < names.length; i += 2) {
            // An enumerated attribute becomes a choice of token values, starting from notAllowed.
            // An attribute with no listed values takes any text.
            String[] values = walker.getAttributeValues(names[i], names[i + 1], names[i + 1]);
            RNGPattern value = builder.makeText();
            if (values.length > 0) {
                value = builder.makeNotAllowed();
                for (int j = 0; j < values.length; j++)
                    value = builder.makeChoice(value, builder.makeValue("", "token", null,
                        values[j], "", null));
            }
            RNGPattern attribute = builder.makeAttribute(
                RNGNameClass.makeName(names[i], names[i + 1]), value, null);
            // Any attribute not in the required list is wrapped in optional. All attributes are
            // grouped in the order getAttributes gives, starting from empty.
            if (!required.contains(names[i] + " " + names[i + 1]))
                attribute = builder.makeOptional(attribute);
            attributes = builder.makeGroup(attributes, attribute);
        }
        // Must come before isEmpty and the content exploration, which look at the walker's
        // position after the start tag.
        walker.skipAttributes();
        if (walker.isEmpty())
            return attributes;
        // Only a XercesSchemaWalker can give a content model; when it gives none, the exploration
        // below is used.
        XSParticle particle = walker instanceof XercesSchemaWalker
            ? ((XercesSchemaWalker) walker).getParticle() : null;
        if (particle != null)
            return builder.makeGroup(attributes,
                particle((XercesSchemaWalker) walker, particle, builder, defined));
        // A fresh seen set, as names met in the parent element do not limit the child's content.
        RNGPattern content = elements(walker, builder, defined, new HashSet());
        if (walker.canContainText())
            content = builder.makeChoice(content, builder.makeText());
        // Content that is text alone is left as it is. Anything else becomes zeroOrMore of the
        // choice, so its elements and text may come in any order and number.
        if (content.fKind != RNGPattern.TEXT)
            content = builder.makeZeroOrMore(content);
        return builder.makeGroup(attributes, content);
    }

    /**
     * Returns the pattern of a particle of the content model of the element walker is in: its
     * sequences and choices, occurrences, and elements, defined by name as in elements.
     */
    private static RNGPattern particle(XercesSchemaWalker walker, XSParticle particle,
                                       RNGPatternBuilder builder, Map defined) {
        // A sequence starts from empty, the neutral start for a group. Every other term, including
        // choice and all groups, is built as a choice starting from notAllowed.
        XSTerm term = particle.getTerm();
        boolean sequence = term instanceof XSModelGroup
            && ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_SEQUENCE;
        RNGPattern p = sequence ? builder.makeEmpty() : builder.makeNotAllowed();
        if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                RNGPattern q = particle(walker, (XSParticle) particles.item(i), builder, defined);
                p = sequence ? builder.makeGroup(p, q) : builder.makeChoice(p, q);
            }
        } else {
            // declarations gives the element declarations the term stands for. Each is defined
            // once in defined, keyed like elements does it, with a null namespace taken as "".
            for (Iterator i = walker.declarations(term).iterator(); i.hasNext(); ) {
                XSElementDeclaration decl = (XSElementDeclaration) i.next();
                String namespace = decl.getNamespace() == null ? "" : decl.getNamespace();
                String key = namespace + " " + decl.getName();
                RNGPattern element = (RNGPattern) defined.get(key);
                if (element == null) {
                    element = builder.makeElement(RNGNameClass.makeName(namespace,
                        decl.getName()), decl.getName());
                    defined.put(key, element);
                    // Entering the declaration lets content explore that element. The saved
                    // context is restored afterwards for the next declaration.
                    IWalkerContext here = walker.getContext();
                    walker.enter(decl);
                    element.fP1 = content(walker, builder, defined);
                    walker.setContext(here);
                }
                p = builder.makeChoice(p, element);
            }
        }
        // Builds the occurrences from the inside out. Example with min 1 and max 3, bounded: rest
        // goes empty, then (p)?, then (p,(p)?)?, and the last loop adds one p in front, so 1 to 3
        // occurrences.
        int min = particle.getMinOccurs();
        // When unbounded, oneOrMore already counts one occurrence, so the loop below starts at 1.
        // Example with min 2: p followed by p+, at least two.
        RNGPattern rest = !particle.getMaxOccursUnbounded() ? builder.makeEmpty()
            : min > 0 ? builder.makeOneOrMore(p) : builder.makeZeroOrMore(p);
        for (int i = min; i < particle.getMaxOccurs(); i++)
            rest = builder.makeOptional(builder.makeGroup(p, rest));
        for (int i = particle.getMaxOccursUnbounded() ? 1 : 0; i < min; i++)
            rest = builder.makeGroup(p, rest);
        return rest;
    }

    /**
     * Writes patterns as RELAX NG, two spaces an indentation level.
     */
    private static class Writer {
        final CharArrayWriter fOut = new CharArrayWriter();
        /** element pattern -> name of its definition */
        private final Map fDefines = new IdentityHashMap();
        /**
         * The elements in the order their definitions were named, which is the order grammar
         * writes them.
         */
        private final List fElements = new ArrayList();
        /**
         * Definition names already given, so no name is used twice.
         */
        private final Set fNames = new HashSet();

        void line(int indent, String s) {
            for (int i = 0; i < indent; i++)
                fOut.write("  ", 0, 2);
            fOut.write(s, 0, s.length());
            fOut.write('\n');
        }

        /**
         * The size is read on each pass because writing a definition's content can name new
         * elements and add them to fElements. The loop ends once every element reached has been
         * written.
         */
        void grammar(int indent, RNGPattern start, boolean declareNs) {
            line(indent, declareNs ? "<grammar xmlns=\"" + RNG_NS + "\">" : "<grammar>");
            line(indent + 1, "<start>");
            pattern(indent + 2, start);
            line(indent + 1, "</start>");
            for (int i = 0; i < fElements.size(); i++) {
                RNGPattern element = (RNGPattern) fElements.get(i);
                line(indent + 1, "<define name=\"" + fDefines.get(element) + "\">");
                RNGNameClass nc = element.fNameClass;
                // A single name is written as name and ns attributes; any other name class is
                // written as a child of the element.
                if (nc.fKind == RNGNameClass.NAME)
                    line(indent + 2, "<element" + nameAttributes(nc) + ">");
                else {
                    line(indent + 2, "<element>");
                    nameClass(indent + 3, nc);
                }
                pattern(indent + 3, element.fP1);
                line(indent + 2, "</element>");
                line(indent + 1, "</define>");
            }
            line(indent, "</grammar>");
        }

        void pattern(int indent, RNGPattern p) {
            switch (p.fKind) {
            case RNGPattern.EMPTY:
                line(indent, "<empty/>");
                break;
            case RNGPattern.NOT_ALLOWED:
                line(indent, "<notAllowed/>");
                break;
            case RNGPattern.TEXT:
                line(indent, "<text/>");
                break;
            case RNGPattern.CHOICE: {
                List members = new ArrayList();
                // Only the chain of choices in fP2 is flattened. A choice in fP1 stays one member
                // and is written as a nested choice.
                for (; p.fKind == RNGPattern.CHOICE; p = p.fP2)
                    members.add(p.fP1);
                members.add(p);
                // removeEmpty takes out only the first empty member. A choice with empty is
                // written as optional, and choice(empty, oneOrMore(x)) as zeroOrMore of x.
                if (removeEmpty(members)) {
                    RNGPattern only = (RNGPattern) members.get(0);
                    if (members.size() == 1 && only.fKind == RNGPattern.ONE_OR_MORE) {
                        line(indent, "<zeroOrMore>");
                        pattern(indent + 1, only.fP1);
                        line(indent, "</zeroOrMore>");
                    }
                    else {
                        line(indent, "<optional>");
                        patterns(indent + 1, "choice", members);
                        line(indent, "</optional>");
                    }
                }
                else
                    patterns(indent, "choice", members);
                break;
            }
            case RNGPattern.GROUP:
            case RNGPattern.INTERLEAVE: {
                List members = new ArrayList();
                // Nested groups, or nested interleaves, on either side are flattened into one
                // list, in order.
                operands(p, p.fKind, members);
                patterns(indent, p.fKind == RNGPattern.GROUP ? "group" : "interleave", members);
                break;
            }
            // after occurs only in a walker's position, so only literalDump writes it.
            case RNGPattern.AFTER:
                line(indent, "<after>");
                pattern(indent + 1, p.fP1);
                pattern(indent + 1, p.fP2);
                line(indent, "</after>");
                break;
            case RNGPattern.ONE_OR_MORE:
            case RNGPattern.LIST: {
                String name = p.fKind == RNGPattern.LIST ? "list" : "oneOrMore";
                line(indent, "<" + name + ">");
                pattern(indent + 1, p.fP1);
                line(indent, "</" + name + ">");
                break;
            }
            case RNGPattern.ELEMENT:
                // Elements are written as refs, and define names a definition the first time. The
                // definition itself is written by grammar's loop.
                line(indent, "<ref name=\"" + define(p) + "\"/>");
                break;
            case RNGPattern.ATTRIBUTE:
                if (p.fNameClass.fKind == RNGNameClass.NAME)
                    line(indent, "<attribute" + nameAttributes(p.fNameClass) + ">");
                else {
                    line(indent, "<attribute>");
                    nameClass(indent + 1, p.fNameClass);
                }
                pattern(indent + 1, p.fP1);
                line(indent, "</attribute>");
                break;
            case RNGPattern.VALUE:
                line(indent, "<value type=\"" + escape(p.fType) + "\" datatypeLibrary=\""
                    + escape(p.fLibrary) + "\" ns=\"" + escape(p.fValueNs) + "\">"
                    + escape(p.fValue) + "</value>");
                break;
            case RNGPattern.DATA: {
                String start = "<data type=\"" + escape(p.fType) + "\" datatypeLibrary=\""
                    + escape(p.fLibrary) + "\"";
                // A data pattern with no params and no except is written as an empty element.
                // fParams holds name, value pairs.
                if (p.fParams.length == 0 && p.fP1 == null) {
                    line(indent, start + "/>");
                    break;
                }
                line(indent, start + ">");
                for (int i = 0; i < p.fParams.length; i += 2)
                    line(indent + 1, "<param name=\"" + escape(p.fParams[i]) + "\">"
                        + escape(p.fParams[i + 1]) + "</param>");
                if (p.fP1 != null) {
                    line(indent + 1, "<except>");
                    pattern(indent + 2, p.fP1);
                    line(indent + 1, "</except>");
                }
                line(indent, "</data>");
                break;
            }
            }
        }

        /**
         * Adds the operands of a run of groups (or interleaves) to members, in order.
         */
        private static void operands(RNGPattern p, int kind, List members) {
            if (p.fKind != kind)
                members.add(p);
            else {
                operands(p.fP1, kind, members);
                operands(p.fP2, kind, members);
            }
        }

        private static boolean removeEmpty(List members) {
            for (Iterator i = members.iterator(); i.hasNext(); )
                if (((RNGPattern) i.next()).fKind == RNGPattern.EMPTY) {
                    i.remove();
                    return true;
                }
            return false;
        }

        private void patterns(int indent, String name, List members) {
            if (members.size() == 1) {
                pattern(indent, (RNGPattern) members.get(0));
                return;
            }
            line(indent, "<" + name + ">");
            for (Iterator i = members.iterator(); i.hasNext(); )
                pattern(indent + 1, (RNGPattern) i.next());
            line(indent, "</" + name + ">");
        }

        /**
         * Returns the name of the definition of an element, giving it one the first time.
         */
        private String define(RNGPattern element) {
            String name = (String) fDefines.get(element);
            if (name == null) {
                // The base name is fName, else the local name of a single name, else "element".
                // Characters other than word characters, dots and hyphens become underscores.
                String base = element.fName;
                if (base == null)
                    base = element.fNameClass.fKind == RNGNameClass.NAME
                        ? element.fNameClass.fLocalName : "element";
                base = base.replaceAll("[^\\w.-]", "_");
                name = base;
                // The base is tried first and then numbered. Example: a second element whose base
                // is also item gets item_1, and a third gets item_2.
                for (int i = 1; !fNames.add(name); i++)
                    name = base + "_" + i;
                fDefines.put(element, name);
                fElements.add(element);
            }
            return name;
        }

        private static String nameAttributes(RNGNameClass nc) {
            return " name=\"" + escape(nc.fLocalName) + "\" ns=\"" + escape(nc.fNamespace) + "\"";
        }

        private void nameClass(int indent, RNGNameClass nc) {
            switch (nc.fKind) {
            case RNGNameClass.NAME:
                line(indent, "<name ns=\"" + escape(nc.fNamespace) + "\">"
                    + escape(nc.fLocalName) + "</name>");
                break;
            case RNGNameClass.CHOICE:
                line(indent, "<choice>");
                nameClass(indent + 1, nc.fNc1);
                nameClass(indent + 1, nc.fNc2);
                line(indent, "</choice>");
                break;
            default:
                String start = nc.fKind == RNGNameClass.ANY_NAME ? "<anyName"
                    : "<nsName ns=\"" + escape(nc.fNamespace) + "\"";
                if (nc.fNc1 == null)
                    line(indent, start + "/>");
                else {
                    line(indent, start + ">");
                    line(indent + 1, "<except>");
                    nameClass(indent + 2, nc.fNc1);
                    line(indent + 1, "</except>");
                    line(indent, nc.fKind == RNGNameClass.ANY_NAME ? "</anyName>" : "</nsName>");
                }
            }
        }

        /**
         * A String value is written as escaped text, an IExternalEntity as its PUBLIC or SYSTEM
         * identifiers, an Entity as NDATA with its notation, and anything else as String.valueOf.
         * IExternalEntity is tested before Entity, so a value that is both is written as external.
         */
        void entity(int indent, String kind, String name, Object value) {
            String text;
            if (value instanceof String)
                text = escape((String) value);
            else if (value instanceof IExternalEntity) {
                IExternalEntity e = (IExternalEntity) value;
                text = (e.getPublicId() != null ? "PUBLIC " + escape(e.getPublicId()) + " " : "SYSTEM ")
                    + escape(String.valueOf(e.getSystemId()));
            }
            else if (value instanceof Entity)
                text = "NDATA " + escape(((Entity) value).getNotation());
            else
                text = escape(String.valueOf(value));
            line(indent, "<" + kind + " name=\"" + escape(name) + "\">" + text + "</" + kind + ">");
        }

        /**
         * Escapes for attribute values and text alike. Tabs and line ends become character
         * references, so they survive attribute-value normalization when the output is read back.
         */
        private static String escape(String s) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                case '\r':
                    buf.append("&#xD;");
                    break;
                case '\n':
                    buf.append("&#xA;");
                    break;
                case '\t':
                    buf.append("&#x9;");
                    break;
                default:
                    buf.append(c);
                }
            }
            return buf.toString();
        }
    }
}
