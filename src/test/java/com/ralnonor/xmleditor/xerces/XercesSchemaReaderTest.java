/*
 * Reads one XML Schema with XercesSchemaReader and moves the returned IWalker through an instance
 * step by step, checking which elements and attributes it proposes, requires, repeats or accepts.
 * A walker keeps its position between calls: each test calls setRootContext before asking for
 * document elements, and getContext/setContext save a position so that one branch can be tried and
 * then undone. The names and set helpers turn the walker's flat namespace/local-name arrays into
 * comparable strings. XercesSchemaValidatorTest reuses read and Watcher.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.DummyContext;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * XercesSchemaReader as XMLSchemaReaderShell calls it, and its walker as the content assist and
 * the XML generator move it.
 */
public class XercesSchemaReaderTest {
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final String PO = "urn:po";

    /**
     * One schema for every walker test: a sequence holding a choice, an element of an all group,
     * an item with maxOccurs 2 and simple content, an optional reference whose head note has the
     * member remark, an enumerated attribute with a default, and a base type with an extension and
     * a restriction that only part, through xsi:type, reaches.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='" + XS + "' xmlns:po='urn:po' targetNamespace='urn:po'"
        + " elementFormDefault='qualified'>"
        + "<xs:element name='order'><xs:complexType><xs:sequence>"
        + "  <xs:element name='id' type='xs:int'/>"
        + "  <xs:choice><xs:element name='person' type='po:name'/>"
        + "    <xs:element name='company' type='xs:string'/></xs:choice>"
        + "  <xs:element name='item' type='po:item' maxOccurs='2'/>"
        + "  <xs:element ref='po:note' minOccurs='0'/>"
        + " </xs:sequence>"
        + " <xs:attribute name='status' type='po:status' default='open'/>"
        + " <xs:attribute name='date' type='xs:date' use='required'/>"
        + "</xs:complexType></xs:element>"
        + "<xs:element name='note' type='xs:string'/>"
        + "<xs:element name='remark' type='xs:string' substitutionGroup='po:note'/>"
        + "<xs:element name='part' type='po:base'/>"
        + "<xs:simpleType name='status'><xs:restriction base='xs:token'>"
        + " <xs:enumeration value='open'/><xs:enumeration value='closed'/></xs:restriction></xs:simpleType>"
        + "<xs:complexType name='name'><xs:all>"
        + " <xs:element name='first' type='xs:string'/><xs:element name='last' type='xs:string'/>"
        + "</xs:all></xs:complexType>"
        + "<xs:complexType name='item'><xs:simpleContent><xs:extension base='xs:decimal'>"
        + " <xs:attribute name='sku' use='required'/></xs:extension></xs:simpleContent></xs:complexType>"
        + "<xs:complexType name='base'><xs:sequence><xs:element name='a' minOccurs='0'/></xs:sequence>"
        + " <xs:attribute name='x'/></xs:complexType>"
        + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='po:base'>"
        + " <xs:sequence><xs:element name='b'/></xs:sequence><xs:attribute name='y' use='required'/>"
        + "</xs:extension></xs:complexContent></xs:complexType>"
        + "<xs:complexType name='restr'><xs:complexContent><xs:restriction base='po:base'>"
        + " <xs:sequence/><xs:attribute name='x' use='prohibited'/>"
        + "</xs:restriction></xs:complexContent></xs:complexType>"
        + "</xs:schema>";

    /** Records the watched resources. */
    static class Watcher extends ResourceWatcherCallback {
        /**
         * Resource names in the order watchResource receives them; the validator test looks for
         * the schema's URL here.
         */
        final List resources = new ArrayList();

        Watcher() {
            super(null);
        }

        public void watchResource(String resource) {
            resources.add(resource);
        }
    }

    /**
     * Errors go into the given collector instead of being thrown, which
     * unreadableSchemasAreReportedNotThrown relies on.
     */
    static IWalker read(String schema, ErrorCollector errors) {
        return new XercesSchemaReader().read("file:/tmp/po.xsd", new StringReader(schema), null,
            0, null, errors, new Watcher());
    }

