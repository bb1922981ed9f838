/*
 * Walks an XML document against an XML Schema held as a Xerces XSModel. The accept methods move
 * fTop to new frames as start tags, attributes, attribute ends and end tags arrive, and they
 * refuse what the schema does not allow. The query methods read the top frame's type and content
 * model state to propose elements, attributes and values. A DELEGATE frame forwards every call to
 * an added walker, and before each call delegate() restores that walker to the context stored in
 * the frame. Entities and notations are taken from a DTD walker, which is given through clone.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xs.SubstitutionGroupHandler;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.impl.xs.XSElementDeclHelper;
import org.apache.xerces.impl.xs.XSWildcardDecl;
import org.apache.xerces.impl.xs.models.CMBuilder;
import org.apache.xerces.impl.xs.models.CMNodeFactory;
import org.apache.xerces.impl.xs.models.XSCMValidator;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

/**
 * The walker of an XML Schema, read by Xerces into an XSModel. The position inside an element is
 * the state of the Xerces content model of its type (XSCMValidator), so sequences, choices, all
 * groups, occurrences, substitution groups and wildcards are followed as Xerces validates them.
 * <p>
 * A position is a chain of immutable frames, one per open element; every move makes new frames,
 * so a context is just the top frame. Walkers added with addWalker take over the elements of
 * their namespace where this grammar has none: at the top, and under wildcards.
 */
public class XercesSchemaWalker implements IWalker {
    private static final String[] NONE = new String[0];
    /**
     * XS marks the built-in types that builtinTypes climbs to, and XSI sends attributes to
     * acceptXsiAttribute.
     */
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Bounds the search for the shortest way to end a content model. */
    private static final int MAX_STATES = 200;

    /**
     * ROOT is the frame of the document itself, both before and after its document element.
     */
    private static final int ROOT = 0;
    private static final int ELEMENT = 1;
    /** An element with no declaration (skipped by a wildcard): anything goes inside. */
    private static final int ANY = 2;
    /** An element handed to an added walker. */
    private static final int DELEGATE = 3;

    /** Null when the schema could not be read: nothing but the added walkers' elements is accepted. */
    private final XSModel fModel;
    /** Prefixes by namespace URI. */
    private final Map fPrefixes;
    /** Added walkers by namespace URI. */
    private Map fWalkers = new HashMap();
    /** The document's DTD walker, for entities and notations, or null. */
    private IWalker fDTDWalker;
    /**
     * The error list is set and read by callers, and hasErrors treats null like an empty list.
     */
    private List fErrors;

    /**
     * Builds the Xerces content model of each complex type in setType, and is shared by all
     * frames.
     */
    private final CMBuilder fBuilder = new CMBuilder(new CMNodeFactory());
    /**
     * Lets oneTransition accept the members of a substitution group in place of its head; global
     * elements are looked up through globalElement, so none are found when the model is null.
     */
    private final SubstitutionGroupHandler fSubGroups;
    /**
     * The only ROOT frame with rootDone false: setRootContext returns to it, so a new document
     * element can be accepted.
     */
    private final Frame fRoot = new Frame(ROOT, null);
    /**
     * The current position: each move replaces it and never changes a frame, so contexts taken
     * earlier stay valid.
     */
    private Frame fTop = fRoot;

    /**
     * @param model    the schema, or null
     * @param prefixes the prefixes to propose, by namespace URI
     */
    public XercesSchemaWalker(XSModel model, Map prefixes) {
        fModel = model;
        fPrefixes = prefixes;
        // Xerces looks up substitution group heads through this helper, and it answers from the
        // same model as globalElement.
        fSubGroups = new SubstitutionGroupHandler(new XSElementDeclHelper() {
            public XSElementDecl getGlobalElementDecl(QName name) {
                return (XSElementDecl) globalElement(name.uri, name.localpart);
            }
        });
    }

    /**
     * One open element (or the document itself). Frames are never changed once they are the
     * walker's position; copy() makes the next one.
     */
    private static class Frame implements Cloneable {
        int kind;
        Frame parent;
        String namespace = "";
        String localname;
        XSElementDeclaration decl;
        XSTypeDefinition type;
        /**
         * Null for a simple type, for a type without a content model, and after xsi:nil="true";
         * then no child is accepted.
         */
        XSCMValidator cm;
        /**
         * The Xerces state array. oneTransition writes into it, so it is cloned before every
         * transition; a negative first entry means the element was rejected.
         */
        int[] state;
        /**
         * True from the start tag until the first child, acceptEndAttributes or skipAttributes.
         */
        boolean inAttributes;
        /** The accepted attributes as {namespace}localname; copied before it is added to. */
        Set attributes = new HashSet();
        boolean nil;
        /**
         * Set only on a ROOT frame once a document element is accepted, so a second one is
         * refused.
         */
        boolean rootDone;
        IWalker delegate;
        IWalkerContext delegateContext;
        /**
         * For a DELEGATE frame, the number of the added walker's elements open under it; 1 means
         * only the delegated element itself.
         */
        int depth;

