package com.ralnonor.xmleditor.xerces;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.ValidationContext;

/**
 * Makes the patterns of one grammar, sharing equal ones and simplifying as it goes (notAllowed
 * absorbs groups, empty drops out of them, a choice holds each alternative once), and computes
 * the derivatives an RNGWalker moves by: what is left of a pattern after a start tag, an
 * attribute, the end of the attributes, some text, or an end tag. The walkers of a grammar and of
 * its copies share one builder, possibly from several threads.
 */
class RNGPatternBuilder {
    /**
     * Ways applyAfter combines the rest b of each after(a, b) with q: group(b, q), interleave(b,
     * q), interleave(q, b) or after(b, q).
     */
    private static final int GROUP_AFTER = 0;
    private static final int INTERLEAVE_AFTER = 1;
    private static final int INTERLEAVE_BEFORE = 2;
    private static final int AFTER_AFTER = 3;

    /**
     * Maps each pattern to its one shared instance. It must be declared before fEmpty, fNotAllowed
     * and fText, whose initializers call intern; otherwise it is still null then.
     */
    private HashMap fPatterns = new HashMap();
    private final RNGPattern fEmpty = intern(new RNGPattern(RNGPattern.EMPTY, null, null, null,
        null, null, null, null, null, null, null, null));
    private final RNGPattern fNotAllowed = intern(new RNGPattern(RNGPattern.NOT_ALLOWED, null,
        null, null, null, null, null, null, null, null, null, null));
    private final RNGPattern fText = intern(new RNGPattern(RNGPattern.TEXT, null, null, null,
        null, null, null, null, null, null, null, null));

    /**
     * Synchronized because the walkers of a grammar and its copies may share this builder across
     * threads, and HashMap is not thread-safe. Interning is what makes the == tests of the make
     * methods hold for equal patterns.
     */
    private synchronized RNGPattern intern(RNGPattern p) {
        RNGPattern q = (RNGPattern) fPatterns.get(p);
        if (q != null)
            return q;
        fPatterns.put(p, p);
        return p;
    }

    private RNGPattern make(int kind, RNGPattern p1, RNGPattern p2) {
        return intern(new RNGPattern(kind, p1, p2, null, null, null, null, null, null, null,
            null, null));
    }

    RNGPattern makeEmpty() {
        return fEmpty;
    }

    RNGPattern makeNotAllowed() {
        return fNotAllowed;
    }

    RNGPattern makeText() {
        return fText;
    }

    RNGPattern makeChoice(RNGPattern p1, RNGPattern p2) {
        // notAllowed drops out of a choice, and an alternative already present is not added again.
        // For example, makeChoice(a, choice(a, b)) returns choice(a, b).
        if (p1 == fNotAllowed || hasAll(p2, p1))
            return p2;
        if (p2 == fNotAllowed || hasAll(p1, p2))
            return p1;
        // Rotates left-nested choices to the right, so choice(choice(a, b), c) becomes choice(a,
        // choice(b, c)). hasAll depends on this shape.
        if (p1.fKind == RNGPattern.CHOICE)
            return makeChoice(p1.fP1, makeChoice(p1.fP2, p2));
        return make(RNGPattern.CHOICE, p1, p2);
    }

    /**
     * Returns true if every alternative of p is an alternative of choice.
     */
    private static boolean hasAll(RNGPattern choice, RNGPattern p) {
        if (p.fKind == RNGPattern.CHOICE)
            return hasAll(choice, p.fP1) && hasAll(choice, p.fP2);
        // Walks only the right spine of choice, which is enough because makeChoice never builds a
        // choice whose fP1 is a choice.
        for (; choice.fKind == RNGPattern.CHOICE; choice = choice.fP2)
            if (choice.fP1 == p)
                return true;
        return choice == p;
    }

    RNGPattern makeGroup(RNGPattern p1, RNGPattern p2) {
        if (p1 == fNotAllowed || p2 == fNotAllowed)
            return fNotAllowed;
        if (p1 == fEmpty)
            return p2;
        if (p2 == fEmpty)
            return p1;
        return make(RNGPattern.GROUP, p1, p2);
    }

    RNGPattern makeInterleave(RNGPattern p1, RNGPattern p2) {
        if (p1 == fNotAllowed || p2 == fNotAllowed)
            return fNotAllowed;
        if (p1 == fEmpty)
            return p2;
        if (p2 == fEmpty)
            return p1;
        return make(RNGPattern.INTERLEAVE, p1, p2);
    }

