package com.ralnonor.walker;

import java.util.List;

/**
 * A walker is the view of a grammar (DTD, RELAX NG, XML Schema) that is moved through a document
 * and tells what may come next at its position.
 * <p>
 * Protocol: setRootContext(); then for each element acceptElement, its attributes with
 * acceptAttribute or acceptAttributeSkipValue (or all at once with skipAttributes),
 * acceptEndAttributes, its children in the same way, and acceptEndTag, or skipContents to pass
 * over the rest of the element. getContext and setContext save and restore the position.
 * <p>
 * Names are given as namespace URI ("" for none), local name and qualified name. Lists of
 * names and of datatypes are returned as flat arrays of namespace/local-name pairs
 * ({ns0, local0, ns1, local1, ...}). Arrays are never null; an empty array means none.
 */
public interface IWalker {
    /**
     * Moves the walker to the start of the document, before the document element.
     */
    public void setRootContext();

    /**
     * Returns a snapshot of the current position, for setContext.
     */
    public IWalkerContext getContext();

    /**
     * Moves the walker back to a position taken with getContext.
     */
    public void setContext(IWalkerContext context);

    /**
     * Enters an element at the current position.
     * @return true if the element is allowed here; the walker is then at its attributes.
     */
    public boolean acceptElement(String namespace, String localname, String qname);

    /**
     * Accepts an attribute of the current start tag with its value.
     * @param context resolves prefixes, entities and notations named in the value
     * @return true if the attribute and its value are allowed
     */
    public boolean acceptAttribute(String namespace, String localname, String qname,
                                   String value, DocumentContext context);

    /**
     * Accepts an attribute of the current start tag whatever its value.
     * @return true if the attribute is allowed
     */
    public boolean acceptAttributeSkipValue(String namespace, String localname, String qname);

    /**
     * Ends the attributes of the current start tag.
     * @return false if the attributes cannot end here (e.g. a required one is missing); the
     * walker then still is in the attributes, and skipAttributes ends them.
     */
    public boolean acceptEndAttributes();

    /**
     * Ends the current element.
     * @return false if the element cannot end here; skipContents then ends it.
     */
    public boolean acceptEndTag(String namespace, String localname, String qname);

    /**
     * Passes over the remaining attributes of the current start tag and ends them, so that the
     * children can be accepted. Does nothing outside a start tag.
     */
    public void skipAttributes();

    /**
     * Passes over the rest of the current element (attributes, children, end tag), leaving the
     * walker in its parent after it.
     */
    public void skipContents();

    /**
     * Returns the elements allowed at the current position, as namespace/local-name pairs.
     */
    public String[] getElements();

    /**
     * Returns the datatypes of the current element's text, as namespace/local-name pairs.
     */
    public String[] getElementTypes();

    /**
     * Returns the elements that must come next, as namespace/local-name pairs.
     */
    public String[] getRequiredElements();

    /**
     * Returns the elements that may repeat at the current position, as namespace/local-name
     * pairs.
     */
    public String[] getRepeatingElements();

    /**
     * Returns the attributes still allowed on the current start tag, as namespace/local-name
     * pairs.
     */
    public String[] getAttributes();

    /**
     * Returns the attributes still required on the current start tag, as namespace/local-name
     * pairs.
     */
    public String[] getRequiredAttributes();

    /**
     * Returns the values allowed for an attribute of the current start tag (enumerated, fixed or
     * default values); empty if the grammar lists none.
     */
    public String[] getAttributeValues(String namespace, String localname, String qname);

    /**
     * Returns the datatypes of an attribute of the current start tag, as namespace/local-name
     * pairs.
     */
    public String[] getAttributeTypes(String namespace, String localname, String qname);

    /**
     * Returns the text values allowed at the current position (enumerated values); empty if the
     * grammar lists none.
     */
    public String[] getTextValues();

    /**
     * Returns true if text is allowed in the current element.
     */
    public boolean canContainText();

    /**
     * Returns true if the current element must be empty.
     */
    public boolean isEmpty();

    /**
     * Returns true if the current element may hold elements but no text.
     */
    public boolean isElementOnly();

    /**
     * Returns true if the current element may hold text but no elements.
     */
    public boolean isTextOnly();

    /**
     * Returns true if the walker was read from a DTD; namespaces are then not used, and xmlns
     * attributes are plain attributes.
     */
    public boolean isDTD();

    /**
     * Returns the prefix the grammar uses for a namespace, or null.
     */
    public String getDefaultPrefix(String namespace);

    /**
     * Returns the general entity declared with this name, or null: its replacement text (a
     * String) for an internal entity, an IExternalEntity for an external one, or an Entity.
     */
    public Object getGE(String name);

    /**
     * Returns the parameter entity declared with this name, or null, as getGE does.
     */
    public Object getPE(String name);

    /**
     * Returns the names of the declared general entities.
     */
    public String[] getGEs();

    /**
     * Returns the names of the declared parameter entities.
     */
    public String[] getPEs();

    /**
     * Returns the notation declared with this name, or null if there is none.
     */
    public Object getNotation(String name);

    /**
     * Returns true if errors were found while reading the grammar.
     */
    public boolean hasErrors();

    /**
     * Returns the errors found while reading the grammar (ErrorTuple or SchemaError elements),
     * or null.
     */
    public List getErrors();

    /**
     * Replaces the errors found while reading the grammar.
     */
    public void setErrors(List errors);

    /**
     * Adds the grammar of walker for the elements and attributes of a namespace.
     */
    public void addWalker(String namespace, IWalker walker);

    /**
     * Returns a copy of this walker combined with walker (the document's DTD walker, whose
     * entities and notations it takes). This walker is left unchanged.
     */
    public IWalker clone(IWalker walker);
}
