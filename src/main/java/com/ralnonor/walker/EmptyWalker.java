package com.ralnonor.walker;

import java.util.List;

/**
 * The walker of a document with no grammar: it accepts any element, attribute and end tag,
 * allows text everywhere and proposes nothing. It only keeps the errors found while looking for
 * a grammar.
 */
public class EmptyWalker implements IWalker {
    /**
     * A zero-length array has nothing to change, so every getter returns this one instance.
     */
    private static final String[] NONE = new String[0];

    /**
     * Null until setErrors is called. hasErrors treats null and an empty list alike, but getErrors
     * may return null.
     */
    private List fErrors;
    /** There is no position to keep, so every context is this one. */
    private IWalkerContext fContext = new EmptyContext(this);

    /**
     * There is no position, so moving to the root changes nothing.
     */
    public void setRootContext() {
    }

    public IWalkerContext getContext() {
        return fContext;
    }

    /**
     * The argument is ignored, and getContext keeps returning the single shared context.
     */
    public void setContext(IWalkerContext context) {
    }

    public boolean acceptElement(String namespace, String localname, String qname) {
        return true;
    }

    public boolean acceptAttribute(String namespace, String localname, String qname,
                                   String value, DocumentContext context) {
        return true;
    }

    public boolean acceptAttributeSkipValue(String namespace, String localname, String qname) {
        return true;
    }

    public boolean acceptEndAttributes() {
        return true;
    }

    public boolean acceptEndTag(String namespace, String localname, String qname) {
        return true;
    }

    public void skipAttributes() {
    }

    public void skipContents() {
    }

    public String[] getElements() {
        return NONE;
    }

    public String[] getElementTypes() {
        return NONE;
    }

    public String[] getRequiredElements() {
        return NONE;
    }

    public String[] getRepeatingElements() {
        return NONE;
    }

    public String[] getAttributes() {
        return NONE;
    }

    public String[] getRequiredAttributes() {
        return NONE;
    }

    public String[] getAttributeValues(String namespace, String localname, String qname) {
        return NONE;
    }

    public String[] getAttributeTypes(String namespace, String localname, String qname) {
        return NONE;
    }

    public String[] getTextValues() {
        return NONE;
    }

    public boolean canContainText() {
        return true;
    }

    public boolean isEmpty() {
        // False along with isElementOnly and isTextOnly, because both text and elements are
        // accepted.
        return false;
    }

    public boolean isElementOnly() {
        return false;
    }

    public boolean isTextOnly() {
        return false;
    }

    /**
     * False, so callers treat names with namespaces and xmlns attributes as declarations.
     */
    public boolean isDTD() {
        return false;
    }

    public String getDefaultPrefix(String namespace) {
        return null;
    }

    public Object getGE(String name) {
        return null;
    }

    public Object getPE(String name) {
        return null;
    }

    public String[] getGEs() {
        return NONE;
    }

    public String[] getPEs() {
        return NONE;
    }

    public Object getNotation(String name) {
        return null;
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
     * Does nothing: there is no grammar to add to.
     */
    public void addWalker(String namespace, IWalker walker) {
    }

    /**
     * Returns a new EmptyWalker, without errors: there is no grammar to combine.
     */
    public IWalker clone(IWalker walker) {
        // Entities and notations of the argument are not taken over either.
        return new EmptyWalker();
    }

    /**
     * Holds the walker only so that getWalker can return it.
     */
    private static class EmptyContext implements IWalkerContext {
        private IWalker fWalker;

        public EmptyContext(IWalker walker) {
            fWalker = walker;
        }

        public IWalker getWalker() {
            return fWalker;
        }
    }
}
