package com.ralnonor.xmleditor.contentassist;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.computeProposals;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.sortedDisplayStrings;
import static com.ralnonor.xmleditor.HostTests.writeProjectFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.XMLConstants;

/**
 * Content assist from an XML Schema in the XML editor: the document's schema, found through
 * xsi:noNamespaceSchemaLocation, xsi:schemaLocation, the file's properties or the preferences,
 * is read in the background and its walker answers the editor's content assist processors.
 */
public class SchemaAssistHostTest {

    /**
     * The xsi prefix bound to the XML Schema instance namespace, for the documents that name their
     * schema by xsi:noNamespaceSchemaLocation or xsi:schemaLocation.
     */
    static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /** An order: a customer, then books and discs in any order; status and qty are required. */
    static String schema(String targetNamespace) {
        // With a namespace, it is also made the default namespace so that type="item" resolves
        // inside the schema; elementFormDefault="qualified" puts the local elements in it too.
        // With null, the schema has no target namespace.
        String tns = targetNamespace == null ? ""
            : " targetNamespace=\"" + targetNamespace + "\" xmlns=\"" + targetNamespace
              + "\" elementFormDefault=\"qualified\"";
        return "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" + tns + ">\n"
            + " <xs:element name=\"order\">\n"
            + "  <xs:complexType>\n"
            + "   <xs:sequence>\n"
            + "    <xs:element name=\"customer\" type=\"xs:string\"/>\n"
            + "    <xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">\n"
            + "     <xs:element name=\"book\" type=\"item\"/>\n"
            + "     <xs:element name=\"disc\" type=\"item\"/>\n"
            + "    </xs:choice>\n"
            + "   </xs:sequence>\n"
            + "   <xs:attribute name=\"status\" use=\"required\">\n"
            + "    <xs:simpleType><xs:restriction base=\"xs:string\">\n"
            + "     <xs:enumeration value=\"open\"/><xs:enumeration value=\"shipped\"/>\n"
            + "    </xs:restriction></xs:simpleType>\n"
            + "   </xs:attribute>\n"
            + "  </xs:complexType>\n"
            + " </xs:element>\n"
            + " <xs:complexType name=\"item\">\n"
            + "  <xs:attribute name=\"qty\" type=\"xs:positiveInteger\" use=\"required\"/>\n"
            + "  <xs:attribute name=\"gift\" type=\"xs:boolean\"/>\n"
            + " </xs:complexType>\n"
            + "</xs:schema>\n";
    }

    static IFile file(String name, String contents) throws Exception {
        return writeProjectFile("schemaassist", name, contents);
    }

    /** Opens the file and waits (10 s at most) for the background work to give the walker of its schema. */
    static XMLEditor open(IFile file) throws Exception {
        XMLEditor editor = (XMLEditor) IDE.openEditor(activePage(), file);
        // Content assist only has something to answer once the walker is no longer the
        // EmptyWalker; this waits for that for at most 10000 ms.
        runEventLoopUntil(() -> !(editor.getWalker() instanceof EmptyWalker), 10000);
        // Fails here, naming the file, rather than later with empty proposals.
        assertFalse("no walker for " + file.getName(), editor.getWalker() instanceof EmptyWalker);
        return editor;
    }

    /** What the processor for the partition at offset proposes there. */
    static ICompletionProposal[] proposals(XMLEditor editor, int offset) throws Exception {
        return computeProposals(editor, XMLConstants.XML_PARTITIONER, offset);
    }

    /** The display strings of the proposals at offset, sorted. */
    static String propose(XMLEditor editor, int offset) throws Exception {
        return sortedDisplayStrings(proposals(editor, offset));
    }

    /**
     * The offset just past the first occurrence of mark, e.g. after("<a x>", "<a ") is 3. The mark
     * must occur: a missing mark gives mark.length() - 1.
     */
    static int after(String text, String mark) {
        return text.indexOf(mark) + mark.length();
    }

    @After
    public void closeEditors() {
        // false: open editors are closed without a save prompt, which drops the edits the tests
        // make.
        activePage().closeAllEditors(false);
    }

