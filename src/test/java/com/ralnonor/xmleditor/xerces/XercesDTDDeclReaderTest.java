/*
 * Reads DTD files through XercesDTDDeclReader, feeding it the document built by
 * DTDDecl.getFakeDocument for the DTD's URL, and inspects the resulting DTDDecl. The first test
 * checks that parameter entities are expanded into element models and that external modules are
 * merged in. It then prints the flattened result, reads it back from disk, and expects the same
 * elements. The second test checks that a syntax error is placed in the DTD's own file and line,
 * while declarations read before it are kept.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.dtd.AttributeDecl;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.dtd.ElementDecl;
import com.ralnonor.xmleditor.dtd.ExternalEntityDecl;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.ErrorTuple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives XercesDTDDeclReader as Flattener does for a DTD editor: the generated document of
 * DTDDecl.getFakeDocument for the DTD's URL, no name, the URL as system id.
 */
public class XercesDTDDeclReaderTest {

    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    private DTDDecl read(File dtd, ErrorCollector errors) {
        // The file URI is both the argument to getFakeDocument and the system id, so relative
        // module references resolve against the DTD's directory.
        String url = dtd.toURI().toString();
        return new XercesDTDDeclReader().parse(false,
                new StringReader(DTDDecl.getFakeDocument("", url)), null, null, url, errors,
                "UTF-8");
    }

    @Test
    public void parameterEntitiesAreExpandedAndModulesInlined() throws Exception {
        File dir = fTemp.getRoot();
        // mod.dtd uses %inline; without defining it. It only parses because main.dtd declares
        // inline before referencing %mod;.
        write(new File(dir, "mod.dtd"), "<!ELEMENT p (#PCDATA | %inline;)*>\n"
                + "<!ELEMENT b (#PCDATA)>\n<!ENTITY chap SYSTEM 'chap.xml'>\n");
        File main = new File(dir, "main.dtd");
        // Attribute lang is declared twice and before its element. The test expects the first
        // declaration, NMTOKEN #IMPLIED, to win, following the XML rule for repeated attribute
        // declarations.
        write(main, "<!ENTITY % inline 'b'>\n<!ENTITY % mod SYSTEM 'mod.dtd'>\n%mod;\n"
                + "<!ATTLIST doc lang NMTOKEN #IMPLIED>\n"
                + "<!ELEMENT doc (p | %inline;)*>\n"
                + "<!ATTLIST doc lang CDATA #REQUIRED version CDATA #FIXED '1.0'>\n"
                + "<!NOTATION gif PUBLIC 'image/gif'>\n"
                + "<!ENTITY logo SYSTEM 'logo.gif' NDATA gif>\n");
        ErrorCollector errors = new ErrorCollector();
        DTDDecl decl = read(main, errors);
        assertEquals(0, errors.getErrors().size());

        // the generated document's own element is left out
        assertEquals("[b, doc, p]", decl.elements.keySet().toString());
        ElementDecl doc = (ElementDecl) decl.elements.get("doc");
        // %inline; is replaced by b and the spaces are dropped: "(p | %inline;)*" becomes
        // "(p|b)*".
        assertEquals("(p|b)*", doc.model);
        assertEquals("(#PCDATA|b)*", ((ElementDecl) decl.elements.get("p")).model);
        // an ATTLIST before the ELEMENT and the first declaration of an attribute count
        AttributeDecl lang = (AttributeDecl) doc.attributes.get("lang");
        assertEquals("NMTOKEN", lang.type);
        assertEquals("#IMPLIED", lang.mode);
        assertNull(lang.defaultValue);
        assertEquals("1.0", ((AttributeDecl) doc.attributes.get("version")).defaultValue);
        // the module's entity, with its system id made absolute
        ExternalEntityDecl chap = (ExternalEntityDecl) decl.generalEntities.get("chap");
        // chap.xml is named relative to mod.dtd, which sits in the same folder, so the absolute
        // URI points there.
        assertEquals(new File(dir, "chap.xml").toURI().toString(), chap.sysid);
        assertNotNull(decl.notations.get("gif"));
        // Two parameter entities are expected, inline and mod.
        assertEquals(2, decl.parameterEntities.size());

        // the flattened DTD reads back alone: no parameter entity references are left
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        decl.print(writer);
        writer.close();
        // Parameter entities are still printed as declarations, with double quotes, even though
        // the models no longer refer to them.
        assertTrue(text.toString().contains("<!ENTITY % inline \"b\">"));
        File flat = new File(dir, "flat.dtd");
        write(flat, text.toString());
        errors = new ErrorCollector();
        DTDDecl again = read(flat, errors);
        assertEquals(0, errors.getErrors().size());
        assertEquals(decl.elements.keySet(), again.elements.keySet());
        assertEquals("(p|b)*", ((ElementDecl) again.elements.get("doc")).model);
        // The unparsed entity logo survives printing, so its notation must have been printed
        // before it for the reread to pass with no errors.
        assertTrue(again.generalEntities.containsKey("logo"));
    }

    @Test
    public void syntaxErrorIsReportedWithItsPlaceAndEarlierDeclarationsKept() throws Exception {
        File dtd = fTemp.newFile("bad.dtd");
        write(dtd, "<!ELEMENT doc (item+)>\n<!ELEMENT item (#PCDATA>\n");
        ErrorCollector errors = new ErrorCollector();
        DTDDecl decl = read(dtd, errors);
        // A DTD syntax error is level 3, and its location is the DTD file's own URI, not the
        // wrapping document.
        assertEquals(3, errors.getMaxSeverity());
        ErrorTuple error = (ErrorTuple) errors.getErrors().getFirst();
        assertEquals(dtd.toURI().toString(), error.info.getSystemId());
        assertEquals(2, error.info.getLineNo());
        assertTrue(error.info.getBegOffset() > 0);
        // doc, declared before the fault, is kept, while item, whose declaration is broken, is
        // not.
        assertTrue(decl.elements.containsKey("doc"));
        assertFalse(decl.elements.containsKey("item"));
    }

    private static void write(File file, String text) throws Exception {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        writer.write(text);
        writer.close();
    }
}
