/*
 * Runs DTDValidator, XercesValidator and RelaxNGValidator against schemas written to a fresh
 * temporary folder before each test, with the document always named doc.xml in that folder. Every
 * error goes into fErrors, and every URL a validator asks to watch lands in fWatched as its last
 * path segment. Each check is followed by assertErrors, which compares the collected errors as
 * "level file:line" strings and then starts a new collector. message must therefore be read before
 * that call. Levels seen here are 1 for an unreadable XML Schema, 2 for validity and
 * schema-content errors, and 3 for text that isn't well-formed.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;
import com.ralnonor.xmleditor.validate.JingValidator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the validators as XMLValidationShell does (DTDValidator and RelaxNGValidator with the
 * shell's arguments, XercesValidator through the same interface) and checks what reaches the
 * ErrorCollector: severity, file and line of each error, none when the document is valid.
 */
public class ValidatorsTest {

    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /**
     * URI of the temporary folder. File.toURI ends it with a slash for an existing directory, so
     * names can be appended directly.
     */
    private String fBase;
    private ErrorCollector fErrors = new ErrorCollector();
    /**
     * Only the last path segment of each watched URL is kept, in the order asked, so the
     * assertions don't depend on where the temporary folder is.
     */
    private List<String> fWatched = new ArrayList<String>();
    private ResourceWatcherCallback fWatcher = new ResourceWatcherCallback(null) {
        public void watchResource(String url) {
            fWatched.add(url.substring(url.lastIndexOf('/') + 1));
        }
    };

    @Before
    public void setUp() throws IOException {
        fBase = fTemp.getRoot().toURI().toString();
        write("a.dtd", "<!ELEMENT a (b)>\n<!ELEMENT b EMPTY>\n");
        write("bad.dtd", "<!ELEMENT a (b)>\n<!ELEMENT b EMPTY\n<!ELEMENT c EMPTY>\n");
        write("a.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
            + "<xs:element name='a'><xs:complexType><xs:sequence>"
            + "<xs:element name='b'/></xs:sequence></xs:complexType></xs:element>\n"
            + "</xs:schema>\n");
        write("b.rnc", "b = element b { empty }\n");
        // The include makes b.rnc a second resource, which the watch list must also show.
        write("a.rnc", "start = element a { b+ }\ninclude \"b.rnc\"\n");
        write("a.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
            + "<start><element name='a'><oneOrMore><element name='b'><empty/></element>"
            + "</oneOrMore></element></start>\n</grammar>\n");
    }

    @Test
    public void dtdValidatorChecksAgainstInternalAndExternalDTD() {
        // Both an internal subset and an external DTD are accepted. Only the external file is
        // watched.
        validateDTD("<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]>\n<a><b/></a>");
        validateDTD("<!DOCTYPE a SYSTEM \"a.dtd\">\n<a><b/></a>");
        assertErrors();
        assertEquals(Arrays.asList("a.dtd"), fWatched);

        validateDTD("<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]>\n<a>\n<c/></a>");
        assertErrors("2 doc.xml:3", "2 doc.xml:3");
        validateDTD("<!DOCTYPE a SYSTEM \"a.dtd\">\n<a>\n\n<b/><b/></a>");
        assertErrors("2 doc.xml:4");
    }

    @Test
    public void dtdValidatorReportsUnreadableMalformedDTDAndMalformedDocument() {
        validateDTD("<?xml version=\"1.0\"?>\n<!DOCTYPE a SYSTEM \"missing.dtd\">\n<a/>");
        // A DTD that can't be read is reported at the DOCTYPE's line, as a validity-level error
        // whose message names the file.
        assertTrue(message(0).contains("missing.dtd"));
        assertErrors("2 doc.xml:2");

        // a DTD editor's text, wrapped as the shell does
        String dtd = fBase + "bad.dtd";
        // The DTD's text is wrapped in a made-up document whose DOCTYPE names the DTD's URL. The
        // error must then be placed in bad.dtd at its own line rather than in the wrapper.
        new DTDValidator().validate(new StringReader("<!DOCTYPE z-x_k-v PUBLIC \"\" \"" + dtd
            + "\" [<!ELEMENT z-x_k-v EMPTY>]><z-x_k-v/>"), fErrors, "", dtd, dtd, "UTF-8", "",
            false, fWatcher);
        assertErrors("3 bad.dtd:3");

        validateDTD("<a>\n<b>\n</a>");
        assertErrors("3 doc.xml:3");
    }

    @Test
    public void xmlSchemaHintsAreUsedByXercesValidatorAndByDTDValidatorOnlyWhenAsked() {
        String valid = "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n"
            + "   xsi:noNamespaceSchemaLocation='a.xsd'><b/></a>";
        String invalid = "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n"
            + "   xsi:noNamespaceSchemaLocation='a.xsd'>\n<c/></a>";
        validateXerces(valid);
        assertErrors();
        validateXerces(invalid);
        assertErrors("2 doc.xml:3");
        // The boolean argument switches on schema-location hints for DTDValidator: false ignores
        // the xsi attribute and reports nothing.
        new DTDValidator().validate(new StringReader(invalid), fErrors, null, null,
            fBase + "doc.xml", "UTF-8", "", false, fWatcher);
        assertErrors();
        new DTDValidator().validate(new StringReader(invalid), fErrors, null, null,
            fBase + "doc.xml", "UTF-8", "", true, fWatcher);
        assertErrors("2 doc.xml:3");

        // a schema that can't be read is only warned about
        validateXerces(invalid.replace("a.xsd", "missing.xsd"));
        assertErrors("1 doc.xml:2");
    }