    @Test
    public void noNamespaceSchemaLocationGivesElementsAttributesAndValues() throws Exception {
        file("order.xsd", schema(null));
        String xml = "<order " + XSI + " xsi:noNamespaceSchemaLocation=\"order.xsd\" status=\"\">\n"
            + "  <customer>Ann</customer>\n"
            + "  <book gift=\"\"/>\n"
            + "  \n"
            + "</order>\n";
        XMLEditor editor = open(file("order.xml", xml));
        // the sequence: the customer first, then the repeated choice
        assertEquals("[<!--, <?, customer]", propose(editor, after(xml, "status=\"\">")));
        assertEquals("[<!--, <?, book, disc]", propose(editor, after(xml, "</customer>")));
        // The first "/>\n  " ends the book tag and falls on the blank line inside order.
        assertEquals("[<!--, <?, book, disc]", propose(editor, after(xml, "/>\n  ")));
        // the attributes not yet given; the values of an enumeration and of a boolean
        assertEquals("[qty]", propose(editor, after(xml, "<book ")));
        assertEquals("[open, shipped]", propose(editor, after(xml, "status=\"")));
        assertEquals("[false, true]", propose(editor, after(xml, "gift=\"")));
        // a proposed element comes with its required attributes, and empty if its type says so
        int offset = after(xml, "/>\n  ");
        ICompletionProposal[] disc = proposals(editor, offset);
        // Sorted by display string, "<!--" and "<?" come before the letters, so disc is at index
        // 3.
        Arrays.sort(disc, (a, b) -> a.getDisplayString().compareTo(b.getDisplayString()));
        ((ICompletionProposalExtension) disc[3]).apply(editor.getDocument(), (char) 0, offset);
        // qty is required, so it is inserted; gift is optional, so it is not. item has no content,
        // so the tag is empty.
        assertEquals(xml.substring(0, offset) + "<disc qty=\"\"/>" + xml.substring(offset),
            editor.getDocument().get());
    }

    @Test
    public void schemaLocationGivesElementsWithTheDocumentsPrefix() throws Exception {
        file("po.xsd", schema("urn:po"));
        String xml = "<p:order xmlns:p=\"urn:po\" " + XSI
            + " xsi:schemaLocation=\"urn:po po.xsd\" status=\"open\">\n"
            + "  \n"
            + "  <p:customer>Ann</p:customer>\n"
            + "  <p:disc />\n"
            + "</p:order>\n";
        XMLEditor editor = open(file("po.xml", xml));
        // The names carry the p prefix the document binds to urn:po.
        assertEquals("[<!--, <?, p:customer]", propose(editor, after(xml, "\">\n  ")));
        assertEquals("[<!--, <?, p:book, p:disc]", propose(editor, after(xml, "</p:customer>")));
        // Neither attribute is given on this disc yet, so both are proposed.
        assertEquals("[gift, qty]", propose(editor, after(xml, "<p:disc ")));
        // at the end of an unfinished document: the open root's end tag with its prefix
        IDocument doc = editor.getDocument();
        // The document is cut just after the root start tag and ends in a typed "<", so the
        // proposals leave out their leading "<".
        doc.set(xml.substring(0, after(xml, "\">\n  ")) + "<");
        assertEquals("[!--, /p:order, ?, p:customer]", propose(editor, doc.getLength()));
    }

    @Test
    public void filePropertiesAndPreferencesNameTheSchema() throws Exception {
        file("order.xsd", schema(null));
        file("po.xsd", schema("urn:po"));
        // an empty order: its first element is proposed
        String xml = "<order status=\"open\">\n  \n</order>\n";
        IFile plain = file("plain.xml", xml);
        // The settings for XML Schema, under the xsd keys.
        XMLSchemaSettings settings = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
        XMLSchemaSettings.SchemaProps props = new XMLSchemaSettings.SchemaProps();
        // The file's own property names order.xsd; plain.xml itself has no xsi attributes.
        props.fUse = XMLSchemaSettings.USE_THIS;
        props.fSys = "order.xsd";
        settings.setCurrentProperties(plain, props);
        assertEquals("[<!--, <?, customer]", propose(open(plain), after(xml, "\">\n  ")));
        activePage().closeAllEditors(false);

        // the default association of a namespace with a schema
        ArrayList rows = new ArrayList();
        // ns.xml has no schema location, only the default namespace urn:po, so po.xsd can come
        // only from this row.
        rows.add(new String[] { "", "urn:po", "po.xsd" });
        settings.setMatchRows(rows);
        // Fetched before the try, so the finally block can put the keys back.
        IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
        try {
            String ns = "<order xmlns=\"urn:po\" status=\"open\">\n  \n</order>\n";
            assertEquals("[<!--, <?, customer]", propose(open(file("ns.xml", ns)), after(ns, "\">\n  ")));
        } finally {
            // Puts the xsd root, namespace and system keys back to their defaults, so the
            // association does not outlive this test.
            store.setToDefault("com.ralnonor.xmleditor.xsdroot");
            store.setToDefault("com.ralnonor.xmleditor.xsdns");
            store.setToDefault("com.ralnonor.xmleditor.xsdsys");
        }
    }
}