        Frame(int kind, Frame parent) {
            this.kind = kind;
            this.parent = parent;
        }

        /**
         * The copy is shallow, so the attributes set and the state array are shared with the
         * original; callers replace them rather than change them.
         */
        Frame copy() {
            try {
                return (Frame) clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }
    }

    /**
     * Wraps one frame. Frames never change, so setContext can return to it at any time; setContext
     * casts, so only contexts made by this class are taken.
     */
    private static class Context implements IWalkerContext {
        private final IWalker fWalker;
        private final Frame fFrame;

        Context(IWalker walker, Frame frame) {
            fWalker = walker;
            fFrame = frame;
        }

        public IWalker getWalker() {
            return fWalker;
        }
    }

    //**** position ************************************************************************

    public void setRootContext() {
        fTop = fRoot;
    }

    public IWalkerContext getContext() {
        return new Context(this, fTop);
    }

    public void setContext(IWalkerContext context) {
        fTop = ((Context) context).fFrame;
    }

    public boolean acceptElement(String namespace, String localname, String qname) {
        Frame top = fTop;
        // DELEGATE, ANY and ROOT frames decide by themselves; an ELEMENT frame falls through to
        // its content model below.
        switch (top.kind) {
        case DELEGATE: {
            IWalker d = delegate(top);
            if (!d.acceptElement(namespace, localname, qname))
                return false;
            // The new delegate context goes into a copy, and depth grows so that leaveDelegate
            // knows when the delegated element itself ends.
            Frame f = top.copy();
            f.delegateContext = d.getContext();
            f.depth++;
            fTop = f;
            return true;
        }
        case ANY: {
            // Inside an undeclared element any child is taken, also undeclared; the copy closes
            // the parent's attributes.
            Frame parent = top.copy();
            parent.inAttributes = false;
            fTop = anyFrame(parent, namespace, localname);
            return true;
        }
        case ROOT: {
            if (top.rootDone)
                return false;
            Frame parent = top.copy();
            parent.rootDone = true;
            XSElementDeclaration decl = globalElement(namespace, localname);
            // An abstract global element cannot appear itself, so it goes to an added walker for
            // its namespace, as does an undeclared one.
            if (decl != null && !decl.getAbstract()) {
                fTop = elementFrame(parent, decl, namespace, localname);
                return true;
            }
            return acceptDelegate(parent, namespace, localname, qname);
        }
        }
        // Without a content model (simple type, nil, or none built) no child is allowed.
        if (top.cm == null)
            return false;
        // Cloned because oneTransition updates the array in place, and the old frame must keep its
        // own state.
        int[] state = (int[]) top.state.clone();
        Object match = top.cm.oneTransition(qname(namespace, localname), state, fSubGroups);
        if (match == null || state[0] < 0)
            return false;
        Frame parent = top.copy();
        parent.state = state;
        // A child ends the parent's attributes; the parent keeps the state after this child, ready
        // for the end tag.
        parent.inAttributes = false;
        if (match instanceof XSElementDeclaration) {
            fTop = elementFrame(parent, (XSElementDeclaration) match, namespace, localname);
            return true;
        }
        // A strict or lax wildcard uses the global declaration when there is one. Otherwise the
        // element is still accepted: by an added walker if it takes it, else as an undeclared
        // element.
        if (((XSWildcard) match).getProcessContents() != XSWildcard.PC_SKIP) {
            XSElementDeclaration decl = globalElement(namespace, localname);
            if (decl != null) {
                fTop = elementFrame(parent, decl, namespace, localname);
                return true;
            }
        }
        if (!acceptDelegate(parent, namespace, localname, qname))
            fTop = anyFrame(parent, namespace, localname);
        return true;
    }

    public boolean acceptAttribute(String namespace, String localname, String qname,
                                   String value, DocumentContext context) {
        return acceptAttribute(namespace, localname, qname, value, context, true);
    }

    public boolean acceptAttributeSkipValue(String namespace, String localname, String qname) {
        return acceptAttribute(namespace, localname, qname, null, null, false);
    }