    /**
     * Pairs hold the namespace at even indexes and the local name at odd ones; an empty namespace
     * gives the bare name, any other gives {namespace}name, so { "urn:po", "id", "", "date" }
     * becomes [{urn:po}id, date]. An odd-length array throws.
     */
    private static List names(String[] pairs) {
        List names = new ArrayList();
        for (int i = 0; i < pairs.length; i += 2)
            names.add((pairs[i].length() > 0 ? "{" + pairs[i] + "}" : "") + pairs[i + 1]);
        return names;
    }

    /**
     * A set ignores order and duplicates, for assertions where the walker's order is not fixed.
     */
    private static HashSet set(String[] pairs) {
        return new HashSet(names(pairs));
    }

    private static HashSet setOf(String... names) {
        return new HashSet(Arrays.asList(names));
    }

    /**
     * What XMLContentAssistProcessor.getAllowedInContext does: every proposed element must be
     * accepted, and the position is restored afterwards.
     */
    static void assertProposalsAccepted(IWalker walker) {
        String[] elements = walker.getElements();
        IWalkerContext context = walker.getContext();
        // Each proposal is accepted and followed by the calls content assist makes, then the saved
        // context is restored, so every proposal is tried from the same position rather than after
        // the one before it.
        for (int i = 0; i < elements.length; i += 2) {
            // The local name is passed as the qualified name too, as no prefixes are known here.
            assertTrue(elements[i + 1], walker.acceptElement(elements[i], elements[i + 1], elements[i + 1]));
            walker.getRequiredAttributes();
            walker.skipAttributes();
            walker.isEmpty();
            walker.setContext(context);
        }
        // Compared as ordered lists, so trying the proposals must not change the proposals
        // themselves or their order.
        assertEquals(names(elements), names(walker.getElements()));
    }

    /**
     * Accepts a start tag and skips its attributes, leaving the walker inside the element's
     * content.
     */
    private static void enter(IWalker walker, String localname) {
        assertTrue(localname, walker.acceptElement(PO, localname, localname));
        walker.skipAttributes();
    }

    private static void leave(IWalker walker, String localname) {
        assertTrue(localname, walker.acceptEndTag(PO, localname, localname));
    }

