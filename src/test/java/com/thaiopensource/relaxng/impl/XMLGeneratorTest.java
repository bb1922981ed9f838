/*
 * Generates instances with XMLGenerator from walkers read by RELAXNGSchemaReader and
 * XercesSchemaReader, then validates each against its own grammar through JAXP, using
 * XMLSyntaxSchemaFactory for RELAX NG and the platform's XML Schema factory. Each test also checks
 * the exact text: prefixes, chosen values, indentation and the element limit.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.gen.GenerateXMLResult;
import com.ralnonor.walker.gen.IXMLGenerator;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.xerces.RELAXNGSchemaReader;
import com.ralnonor.xmleditor.xerces.XercesSchemaReader;

import com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/**
 * The generator as GenerateXMLAction calls it on the walker XMLSchemaReaderShell reads: the
 * instance it writes validates against the grammar it came from.
 */
public class XMLGeneratorTest {
    /**
     * id and ref's to are ID and IDREF, so a valid instance needs to to name a generated id.
     */
    private static final String RNG =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0' ns='urn:lib'"
        + " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>"
        + "<start><element name='library'>"
        + " <attribute name='id'><data type='ID'/></attribute>"
        + " <optional><attribute name='lang'><choice><value>en</value><value>fr</value></choice>"
        + "  </attribute></optional>"
        + " <oneOrMore><element name='book'>"
        + "  <attribute name='pages'><data type='positiveInteger'/></attribute>"
        + "  <element name='title'><text/></element>"
        + "  <optional><element name='year'><data type='gYear'/></element></optional>"
        + "  <choice><element name='author'><text/></element>"
        + "   <element name='editor'><text/></element></choice>"
        + " </element></oneOrMore>"
        + " <optional><element name='ref'><attribute name='to'><data type='IDREF'/></attribute>"
        + "  </element></optional>"
        + "</element></start></grammar>";

    /**
     * Like the reader test's schema, but item is unbounded, status is required with an inline
     * enumeration, and nothing is optional except date.
     */
    private static final String XSD =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:po='urn:po'"
        + " targetNamespace='urn:po' elementFormDefault='qualified'>"
        + "<xs:element name='order'><xs:complexType><xs:sequence>"
        + "  <xs:element name='id' type='xs:int'/>"
        + "  <xs:choice><xs:element name='person' type='po:name'/>"
        + "    <xs:element name='company' type='xs:string'/></xs:choice>"
        + "  <xs:element name='item' type='po:item' maxOccurs='unbounded'/>"
        + " </xs:sequence>"
        + " <xs:attribute name='status' use='required'><xs:simpleType>"
        + "  <xs:restriction base='xs:token'><xs:enumeration value='open'/>"
        + "  <xs:enumeration value='closed'/></xs:restriction></xs:simpleType></xs:attribute>"
        + " <xs:attribute name='date' type='xs:date'/>"
        + "</xs:complexType></xs:element>"
        + "<xs:complexType name='name'><xs:all>"
        + " <xs:element name='first' type='xs:string'/><xs:element name='last' type='xs:string'/>"
        + "</xs:all></xs:complexType>"
        + "<xs:complexType name='item'><xs:simpleContent><xs:extension base='xs:decimal'>"
        + " <xs:attribute name='sku' type='xs:NMTOKEN' use='required'/></xs:extension>"
        + "</xs:simpleContent></xs:complexType>"
        + "</xs:schema>";

    /** Watches nothing: the readers report the files they read to it. */
    private static final ResourceWatcherCallback NO_WATCHER = new ResourceWatcherCallback(null) {
        public void watchResource(String resourceName) {
        }
    };

    /**
     * One flag covers both optional elements and optional attributes; with repeatCount 2 the
     * grammar's oneOrMore book is written three times, as the first test asserts.
     */
    private static GenerateXMLResult options(boolean optional, int repeatCount) {
        GenerateXMLResult options = new GenerateXMLResult();
        options.optionalElements = optional;
        options.optionalAttributes = optional;
        options.repeatCount = repeatCount;
        return options;
    }