    RNGPattern makeOneOrMore(RNGPattern p) {
        // oneOrMore of empty is empty, and of notAllowed is notAllowed.
        if (p == fNotAllowed || p == fEmpty)
            return p;
        return make(RNGPattern.ONE_OR_MORE, p, null);
    }

    RNGPattern makeOptional(RNGPattern p) {
        // Optional is choice(p, empty), so making an optional of an optional gives back the same
        // pattern.
        return makeChoice(p, fEmpty);
    }

    RNGPattern makeZeroOrMore(RNGPattern p) {
        return makeOptional(makeOneOrMore(p));
    }

    RNGPattern makeList(RNGPattern p) {
        if (p == fNotAllowed)
            return p;
        return make(RNGPattern.LIST, p, null);
    }

    RNGPattern makeAfter(RNGPattern p1, RNGPattern p2) {
        // An after with notAllowed on either side can never be finished.
        if (p1 == fNotAllowed || p2 == fNotAllowed)
            return fNotAllowed;
        return make(RNGPattern.AFTER, p1, p2);
    }

    /**
     * Makes an element whose content is set later, through its fP1.
     * @param name the name of its definition, used when the grammar is written out
     */
    RNGPattern makeElement(RNGNameClass nameClass, String name) {
        // Not interned, since fP1 is set after the element is made and each definition stays its
        // own object. Its content is notAllowed until it is set.
        return new RNGPattern(RNGPattern.ELEMENT, fNotAllowed, null, nameClass, null, null, null,
            null, null, null, null, name);
    }

    /**
     * @param defaultValue the value a DTD gives an attribute left out, or null
     */
    RNGPattern makeAttribute(RNGNameClass nameClass, RNGPattern content, String defaultValue) {
        return intern(new RNGPattern(RNGPattern.ATTRIBUTE, content, null, nameClass, null, null,
            null, null, defaultValue, null, null, null));
    }

    /**
     * @param datatype the datatype, or null for a built-in or unknown type (any string)
     * @param params   parameter name/value pairs
     * @param except   the values taken out, or null
     */
    RNGPattern makeData(String library, String type, Datatype datatype, String[] params,
                        RNGPattern except) {
        return intern(new RNGPattern(RNGPattern.DATA, except, null, null, library, type,
            datatype, params, null, null, null, null));
    }

    /**
     * @param datatype    the datatype, or null for the built-in string and token types or an
     *                    unknown type
     * @param valueObject the value datatype made of value
     */
    RNGPattern makeValue(String library, String type, Datatype datatype, String value,
                         String valueNs, Object valueObject) {
        return intern(new RNGPattern(RNGPattern.VALUE, null, null, null, library, type, datatype,
            null, value, valueNs, valueObject, null));
    }

    //**** derivatives *******************************************************************