    @Test
    public void relaxNGValidatorChecksDocumentsAgainstRNGAndRNC() throws IOException {
        // A valid document under each syntax gives no errors. The watch list shows both schemas
        // and the RNC file's include in order.
        validateJing("a.rng", JingValidator.RNG, "<a><b/></a>");
        validateJing("a.rnc", JingValidator.RNC, "<a><b/></a>");
        assertErrors();
        assertEquals(Arrays.asList("a.rng", "a.rnc", "b.rnc"), fWatched);

        validateJing("a.rng", JingValidator.RNG, "<a>\n<b/>\n<c/></a>");
        assertErrors("2 doc.xml:3");
        validateJing("a.rnc", JingValidator.RNC, "<a>\n<c/></a>");
        assertErrors("2 doc.xml:2", "2 doc.xml:2");
        validateJing("a.rnc", JingValidator.RNC, "<a>\n<b></a>");
        // Well-formedness errors are level 3 here too, just as with the DTD validator.
        assertErrors("3 doc.xml:2");
    }

    @Test
    public void relaxNGValidatorReportsBadSchemas() throws IOException {
        write("bad.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n<start>\n"
            + "</grammar>\n");
        validateJing("bad.rng", JingValidator.RNG, "<a/>");
        // The unclosed start element makes bad.rng itself malformed, so the error is level 3 and
        // placed in the schema, not the document.
        assertErrors("3 bad.rng:3");
        write("bad.rnc", "start = a\n\na = element a { b }\n");
        validateJing("bad.rnc", JingValidator.RNC, "<a/>");
        assertErrors("2 bad.rnc:3");
        write("bad.rnc", "start = a\ninclude \"missing.rnc\"\n");
        validateJing("bad.rnc", JingValidator.RNC, "<a/>");
        assertTrue(message(0).contains("missing.rnc"));
        assertErrors("3 bad.rnc:0");
    }

    @Test
    public void rncFragmentIsCheckedForSyntaxOnly() {
        // an included file: no start, and b is defined by the file including it
        String fragment = "a = element a { b }\n";
        // A fragment is checked for syntax only: no start and a reference to the undefined b are
        // both accepted.
        validateSchema(fragment, JingValidator.RNC_FRAGMENT);
        assertErrors();
        validateSchema(fragment + "\nc = element c { \n", JingValidator.RNC_FRAGMENT);
        assertErrors("2 f.rnc:3");
        validateSchema(fragment, JingValidator.RNC);
        assertErrors("2 f.rnc:1", "2 f.rnc:1");
    }

    //---- helpers

    private void validateDTD(String text) {
        // DTDValidator and XercesValidator get identical arguments here, so any difference in
        // results comes from the validator alone.
        new DTDValidator().validate(new StringReader(text), fErrors, null, null, 
            fBase + "doc.xml", "UTF-8", "", false, fWatcher);
    }

    private void validateXerces(String text) {
        new XercesValidator().validate(new StringReader(text), fErrors, null, null,
            fBase + "doc.xml", "UTF-8", "", false, fWatcher);
    }

    private void validateJing(String schema, int kind, String text) throws IOException {
        // The schema is read from the file written in setUp, and its URL is passed so relative
        // includes resolve in the temporary folder.
        new RelaxNGValidator().validate(fBase + schema, 
            Files.newBufferedReader(new File(fTemp.getRoot(), schema).toPath()), null, kind,
            fBase + "doc.xml", new StringReader(text), "UTF-8", fErrors, fWatcher);
    }

    /**
     * The editor's text is the schema (a schema editor): no document.
     */
    private void validateSchema(String text, int kind) {
        // Null document arguments make the schema text the only input, under the URL f.rnc in the
        // temporary folder.
        new RelaxNGValidator().validate(fBase + "f.rnc", new StringReader(text), "UTF-8", 
            kind, null, null, null, fErrors, fWatcher);
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(fTemp.getRoot(), name).toPath(), 
            text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the current collector, so it only works before the next assertErrors replaces it.
     */
    private String message(int i) {
        return ((ErrorTuple) fErrors.getErrors().get(i)).message;
    }

    /**
     * Compares the errors collected so far, as "severity file:line", then starts a new list.
     */
    private void assertErrors(String... expected) {
        List<String> actual = new ArrayList<String>();
        List<String> messages = new ArrayList<String>();
        for (Object o : fErrors.getErrors()) {
            ErrorTuple e = (ErrorTuple) o;
            String sys = e.info.getSystemId();
            actual.add(e.level + " " + sys.substring(sys.lastIndexOf('/') + 1) + ":"
                + e.info.getLineNo());
            messages.add(e.message);
        }
        // The collected messages serve as the failure text, so an unexpected error shows what the
        // validator said.
        assertEquals(messages.toString(), Arrays.asList(expected), actual);
        // A fresh collector keeps each check's expectations to its own errors.
        fErrors = new ErrorCollector();
    }
}
