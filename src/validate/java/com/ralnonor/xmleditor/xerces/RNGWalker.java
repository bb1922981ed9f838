package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.DummyContext;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.relaxng.datatype.ValidationContext;

/**
 * The walker of a grammar read from RELAX NG, RELAX NG compact or a DTD, simplified into
 * RNGPatterns. Its position is the pattern that is left to match, moved by derivatives: after a
 * start tag it is a choice of after(rest of the element, rest of its parent). The queries look at
 * the rest of the current element only. Text is never fed to the walker: an element is accepted
 * wherever the grammar allows text before it, and an element whose content must be data does not
 * end with acceptEndTag (its callers then skip its contents).
 * <p>
 * A DTD walker names elements and attributes by their qualified names, without namespaces, and
 * keeps the DTD's entities and notations. A RELAX NG walker takes those of the document's DTD
 * walker when it is read or copied with one.
 */
public class RNGWalker implements IWalker {
    /**
     * Shared empty result, and also the type argument of every toArray call.
     */
    private static final String[] NONE = new String[0];

    private final RNGPatternBuilder fBuilder;
    private final RNGPattern fStart;
    private final boolean fDTD;
    /** namespace URI -> prefix the grammar uses for it */
    private final Map fPrefixes;
    /** DTD walker: name -> String, IExternalEntity or Entity, in declaration order */
    private final Map fGEs;
    private final Map fPEs;
    /** DTD walker: name -> IExternalEntity of the notation's identifiers */
    private final Map fNotations;
    /** The DTD walker whose entities and notations this walker gives, or null. */
    private IWalker fEntityWalker;
    /**
     * The same list is shared with the copies made by clone.
     */
    private List fErrors;
    /** namespace URI -> walker added for the elements of that namespace */
    private final Map fForeign = new HashMap();

    /**
     * Between acceptElement and the end of the attributes, fInTag is true and fState is a choice
     * of afters whose first parts still hold attributes.
     */
    private RNGPattern fState;
    private boolean fInTag;
    /** The added walker that has the current element, or null. */
    private IWalker fDelegate;
    /** How many elements of fDelegate are open. */
    private int fDelegateDepth;

    /**
     * @param prefixes namespace URI -> prefix, or null
     * @param ges      general entities of a DTD, or null
     * @param pes      parameter entities of a DTD, or null
     * @param notations notations of a DTD, or null
     */
    RNGWalker(RNGPatternBuilder builder, RNGPattern start, boolean dtd, Map prefixes, Map ges,
              Map pes, Map notations) {
        fBuilder = builder;
        fStart = start;
        fDTD = dtd;
        fPrefixes = prefixes;
        fGEs = ges;
        fPEs = pes;
        fNotations = notations;
        setRootContext();
    }

    /**
     * Returns the pattern of the whole document.
     */
    RNGPattern getStart() {
        return fStart;
    }

    /**
     * Returns the pattern left to match at the current position.
     */
    RNGPattern getState() {
        return fState;
    }

    boolean isInTag() {
        return fInTag;
    }

    //**** position ***********************************************************************

    public void setRootContext() {
        fState = fStart;
        fInTag = false;
        fDelegate = null;
        fDelegateDepth = 0;
    }

    public IWalkerContext getContext() {
        // Derivatives build new patterns and never change those in fState, so keeping the
        // reference is enough to return to this position.
        return new Context(this);
    }

    public void setContext(IWalkerContext context) {
        Context c = (Context) context;
        fState = c.fState;
        fInTag = c.fInTag;
        fDelegate = c.fDelegate;
        fDelegateDepth = c.fDelegateDepth;
        // The added walker keeps a position of its own, which is restored from the context as
        // well.
        if (fDelegate != null)
            fDelegate.setContext(c.fDelegateContext);
    }

    public boolean acceptElement(String namespace, String localname, String qname) {
        if (fDelegate != null) {
            if (!fDelegate.acceptElement(namespace, localname, qname))
                return false;
            fDelegateDepth++;
            return true;
        }
        // A DTD grammar matches qualified names in the empty namespace.
        RNGPattern p = fDTD ? fBuilder.startTagOpenDeriv(fState, "", qname)
                            : fBuilder.startTagOpenDeriv(fState, namespace, localname);
        // Not allowed here, so the element is handed to a walker added for its namespace, if any.
        // That walker then takes all the element holds until fDelegateDepth is back to zero.
        // Meanwhile fState stays where the element started.
        if (p.fKind == RNGPattern.NOT_ALLOWED) {
            IWalker foreign = (IWalker) fForeign.get(namespace);
            if (foreign == null)
                return false;
            // Each foreign element starts the added grammar from its root.
            foreign.setRootContext();
            if (!foreign.acceptElement(namespace, localname, qname))
                return false;
            fDelegate = foreign;
            fDelegateDepth = 1;
            return true;
        }
        fState = p;
        fInTag = true;
        return true;
    }