    /**
     * What is left of p after the start tag of an element named namespace/localName: a choice
     * of after(content of the element, rest of p), or notAllowed.
     */
    RNGPattern startTagOpenDeriv(RNGPattern p, String namespace, String localName) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
            return makeChoice(startTagOpenDeriv(p.fP1, namespace, localName),
                startTagOpenDeriv(p.fP2, namespace, localName));
        case RNGPattern.ELEMENT:
            if (p.fNameClass.contains(namespace, localName))
                return makeAfter(p.fP1, fEmpty);
            return fNotAllowed;
        case RNGPattern.INTERLEAVE:
            // The element may start in either side of the interleave, and the other side stays to
            // be interleaved once the element ends. INTERLEAVE_AFTER and INTERLEAVE_BEFORE keep
            // the two sides in their order in p.
            return makeChoice(
                applyAfter(INTERLEAVE_AFTER, p.fP2, startTagOpenDeriv(p.fP1, namespace, localName)),
                applyAfter(INTERLEAVE_BEFORE, p.fP1, startTagOpenDeriv(p.fP2, namespace, localName)));
        case RNGPattern.ONE_OR_MORE:
            // After one match, zero or more matches are left, as group(rest, optional(p)).
            return applyAfter(GROUP_AFTER, makeOptional(p),
                startTagOpenDeriv(p.fP1, namespace, localName));
        case RNGPattern.GROUP: {
            RNGPattern x = applyAfter(GROUP_AFTER, p.fP2,
                startTagOpenDeriv(p.fP1, namespace, localName));
            // If fP1 may match nothing, the element may instead be the start of fP2.
            if (p.fP1.fNullable)
                return makeChoice(x, startTagOpenDeriv(p.fP2, namespace, localName));
            return x;
        }
        case RNGPattern.AFTER:
            // Nested afters: ending the inner element leads back to the rest of p.fP1 and then to
            // p.fP2.
            return applyAfter(AFTER_AFTER, p.fP2, startTagOpenDeriv(p.fP1, namespace, localName));
        default:
            return fNotAllowed;
        }
    }

    /**
     * Replaces each after(a, b) of a choice of afters by after(a, op(b, q)).
     */
    private RNGPattern applyAfter(int op, RNGPattern q, RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
            return makeChoice(applyAfter(op, q, p.fP1), applyAfter(op, q, p.fP2));
        case RNGPattern.AFTER:
            RNGPattern rest;
            switch (op) {
            case GROUP_AFTER:
                rest = makeGroup(p.fP2, q);
                break;
            case INTERLEAVE_AFTER:
                rest = makeInterleave(p.fP2, q);
                break;
            case INTERLEAVE_BEFORE:
                rest = makeInterleave(q, p.fP2);
                break;
            default:
                rest = makeAfter(p.fP2, q);
            }
            return makeAfter(p.fP1, rest);
        default:
            // Anything other than a choice of afters means the start tag was not allowed.
            return fNotAllowed;
        }
    }

    /**
     * What is left of p after an attribute.
     * @param value   the value, or null to take any value
     * @param context resolves what the value refers to
     */
    RNGPattern attDeriv(RNGPattern p, String namespace, String localName, String value,
                        ValidationContext context) {
        switch (p.fKind) {
        case RNGPattern.AFTER:
            return makeAfter(attDeriv(p.fP1, namespace, localName, value, context), p.fP2);
        case RNGPattern.CHOICE:
            return makeChoice(attDeriv(p.fP1, namespace, localName, value, context),
                attDeriv(p.fP2, namespace, localName, value, context));
        case RNGPattern.GROUP:
            // Attributes are unordered, so either side of a group may take the attribute.
            return makeChoice(
                makeGroup(attDeriv(p.fP1, namespace, localName, value, context), p.fP2),
                makeGroup(p.fP1, attDeriv(p.fP2, namespace, localName, value, context)));
        case RNGPattern.INTERLEAVE:
            return makeChoice(
                makeInterleave(attDeriv(p.fP1, namespace, localName, value, context), p.fP2),
                makeInterleave(p.fP1, attDeriv(p.fP2, namespace, localName, value, context)));
        case RNGPattern.ONE_OR_MORE:
            return makeGroup(attDeriv(p.fP1, namespace, localName, value, context),
                makeOptional(p));
        case RNGPattern.ATTRIBUTE:
            if (p.fNameClass.contains(namespace, localName)
                && (value == null || valueMatch(p.fP1, value, context)))
                return fEmpty;
            return fNotAllowed;
        default:
            return fNotAllowed;
        }
    }

    /**
     * What is left of p once the attributes end.
     * @param ignoreMissing true to take the attributes not given as given
     */
    RNGPattern startTagCloseDeriv(RNGPattern p, boolean ignoreMissing) {
        switch (p.fKind) {
        case RNGPattern.AFTER:
            return makeAfter(startTagCloseDeriv(p.fP1, ignoreMissing), p.fP2);
        case RNGPattern.CHOICE:
            return makeChoice(startTagCloseDeriv(p.fP1, ignoreMissing),
                startTagCloseDeriv(p.fP2, ignoreMissing));
        case RNGPattern.GROUP:
            return makeGroup(startTagCloseDeriv(p.fP1, ignoreMissing),
                startTagCloseDeriv(p.fP2, ignoreMissing));
        case RNGPattern.INTERLEAVE:
            return makeInterleave(startTagCloseDeriv(p.fP1, ignoreMissing),
                startTagCloseDeriv(p.fP2, ignoreMissing));
        case RNGPattern.ONE_OR_MORE:
            return makeOneOrMore(startTagCloseDeriv(p.fP1, ignoreMissing));
        case RNGPattern.ATTRIBUTE:
            // An attribute still in the pattern was not given. It fails the start tag unless
            // ignoreMissing is set. An optional attribute is choice(attribute, empty), so its
            // empty alternative survives either way.
            return ignoreMissing ? fEmpty : fNotAllowed;
        default:
            return p;
        }
    }

    /**
     * What is left of p after the end tag of the current element: the rest of the parent, or
     * notAllowed if the element is not complete.
     */
    RNGPattern endTagDeriv(RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
            return makeChoice(endTagDeriv(p.fP1), endTagDeriv(p.fP2));
        case RNGPattern.AFTER:
            // The element may end only if its content may be complete now, and then the parent's
            // rest is left.
            return p.fP1.fNullable ? p.fP2 : fNotAllowed;
        default:
            return fNotAllowed;
        }
    }

    /**
     * What is left of p after the rest of the current element, whatever it holds.
     */
    RNGPattern recoverAfter(RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
            return makeChoice(recoverAfter(p.fP1), recoverAfter(p.fP2));
        case RNGPattern.AFTER:
            // Recovery ignores whether the content was complete.
            return p.fP2;
        default:
            return fNotAllowed;
        }
    }

    /**
     * Returns true if text s (an attribute value, or an element's whole text) matches p.
     */
    boolean valueMatch(RNGPattern p, String s, ValidationContext context) {
        // White-space-only text matches any nullable pattern, even where textDeriv would reject
        // it. For example, p = empty and s = " \n": textDeriv gives notAllowed, but the first test
        // passes.
        return (p.fNullable && s.trim().length() == 0) || textDeriv(p, s, context).fNullable;
    }

    private RNGPattern textDeriv(RNGPattern p, String s, ValidationContext context) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
            return makeChoice(textDeriv(p.fP1, s, context), textDeriv(p.fP2, s, context));
        case RNGPattern.INTERLEAVE:
            return makeChoice(makeInterleave(textDeriv(p.fP1, s, context), p.fP2),
                makeInterleave(p.fP1, textDeriv(p.fP2, s, context)));
        case RNGPattern.GROUP: {
            RNGPattern x = makeGroup(textDeriv(p.fP1, s, context), p.fP2);
            if (p.fP1.fNullable)
                return makeChoice(x, textDeriv(p.fP2, s, context));
            return x;
        }
        case RNGPattern.AFTER:
            return makeAfter(textDeriv(p.fP1, s, context), p.fP2);
        case RNGPattern.ONE_OR_MORE:
            return makeGroup(textDeriv(p.fP1, s, context), makeOptional(p));
        case RNGPattern.TEXT:
            // After text, more text is still allowed.
            return p;
        case RNGPattern.VALUE:
            return sameValue(p, s, context) ? fEmpty : fNotAllowed;
        case RNGPattern.DATA:
            if ((p.fDatatype == null || p.fDatatype.isValid(s, context))
                && (p.fP1 == null || !valueMatch(p.fP1, s, context)))
                return fEmpty;
            return fNotAllowed;
        case RNGPattern.LIST: {
            RNGPattern x = p.fP1;
            // Tokens are split on XML white space. An empty or all-blank s gives no tokens, so it
            // matches only if p.fP1 is nullable.
            for (StringTokenizer tokens = new StringTokenizer(s, " \t\r\n");
                 tokens.hasMoreTokens(); )
                x = textDeriv(x, tokens.nextToken(), context);
            return x.fNullable ? fEmpty : fNotAllowed;
        }
        default:
            return fNotAllowed;
        }
    }

    private static boolean sameValue(RNGPattern p, String s, ValidationContext context) {
        if (p.fDatatype == null) {
            // The built-in string type compares exactly. Other types without a datatype compare
            // after normalize, so " a  b " equals "a b".
            if ("string".equals(p.fType))
                return s.equals(p.fValue);
            return normalize(s).equals(normalize(p.fValue));
        }
        Object value = p.fDatatype.createValue(s, context);
        // createValue gives null for a value that is not valid, and that is no match.
        return value != null && p.fDatatype.sameValue(value, p.fValueObject);
    }

    /**
     * Collapses the white space of s, as the built-in token type compares values.
     */
    static String normalize(String s) {
        // For example, normalize(" a\t\tb\n") returns "a b", and an all-blank string returns "".
        StringBuffer buf = new StringBuffer();
        for (StringTokenizer tokens = new StringTokenizer(s, " \t\r\n"); tokens.hasMoreTokens(); ) {
            if (buf.length() > 0)
                buf.append(' ');
            buf.append(tokens.nextToken());
        }
        return buf.toString();
    }
}