    /**
     * One walk through an order: its attributes, the sequence, the choice, the all group,
     * maxOccurs and the substitution group.
     */
    @Test
    public void sequenceChoiceAllAndOccurrences() {
        ErrorCollector errors = new ErrorCollector();
        IWalker walker = read(SCHEMA, errors);
        assertTrue(errors.getErrors().isEmpty());
        walker.setRootContext();
        // Every global element declaration, including remark and part, which order never names.
        assertEquals(setOf("{urn:po}order", "{urn:po}note", "{urn:po}remark", "{urn:po}part"),
            set(walker.getElements()));
        assertProposalsAccepted(walker);

        // attributes: required, enumerated with the default first, typed
        assertTrue(walker.acceptElement(PO, "order", "order"));
        assertEquals(setOf("status", "date"), set(walker.getAttributes()));
        // Only date is required; status has a default, so it may be left out.
        assertEquals(names(new String[] { "", "date" }), names(walker.getRequiredAttributes()));
        assertArrayEquals(new String[] { "open", "closed" }, walker.getAttributeValues("", "status", "status"));
        assertArrayEquals(new String[] { XS, "date" }, walker.getAttributeTypes("", "date", "date"));
        // Refused while the required date is missing.
        assertFalse(walker.acceptEndAttributes());
        // pending is not one of the enumerated values.
        assertFalse(walker.acceptAttribute("", "status", "status", "pending", new DummyContext()));
        assertTrue(walker.acceptAttribute("", "status", "status", "closed", new DummyContext()));
        assertFalse(walker.acceptAttributeSkipValue("", "other", "other"));
        assertTrue(walker.acceptAttributeSkipValue("", "date", "date"));
        // Once status and date are given, none remain to be proposed, and the attributes may end.
        assertEquals(0, walker.getAttributes().length);
        assertTrue(walker.acceptEndAttributes());

        // sequence and choice
        assertTrue(walker.isElementOnly());
        // The sequence must start with id, so the required elements are just id and person is
        // refused before it.
        assertEquals(names(new String[] { PO, "id" }), names(walker.getRequiredElements()));
        assertFalse(walker.acceptElement(PO, "person", "person"));
        enter(walker, "id");
        assertTrue(walker.isTextOnly());
        // The element's type is the built-in int, given as namespace and local name.
        assertArrayEquals(new String[] { XS, "int" }, walker.getElementTypes());
        leave(walker, "id");
        assertEquals(setOf("{urn:po}person", "{urn:po}company"), set(walker.getElements()));
        // The choice and item are still required, so order cannot end yet.
        assertFalse(walker.acceptEndTag(PO, "order", "order"));

        // all: any order, each once, all required
        enter(walker, "person");
        enter(walker, "last");
        leave(walker, "last");
        // In the all group the child not yet given is the only proposal, whichever came first.
        assertEquals(setOf("{urn:po}first"), set(walker.getElements()));
        assertFalse(walker.acceptEndTag(PO, "person", "person"));
        enter(walker, "first");
        leave(walker, "first");
        leave(walker, "person");

        // maxOccurs 2, then an optional element reference with its substitution group
        assertEquals(setOf("{urn:po}item"), set(walker.getRepeatingElements()));
        assertTrue(walker.acceptElement(PO, "item", "item"));
        assertEquals(setOf("sku"), set(walker.getRequiredAttributes()));
        // Simple content with a decimal base, so text is allowed.
        assertTrue(walker.canContainText());
        // skipContents passes the element's end tag, so the saved context lies after one whole
        // item.
        walker.skipContents();
        IWalkerContext afterOneItem = walker.getContext();
        enter(walker, "item");
        walker.skipContents();
        // After the second item maxOccurs is reached, so only the optional note or its substitute
        // remark remains.
        assertEquals(setOf("{urn:po}note", "{urn:po}remark"), set(walker.getElements()));
        assertProposalsAccepted(walker);
        walker.setContext(afterOneItem);
        assertEquals(setOf("{urn:po}item", "{urn:po}note", "{urn:po}remark"), set(walker.getElements()));
        assertEquals(0, walker.getRepeatingElements().length);
        // remark is accepted where the sequence refers to note.
        enter(walker, "remark");
        leave(walker, "remark");
        assertEquals(0, walker.getElements().length);
        leave(walker, "order");
        // After the document element ends no further element is accepted.
        assertFalse(walker.acceptElement(PO, "note", "note"));
    }

    /**
     * part has type base; xsi:type switches it to the extension or the restriction.
     */
    @Test
    public void extensionRestrictionAndXsiType() {
        IWalker walker = read(SCHEMA, new ErrorCollector());
        walker.setRootContext();
        assertTrue(walker.acceptElement(PO, "part", "part"));
        // Saved so that the restriction can later be tried from the same start tag.
        IWalkerContext start = walker.getContext();
        assertEquals(setOf("x"), set(walker.getAttributes()));

        // xsi:type to the extension: the base's content then the extension's, one more attribute
        DocumentContext context = new DummyContext() {
            public String resolveNamespacePrefix(String prefix) {
                return "po".equals(prefix) ? PO : null;
            }
        };
        String xsi = "http://www.w3.org/2001/XMLSchema-instance";
        // po:none names no type in the schema.
        assertFalse(walker.acceptAttribute(xsi, "type", "xsi:type", "po:none", context));
        assertTrue(walker.acceptAttribute(xsi, "type", "xsi:type", "po:ext", context));
        assertEquals(setOf("x", "y"), set(walker.getAttributes()));
        assertEquals(setOf("y"), set(walker.getRequiredAttributes()));
        walker.skipAttributes();
        // The base's optional a and the extension's b are both open, as a may be left out.
        assertEquals(setOf("{urn:po}a", "{urn:po}b"), set(walker.getElements()));
        assertEquals(setOf("{urn:po}b"), set(walker.getRequiredElements()));
        enter(walker, "a");
        walker.skipContents();
        assertEquals(setOf("{urn:po}b"), set(walker.getElements()));

        // the restriction prohibits x and empties the content
        walker.setContext(start);
        assertTrue(walker.acceptAttribute(xsi, "type", "xsi:type", "po:restr", context));
        assertEquals(0, walker.getAttributes().length);
        assertFalse(walker.acceptAttributeSkipValue("", "x", "x"));
        walker.skipAttributes();
        assertEquals(0, walker.getElements().length);
        assertTrue(walker.acceptEndTag(PO, "part", "part"));
    }