    public boolean acceptAttribute(String namespace, String localname, String qname,
                                   String value, DocumentContext context) {
        if (fDelegate != null)
            return fDelegate.acceptAttribute(namespace, localname, qname, value, context);
        return accept(namespace, localname, qname, value,
            new Validation(context == null ? new DummyContext() : context));
    }

    public boolean acceptAttributeSkipValue(String namespace, String localname, String qname) {
        if (fDelegate != null)
            return fDelegate.acceptAttributeSkipValue(namespace, localname, qname);
        // With a null value, attDeriv never checks the value, so the null context is not used.
        return accept(namespace, localname, qname, null, null);
    }

    /**
     * Accepts an attribute of the current start tag.
     * @param value the value, or null for any value
     */
    private boolean accept(String namespace, String localname, String qname, String value,
                           ValidationContext context) {
        // Attributes are accepted only between acceptElement and the end of the start tag.
        if (!fInTag)
            return false;
        RNGPattern p = fDTD ? fBuilder.attDeriv(fState, "", qname, value, context)
                            : fBuilder.attDeriv(fState, namespace, localname, value, context);
        if (p.fKind == RNGPattern.NOT_ALLOWED)
            return false;
        fState = p;
        return true;
    }

    public boolean acceptEndAttributes() {
        if (fDelegate != null)
            return fDelegate.acceptEndAttributes();
        if (!fInTag)
            return false;
        // Any attribute still required here makes the end of the attributes fail.
        RNGPattern p = fBuilder.startTagCloseDeriv(fState, false);
        if (p.fKind == RNGPattern.NOT_ALLOWED)
            return false;
        fState = p;
        fInTag = false;
        return true;
    }

    public boolean acceptEndTag(String namespace, String localname, String qname) {
        if (fDelegate != null) {
            if (!fDelegate.acceptEndTag(namespace, localname, qname))
                return false;
            // The foreign element has closed, and later calls go to this grammar again, continuing
            // from fState.
            if (--fDelegateDepth == 0)
                fDelegate = null;
            return true;
        }
        RNGPattern p = fState;
        // For an end tag straight after a start tag, the attributes are closed first, so a missing
        // required attribute still rejects it.
        if (fInTag)
            p = fBuilder.startTagCloseDeriv(p, false);
        p = fBuilder.endTagDeriv(p);
        if (p.fKind == RNGPattern.NOT_ALLOWED)
            return false;
        fState = p;
        fInTag = false;
        return true;
    }

    public void skipAttributes() {
        if (fDelegate != null)
            fDelegate.skipAttributes();
        else if (fInTag) {
            // Missing attributes are taken as given, so this never fails.
            fState = fBuilder.startTagCloseDeriv(fState, true);
            fInTag = false;
        }
    }

    public void skipContents() {
        if (fDelegate != null) {
            fDelegate.skipContents();
            if (--fDelegateDepth == 0)
                fDelegate = null;
            return;
        }
        // Moves to the parent's rest whatever the element held, even when its content was
        // incomplete.
        fState = fBuilder.recoverAfter(fState);
        fInTag = false;
    }

    //**** what the grammar allows here ***************************************************

    public String[] getElements() {
        if (fDelegate != null)
            return fDelegate.getElements();
        List names = new ArrayList();
        addElements(fState, names, false, false);
        return toArray(names);
    }

    public String[] getRepeatingElements() {
        if (fDelegate != null)
            return fDelegate.getRepeatingElements();
        List names = new ArrayList();
        addElements(fState, names, false, true);
        return toArray(names);
    }

