package com.ralnonor.xmleditor.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/**
 * The bundled new-file templates, expanded by Template with the values the wizard pages put in
 * the variables map, as NewXMLFileCreationPage does on finish.
 */
public class NewFileTemplatesTest {

    @Test
    public void xmlDocumentFollowsTheDeclarationAndGrammarChoices() throws Exception {
        // DTD in DOCTYPE with a public id, prefixed root (page 1 derives "prefix" from the root).
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n"
                + "<!DOCTYPE x:doc PUBLIC \"-//X//DTD Doc//EN\" \"doc.dtd\">\n"
                + "<x:doc xmlns:x=\"urn:x\">\n</x:doc>\n",
                expand("newxml.template", "xmlon", Boolean.TRUE, "encoding", "ISO-8859-1",
                        "standalone", Boolean.TRUE, "docon", Boolean.TRUE, "intdtd", Boolean.TRUE,
                        "pubid", "-//X//DTD Doc//EN", "sysid", "doc.dtd",
                        "root", "x:doc", "prefix", "x", "ns", "urn:x"));
        // DTD in DOCTYPE without a public id.
        assertEquals("<!DOCTYPE doc SYSTEM \"doc.dtd\">\n<doc>\n</doc>\n",
                expand("newxml.template", "docon", Boolean.TRUE, "intdtd", Boolean.TRUE,
                        "pubid", "", "sysid", "doc.dtd", "root", "doc", "prefix", "", "ns", ""));
        // XML Schema in the document: schemaLocation with a namespace, noNamespace... without.
        assertEquals("<doc xmlns=\"urn:d\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"urn:d doc.xsd\">\n</doc>\n",
                expand("newxml.template", "intxsd", Boolean.TRUE, "locon", Boolean.TRUE,
                        "loc", "doc.xsd", "root", "doc", "prefix", "", "ns", "urn:d"));
        // With an empty namespace there is no default xmlns, and noNamespaceSchemaLocation
        // replaces schemaLocation.
        assertEquals("<doc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:noNamespaceSchemaLocation=\"doc.xsd\">\n</doc>\n",
                expand("newxml.template", "intxsd", Boolean.TRUE, "locon", Boolean.TRUE,
                        "loc", "doc.xsd", "root", "doc", "prefix", "", "ns", ""));
    }

    @Test
    public void dtdGetsATextDeclarationOnlyWithAnEncoding() throws Exception {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n",
                expand("newdtd.template", "xmlon", Boolean.TRUE, "encoding", "UTF-8"));
        // A text declaration needs an encoding; the DTD page stores "" for the first combo item.
        assertEquals("", expand("newdtd.template", "xmlon", Boolean.TRUE, "encoding", ""));
        // xmlon off leaves the DTD empty even with an encoding given.
        assertEquals("", expand("newdtd.template", "xmlon", Boolean.FALSE, "encoding", "UTF-8"));
    }

    @Test
    public void schemaAndStylesheetAreUsable() throws Exception {
        String xsd = expand("newxsd.template", "xmlon", Boolean.TRUE, "encoding", "UTF-8", "ns", "urn:s");
        // newSchema throws when the text is no valid XML Schema, so getting past this line is the
        // check.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(source(xsd));

        // XSLT 1.0 has no xhtml output method, so XHTML output is written as xml.
        String xsl = expand("newxsl.template", "xmlon", Boolean.TRUE, "encoding", "UTF-8",
                "prefix", "xsl", "v1.0", Boolean.TRUE, "xhtml", Boolean.TRUE,
                "xmlprefix", "", "ns", "http://www.w3.org/1999/xhtml");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                + "  <xsl:output method=\"xml\"/>\n"
                + "  <xsl:template match=\"/\">\n  </xsl:template>\n</xsl:stylesheet>\n", xsl);
        // newTemplates throws on a stylesheet that does not compile, so success is the check.
        assertNotNull(TransformerFactory.newInstance().newTemplates(source(xsl)));

        // An empty XSL prefix makes XSLT the default namespace; the output namespace then needs a
        // prefix (page 2 rejects two empty prefixes).
        xsl = expand("newxsl.template", "prefix", "", "v1.0", Boolean.TRUE, "xml", Boolean.TRUE,
                "xmlprefix", "o", "ns", "urn:o");
        assertEquals("<stylesheet version=\"1.0\" xmlns=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:o=\"urn:o\">\n"
                + "  <output method=\"xml\"/>\n"
                + "  <template match=\"/\">\n  </template>\n</stylesheet>\n", xsl);
        assertNotNull(TransformerFactory.newInstance().newTemplates(source(xsl)));
    }

    private static StreamSource source(String text) {
        // UTF-8 bytes match the declared encoding, and the UTF-8 default when there is no
        // declaration.
        return new StreamSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reads the template next to the wizards classes, as the page does, and expands it with the
     * given name/value pairs.
     */
    private static String expand(String template, Object... pairs) throws Exception {
        // Raw Map, as Template.getInputStream takes it. Pairs alternate name, value; an odd count
        // throws ArrayIndexOutOfBoundsException.
        Map values = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        String content;
        // A relative name resolves in Template's package; a missing template gives null and fails
        // at readAllBytes.
        try (InputStream in = Template.class.getResourceAsStream(template)) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The expansion is decoded as UTF-8, matching how the template was read.
        try (InputStream out = Template.getInputStream(content.toCharArray(), values)) {
            return new String(out.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