    /**
     * With checkValue false the value is not looked at (it may be null).
     */
    private boolean acceptAttribute(String namespace, String localname, String qname,
                                    String value, DocumentContext context, boolean checkValue) {
        Frame top = fTop;
        switch (top.kind) {
        case DELEGATE: {
            IWalker d = delegate(top);
            boolean ok = checkValue
                ? d.acceptAttribute(namespace, localname, qname, value, context)
                : d.acceptAttributeSkipValue(namespace, localname, qname);
            if (ok)
                moveDelegate(top, d);
            return ok;
        }
        // An undeclared element takes any attribute until its attributes end.
        case ANY:
            return top.inAttributes;
        case ROOT:
            return false;
        }
        if (!top.inAttributes)
            return false;
        // xsi attributes are handled apart and are not recorded in the attributes set.
        if (XSI.equals(namespace))
            return acceptXsiAttribute(top, localname, checkValue ? value : null, context);
        // For example the attribute id with no namespace gives the key {}id; a second id is
        // refused below.
        String key = '{' + namespace + '}' + localname;
        if (top.attributes.contains(key))
            return false;
        XSSimpleTypeDefinition type = null;
        // A declared attribute use gives the type; otherwise the type's attribute wildcard must
        // allow the namespace.
        XSAttributeUse use = attributeUse(top, namespace, localname);
        if (use != null) {
            type = use.getAttrDeclaration().getTypeDefinition();
        } else {
            XSWildcard wildcard = top.type instanceof XSComplexTypeDefinition
                ? ((XSComplexTypeDefinition) top.type).getAttributeWildcard() : null;
            if (wildcard == null || !allows(wildcard, namespace))
                return false;
            // A lax or strict wildcard checks the value against a global attribute declaration
            // when one exists; a skip wildcard leaves type null.
            if (wildcard.getProcessContents() != XSWildcard.PC_SKIP && fModel != null) {
                XSAttributeDeclaration decl = fModel.getAttributeDeclaration(localname,
                    uri(namespace));
                if (decl != null)
                    type = decl.getTypeDefinition();
            }
        }
        // With no type the value is not checked.
        if (checkValue && type != null && !isValid(type, value, context))
            return false;
        Frame f = top.copy();
        // A new set, so the previous frame still holds the attributes it had.
        f.attributes = new HashSet(top.attributes);
        f.attributes.add(key);
        fTop = f;
        return true;
    }

    /**
     * xsi:type changes the type of the element, xsi:nil="true" empties it; the other xsi
     * attributes (schema locations) are always allowed.
     */
    private boolean acceptXsiAttribute(Frame top, String localname, String value,
                                       DocumentContext context) {
        // Reached with null when the value is skipped: the attribute is taken and nothing changes.
        if (value == null)
            return true;
        value = value.trim();
        if ("type".equals(localname)) {
            // For example "xs:decimal" gives colon 2, prefix "xs" and local name "decimal"; with
            // no colon, prefix is "" and substring(0) is the whole value.
            int colon = value.indexOf(':');
            String prefix = colon < 0 ? "" : value.substring(0, colon);
            // Without a document context the namespace is null, and the type is looked up in no
            // namespace.
            String ns = context == null ? null : context.resolveNamespacePrefix(prefix);
            XSTypeDefinition type = fModel.getTypeDefinition(value.substring(colon + 1), ns);
            if (type == null)
                return false;
            Frame f = top.copy();
            // The content model restarts from the start state of the new type.
            setType(f, type);
            fTop = f;
        } else if ("nil".equals(localname)) {
            // Only "true" or "1" make the element nil, and only if its declaration is nillable;
            // other values are taken with no change.
            if (value.equals("true") || value.equals("1")) {
                if (!top.decl.getNillable())
                    return false;
                Frame f = top.copy();
                f.nil = true;
                // Without a content model no child is accepted, and acceptEndTag skips the end
                // state check.
                f.cm = null;
                fTop = f;
            }
        }
        return true;
    }

    public boolean acceptEndAttributes() {
        Frame top = fTop;
        switch (top.kind) {
        case DELEGATE: {
            IWalker d = delegate(top);
            boolean ok = d.acceptEndAttributes();
            moveDelegate(top, d);
            return ok;
        }
        case ROOT:
            return true;
        }
        // Attributes are already closed, so there is nothing to check.
        if (!top.inAttributes)
            return true;
        // An ELEMENT frame refuses while a required attribute is missing; an ANY frame never does.
        if (top.kind == ELEMENT && requiredAttributes(top).length > 0)
            return false;
        skipAttributes();
        return true;
    }

    public boolean acceptEndTag(String namespace, String localname, String qname) {
        Frame top = fTop;
        switch (top.kind) {
        case DELEGATE: {
            IWalker d = delegate(top);
            if (!d.acceptEndTag(namespace, localname, qname))
                return false;
            leaveDelegate(top, d);
            return true;
        }
        case ROOT:
            return false;
        }
        // The end tag must name the element of the top frame.
        if (!top.namespace.equals(namespace) || !top.localname.equals(localname))
            return false;
        if (top.kind == ELEMENT) {
            // An element ended while still in its attributes must still have all required
            // attributes.
            if (top.inAttributes && requiredAttributes(top).length > 0)
                return false;
            // The content model must be in an end state: for a sequence (a, b) with only a seen,
            // endContentModel is false and the end tag is refused.
            if (top.cm != null && !top.cm.endContentModel(top.state))
                return false;
        }
        // Back to the parent frame, which already holds the state after this element.
        fTop = top.parent;
        return true;
    }

    public void skipAttributes() {
        Frame top = fTop;
        if (top.kind == DELEGATE) {
            IWalker d = delegate(top);
            d.skipAttributes();
            moveDelegate(top, d);
        } else if (top.inAttributes) {
            Frame f = top.copy();
            f.inAttributes = false;
            fTop = f;
        }
    }

    public void skipContents() {
        Frame top = fTop;
        if (top.kind == DELEGATE) {
            IWalker d = delegate(top);
            d.skipContents();
            leaveDelegate(top, d);
        } else if (top.kind != ROOT) {
            fTop = top.parent;
        }
    }

