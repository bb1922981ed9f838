package com.ralnonor.xmleditor.xerces;

import java.util.List;

/**
 * The names an element or attribute pattern matches: one name, any name, the names of one
 * namespace (both less an exception), or a choice of two name classes.
 */
class RNGNameClass {
    static final int NAME = 0;
    static final int ANY_NAME = 1;
    static final int NS_NAME = 2;
    static final int CHOICE = 3;

    final int fKind;
    /** NAME, NS_NAME: the namespace URI ("" for none). */
    final String fNamespace;
    /** NAME: the local name (for a DTD, the qualified name). */
    final String fLocalName;
    /** ANY_NAME, NS_NAME: the names taken out, or null; CHOICE: the first side. */
    final RNGNameClass fNc1;
    /** CHOICE: the second side. */
    final RNGNameClass fNc2;

    private RNGNameClass(int kind, String namespace, String localName,
                         RNGNameClass nc1, RNGNameClass nc2) {
        fKind = kind;
        fNamespace = namespace;
        fLocalName = localName;
        fNc1 = nc1;
        fNc2 = nc2;
    }

    static RNGNameClass makeName(String namespace, String localName) {
        return new RNGNameClass(NAME, namespace, localName, null, null);
    }

    static RNGNameClass makeAnyName(RNGNameClass except) {
        return new RNGNameClass(ANY_NAME, null, null, except, null);
    }

    static RNGNameClass makeNsName(String namespace, RNGNameClass except) {
        return new RNGNameClass(NS_NAME, namespace, null, except, null);
    }

    static RNGNameClass makeChoice(RNGNameClass nc1, RNGNameClass nc2) {
        return new RNGNameClass(CHOICE, null, null, nc1, nc2);
    }

    boolean contains(String namespace, String localName) {
        switch (fKind) {
        case NAME:
            // fNamespace must not be null for NAME; the reader passes "" when there is no
            // namespace.
            return fNamespace.equals(namespace) && fLocalName.equals(localName);
        case ANY_NAME:
            // With no exception, every name matches.
            return fNc1 == null || !fNc1.contains(namespace, localName);
        case NS_NAME:
            return fNamespace.equals(namespace)
                && (fNc1 == null || !fNc1.contains(namespace, localName));
        default:
            // CHOICE: a name matches if either side matches it.
            return fNc1.contains(namespace, localName) || fNc2.contains(namespace, localName);
        }
    }

    /**
     * Adds the names this class spells out (not those of a wildcard) to names, as
     * namespace/local-name pairs.
     */
    void addNames(List names) {
        // Wildcards add nothing; a choice adds the names from both sides.
        if (fKind == NAME)
            addPair(names, fNamespace, fLocalName);
        else if (fKind == CHOICE) {
            fNc1.addNames(names);
            fNc2.addNames(names);
        }
    }

    /**
     * Adds a namespace/local-name pair to a flat list of pairs unless it is there already.
     */
    static void addPair(List pairs, String first, String second) {
        // Pairs sit at even/odd positions and must stay adjacent. The check is a linear scan, so
        // adding is quadratic overall.
        for (int i = 0; i < pairs.size(); i += 2)
            if (pairs.get(i).equals(first) && pairs.get(i + 1).equals(second))
                return;
        pairs.add(first);
        pairs.add(second);
    }

    public boolean equals(Object o) {
        if (!(o instanceof RNGNameClass))
            return false;
        RNGNameClass nc = (RNGNameClass) o;
        return fKind == nc.fKind && same(fNamespace, nc.fNamespace)
            && same(fLocalName, nc.fLocalName) && same(fNc1, nc.fNc1) && same(fNc2, nc.fNc2);
    }

    /**
     * Only the kind, local name and namespace are hashed. Choices and exceptions collide more
     * often, but equal classes still hash alike.
     */
    public int hashCode() {
        return fKind + 31 * (fLocalName == null ? 0 : fLocalName.hashCode())
            + 17 * (fNamespace == null ? 0 : fNamespace.hashCode());
    }

    static boolean same(Object a, Object b) {
        // Null-safe equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
