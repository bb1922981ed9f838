/*
 * Checks the RELAX NG that RELAXNGWalkerDumper writes by reading it back with RELAXNGSchemaReader
 * and comparing proposals. Proposals are compared at the root, inside the document element, and
 * after two children. A proxy hides the reader's walker class, so the dumper can work only through
 * IWalker methods. JingFlattener is checked to resolve an include with an overriding define.
 * literalDump is parsed as XML and its elements are inspected. Walkers are read and stepped
 * through RELAXNGSchemaReaderTest's helpers, so proposals are formatted the same way here.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Dump walker (RELAXNGWalkerDumper.literalDump), the RELAX NG written for Flatten RELAX NG and
 * for converting from XML Schema (dump), and JingFlattener.
 */
public class RELAXNGWalkerDumperTest {
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    RELAXNGWalkerDumper fDumper = new RELAXNGWalkerDumper();

    /**
     * Kind 0 means the grammar text is in RELAX NG XML syntax.
     */
    static IWalker read(String url, String grammar, ResourceWatcherCallback watcher) {
        return new RELAXNGSchemaReader().read(url, new StringReader(grammar), null, 0, null,
            null, watcher);
    }

    /**
     * Reads the grammar dumped from walker back in.
     */
    IWalker dumpAndRead(IWalker walker, String header) {
        // When a header is given, it must appear in the output. The dump is read back as XML
        // syntax under a fixed URL, and the dump text is the failure message if reading reports
        // errors.
        String dump = fDumper.dump(walker, header, false, 1).toString();
        if (header != null)
            assertTrue(dump.contains(header));
        IWalker back = new RELAXNGSchemaReader().read("file:/test/dump.rng",
            new CharArrayReader(dump.toCharArray()), null, 0, null, null, null);
        assertFalse(dump, back.hasErrors());
        return back;
    }

    /**
     * The proposals of both walkers at the root, in the document element, and after its first
     * two children.
     */
    static void assertSameProposals(IWalker expected, IWalker actual, String root, String first,
                                    String second) {
        // Step 0 compares at the root. Step 1 enters root, steps 2 and 3 each enter and finish one
        // child, and proposals are compared after every step.
        for (int step = 0; step < 4; step++) {
            if (step == 1) {
                assertTrue(expected.acceptElement("", root, root));
                assertTrue(actual.acceptElement("", root, root));
                // Compared before skipAttributes, while both walkers are still in the start tag.
                assertEquals(RELAXNGSchemaReaderTest.names(expected.getRequiredAttributes()),
                    RELAXNGSchemaReaderTest.names(actual.getRequiredAttributes()));
                expected.skipAttributes();
                actual.skipAttributes();
            }
            else if (step > 1) {
                String name = step == 2 ? first : second;
                RELAXNGSchemaReaderTest.enter(expected, name);
                expected.skipContents();
                RELAXNGSchemaReaderTest.enter(actual, name);
                actual.skipContents();
            }
            // proposals rewinds each walker to where it was, so the next step continues from the
            // same position.
            assertEquals(RELAXNGSchemaReaderTest.proposals(expected),
                RELAXNGSchemaReaderTest.proposals(actual));
        }
    }

    @Test
    public void dumpIsTheGrammarItWasReadFrom() {
        IWalker book = read("file:/test/book.rng", RELAXNGSchemaReaderTest.BOOK, null);
        IWalker back = dumpAndRead(book, "<!-- Flattened RELAX NG -->");
        assertSameProposals(book, back, "book", "title", "chapter");

        // This DTD exercises a required enumerated attribute, mixed content and an EMPTY element.
        // Since item is repeated with item+, the walk enters item twice.
        String external = "<!ELEMENT list (item+)><!ELEMENT item (#PCDATA|b)*><!ELEMENT b EMPTY>"
            + "<!ATTLIST item type (x|y) #REQUIRED>";
        IWalker dtd = new RELAXNGSchemaReader().read(null, null, external.toCharArray(), null,
            "file:/test/list.dtd", null, null);
        back = dumpAndRead(dtd, null);
        // The dumped DTD comes back as a RELAX NG walker, so it no longer reports itself as a DTD.
        assertFalse(back.isDTD());
        assertSameProposals(dtd, back, "list", "item", "item");
    }