    //**** queries *************************************************************************

    public String[] getElements() {
        // Each result is a flat array of namespace and local name pairs.
        Frame top = fTop;
        switch (top.kind) {
        case DELEGATE:
            return delegate(top).getElements();
        case ANY:
            return NONE;
        case ROOT: {
            if (top.rootDone)
                return NONE;
            // Keeps the order found and drops duplicates, which Name compares by namespace and
            // local name.
            LinkedHashSet names = new LinkedHashSet();
            if (fModel != null) {
                XSNamedMap elements = fModel.getComponents(XSConstants.ELEMENT_DECLARATION);
                for (int i = 0; i < elements.getLength(); i++) {
                    XSElementDeclaration decl = (XSElementDeclaration) elements.item(i);
                    if (!decl.getAbstract())
                        names.add(new Name(decl.getNamespace(), decl.getName()));
                }
            }
            // Each added walker adds its own top elements, but only those in its own namespace.
            for (Iterator i = fWalkers.keySet().iterator(); i.hasNext(); )
                addDelegateRoots((String) i.next(), names);
            return pairs(names);
        }
        }
        if (top.cm == null)
            return NONE;
        return pairs(candidates(top, top.state));
    }

    public String[] getElementTypes() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getElementTypes();
        XSSimpleTypeDefinition type = textType(top);
        if (type == null)
            return NONE;
        return builtinTypes(type);
    }

