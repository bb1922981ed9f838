package com.ralnonor.xmleditor.xerces;

import java.util.Arrays;

import org.relaxng.datatype.Datatype;

/**
 * A node of a simplified RELAX NG pattern, the grammar an RNGWalker moves through. Patterns are
 * made by an RNGPatternBuilder, which shares equal ones, and do not change afterwards, except for
 * the content of an element, set once after the element is made so that elements can refer to
 * each other and to themselves. AFTER only occurs in the positions of a walker: after(p1, p2) is
 * the rest p1 of the current element followed by the rest p2 of its parent.
 */
class RNGPattern {
    static final int EMPTY = 0;
    static final int NOT_ALLOWED = 1;
    static final int TEXT = 2;
    static final int CHOICE = 3;
    static final int GROUP = 4;
    static final int INTERLEAVE = 5;
    static final int ONE_OR_MORE = 6;
    static final int ELEMENT = 7;
    static final int ATTRIBUTE = 8;
    static final int DATA = 9;
    static final int VALUE = 10;
    static final int LIST = 11;
    static final int AFTER = 12;

    final int fKind;
    /**
     * CHOICE, GROUP, INTERLEAVE, AFTER: the first operand; ONE_OR_MORE, LIST: the operand;
     * ELEMENT, ATTRIBUTE: the content; DATA: the except pattern, or null.
     */
    RNGPattern fP1;
    /** CHOICE, GROUP, INTERLEAVE, AFTER: the second operand. */
    final RNGPattern fP2;
    /** ELEMENT, ATTRIBUTE: the names matched. */
    final RNGNameClass fNameClass;
    /** DATA, VALUE: the datatype library URI ("" for the built-in one) and the type name. */
    final String fLibrary;
    final String fType;
    /** DATA, VALUE: the datatype, null for the built-in library or an unknown type. */
    final Datatype fDatatype;
    /** DATA: the parameters as name/value pairs. */
    final String[] fParams;
    /** VALUE: the value as written; ATTRIBUTE: the default value, or null. */
    final String fValue;
    /** VALUE: the namespace a prefix-less QName in the value is in. */
    final String fValueNs;
    /** VALUE: the value made by fDatatype. */
    final Object fValueObject;
    /** ELEMENT: the name of the definition it comes from, for writing the grammar out. */
    final String fName;
    /**
     * Whether the pattern matches an empty sequence. ONE_OR_MORE is nullable exactly when its
     * operand is. ELEMENT, ATTRIBUTE, DATA, VALUE, LIST, AFTER and NOT_ALLOWED never are.
     */
    final boolean fNullable;
    private final int fHash;

    RNGPattern(int kind, RNGPattern p1, RNGPattern p2, RNGNameClass nameClass,
               String library, String type, Datatype datatype, String[] params,
               String value, String valueNs, Object valueObject, String name) {
        fKind = kind;
        fP1 = p1;
        fP2 = p2;
        fNameClass = nameClass;
        fLibrary = library;
        fType = type;
        fDatatype = datatype;
        fParams = params;
        fValue = value;
        fValueNs = valueNs;
        fValueObject = valueObject;
        fName = name;
        switch (kind) {
        case EMPTY:
        case TEXT:
            fNullable = true;
            break;
        case CHOICE:
            // CHOICE, GROUP and INTERLEAVE need both operands non-null here.
            fNullable = p1.fNullable || p2.fNullable;
            break;
        case GROUP:
        case INTERLEAVE:
            fNullable = p1.fNullable && p2.fNullable;
            break;
        case ONE_OR_MORE:
            fNullable = p1.fNullable;
            break;
        default:
            fNullable = false;
        }
        // Operands are hashed by identity, to match equals comparing them with ==. The hash is
        // fixed at construction, so an element's later content does not change it; elements are
        // equal only to themselves, so that stays consistent.
        fHash = kind * 31 + System.identityHashCode(p1) * 7 + System.identityHashCode(p2)
            + (nameClass == null ? 0 : nameClass.hashCode())
            + (type == null ? 0 : type.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    /**
     * Equal patterns have the same kind and fields, and the same (not equal) operands. Elements
     * are only equal to themselves.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof RNGPattern))
            return false;
        RNGPattern p = (RNGPattern) o;
        // Besides identity, an ELEMENT is never equal to another pattern. fValueObject and fName
        // are not compared, and datatypes are compared by identity.
        return fKind != ELEMENT && fKind == p.fKind && fP1 == p.fP1 && fP2 == p.fP2
            && RNGNameClass.same(fNameClass, p.fNameClass)
            && RNGNameClass.same(fLibrary, p.fLibrary) && RNGNameClass.same(fType, p.fType)
            && fDatatype == p.fDatatype && Arrays.equals(fParams, p.fParams)
            && RNGNameClass.same(fValue, p.fValue) && RNGNameClass.same(fValueNs, p.fValueNs);
    }

    public int hashCode() {
        return fHash;
    }
}
