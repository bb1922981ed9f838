/*
 * Checks that the generator infers a grammar from a parsed document in four forms (DTD, XML
 * Schema, RELAX NG and compact RELAX NG), and that each printed grammar validates the instance it
 * came from. The DTD path hands the tree's first node to run and then calls printDTD. The schema
 * path hands the root element to parseRoot and passes the namespace it returns to the matching
 * print method. Every generator reports through one handler, so fErrors is expected to stay empty
 * on good input and to fill up on bad input.
 */
package com.ralnonor.xmleditor.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory;
import com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDTDGeneratorTest {

    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in each
     * test; one test clears it between cases.
     */
    private final List<String> fErrors = new ArrayList<String>();
    /** Records each problem and stops the work, as the callers' handlers do. */
    private final IErrorHandler fHandler = message -> {
        fErrors.add(message);
        return false;
    };
    /**
     * Shares fHandler, so anything run or printDTD reports ends up in fErrors.
     */
    private final XMLDTDGenerator fGenerator = new XMLDTDGenerator(fHandler);

    /**
     * For a document that opens with a declaration, the head is the XML declaration rather than
     * the root element, so run starts at the very first node.
     */
    private static XMLNode head(String text) {
        return new XMLParser().parse(text.toCharArray()).getHead();
    }

    /**
     * The schema path starts from the root element, because parseRoot takes the root.
     */
    private static XMLNode root(String text) {
        return new XMLParser().parse(text.toCharArray()).getRoot();
    }

    @Test
    public void dtdDescribesContentModelsAndAttributes() throws Exception {
        String doc = "<?xml version=\"1.0\"?>\n<doc>\n"
            + " <sec id=\"1\" type=\"x\"><title>A</title><para>p <em>e</em></para><para/></sec>\n"
            + " <sec id=\"2\" type=\"y\"><title>B</title></sec>\n"
            + " <sec id=\"3\" type=\"x\" note=\"n\"><title>C</title><para>q</para><br/></sec>\n"
            + " <sec id=\"4\" type=\"y\"><title>D</title></sec>\n"
            + " <fig><img/></fig><fig><table/></fig>\n"
            + " <nav><a/><b/><a/></nav>\n"
            + "</doc>\n";
        fGenerator.run(head(doc), null);
        StringWriter out = new StringWriter();
        // Returns true here; for a document with no element, printDTD returns false.
        assertTrue(fGenerator.printDTD(out, "\n"));
        String dtd = out.toString();
        // Checked after printing, so a problem reported by either run or printDTD fails the test
        // here.
        assertEquals(new ArrayList<String>(), fErrors);

        // sec occurs four times in a row, fig twice and nav once, which gives sec+, fig+ and a
        // bare nav.
        assertTrue(dtd, dtd.contains("<!ELEMENT doc (sec+, fig+, nav)>"));
        // Every sec starts with title, has zero to two para children, and only one sec has a br,
        // so the model is title, para*, br?.
        assertTrue(dtd, dtd.contains("<!ELEMENT sec (title, para*, br?)>"));
        assertTrue(dtd, dtd.contains("<!ELEMENT para (#PCDATA | em)*>"));
        assertTrue(dtd, dtd.contains("<!ELEMENT title (#PCDATA)>"));
        assertTrue(dtd, dtd.contains("<!ELEMENT br EMPTY>"));
        // Each fig holds exactly one of img or table, which makes a single choice with no repeat.
        assertTrue(dtd, dtd.contains("<!ELEMENT fig (img | table)>"));
        // a appears in two runs, so no sequence fits
        assertTrue(dtd, dtd.contains("<!ELEMENT nav (a | b)+>"));
        // id: on every sec, four values; type: two values seen twice each; note: once
        assertTrue(dtd, dtd.contains("<!ATTLIST sec\n  id CDATA #REQUIRED\n  type (x | y) #REQUIRED\n"
            + "  note CDATA #IMPLIED>"));

        // the instance is valid against the DTD inferred from it
        String valid = doc.replace("<doc>", "<!DOCTYPE doc SYSTEM \"g.dtd\"><doc>");
        // resolveEntity answers the DOCTYPE's system id with the generated text, so no file is
        // read. error rethrows, because DefaultHandler ignores validity errors and the test would
        // otherwise pass on an invalid instance.
        DefaultHandler strict = new DefaultHandler() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(dtd));
            }
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without validation the parser reads the DTD but does not enforce it.
        factory.setValidating(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(valid)), strict);
    }

    @Test
    public void schemasValidateTheirInstance() throws Exception {
        // The instance exercises a default namespace, xml:lang, an attribute that only one item
        // carries, an item with text and mixed content in p.
        String doc = "<r xmlns=\"urn:t\" xml:lang=\"en\">\n"
            + " <text kind=\"a\">one</text><text kind=\"a\">two</text>\n"
            + " <list><item n=\"1\" m=\"z\"/><item n=\"2\">x</item></list>\n"
            + " <p>mixed <b>b</b></p>\n"
            + "</r>";
        String xsd = print(doc, 0);
        // The root's default namespace becomes the schema's target namespace.
        assertTrue(xsd, xsd.contains("targetNamespace=\"urn:t\""));
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new StreamSource(new StringReader(xsd)))
            .newValidator().validate(new StreamSource(new StringReader(doc)));

        // RELAX NG takes other namespaces too: a foreign one and none under a default one
        String mixed = doc.replace("</r>", "<o:x xmlns:o=\"urn:o\" o:at=\"1\"/><plain xmlns=\"\"/></r>");
        String rng = print(mixed, 1);
        new XMLSyntaxSchemaFactory().newSchema(new StreamSource(new StringReader(rng)))
            .newValidator().validate(new StreamSource(new StringReader(mixed)));
        String rnc = print(mixed, 2);
        // The element name text is written as \text because text is a keyword in the compact
        // syntax.
        assertTrue(rnc, rnc.contains("element \\text {"));
        new CompactSyntaxSchemaFactory().newSchema(new StreamSource(new StringReader(rnc), "g.rnc"))
            .newValidator().validate(new StreamSource(new StringReader(mixed)));
        assertEquals(new ArrayList<String>(), fErrors);
    }

    /**
     * kind 0 prints an XML Schema, 1 RELAX NG XML syntax and 2 compact syntax. Each call uses a
     * fresh generator. The RELAX NG kinds call parseRoot with true, and their input carries
     * foreign and empty namespaces, which the one-argument call reports as a problem in the last
     * test.
     */
    private String print(String doc, int kind) throws Exception {
        XMLDTDGenerator generator = new XMLDTDGenerator(fHandler);
        String namespace = kind == 0 ? generator.parseRoot(root(doc)) : generator.parseRoot(root(doc), true);
        StringWriter out = new StringWriter();
        boolean printed = kind == 0 ? generator.printSchema(out, "\n", namespace)
            : kind == 1 ? generator.printRngSchema(out, "\n", namespace)
            : generator.printRncSchema(out, "\n", namespace);
        // Fails here if the print method declined to write a grammar.
        assertTrue(printed);
        return out.toString();
    }

    @Test
    public void problemsGoToTheErrorHandler() throws Exception {
        // A comment-only document has no element to describe: run reports one problem and printDTD
        // then returns false.
        fGenerator.run(head("<!-- no element -->"), null);
        assertEquals(1, fErrors.size());
        assertFalse(fGenerator.printDTD(new StringWriter(), "\n"));

        fErrors.clear();
        // The message names the mismatched end tag and the still-open start tag.
        fGenerator.run(head("<a><b></a>"), null);
        assertEquals("[End tag </a> does not match start tag b]", fErrors.toString());

        // an XML Schema describes the root element's namespace only
        fErrors.clear();
        new XMLDTDGenerator(fHandler)
            .parseRoot(root("<a xmlns=\"urn:a\"><b xmlns=\"urn:b\"/></a>"));
        // The nested element in urn:b triggers exactly one report.
        assertEquals(1, fErrors.size());
    }
}