    public String[] getRequiredElements() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getRequiredElements();
        // Nothing is required when no content model is left or the current state can already end.
        if (top.kind != ELEMENT || top.cm == null || top.cm.endContentModel(top.state))
            return NONE;
        // Breadth first over the states after each allowed element: the first element of the
        // shortest way to an end state must come next.
        LinkedList queue = new LinkedList();
        HashSet seen = new HashSet();
        // A queue item holds a state and the first name taken from the current state to reach it,
        // null for the start.
        queue.add(new Object[] { top.state, null });
        // States are compared by their Arrays.toString text.
        seen.add(Arrays.toString(top.state));
        // Gives up with NONE once MAX_STATES distinct states have been seen.
        while (!queue.isEmpty() && seen.size() < MAX_STATES) {
            Object[] item = (Object[]) queue.removeFirst();
            int[] state = (int[]) item[0];
            for (Iterator i = candidates(top, state).iterator(); i.hasNext(); ) {
                Name name = (Name) i.next();
                int[] next = transition(top.cm, state, name);
                // For a sequence (a, b) at its start: a leads to a state that cannot end, so it is
                // queued with first a; from there b reaches an end state, so {"", "a"} is
                // returned.
                Name first = item[1] == null ? name : (Name) item[1];
                if (top.cm.endContentModel(next))
                    return new String[] { first.namespace, first.localname };
                if (seen.add(Arrays.toString(next)))
                    queue.add(new Object[] { next, first });
            }
        }
        return NONE;
    }

    public String[] getRepeatingElements() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getRepeatingElements();
        if (top.kind != ELEMENT || top.cm == null)
            return NONE;
        LinkedHashSet names = new LinkedHashSet();
        for (Iterator i = candidates(top, top.state).iterator(); i.hasNext(); ) {
            Name name = (Name) i.next();
            int[] next = transition(top.cm, top.state, name);
            // A name repeats when it is allowed again right after itself, as with maxOccurs
            // greater than 1; candidates has already dropped names not allowed once.
            if (transition(top.cm, next, name)[0] >= 0)
                names.add(name);
        }
        return pairs(names);
    }

    public String[] getAttributes() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getAttributes();
        return attributes(top, false);
    }

    public String[] getRequiredAttributes() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getRequiredAttributes();
        return requiredAttributes(top);
    }

    private String[] requiredAttributes(Frame frame) {
        return attributes(frame, true);
    }

    public String[] getAttributeValues(String namespace, String localname, String qname) {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getAttributeValues(namespace, localname, qname);
        if (top.kind != ELEMENT)
            return NONE;
        // xsi:nil is offered its two values, whatever the declaration.
        if (XSI.equals(namespace) && "nil".equals(localname))
            return new String[] { "true", "false" };
        XSAttributeUse use = attributeUse(top, namespace, localname);
        if (use == null)
            return NONE;
        XSAttributeDeclaration decl = use.getAttrDeclaration();
        // A value constraint on the attribute use comes before the one on its declaration.
        if (use.getConstraintType() != XSConstants.VC_NONE)
            return values(use.getConstraintType(), use.getValueConstraintValue().getNormalizedValue(),
                decl.getTypeDefinition());
        String constraint = decl.getConstraintType() == XSConstants.VC_NONE ? null
            : decl.getValueConstraintValue().getNormalizedValue();
        return values(decl.getConstraintType(), constraint, decl.getTypeDefinition());
    }

    public String[] getAttributeTypes(String namespace, String localname, String qname) {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getAttributeTypes(namespace, localname, qname);
        // Only an ELEMENT frame has attribute uses.
        XSAttributeUse use = top.kind == ELEMENT ? attributeUse(top, namespace, localname) : null;
        if (use == null)
            return NONE;
        return builtinTypes(use.getAttrDeclaration().getTypeDefinition());
    }

    public String[] getTextValues() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).getTextValues();
        XSSimpleTypeDefinition type = textType(top);
        if (type == null)
            return NONE;
        // textType is null unless the frame is a non-nil ELEMENT, so decl is set here.
        XSElementDeclaration decl = top.decl;
        String constraint = decl.getConstraintType() == XSConstants.VC_NONE ? null
            : decl.getValueConstraintValue().getNormalizedValue();
        return values(decl.getConstraintType(), constraint, type);
    }

    public boolean canContainText() {
        Frame top = fTop;
        switch (top.kind) {
        case DELEGATE:
            return delegate(top).canContainText();
        case ANY:
            return true;
        case ROOT:
            return false;
        }
        if (top.nil)
            return false;
        // Mixed or simple content; contentType counts a simple type as simple content.
        return contentType(top) != XSComplexTypeDefinition.CONTENTTYPE_EMPTY
            && contentType(top) != XSComplexTypeDefinition.CONTENTTYPE_ELEMENT;
    }

    public boolean isEmpty() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).isEmpty();
        return top.kind == ELEMENT
            && (top.nil || contentType(top) == XSComplexTypeDefinition.CONTENTTYPE_EMPTY);
    }

    public boolean isElementOnly() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).isElementOnly();
        // The document holds only its document element.
        if (top.kind == ROOT)
            return true;
        return top.kind == ELEMENT && !top.nil
            && contentType(top) == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT;
    }

    public boolean isTextOnly() {
        Frame top = fTop;
        if (top.kind == DELEGATE)
            return delegate(top).isTextOnly();
        return top.kind == ELEMENT && !top.nil
            && contentType(top) == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE;
    }

    public boolean isDTD() {
        return false;
    }

    public String getDefaultPrefix(String namespace) {
        // Prefixes given to the constructor come before those of an added walker.
        String prefix = (String) fPrefixes.get(namespace);
        IWalker d = (IWalker) fWalkers.get(namespace);
        if (prefix == null && d != null)
            prefix = d.getDefaultPrefix(namespace);
        return prefix;
    }

    //**** entities, notations, errors ****************************************************

    public Object getGE(String name) {
        return fDTDWalker == null ? null : fDTDWalker.getGE(name);
    }

    public Object getPE(String name) {
        return fDTDWalker == null ? null : fDTDWalker.getPE(name);
    }

    public String[] getGEs() {
        return fDTDWalker == null ? NONE : fDTDWalker.getGEs();
    }

    public String[] getPEs() {
        return fDTDWalker == null ? NONE : fDTDWalker.getPEs();
    }

    /**
     * A notation of the DTD, or else one the schema declares in any namespace.
     */
    public Object getNotation(String name) {
        Object notation = fDTDWalker == null ? null : fDTDWalker.getNotation(name);
        if (notation == null && fModel != null) {
            XSNamedMap notations = fModel.getComponents(XSConstants.NOTATION_DECLARATION);
            // Takes the first notation whose local name matches, whatever its namespace.
            for (int i = 0; notation == null && i < notations.getLength(); i++) {
                if (notations.item(i).getName().equals(name))
                    notation = notations.item(i);
            }
        }
        return notation;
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

    public void addWalker(String namespace, IWalker walker) {
        fWalkers.put(namespace, walker);
    }

    public IWalker clone(IWalker walker) {
        // The copy starts at its root with the same model and prefixes; the added walkers map is
        // copied but the walkers are shared, and the error list is not carried over.
        XercesSchemaWalker copy = new XercesSchemaWalker(fModel, fPrefixes);
        copy.fWalkers = new HashMap(fWalkers);
        copy.fDTDWalker = walker;
        return copy;
    }

    //**** frames ***************************************************************************

    private Frame elementFrame(Frame parent, XSElementDeclaration decl, String namespace,
                               String localname) {
        Frame f = new Frame(ELEMENT, parent);
        f.namespace = namespace;
        f.localname = localname;
        f.decl = decl;
        // An element starts in its attributes; its type comes from the declaration until xsi:type
        // replaces it.
        f.inAttributes = true;
        setType(f, decl.getTypeDefinition());
        return f;
    }

    private static Frame anyFrame(Frame parent, String namespace, String localname) {
        Frame f = new Frame(ANY, parent);
        f.namespace = namespace;
        f.localname = localname;
        f.inAttributes = true;
        return f;
    }

    private void setType(Frame f, XSTypeDefinition type) {
        f.type = type;
        f.cm = null;
        f.state = null;
        // Only Xerces' complex type class builds content models; simple types leave cm and state
        // null, and a null content model leaves them null too.
        if (type instanceof XSComplexTypeDecl) {
            f.cm = ((XSComplexTypeDecl) type).getContentModel(fBuilder);
            if (f.cm != null)
                f.state = f.cm.startContentModel();
        }
    }

    /**
     * Hands an element to the walker added for its namespace, as that walker's document element.
     */
    private boolean acceptDelegate(Frame parent, String namespace, String localname, String qname) {
        IWalker d = (IWalker) fWalkers.get(namespace);
        if (d == null)
            return false;
        // The element is that walker's document element, so it starts from its root.
        d.setRootContext();
        if (!d.acceptElement(namespace, localname, qname))
            return false;
        Frame f = new Frame(DELEGATE, parent);
        f.delegate = d;
        f.delegateContext = d.getContext();
        // Depth 1 stands for the delegated element itself.
        f.depth = 1;
        fTop = f;
        return true;
    }

    /**
     * Puts the added walker of a DELEGATE frame where the frame says, and returns it.
     */
    private static IWalker delegate(Frame frame) {
        // An added walker is one object shared by all frames and positions, so its context must be
        // set from the frame before every call.
        frame.delegate.setContext(frame.delegateContext);
        return frame.delegate;
    }

    private void moveDelegate(Frame top, IWalker d) {
        // Keeps the added walker's new position in a new frame, with the same depth.
        Frame f = top.copy();
        f.delegateContext = d.getContext();
        fTop = f;
    }

    /**
     * After the added walker has ended an element: back to our frame when it was its first one.
     */
    private void leaveDelegate(Frame top, IWalker d) {
        // When the delegated element itself ends, control returns to the frame it was accepted in.
        if (top.depth == 1) {
            fTop = top.parent;
        } else {
            Frame f = top.copy();
            f.delegateContext = d.getContext();
            f.depth--;
            fTop = f;
        }
    }

    private void addDelegateRoots(String namespace, Set names) {
        IWalker d = (IWalker) fWalkers.get(namespace);
        // Moves the added walker to its root; delegate() restores it before any later use.
        d.setRootContext();
        String[] roots = d.getElements();
        // roots holds pairs, so i steps by two: namespace at i, local name at i + 1.
        for (int i = 0; i < roots.length; i += 2) {
            if (roots[i].equals(namespace))
                names.add(new Name(roots[i], roots[i + 1]));
        }
    }

    //**** content models ******************************************************************

    /**
     * The elements the content model of frame takes in state, each checked by a transition:
     * element declarations with their substitution groups, and for wildcards the global elements
     * and the added walkers' top elements they allow.
     */
    private LinkedHashSet candidates(Frame frame, int[] state) {
        LinkedHashSet names = new LinkedHashSet();
        // Xerces lists the terms that can go in this state: element declarations and wildcards.
        Vector terms = frame.cm.whatCanGoHere(state);
        for (int i = 0; i < terms.size(); i++) {
            Object term = terms.get(i);
            if (term instanceof XSElementDeclaration) {
                XSElementDeclaration decl = (XSElementDeclaration) term;
                names.add(new Name(decl.getNamespace(), decl.getName()));
                // Only a global declaration can head a substitution group.
                if (decl.getScope() == XSConstants.SCOPE_GLOBAL) {
                    XSObjectList members = fModel.getSubstitutionGroup(decl);
                    for (int j = 0; members != null && j < members.getLength(); j++) {
                        XSElementDeclaration member = (XSElementDeclaration) members.item(j);
                        names.add(new Name(member.getNamespace(), member.getName()));
                    }
                }
            } else {
                XSWildcard wildcard = (XSWildcard) term;
                // A wildcard proposes every global element in a namespace it allows.
                XSNamedMap elements = fModel.getComponents(XSConstants.ELEMENT_DECLARATION);
                for (int j = 0; j < elements.getLength(); j++) {
                    XSElementDeclaration decl = (XSElementDeclaration) elements.item(j);
                    if (allows(wildcard, decl.getNamespace()))
                        names.add(new Name(decl.getNamespace(), decl.getName()));
                }
                for (Iterator k = fWalkers.keySet().iterator(); k.hasNext(); ) {
                    String namespace = (String) k.next();
                    if (allows(wildcard, namespace))
                        addDelegateRoots(namespace, names);
                }
            }
        }
        // Each name is tried on a copy of the state; rejected names are removed, as are abstract
        // ones, also when a wildcard match is replaced by its global declaration.
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            Name name = (Name) i.next();
            int[] next = (int[]) state.clone();
            Object match = frame.cm.oneTransition(qname(name.namespace, name.localname), next,
                fSubGroups);
            if (match instanceof XSWildcard)
                match = globalElement(name.namespace, name.localname);
            if (next[0] < 0
                || match instanceof XSElementDeclaration && ((XSElementDeclaration) match).getAbstract())
                i.remove();
        }
        return names;
    }

    /**
     * The particle of the current element's content model when that has elements only, in
     * sequences and choices, else null (mixed content and all groups, which a DTD cannot say).
     */
    XSParticle getParticle() {
        // Reads the current frame; the cast below expects the particle's term to be a model group.
        XSParticle particle = contentType(fTop) == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT
            ? ((XSComplexTypeDefinition) fTop.type).getParticle() : null;
        return particle == null || ((XSModelGroup) particle.getTerm()).getCompositor()
            == XSModelGroup.COMPOSITOR_ALL ? null : particle;
    }

    /**
     * The declarations, none abstract, of the elements a term of a content model takes: an
     * element declaration and its substitution group, or the global elements a wildcard allows.
     */
    List declarations(XSTerm term) {
        // Unlike candidates, states are not checked here and added walkers are not included.
        List decls = new ArrayList();
        if (term instanceof XSElementDeclaration) {
            decls.add(term);
            XSObjectList members = fModel.getSubstitutionGroup((XSElementDeclaration) term);
            for (int i = 0; members != null && i < members.getLength(); i++)
                decls.add(members.item(i));
        } else {
            XSNamedMap elements = fModel.getComponents(XSConstants.ELEMENT_DECLARATION);
            for (int i = 0; i < elements.getLength(); i++)
                if (allows((XSWildcard) term, ((XSElementDeclaration) elements.item(i)).getNamespace()))
                    decls.add(elements.item(i));
        }
        for (Iterator i = decls.iterator(); i.hasNext(); )
            if (((XSElementDeclaration) i.next()).getAbstract())
                i.remove();
        return decls;
    }

    /**
     * Enters an element of the declaration, whatever the content model takes where the walker is.
     */
    void enter(XSElementDeclaration decl) {
        // The parent frame's state is not moved, and a null namespace becomes "".
        fTop = elementFrame(fTop, decl, namespace(decl.getNamespace()), decl.getName());
    }

    /**
     * The state after name; its first entry is negative when name is not allowed.
     */
    private int[] transition(XSCMValidator cm, int[] state, Name name) {
        int[] next = (int[]) state.clone();
        cm.oneTransition(qname(name.namespace, name.localname), next, fSubGroups);
        return next;
    }

    private static QName qname(String namespace, String localname) {
        // The prefix is null and both the local part and the raw name are the interned local name;
        // interned strings let Xerces compare names by identity.
        return new QName(null, localname.intern(), localname.intern(), uri(namespace));
    }

    /**
     * The namespace as Xerces compares it: interned, null for none.
     */
    private static String uri(String namespace) {
        // "" and null both mean no namespace.
        return namespace == null || namespace.length() == 0 ? null : namespace.intern();
    }

    private static boolean allows(XSWildcard wildcard, String namespace) {
        return ((XSWildcardDecl) wildcard).allowNamespace(uri(namespace));
    }

    private XSElementDeclaration globalElement(String namespace, String localname) {
        // Null when there is no model or no such global element.
        return fModel == null ? null : fModel.getElementDeclaration(localname, uri(namespace));
    }

    /**
     * A simple type counts as simple content.
     */
    private static short contentType(Frame frame) {
        if (frame.type instanceof XSComplexTypeDefinition)
            return ((XSComplexTypeDefinition) frame.type).getContentType();
        return XSComplexTypeDefinition.CONTENTTYPE_SIMPLE;
    }

    //**** attributes and values ***********************************************************

    private static XSAttributeUse attributeUse(Frame frame, String namespace, String localname) {
        if (!(frame.type instanceof XSComplexTypeDefinition))
            return null;
        // Matches by local name and namespace, with a null namespace taken as "".
        XSObjectList uses = ((XSComplexTypeDefinition) frame.type).getAttributeUses();
        for (int i = 0; i < uses.getLength(); i++) {
            XSAttributeUse use = (XSAttributeUse) uses.item(i);
            XSAttributeDeclaration decl = use.getAttrDeclaration();
            if (decl.getName().equals(localname) && namespace(decl.getNamespace()).equals(namespace))
                return use;
        }
        return null;
    }

    private static String[] attributes(Frame frame, boolean required) {
        if (frame.kind != ELEMENT || !(frame.type instanceof XSComplexTypeDefinition))
            return NONE;
        ArrayList names = new ArrayList();
        XSObjectList uses = ((XSComplexTypeDefinition) frame.type).getAttributeUses();
        for (int i = 0; i < uses.getLength(); i++) {
            XSAttributeUse use = (XSAttributeUse) uses.item(i);
            XSAttributeDeclaration decl = use.getAttrDeclaration();
            String namespace = namespace(decl.getNamespace());
            // Attributes already given are left out; with required true only required uses count.
            if ((!required || use.getRequired())
                && !frame.attributes.contains('{' + namespace + '}' + decl.getName())) {
                names.add(namespace);
                names.add(decl.getName());
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The text type of an element with simple content, or null.
     */
    private static XSSimpleTypeDefinition textType(Frame frame) {
        if (frame.kind != ELEMENT || frame.nil)
            return null;
        if (frame.type instanceof XSSimpleTypeDefinition)
            return (XSSimpleTypeDefinition) frame.type;
        // An ELEMENT frame's type comes from a declaration or xsi:type, so it is complex when it
        // is not simple.
        XSComplexTypeDefinition type = (XSComplexTypeDefinition) frame.type;
        return type.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE
            ? type.getSimpleType() : null;
    }

    /**
     * A fixed value alone, else the default value and the enumerated values.
     */
    private static String[] values(short constraintType, String constraint,
                                   XSSimpleTypeDefinition type) {
        // A fixed value is the only value offered.
        if (constraintType == XSConstants.VC_FIXED)
            return new String[] { constraint };
        LinkedHashSet values = new LinkedHashSet();
        if (constraintType == XSConstants.VC_DEFAULT)
            values.add(constraint);
        enumeration(type, values);
        return (String[]) values.toArray(new String[values.size()]);
    }

    /**
     * The enumerated values of type (of the members of a union), or true and false for a
     * boolean.
     */
    private static void enumeration(XSSimpleTypeDefinition type, Set values) {
        // A type's own enumeration comes first; a union without one gathers its members' values.
        StringList enumeration = type.getLexicalEnumeration();
        if (enumeration.getLength() > 0) {
            for (int i = 0; i < enumeration.getLength(); i++)
                values.add(enumeration.item(i));
        } else if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
            XSObjectList members = type.getMemberTypes();
            for (int i = 0; i < members.getLength(); i++)
                enumeration((XSSimpleTypeDefinition) members.item(i), values);
        } else if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_ATOMIC
                   && type.getBuiltInKind() == XSConstants.BOOLEAN_DT) {
            values.add("true");
            values.add("false");
        }
    }

    /**
     * The built-in types type is derived from, as namespace/local-name pairs: the nearest
     * built-in ancestor, that of the item type of a list, those of the members of a union.
     */
    private static String[] builtinTypes(XSSimpleTypeDefinition type) {
        LinkedHashSet names = new LinkedHashSet();
        builtinTypes(type, names);
        return pairs(names);
    }

    private static void builtinTypes(XSSimpleTypeDefinition type, Set names) {
        // A user-defined union or list is followed into its members or item type; any other type
        // climbs its base types.
        if (!XS.equals(type.getNamespace())) {
            if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
                XSObjectList members = type.getMemberTypes();
                for (int i = 0; i < members.getLength(); i++)
                    builtinTypes((XSSimpleTypeDefinition) members.item(i), names);
                return;
            }
            if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST) {
                builtinTypes(type.getItemType(), names);
                return;
            }
        }
        XSTypeDefinition builtin = type;
        // For example a user type restricting xs:int gives xs:int, and a built-in type gives
        // itself.
        while (!XS.equals(builtin.getNamespace()))
            builtin = builtin.getBaseType();
        names.add(new Name(XS, builtin.getName()));
    }

    private static boolean isValid(XSSimpleTypeDefinition type, String value,
                                   final DocumentContext context) {
        // Facets are checked and values normalized; ID checks are off, every entity counts as
        // declared, and prefixes resolve through the document context.
        ValidationContext vc = new ValidationContext() {
            public boolean needFacetChecking() {
                return true;
            }
            public boolean needExtraChecking() {
                return false;
            }
            public boolean needToNormalize() {
                return true;
            }
            public boolean useNamespaces() {
                return true;
            }
            public boolean isEntityDeclared(String name) {
                return true;
            }
            public boolean isEntityUnparsed(String name) {
                // Without a document context, every entity counts as unparsed.
                return context == null || context.isUnparsedEntity(name);
            }
            public boolean isIdDeclared(String name) {
                return false;
            }
            public void addId(String name) {
            }
            public void addIdRef(String name) {
            }
            public String getSymbol(String symbol) {
                return symbol.intern();
            }
            public String getURI(String prefix) {
                String uri = context == null ? null : context.resolveNamespacePrefix(prefix);
                return uri == null ? null : uri.intern();
            }
            public Locale getLocale() {
                return Locale.getDefault();
            }
        };
        // An invalid value makes Xerces throw, which gives false.
        try {
            ((XSSimpleType) type).validate(value, vc, new ValidatedInfo());
            return true;
        } catch (InvalidDatatypeValueException e) {
            return false;
        }
    }

    //**** names ***************************************************************************

    private static String namespace(String namespace) {
        return namespace == null ? "" : namespace;
    }

    private static String[] pairs(Set names) {
        // Two entries per name; for example names ("", "a") and ("ns", "b") give ["", "a", "ns",
        // "b"].
        String[] pairs = new String[names.size() * 2];
        int i = 0;
        for (Iterator j = names.iterator(); j.hasNext(); ) {
            Name name = (Name) j.next();
            pairs[i++] = name.namespace;
            pairs[i++] = name.localname;
        }
        return pairs;
    }

    /**
     * A name as namespace and local name, used in sets to drop duplicates.
     */
    private static class Name {
        final String namespace;
        final String localname;

        Name(String namespace, String localname) {
            // A null namespace from Xerces becomes "", so it equals the "" namespace of the
            // document.
            this.namespace = namespace(namespace);
            this.localname = localname;
        }

        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).namespace.equals(namespace)
                && ((Name) o).localname.equals(localname);
        }

        public int hashCode() {
            return namespace.hashCode() * 31 + localname.hashCode();
        }
    }
}