    /**
     * Adds the names of the elements that may start at p.
     * @param repeating   true below a oneOrMore
     * @param repeatOnly  true to add only the names below a oneOrMore
     */
    private static void addElements(RNGPattern p, List names, boolean repeating,
                                    boolean repeatOnly) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.INTERLEAVE:
            addElements(p.fP1, names, repeating, repeatOnly);
            addElements(p.fP2, names, repeating, repeatOnly);
            break;
        case RNGPattern.GROUP:
            addElements(p.fP1, names, repeating, repeatOnly);
            // fP2 may start only where fP1 may match nothing.
            if (p.fP1.fNullable)
                addElements(p.fP2, names, repeating, repeatOnly);
            break;
        case RNGPattern.ONE_OR_MORE:
            addElements(p.fP1, names, true, repeatOnly);
            break;
        case RNGPattern.AFTER:
            // Only the current element's content is offered, never the parent's rest.
            addElements(p.fP1, names, repeating, repeatOnly);
            break;
        case RNGPattern.ELEMENT:
            // With repeatOnly, names not below a oneOrMore are left out.
            if (repeating || !repeatOnly)
                p.fNameClass.addNames(names);
            break;
        }
    }

    public String[] getRequiredElements() {
        if (fDelegate != null)
            return fDelegate.getRequiredElements();
        return toArray(requiredElements(fState));
    }

    /**
     * Returns the names of the elements that must come next at p: each can be accepted now, and
     * p cannot end without one of them.
     */
    private static List requiredElements(RNGPattern p) {
        List names = new ArrayList();
        // A pattern that may end now requires nothing.
        if (p.fNullable)
            return names;
        switch (p.fKind) {
        case RNGPattern.AFTER:
        case RNGPattern.ONE_OR_MORE:
            return requiredElements(p.fP1);
        case RNGPattern.ELEMENT:
            // Only single names are listed; other name classes are not.
            if (p.fNameClass.fKind == RNGNameClass.NAME)
                p.fNameClass.addNames(names);
            return names;
        case RNGPattern.CHOICE:
            // A name is required after a choice only if both branches require it.
            return intersection(requiredElements(p.fP1), requiredElements(p.fP2));
        case RNGPattern.GROUP:
            if (!p.fP1.fNullable)
                return requiredElements(p.fP1);
            // When fP1 may be empty but holds elements, the next element may come from either
            // side, so none is required. When fP1 holds no elements, fP2 decides.
            if (!hasElements(p.fP1))
                return requiredElements(p.fP2);
            return names;
        case RNGPattern.INTERLEAVE:
            // Both sides of an interleave must be matched, so the requirements of each are kept.
            return union(requiredElements(p.fP1), requiredElements(p.fP2));
        default:
            return names;
        }
    }

    public String[] getAttributes() {
        if (fDelegate != null)
            return fDelegate.getAttributes();
        List names = new ArrayList();
        if (fInTag)
            addAttributes(fState, names);
        return toArray(names);
    }

    private static void addAttributes(RNGPattern p, List names) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            addAttributes(p.fP1, names);
            addAttributes(p.fP2, names);
            break;
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
            addAttributes(p.fP1, names);
            break;
        case RNGPattern.ATTRIBUTE:
            p.fNameClass.addNames(names);
            break;
        }
    }

    public String[] getRequiredAttributes() {
        if (fDelegate != null)
            return fDelegate.getRequiredAttributes();
        if (!fInTag)
            return NONE;
        return toArray(requiredAttributes(fState));
    }

    private static List requiredAttributes(RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.AFTER:
        case RNGPattern.ONE_OR_MORE:
            return requiredAttributes(p.fP1);
        case RNGPattern.CHOICE:
            // Required under a choice only if required on both branches.
            return intersection(requiredAttributes(p.fP1), requiredAttributes(p.fP2));
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            return union(requiredAttributes(p.fP1), requiredAttributes(p.fP2));
        case RNGPattern.ATTRIBUTE: {
            List names = new ArrayList();
            if (p.fNameClass.fKind == RNGNameClass.NAME)
                p.fNameClass.addNames(names);
            return names;
        }
        default:
            // Elements, text, empty and the rest require no attributes.
            return new ArrayList();
        }
    }

    public String[] getAttributeValues(String namespace, String localname, String qname) {
        if (fDelegate != null)
            return fDelegate.getAttributeValues(namespace, localname, qname);
        List attributes = new ArrayList();
        if (fInTag)
            findAttributes(fState, fDTD ? "" : namespace, fDTD ? qname : localname, attributes);
        List values = new ArrayList();
        for (Iterator i = attributes.iterator(); i.hasNext(); ) {
            RNGPattern a = (RNGPattern) i.next();
            addValues(a.fP1, values);
            // fValue of an attribute is its DTD default value. It is added once, after the values
            // its content allows.
            if (a.fValue != null && !values.contains(a.fValue))
                values.add(a.fValue);
        }
        return toArray(values);
    }

    public String[] getAttributeTypes(String namespace, String localname, String qname) {
        if (fDelegate != null)
            return fDelegate.getAttributeTypes(namespace, localname, qname);
        List attributes = new ArrayList();
        if (fInTag)
            findAttributes(fState, fDTD ? "" : namespace, fDTD ? qname : localname, attributes);
        List types = new ArrayList();
        for (Iterator i = attributes.iterator(); i.hasNext(); )
            addTypes(((RNGPattern) i.next()).fP1, types);
        return toArray(types);
    }

    /**
     * Adds to found the attribute patterns of the current start tag that take the name.
     */
    private static void findAttributes(RNGPattern p, String namespace, String localName,
                                       List found) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            findAttributes(p.fP1, namespace, localName, found);
            findAttributes(p.fP2, namespace, localName, found);
            break;
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
            findAttributes(p.fP1, namespace, localName, found);
            break;
        case RNGPattern.ATTRIBUTE:
            if (p.fNameClass.contains(namespace, localName) && !found.contains(p))
                found.add(p);
            break;
        }
    }

    public String[] getElementTypes() {
        if (fDelegate != null)
            return fDelegate.getElementTypes();
        List types = new ArrayList();
        addTypes(fState, types);
        return toArray(types);
    }

    /**
     * Adds the datatypes of the text p allows, as library/type pairs; plain text is the built-in
     * string type.
     */
    private static void addTypes(RNGPattern p, List types) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            addTypes(p.fP1, types);
            addTypes(p.fP2, types);
            break;
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
        case RNGPattern.LIST:
            addTypes(p.fP1, types);
            break;
        case RNGPattern.TEXT:
            // Plain text is given as the pair "" and "string".
            RNGNameClass.addPair(types, "", "string");
            break;
        case RNGPattern.DATA:
        case RNGPattern.VALUE:
            RNGNameClass.addPair(types, p.fLibrary, p.fType);
            break;
        }
    }

    public String[] getTextValues() {
        if (fDelegate != null)
            return fDelegate.getTextValues();
        List values = new ArrayList();
        addValues(fState, values);
        return toArray(values);
    }

    private static void addValues(RNGPattern p, List values) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            addValues(p.fP1, values);
            addValues(p.fP2, values);
            break;
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
        case RNGPattern.LIST:
            addValues(p.fP1, values);
            break;
        case RNGPattern.VALUE:
            if (!values.contains(p.fValue))
                values.add(p.fValue);
            break;
        }
    }

    public boolean canContainText() {
        if (fDelegate != null)
            return fDelegate.canContainText();
        return hasText(fState);
    }

    public boolean isEmpty() {
        if (fDelegate != null)
            return fDelegate.isEmpty();
        return !hasText(fState) && !hasElements(fState);
    }

    public boolean isElementOnly() {
        if (fDelegate != null)
            return fDelegate.isElementOnly();
        return hasElements(fState) && !hasText(fState);
    }

    public boolean isTextOnly() {
        if (fDelegate != null)
            return fDelegate.isTextOnly();
        return hasText(fState) && !hasElements(fState);
    }

    private static boolean hasText(RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            return hasText(p.fP1) || hasText(p.fP2);
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
            return hasText(p.fP1);
        case RNGPattern.TEXT:
        case RNGPattern.DATA:
        case RNGPattern.VALUE:
        case RNGPattern.LIST:
            return true;
        default:
            return false;
        }
    }

    private static boolean hasElements(RNGPattern p) {
        switch (p.fKind) {
        case RNGPattern.CHOICE:
        case RNGPattern.GROUP:
        case RNGPattern.INTERLEAVE:
            return hasElements(p.fP1) || hasElements(p.fP2);
        case RNGPattern.ONE_OR_MORE:
        case RNGPattern.AFTER:
            return hasElements(p.fP1);
        case RNGPattern.ELEMENT:
            return true;
        default:
            return false;
        }
    }

    //**** the grammar as a whole *********************************************************

    public boolean isDTD() {
        return fDTD;
    }

    public String getDefaultPrefix(String namespace) {
        return fPrefixes == null ? null : (String) fPrefixes.get(namespace);
    }

    public Object getGE(String name) {
        if (fEntityWalker != null)
            return fEntityWalker.getGE(name);
        return fGEs == null ? null : fGEs.get(name);
    }

    public Object getPE(String name) {
        if (fEntityWalker != null)
            return fEntityWalker.getPE(name);
        return fPEs == null ? null : fPEs.get(name);
    }

    public String[] getGEs() {
        if (fEntityWalker != null)
            return fEntityWalker.getGEs();
        return fGEs == null ? NONE : (String[]) fGEs.keySet().toArray(NONE);
    }

    public String[] getPEs() {
        if (fEntityWalker != null)
            return fEntityWalker.getPEs();
        return fPEs == null ? NONE : (String[]) fPEs.keySet().toArray(NONE);
    }

    public Object getNotation(String name) {
        if (fEntityWalker != null)
            return fEntityWalker.getNotation(name);
        return fNotations == null ? null : fNotations.get(name);
    }

    public boolean hasErrors() {
        return fErrors != null && fErrors.size() > 0;
    }

    public List getErrors() {
        return fErrors;
    }

    public void setErrors(List errors) {
        fErrors = errors;
    }

    /**
     * Elements of namespace that this walker's grammar does not allow where they occur are then
     * walked, with all they hold, by walker.
     */
    public void addWalker(String namespace, IWalker walker) {
        fForeign.put(namespace, walker);
    }

    public IWalker clone(IWalker walker) {
        // The copy starts at the root, with its own position.
        RNGWalker copy = new RNGWalker(fBuilder, fStart, fDTD, fPrefixes, fGEs, fPEs,
            fNotations);
        // The copy takes the given DTD walker, or else keeps this walker's.
        copy.fEntityWalker = walker != null ? walker : fEntityWalker;
        copy.fErrors = fErrors;
        // The map is copied, so walkers added to the copy do not affect this walker. The added
        // walkers themselves are shared.
        copy.fForeign.putAll(fForeign);
        return copy;
    }

    /**
     * Gives the entities and notations of walker, a DTD walker, from this walker.
     */
    void setEntityWalker(IWalker walker) {
        fEntityWalker = walker;
    }

    Map getNotationMap() {
        return fNotations;
    }

    //**** helpers ************************************************************************

    private static String[] toArray(List list) {
        return (String[]) list.toArray(NONE);
    }

    /**
     * Intersection and union of flat lists of name pairs.
     */
    private static List intersection(List a, List b) {
        List result = new ArrayList();
        // The lists hold pairs of strings at indexes i and i + 1. Each pair of a is compared with
        // every pair of b.
        for (int i = 0; i < a.size(); i += 2)
            for (int j = 0; j < b.size(); j += 2)
                if (a.get(i).equals(b.get(j)) && a.get(i + 1).equals(b.get(j + 1)))
                    RNGNameClass.addPair(result, (String) a.get(i), (String) a.get(i + 1));
        return result;
    }

    private static List union(List a, List b) {
        // Adds to a and returns it, so a is changed. requiredElements and requiredAttributes pass
        // lists that no one else holds.
        for (int j = 0; j < b.size(); j += 2)
            RNGNameClass.addPair(a, (String) b.get(j), (String) b.get(j + 1));
        return a;
    }

    private static class Context implements IWalkerContext {
        private final RNGWalker fWalker;
        private final RNGPattern fState;
        private final boolean fInTag;
        private final IWalker fDelegate;
        private final int fDelegateDepth;
        private final IWalkerContext fDelegateContext;

        Context(RNGWalker walker) {
            fWalker = walker;
            fState = walker.fState;
            fInTag = walker.fInTag;
            fDelegate = walker.fDelegate;
            fDelegateDepth = walker.fDelegateDepth;
            // The added walker moves on after this, so its position is saved now.
            fDelegateContext = fDelegate == null ? null : fDelegate.getContext();
        }

        public IWalker getWalker() {
            return fWalker;
        }
    }

    /**
     * The document context as the datatypes see it.
     */
    private static class Validation implements ValidationContext {
        private final DocumentContext fContext;

        Validation(DocumentContext context) {
            fContext = context;
        }

        public String resolveNamespacePrefix(String prefix) {
            return fContext.resolveNamespacePrefix(prefix);
        }

        public String getBaseUri() {
            return fContext.getBaseUri();
        }

        public boolean isUnparsedEntity(String name) {
            return fContext.isUnparsedEntity(name);
        }

        public boolean isNotation(String name) {
            return fContext.isNotation(name);
        }
    }
}
