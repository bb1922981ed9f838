/*
 * Checks TrangTranslator's schema conversion between kinds numbered by their position in
 * EXTENSIONS, with each source given as a string and each output read back from the MemFiles
 * passed in. The translate helper derives the output URI and asserts the boolean result. The
 * conversion test then loads every output with the matching validator in accepts and checks that
 * it takes INSTANCE. The other tests expect a source that fails to parse to leave an error
 * pointing at its own URI and line, and an RNC include to produce a second output file beside the
 * main one.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.memio.MemFiles.AuxFile;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;

import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.rng.CompactSchemaReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.xerces.parsers.SAXParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Drives TrangTranslator as XMLConvertToAction does through SchemaTranslatorShell: the source
 * reader, its URI, its kind, the URI of the output, its kind, an ErrorCollector and a MemFiles.
 */
public class TrangTranslatorTest {

    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /**
     * Indexed by kind: 0 instance, 1 DTD, 2 RELAX NG XML syntax, 3 RELAX NG compact, 4 XML Schema.
     * The index names both the source URI and the derived output URI, so its order must match the
     * kind numbers TrangTranslator takes.
     */
    private static final String[] EXTENSIONS = { "xml", "dtd", "rng", "rnc", "xsd" };

    private static final String INSTANCE = "<doc id='d1'><item>a</item><item>b</item></doc>";

    // the same small grammar in each source kind (an instance for kind 0)
    private static final String[] SOURCES = {
        INSTANCE,
        "<!ELEMENT doc (item+)>\n<!ATTLIST doc id CDATA #IMPLIED>\n<!ELEMENT item (#PCDATA)>\n",
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'><start><element name='doc'>"
            + "<optional><attribute name='id'/></optional><oneOrMore><element name='item'><text/>"
            + "</element></oneOrMore></element></start></grammar>",
        "start = element doc { attribute id { text }?, element item { text }+ }\n",
    };

    // a source of each kind that does not parse, with the line of the fault
    private static final String[] BROKEN = {
        "<doc>\n<item></doc>",
        "<!ELEMENT doc (item+)>\n<!ELEMENT item (#PCDATA>",
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n<start><element></start></grammar>",
        "start = element doc {\n text ",
    };

    /**
     * Runs one conversion into a fresh MemFiles and fails the test unless translate returns
     * expected, so callers can still inspect errors and files after a conversion that is meant to
     * fail.
     */
    private MemFiles translate(String source, String inUri, int inKind, int outKind,
            ErrorCollector errors, boolean expected) {
        MemFiles files = new MemFiles();
        // as XMLConvertToAction.deriveUri names it
        String outUri = inUri.replaceFirst("^memory:", "");
        // Keeps everything up to and including the last dot and appends the target extension:
        // "memory:s.rng" with kind 4 becomes "s.rng" and then "s.xsd". A file URI has no "memory:"
        // prefix and keeps its directory.
        outUri = outUri.substring(0, outUri.lastIndexOf('.') + 1) + EXTENSIONS[outKind];
        assertEquals(expected, new TrangTranslator().translate(new StringReader(source), inUri,
                inKind, outUri, outKind, errors, files));
        return files;
    }

    @Test
    public void eachSourceKindConvertsToEachTargetThatAcceptsTheInstance() throws Exception {
        // Sources run over kinds 0 to 3 and targets over 1 to 4, because an instance can be read
        // but not written. Skipping equal kinds leaves 13 pairs.
        for (int in = 0; in <= 3; in++) {
            for (int out = 1; out <= 4; out++) {
                if (in == out)
                    continue;
                ErrorCollector errors = new ErrorCollector();
                MemFiles files = translate(SOURCES[in], "memory:s." + EXTENSIONS[in], in, out,
                        errors, true);
                assertEquals(in + "->" + out, 0, errors.getErrors().size());
                // Exactly one output is expected for a grammar with no includes, named from the
                // source's base name and the target's extension.
                AuxFile[] result = files.getFiles();
                assertEquals(1, result.length);
                assertEquals("s." + EXTENSIONS[out], result[0].getUri());
                // Passing means the output loads as a schema of its kind and accepts the same
                // instance every source describes.
                assertTrue(in + "->" + out, accepts(out, result[0].getWriter().toString()));
            }
        }
    }