    @Test
    public void otherWalkersAreExploredThroughTheirInterface() {
        final IWalker book = read("file:/test/book.rng", RELAXNGSchemaReaderTest.BOOK, null);
        // Every IWalker call is forwarded to book, but the dumper only sees a proxy class, so it
        // must explore the grammar through the interface.
        IWalker other = (IWalker) Proxy.newProxyInstance(IWalker.class.getClassLoader(),
            new Class[] {IWalker.class}, (proxy, method, args) -> method.invoke(book, args));
        IWalker back = dumpAndRead(other, null);
        assertEquals(Arrays.asList(new String[] {"book[id],"}),
            RELAXNGSchemaReaderTest.proposals(back));
        assertTrue(back.acceptElement("", "book", "book"));
        assertEquals(Arrays.asList(new String[] {"en", "fr"}),
            Arrays.asList(back.getAttributeValues("", "lang", "lang")));
        back.skipAttributes();
        // the children in any order
        assertEquals(Arrays.asList(new String[] {"title", "subtitle", "chapter", "appendix",
            "note"}), RELAXNGSchemaReaderTest.names(back.getElements()));
        RELAXNGSchemaReaderTest.enter(back, "chapter");
        assertTrue(back.canContainText());
        assertEquals(Arrays.asList(new String[] {"em"}),
            RELAXNGSchemaReaderTest.names(back.getElements()));
    }

    @Test
    public void flattenResolvesIncludes() throws IOException {
        // part.rng defines body as old. main.rng includes it and replaces body with new, so only
        // new should survive.
        write("part.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>"
            + "<start><element name='doc'><ref name='body'/></element></start>"
            + "<define name='body'><element name='old'><empty/></element></define></grammar>");
        File main = write("main.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>"
            + "<include href='part.rng'>"
            + "<define name='body'><element name='new'><empty/></element></define>"
            + "</include></grammar>");
        final List watched = new ArrayList();
        IWalker w = new RELAXNGSchemaReader().read(main.toURI().toString(), new FileReader(main),
            null, 0, null, null, new ResourceWatcherCallback(null) {
                public void watchResource(String name) {
                    watched.add(name);
                }
            });
        // The included file is watched under its resolved file URL.
        assertTrue(watched.contains(new File(fFolder.getRoot(), "part.rng").toURI().toString()));
        // The walker enters doc before flattening, yet the flattened walker is entered at doc
        // again below, starting from its root.
        w.acceptElement("", "doc", "doc");
        IWalker flat = new JingFlattener().flatten(w);
        String dump = fDumper.dump(flat, null, true, 10).toString();
        // The include is resolved, and the overridden define for old is gone from the output.
        assertFalse(dump.contains("include"));
        assertFalse(dump.contains("old"));
        RELAXNGSchemaReaderTest.enter(flat, "doc");
        // doc now holds only new, which is EMPTY and has no required attributes.
        assertEquals(Arrays.asList(new String[] {"new[]/"}),
            RELAXNGSchemaReaderTest.proposals(flat));
    }

    @Test
    public void literalDumpShowsPositionGrammarAndEntities() throws Exception {
        // The internal subset declares a and b. The external subset declares an entity whose value
        // contains the character reference &#60;.
        IWalker dtd = new RELAXNGSchemaReader().read("<!ELEMENT a (b)><!ELEMENT b EMPTY>"
            .toCharArray(), "file:/test/doc.xml", "<!ENTITY e 'x &#60; y'>".toCharArray(),
            null, "file:/test/doc.dtd", null, null);
        // Attributes are not skipped, so the dump is taken while the walker is still in the start
        // tag, as the inTag check expects.
        dtd.acceptElement("", "a", "a");
        String dump = fDumper.literalDump(dtd).toString();
        // Parsing the dump checks that it is well-formed XML.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(dump)));
        assertEquals("true", doc.getDocumentElement().getAttribute("dtd"));
        assertEquals("true", ((org.w3c.dom.Element) doc.getElementsByTagName("position").item(0))
            .getAttribute("inTag"));
        // One define each for a and b.
        assertEquals(2, doc.getElementsByTagName("define").getLength());
        // The character reference is expanded to "<" in the entity value and escaped in the dump,
        // so the DOM text reads "x < y".
        assertEquals("x < y", doc.getElementsByTagName("entity").item(0).getTextContent());
    }

    /**
     * The same file helper as in RELAXNGSchemaReaderTest: it writes into this test's temporary
     * folder and returns the file.
     */
    File write(String name, String contents) throws IOException {
        File file = new File(fFolder.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(contents);
        out.close();
        return file;
    }
}