    private static String generate(IWalker walker, String namespace, String root,
                                   String[] attributes, GenerateXMLResult options,
                                   boolean spacesForTabs, int maxElements) {
        // The output is gathered in memory; the writer is closed before it is read.
        CharArrayWriter out = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(out);
        IXMLGenerator generator = new XMLGenerator();
        // 4 is the width of one indentation level: a title two levels deep gets eight spaces.
        generator.generate(namespace, root, attributes, options, walker, pw, true, 4,
            spacesForTabs, 80, maxElements);
        pw.close();
        return out.toString();
    }

    private static IWalker rng(String grammar) {
        return new RELAXNGSchemaReader().read("file:/test/g.rng", new StringReader(grammar), null,
            0, null, new ErrorCollector(), NO_WATCHER);
    }

    /**
     * Wraps any failure in an AssertionError with the instance appended, so the failing output is
     * shown.
     */
    private static void validate(Schema schema, String instance) throws Exception {
        try {
            schema.newValidator().validate(new StreamSource(new StringReader(instance)));
        }
        catch (Exception e) {
            throw new AssertionError(e.getMessage() + "\n" + instance, e);
        }
    }

    /**
     * Optional items and repeats from a RELAX NG grammar: required and optional attributes with
     * their values and types, repeated and chosen elements, typed text; the first namespace takes
     * the chosen prefix; indentation in spaces.
     */
    @Test
    public void rngInstanceWithOptionalItemsValidates() throws Exception {
        GenerateXMLResult options = options(true, 2);
        options.prefix = "lib";
        String xml = generate(rng(RNG), "urn:lib", "library", null, options, true, 5000);
        validate(new XMLSyntaxSchemaFactory().newSchema(new StreamSource(new StringReader(RNG))),
            xml);
        // The generated id is id0, and lang takes the first of its values.
        assertTrue(xml, xml.startsWith("<lib:library xmlns:lib=\"urn:lib\" id=\"id0\" lang=\"en\">"));
        assertEquals(xml, 3, xml.split("<lib:book ").length - 1);
        // The IDREF names the ID generated before it.
        assertTrue(xml, xml.contains("<lib:ref to=\"id0\"/>"));
        assertTrue(xml, xml.contains("\n        <lib:title>string</lib:title>"));
        assertFalse(xml, xml.contains("\t"));
    }

    /**
     * Only what is required from an XML Schema, with the xsi attributes GenerateXMLAction gives
     * the document element.
     */
    @Test
    public void xsdInstanceOfRequiredItemsValidates() throws Exception {
        IWalker walker = new XercesSchemaReader().read("file:/test/po.xsd", new StringReader(XSD),
            null, 0, null, new ErrorCollector(), NO_WATCHER);
        // Name/value pairs written on the document element.
        String[] attributes = { "xsi:schemaLocation", "urn:po file:/test/po.xsd",
            "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" };
        String xml = generate(walker, "urn:po", "order", attributes, options(false, 0), false,
            5000);
        validate(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new StreamSource(new StringReader(XSD))), xml);
        // date is optional, so it is left out.
        assertFalse(xml, xml.contains("date="));
        // One item at depth one with a tab indent, the type name of sku as its value and a decimal
        // 1.0; without a chosen prefix the namespace gets ns.
        assertTrue(xml, xml.contains("\n\t<ns:item sku=\"NMTOKEN\">1.0</ns:item>"));
    }

    /** Generation stops at the element limit, even where the grammar requires more elements. */
    @Test
    public void elementLimitEndsRequiredContent() {
        // With a limit of 2 the expected output holds r and the limit comment but neither a nor b,
        // with the platform line separator after each line.
        String xml = generate(rng("<element name='r' xmlns='http://relaxng.org/ns/structure/1.0'>"
            + "<element name='a'><empty/></element><element name='b'><empty/></element>"
            + "</element>"), "", "r", null, options(false, 0), false, 2);
        assertEquals("<r>" + System.lineSeparator()
            + "<!--Maximum of 2 elements exceeded-->" + System.lineSeparator()
            + "</r>" + System.lineSeparator(), xml);
    }
}