    /**
     * Without a target namespace, names come without braces and the namespace argument is empty.
     */
    @Test
    public void withoutTargetNamespace() {
        String schema = "<xs:schema xmlns:xs='" + XS + "'>"
            + "<xs:element name='list'><xs:complexType><xs:sequence>"
            + " <xs:element ref='entry' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='entry'><xs:complexType/></xs:element>"
            + "</xs:schema>";
        IWalker walker = read(schema, new ErrorCollector());
        walker.setRootContext();
        assertEquals(setOf("list", "entry"), set(walker.getElements()));
        assertTrue(walker.acceptElement("", "list", "list"));
        walker.skipAttributes();
        assertFalse(walker.canContainText());
        // maxOccurs is unbounded and minOccurs is left at its default, so one entry is required.
        assertEquals(names(new String[] { "", "entry" }), names(walker.getRequiredElements()));
        assertTrue(walker.acceptElement("", "entry", "entry"));
        // entry's complex type is empty, so it holds neither text nor elements.
        assertTrue(walker.isEmpty());
        walker.skipContents();
        // Unlike the bounded item of the first test, entry stays repeating after one is given.
        assertEquals(setOf("entry"), set(walker.getRepeatingElements()));
        // No target namespace means no default prefix; the po schema gives the prefix its schema
        // element binds to urn:po.
        assertNull(walker.getDefaultPrefix(""));

        IWalker qualified = read(SCHEMA, new ErrorCollector());
        assertEquals("po", qualified.getDefaultPrefix(PO));
    }

    @Test
    public void unreadableSchemasAreReportedNotThrown() {
        // not well-formed: a fatal error at its place, and a walker that accepts nothing
        ErrorCollector errors = new ErrorCollector();
        // Element a is never closed, so the mismatch is found on the third line, at the closing
        // schema tag.
        IWalker walker = read("<xs:schema xmlns:xs='" + XS + "'>\n<xs:element name='a'>\n</xs:schema>",
            errors);
        ErrorTuple error = (ErrorTuple) errors.getErrors().get(0);
        assertEquals(Validator.FATAL, errors.getMaxSeverity());
        assertEquals(3, error.info.getLineNo());
        assertTrue(walker.hasErrors());
        walker.setRootContext();
        // A walker for a schema that could not be read proposes and accepts nothing.
        assertEquals(0, walker.getElements().length);
        assertFalse(walker.acceptElement("", "a", "a"));

        // a reference to a missing type: an error, and the rest of the schema still read
        errors = new ErrorCollector();
        // Element a on the second line names a type that does not exist; b after it is still
        // declared.
        walker = read("<xs:schema xmlns:xs='" + XS + "'>\n<xs:element name='a' type='missing'/>"
            + "<xs:element name='b'/></xs:schema>", errors);
        error = (ErrorTuple) errors.getErrors().get(0);
        // An error, not a fatal one, as the document itself is well formed.
        assertEquals(Validator.ERROR, error.level);
        assertEquals(2, error.info.getLineNo());
        walker.setRootContext();
        assertTrue(set(walker.getElements()).contains("b"));
    }
}
