/*
 * Validates instances and schema documents with XercesSchemaValidator and checks the errors
 * collected, the resources the watcher is told of, and the walker returned. docUrl must run first
 * in each test: it writes SCHEMA to t.xsd in a temporary folder, keeps its URI in fSchemaUrl and
 * returns the URI of a doc.xml beside it, against which the relative location t.xsd resolves. The
 * document itself is passed as a reader, so doc.xml is never written.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XercesSchemaValidator as XMLValidationShell calls it: an instance against its schemas, and an
 * XML Schema document itself.
 */
public class XercesSchemaValidatorTest {
    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Written on several lines so the expected error lines can be checked.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='" + XS + "' targetNamespace='urn:t' elementFormDefault='qualified'>\n"
        + "<xs:element name='root'><xs:complexType><xs:sequence>\n"
        + " <xs:element name='a' type='xs:int' maxOccurs='unbounded'/></xs:sequence>\n"
        + " <xs:attribute name='x' use='required'/></xs:complexType></xs:element>\n"
        + "</xs:schema>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by docUrl; empty until it has run.
     */
    private String fSchemaUrl;

    private String docUrl() throws Exception {
        File schema = folder.newFile("t.xsd");
        Files.write(schema.toPath(), SCHEMA.getBytes("UTF-8"));
        fSchemaUrl = schema.toURI().toString();
        return new File(folder.getRoot(), "doc.xml").toURI().toString();
    }

    /**
     * The root's start tag ends with a newline, so the content starts on the second line and the
     * end tag follows the content on its last line.
     */
    private static String doc(String attributes, String content) {
        return "<root xmlns='urn:t' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + attributes + ">\n" + content + "</root>";
    }

    private static IWalker validate(String url, String doc, String[] namespaceMap,
                                    ErrorCollector errors, XercesSchemaReaderTest.Watcher watcher) {
        return new XercesSchemaValidator().validate(url, new StringReader(doc), namespaceMap,
            null, errors, true, watcher);
    }

    @Test
    public void instances() throws Exception {
        String url = docUrl();
        // Maps urn:t to t.xsd, found beside the document's URL.
        String location = " xsi:schemaLocation='urn:t t.xsd'";

        // valid, by the document's schema location: no errors, the schema watched, its walker
        ErrorCollector errors = new ErrorCollector();
        XercesSchemaReaderTest.Watcher watcher = new XercesSchemaReaderTest.Watcher();
        IWalker walker = validate(url, doc(location + " x='1'", "<a>1</a>"), new String[0], errors,
            watcher);
        assertEquals(0, errors.getErrors().size());
        assertTrue(watcher.resources.contains(fSchemaUrl));
        walker.setRootContext();
        assertEquals(Arrays.asList("urn:t", "root"), Arrays.asList(walker.getElements()));

        // invalid: errors at their lines
        errors = new ErrorCollector();
        // The required x is missing on the first line, one is not an int on the second, and b is
        // undeclared on the third.
        walker = validate(url, doc(location, "<a>one</a>\n<b/>"), new String[0], errors,
            new XercesSchemaReaderTest.Watcher());
        List list = errors.getErrors();
        assertEquals(Validator.ERROR, errors.getMaxSeverity());
        assertEquals(1, ((ErrorTuple) list.get(0)).info.getLineNo());
        assertEquals(3, ((ErrorTuple) list.get(list.size() - 1)).info.getLineNo());
        assertNotNull(walker);

        // not well-formed, schema from the namespace map: a fatal error, and still the walker
        errors = new ErrorCollector();
        // The map is read here as namespace, schema location and prefix; with no schema location
        // in the document the schema comes from it, tt becomes the default prefix, and the
        // unclosed a makes the error fatal.
        walker = validate(url, doc(" x='1'", "<a>1</a><a>"), new String[] { "urn:t", "t.xsd", "tt" },
            errors, new XercesSchemaReaderTest.Watcher());
        assertEquals(Validator.FATAL, errors.getMaxSeverity());
        assertEquals("tt", walker.getDefaultPrefix("urn:t"));
        walker.setRootContext();
        assertTrue(walker.acceptElement("urn:t", "root", "root"));
    }

    /**
     * validateSchema checks SCHEMA as a schema document; it gives no errors.
     */
    @Test
    public void schemas() throws Exception {
        String url = docUrl();
        ErrorCollector errors = new ErrorCollector();
        IWalker walker = new XercesSchemaValidator().validateSchema(url, new StringReader(SCHEMA),
            new String[0], null, errors, new XercesSchemaReaderTest.Watcher());
        assertEquals(0, errors.getErrors().size());

        // the walker takes the elements of the walker added for a namespace
        walker.addWalker("urn:t", XercesSchemaReaderTest.read(SCHEMA, new ErrorCollector()));
        walker.setRootContext();
        assertEquals(Arrays.asList("urn:t", "root"), Arrays.asList(walker.getElements()));
        assertTrue(walker.acceptElement("urn:t", "root", "root"));
        // x is required and not yet given.
        assertFalse(walker.acceptEndAttributes());
        walker.skipAttributes();
        assertEquals(Arrays.asList("urn:t", "a"), Arrays.asList(walker.getElements()));
        assertTrue(walker.acceptElement("urn:t", "a", "a"));
        walker.skipContents();
        assertTrue(walker.acceptEndTag("urn:t", "root", "root"));
        assertEquals(0, walker.getElements().length);

        // a schema breaking unique particle attribution: an error at its line
        String ambiguous = "<xs:schema xmlns:xs='" + XS + "'>\n"
            + "<xs:element name='r'><xs:complexType><xs:sequence>\n"
            + "<xs:element name='a' minOccurs='0'/><xs:element name='a'/>\n"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
        errors = new ErrorCollector();
        new XercesSchemaValidator().validateSchema(url, new StringReader(ambiguous), new String[0],
            null, errors, new XercesSchemaReaderTest.Watcher());
        assertEquals(Validator.ERROR, errors.getMaxSeverity());
        // The test expects the error on the second line, where r and its complex type start, not
        // on the third with the two particles.
        assertEquals(2, ((ErrorTuple) errors.getErrors().get(0)).info.getLineNo());
    }
}