    @Test
    public void sourceThatDoesNotParseReportsWhereAndFails() {
        for (int in = 0; in <= 3; in++) {
            ErrorCollector errors = new ErrorCollector();
            String uri = "memory:bad." + EXTENSIONS[in];
            // Any target other than the source's own kind will do. RNG sources go to RNC and every
            // other kind goes to RNG, so the failure comes from reading the source and not from
            // writing.
            translate(BROKEN[in], uri, in, in == 2 ? 3 : 2, errors, false);
            // Severity 2 or higher, together with the false return checked in translate, marks the
            // failure as an error rather than a warning.
            assertTrue(EXTENSIONS[in], errors.getMaxSeverity() >= 2);
            ErrorTuple error = (ErrorTuple) errors.getErrors().getFirst();
            assertEquals(uri, error.info.getSystemId());
            assertEquals(EXTENSIONS[in], 2, error.info.getLineNo());
            assertTrue(error.info.getBegOffset() > 0);
        }
    }

    @Test
    public void includedGrammarGoesIntoItsOwnFileBesideTheMainOutput() throws Exception {
        File dir = fTemp.getRoot();
        write(new File(dir, "common.rnc"), "item = element item { text }\n");
        String uri = new File(dir, "main.rnc").toURI().toString();
        ErrorCollector errors = new ErrorCollector();
        // The RNC source includes common.rnc by a relative name, so the file must exist beside
        // main.rnc in the temporary folder for the include to resolve.
        AuxFile[] result = translate("include \"common.rnc\"\nstart = element doc { item+ }\n",
                uri, 3, 4, errors, true).getFiles();
        // The main output comes first and the included grammar second. Both sit in the source's
        // directory, and the main schema refers to the other by its relative name.
        assertEquals(2, result.length);
        String base = uri.substring(0, uri.lastIndexOf('/') + 1);
        assertEquals(base + "main.xsd", result[0].getUri());
        assertEquals(base + "common.xsd", result[1].getUri());
        assertTrue(result[0].getWriter().toString().contains("schemaLocation=\"common.xsd\""));
    }

    /**
     * Whether the schema of the given kind loads and accepts INSTANCE.
     */
    private static boolean accepts(int kind, String schema) throws Exception {
        switch (kind) {
        case 1: {
            // A DTD can only be checked through a document. The entity resolver returns the
            // generated DTD for any external id, so the DOCTYPE's system id never has to exist.
            SAXParser parser = new SAXParser();
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setEntityResolver((pub, sys) -> new InputSource(new StringReader(schema)));
            // Rethrows validity errors, so an invalid instance fails the test with an exception
            // rather than returning false.
            parser.setErrorHandler(new DefaultHandler() {
                public void error(SAXParseException x) throws SAXParseException {
                    throw x;
                }
            });
            parser.parse(new InputSource(new StringReader(
                    "<!DOCTYPE doc SYSTEM 'http://example.com/s.dtd'>" + INSTANCE)));
            return true;
        }
        case 2:
        case 3: {
            // The default driver reads XML-syntax RELAX NG, and CompactSchemaReader reads compact
            // syntax. The method returns false if the schema doesn't load or the instance doesn't
            // validate.
            ValidationDriver driver = kind == 2 ? new ValidationDriver()
                    : new ValidationDriver(CompactSchemaReader.getInstance());
            return driver.loadSchema(new InputSource(new StringReader(schema)))
                    && driver.validate(new InputSource(new StringReader(INSTANCE)));
        }
        default:
            // The JAXP validator throws on a bad schema or an invalid instance, so reaching the
            // return means both passed.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new StreamSource(new StringReader(schema))).newValidator()
                    .validate(new StreamSource(new StringReader(INSTANCE)));
            return true;
        }
    }

    /**
     * Writes UTF-8, matching the encoding the included grammar test's RNC source is read with.
     */
    private static void write(File file, String text) throws Exception {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        writer.write(text);
        writer.close();
    }
}
