package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Saxon7Transform as BuiltinTransformerShell does: an ErrorCollector as the callback, the
 * editor's URL and TransformArguments from the transform dialog.
 */
public class Saxon7TransformTest {

    @Rule
    public TemporaryFolder fDir = new TemporaryFolder();

    private String write(String name, String text) throws IOException {
        File file = new File(fDir.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The temporary folder's path is absolute, so this gives a file: URL that the transform
        // can resolve relative names against.
        return "file://" + file.getPath();
    }

    /**
     * The stylesheet is the editor (single-URL form), the input and output are relative to it; the
     * parameter reaches the stylesheet, the principal output comes first without a system id and
     * an xsl:result-document follows, next to the output file.
     */
    @Test
    public void transformsWithParameterAndResultDocument() throws IOException {
        write("in.xml", "<doc><name>world</name></doc>");
        String xslt = write("style.xsl",
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
                + "<xsl:param name='greeting'/>\n"
                + "<xsl:output method='text'/>\n"
                + "<xsl:template match='/doc'>\n"
                + "<xsl:value-of select='$greeting, name'/>\n"
                + "<xsl:result-document href='side.txt' method='text'>side</xsl:result-document>\n"
                + "</xsl:template>\n"
                + "</xsl:stylesheet>\n");
        TransformArguments args = new TransformArguments();
        // Only the stylesheet URL is passed, so in.xml and out.txt resolve against the
        // stylesheet's folder.
        args.inputUri = "in.xml";
        args.outputFile = "out.txt";
        args.addParameter("greeting", "Hello");
        ErrorCollector errors = new ErrorCollector();

        // The null last argument is passed as BuiltinTransformerShell's callers do; the results
        // hold the outputs in memory.
        ITransformResult[] results = new Saxon7Transform().transform(xslt, args, errors, null);

        // -1 means nothing at all reached the collector, not even a warning.
        assertEquals(-1, errors.getMaxSeverity());
        assertEquals(2, results.length);
        // In XSLT 2.0 value-of joins a sequence with single spaces, giving "Hello world".
        assertEquals("Hello world", new String(results[0].getContents()));
        // The principal output has no system id; the shell writes it to the output file itself.
        assertNull(results[0].getSystemId());
        assertEquals("side", new String(results[1].getContents()));
        // The href of result-document resolves against the output file, so side.txt lands beside
        // out.txt.
        assertEquals("file://" + new File(fDir.getRoot(), "side.txt").getPath(),
                results[1].getSystemId());
    }

    /**
     * A stylesheet that doesn't compile (two-URL form, the stylesheet relative to the document):
     * no result, the error with its line, and the failure's message last, as the shell's title.
     */
    @Test
    public void reportsStylesheetErrors() throws IOException {
        String xml = write("in.xml", "<doc/>");
        write("bad.xsl",
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
                + "<xsl:template match='/'>\n"
                + "<xsl:value-of select='1 +'/>\n"
                + "</xsl:template>\n"
                + "</xsl:stylesheet>\n");
        TransformArguments args = new TransformArguments();
        // In the two-URL form inputUri names the stylesheet, relative to the document's URL.
        args.inputUri = "bad.xsl";
        ErrorCollector errors = new ErrorCollector();

        ITransformResult[] results = new Saxon7Transform().transform(xml, "bad.xsl", args, errors, null);

        assertNull(results);
        assertEquals(Validator.ERROR, errors.getMaxSeverity());
        // At least two entries: the compile error itself and the overall failure after it.
        assertTrue(errors.getErrors().size() >= 2);
        ErrorTuple first = (ErrorTuple) errors.getErrors().getFirst();
        assertEquals(3, first.info.getLineNo());
        assertTrue(first.message, first.message.indexOf("line 3") >= 0);
        ErrorTuple last = (ErrorTuple) errors.getErrors().getLast();
        // The failure's message comes last, so the shell can use it as its title.
        assertTrue(last.message, last.message.indexOf("compilation") >= 0);
    }
}
