/*
 * Checks that RELAXNGSchemaReader turns RELAX NG XML syntax, compact syntax and DTD subsets into
 * walkers that answer the questions asked while editing. Each test builds a walker and steps it
 * through a document: acceptElement, then acceptAttribute or skipAttributes, then content, then
 * acceptEndTag. It checks the elements, attributes, values and proposals offered at each point.
 * getContext and setContext save a position and later rewind to it, so one walker can try several
 * branches. The rng helper's error handler and fWatcher record into fErrors and fWatched, which
 * JUnit creates fresh for each test.
 */
package com.ralnonor.xmleditor.xerces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.walker.DummyContext;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads grammars through RELAXNGSchemaReader as XMLSchemaReaderShell does, then asks the walker
 * what XMLContentAssistProcessor and ContentAssistUtil ask it.
 */
public class RELAXNGSchemaReaderTest {
    /**
     * book needs an id attribute and may have lang (en or fr). Its children are title, an optional
     * subtitle, then one or more chapter or appendix in any mix, then any number of empty note
     * elements. chapter is mixed text with em children, and appendix holds only the text draft or
     * final.
     */
    static final String BOOK =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'"
        + " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>"
        + "<start><ref name='book'/></start>"
        + "<define name='book'><element name='book'>"
        + "<attribute name='id'><data type='ID'/></attribute>"
        + "<optional><attribute name='lang'><choice><value>en</value><value>fr</value></choice>"
        + "</attribute></optional>"
        + "<element name='title'><text/></element>"
        + "<optional><element name='subtitle'><text/></element></optional>"
        + "<oneOrMore><choice><ref name='chapter'/><ref name='appendix'/></choice></oneOrMore>"
        + "<zeroOrMore><element name='note'><empty/></element></zeroOrMore>"
        + "</element></define>"
        + "<define name='chapter'><element name='chapter'><mixed><zeroOrMore>"
        + "<element name='em'><text/></element></zeroOrMore></mixed></element></define>"
        + "<define name='appendix'><element name='appendix'>"
        + "<choice><value>draft</value><value>final</value></choice></element></define>"
        + "</grammar>";

    /**
     * JUnit gives each test a new directory and deletes it afterwards, so files written by write()
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /** severity + " " + message of each error reported */
    List fErrors = new ArrayList();
    /**
     * Names passed to watchResource, in call order and with repeats, so the exact-list assertion
     * also checks that each grammar is watched once.
     */
    List fWatched = new ArrayList();
    /**
     * Only watchResource is overridden, so every watched URL lands in fWatched instead of being
     * passed on.
     */
    ResourceWatcherCallback fWatcher = new ResourceWatcherCallback(null) {
        public void watchResource(String name) {
            fWatched.add(name);
        }
    };

    /**
     * In these tests the kind argument is 0 for XML-syntax grammars and 1 for compact syntax. The
     * fixed URL is what fWatched is expected to hold afterwards, and each error is recorded as
     * severity, a space, then the message.
     */
    IWalker rng(String grammar, int kind) {
        return new RELAXNGSchemaReader().read("file:/test/grammar.rng", new StringReader(grammar),
            null, kind, null, (severity, message, info) -> fErrors.add(severity + " " + message),
            fWatcher);
    }

    /**
     * Walker arrays hold flat (namespace, local name) pairs, so only the odd indexes are kept. For
     * example {"", "id", "", "lang"} gives [id, lang], and an empty array gives [].
     */
    static List names(String[] pairs) {
        List names = new ArrayList();
        for (int i = 1; i < pairs.length; i += 2)
            names.add(pairs[i]);
        return names;
    }

    /**
     * Enters an element as ContentAssistUtil does for the nodes before the cursor.
     */
    static void enter(IWalker walker, String name) {
        // The element name is the failure message, so a rejected step shows which element was
        // refused.
        assertTrue(name, walker.acceptElement("", name, name));
        // Skipping the attributes moves the walker into the element's content, which is where the
        // next child would be accepted.
        walker.skipAttributes();
    }

    /**
     * The proposals of XMLContentAssistProcessor.getAllowedInContext: each element allowed, its
     * required attributes, "/" if it must be empty and "," if it holds elements only.
     */
    static List proposals(IWalker walker) {
        String[] elements = walker.getElements();
        // The position is saved before the loop so that every candidate is tried from the same
        // place. Without the setContext below, the second candidate would be tried inside the
        // first one.
        IWalkerContext context = walker.getContext();
        List proposals = new ArrayList();
        for (int i = 0; i < elements.length; i += 2) {
            assertTrue(walker.acceptElement(elements[i], elements[i + 1], elements[i + 1]));
            // Required attributes are read before skipAttributes, while the walker is still in the
            // start tag. The list prints in brackets, so book with required id gives "book[id]",
            // and an element with none gives "title[]".
            String proposal = elements[i + 1] + names(walker.getRequiredAttributes());
            walker.skipAttributes();
            // Empty is tested first, so an EMPTY element gets "/" rather than ",". Text-only and
            // mixed elements get no suffix, as in "chapter[]".
            if (walker.isEmpty())
                proposal += "/";
            else if (walker.isElementOnly())
                proposal += ",";
            proposals.add(proposal);
            walker.setContext(context);
        }
        return proposals;
    }

    @Test
    public void sequenceOptionalAndRepeatedContent() {
        IWalker w = rng(BOOK, 0);
        assertEquals(Arrays.asList(new String[] {"book[id],"}), proposals(w));
        enter(w, "book");
        // subtitle is optional and chapter and appendix are alternatives, so title is the only
        // element that must come next.
        assertEquals(Arrays.asList(new String[] {"title"}), names(w.getRequiredElements()));
        // The end tag is refused because title and at least one chapter or appendix are still
        // missing.
        assertFalse(w.acceptEndTag("", "book", "book"));
        enter(w, "title");
        // The end tag of title is accepted straight after entering it, because text content may be
        // empty.
        assertTrue(w.acceptEndTag("", "title", "title"));
        // note is not offered yet, because at least one chapter or appendix must come before it.
        assertEquals(Arrays.asList(new String[] {"subtitle[]", "chapter[]", "appendix[]"}),
            proposals(w));
        // Even though a chapter or appendix is still needed, neither alone is required, so nothing
        // is listed.
        assertEquals(0, w.getRequiredElements().length);
        enter(w, "chapter");
        w.skipContents();
        // Once a chapter has been given, chapter and appendix can repeat and note may start.
        assertEquals(Arrays.asList(new String[] {"chapter", "appendix", "note"}),
            names(w.getRepeatingElements()));
        // This position is saved so the walk can return to it after going down the note branch.
        IWalkerContext afterChapter = w.getContext();
        enter(w, "note");
        w.skipContents();
        // After a note, the sequence rules out going back to chapters, and book may now end.
        assertFalse(w.acceptElement("", "chapter", "chapter"));
        assertTrue(w.acceptEndTag("", "book", "book"));
        // Rewinding restores the state from before the note, where appendix is still allowed.
        w.setContext(afterChapter);
        assertTrue(w.acceptElement("", "appendix", "appendix"));
        assertTrue(fErrors.isEmpty());
        // The grammar URL is watched exactly once and nothing is reported.
        assertEquals(Arrays.asList(new String[] {"file:/test/grammar.rng"}), fWatched);
    }

    @Test
    public void requiredAttributesAndEnumeratedValues() {
        IWalker w = rng(BOOK, 0);
        assertTrue(w.acceptElement("", "book", "book"));
        // Before any attribute is given, both declared attributes are listed, the optional lang
        // included.
        assertEquals(Arrays.asList(new String[] {"id", "lang"}), names(w.getAttributes()));
        assertArrayEquals(new String[] {"en", "fr"}, w.getAttributeValues("", "lang", "lang"));
        // Types come back as a (datatype library, type name) pair.
        assertArrayEquals(new String[] {"http://www.w3.org/2001/XMLSchema-datatypes", "ID"},
            w.getAttributeTypes("", "id", "id"));
        // de is not one of the enumerated values, so lang is refused with it.
        assertFalse(w.acceptAttribute("", "lang", "lang", "de", new DummyContext()));
        assertTrue(w.acceptAttribute("", "lang", "lang", "fr", new DummyContext()));
        // lang has been consumed, so id is the only required attribute left.
        assertEquals(Arrays.asList(new String[] {"id"}), names(w.getRequiredAttributes()));
        // The start tag cannot close while the required id is missing.
        assertFalse(w.acceptEndAttributes());
        // id is accepted without giving a value to check against its ID type.
        assertTrue(w.acceptAttributeSkipValue("", "id", "id"));
        // Once both attributes are used, none is left to offer.
        assertEquals(0, w.getAttributes().length);
        assertTrue(w.acceptEndAttributes());
        assertTrue(w.acceptElement("", "title", "title"));
    }

    @Test
    public void mixedEmptyAndTextContent() {
        IWalker w = rng(BOOK, 0);
        enter(w, "book");
        assertTrue(w.isElementOnly());
        enter(w, "title");
        assertTrue(w.isTextOnly());
        w.skipContents();
        // This saves the position after title. chapter and appendix are alternatives here, so
        // appendix is tried from this point later.
        IWalkerContext context = w.getContext();
        enter(w, "chapter");
        assertTrue(w.canContainText());
        // Mixed content counts as none of element-only, text-only or empty.
        assertFalse(w.isElementOnly() || w.isTextOnly() || w.isEmpty());
        assertEquals(Arrays.asList(new String[] {"em"}), names(w.getElements()));
        w.setContext(context);
        enter(w, "appendix");
        assertTrue(w.isTextOnly());
        // For text-only content made of a value choice, the choices are the text proposals.
        assertArrayEquals(new String[] {"draft", "final"}, w.getTextValues());
        w.skipContents();
        // After an appendix, note is allowed, and it is declared empty.
        enter(w, "note");
        assertTrue(w.isEmpty());
        assertFalse(w.canContainText());
    }

    @Test
    public void compactSyntaxWithNamespaces() {
        // The kind 1 argument selects compact syntax. The default namespace applies to doc, and
        // the prefix m names item and kind.
        IWalker w = rng("default namespace = 'urn:n'\n"
            + "namespace m = 'urn:m'\n"
            + "start = element doc { attribute m:kind { 'x' | 'y' }, element m:item { empty }* }",
            1);
        assertArrayEquals(new String[] {"urn:n", "doc"}, w.getElements());
        assertFalse(w.isDTD());
        // The prefix declared in the grammar is offered for its namespace.
        assertEquals("m", w.getDefaultPrefix("urn:m"));
        assertTrue(w.acceptElement("urn:n", "doc", "doc"));
        // The required attribute is in urn:m, not in the empty namespace.
        assertArrayEquals(new String[] {"urn:m", "kind"}, w.getRequiredAttributes());
        assertArrayEquals(new String[] {"x", "y"}, w.getAttributeValues("urn:m", "kind", "m:kind"));
        w.skipAttributes();
        assertArrayEquals(new String[] {"urn:m", "item"}, w.getElements());
        // item is declared in urn:m, so the same local name with no namespace is refused.
        assertFalse(w.acceptElement("", "item", "item"));
    }

    @Test
    public void dtdWithInternalAndExternalSubsetAndEntities() throws IOException {
        // The module is written next to docUrl, so the relative system id mod.ent in the internal
        // subset resolves to this file.
        File module = write("mod.ent", "<!ENTITY modent 'from the module'>");
        // The internal subset pulls in the module through %mod; and declares copy before the
        // external subset does.
        String internal = "<!ENTITY % mod SYSTEM 'mod.ent'> %mod;"
            + "<!ENTITY copy '(c)'>"
            + "<!ATTLIST doc version CDATA #FIXED '2'>";
        // DTD names are plain strings, so x:item is one element name whose colon is part of the
        // name.
        String external = "<!ELEMENT doc (head, x:item*)>"
            + "<!ELEMENT head (#PCDATA)>"
            + "<!ELEMENT x:item EMPTY>"
            + "<!ATTLIST x:item kind (a|b) 'a' ref IDREF #REQUIRED>"
            + "<!ENTITY copy 'overridden'>"
            + "<!ENTITY logo SYSTEM 'logo.gif' NDATA gif>"
            + "<!NOTATION gif SYSTEM 'image/gif'>";
        String docUrl = new File(fFolder.getRoot(), "doc.xml").toURI().toString();
        // The arguments are the internal subset, the document URL, the external subset, null, and
        // the external subset's system id. Errors are recorded as in rng.
        IWalker w = new RELAXNGSchemaReader().read(internal.toCharArray(), docUrl,
            external.toCharArray(), null, "http://example.org/doc.dtd",
            (severity, message, info) -> fErrors.add(severity + " " + message), fWatcher);
        assertTrue(fErrors.toString(), fErrors.isEmpty());
        assertTrue(w.isDTD());
        assertEquals(Arrays.asList(new String[] {"doc", "head", "x:item"}), names(w.getElements()));
        assertTrue(w.acceptElement("", "doc", "doc"));
        // A #FIXED attribute offers its single fixed value as the only choice.
        assertArrayEquals(new String[] {"2"}, w.getAttributeValues("", "version", "version"));
        assertFalse(w.acceptAttribute("", "version", "version", "3", new DummyContext()));
        w.skipAttributes();
        enter(w, "head");
        w.skipContents();
        // The only proposal is x:item, with required attribute ref, marked "/" because it is
        // EMPTY.
        assertEquals(Arrays.asList(new String[] {"x:item[ref]/"}), proposals(w));
        assertTrue(w.acceptElement("x", "item", "x:item"));
        assertArrayEquals(new String[] {"a", "b"}, w.getAttributeValues("", "kind", "kind"));

        // XML keeps the first declaration of an entity, and the internal subset comes first, so
        // "(c)" wins over "overridden".
        assertEquals("(c)", w.getGE("copy"));
        assertEquals("from the module", w.getGE("modent"));
        // An NDATA entity is returned as an Entity that carries its notation name.
        assertEquals("gif", ((Entity) w.getGE("logo")).getNotation());
        // The parameter entity keeps its system id as written, not the resolved URL.
        assertEquals("mod.ent", ((IExternalEntity) w.getPE("mod")).getSystemId());
        assertEquals(Arrays.asList(new String[] {"mod"}), Arrays.asList(w.getPEs()));
        assertTrue(w.getNotation("gif") != null);
        assertNull(w.getNotation("png"));
        // Both the external subset and the module are watched, each under its URL.
        assertTrue(fWatched.contains("http://example.org/doc.dtd"));
        assertTrue(fWatched.contains(module.toURI().toString()));
    }

    @Test
    public void schemaWalkerTakesTheEntitiesOfTheDocumentsDtd() {
        // A DTD walker with only an internal subset, and no error handler or watcher.
        IWalker dtd = new RELAXNGSchemaReader().read("<!ENTITY e 'value'>".toCharArray(),
            "file:/test/doc.xml", null, null, null, null, null);
        // The dtd walker is passed as the fifth argument, and its general entities become visible
        // through the schema walker.
        IWalker w = new RELAXNGSchemaReader().read("file:/test/grammar.rnc",
            new StringReader("start = element doc { empty }"), null, 1, dtd, null, null);
        assertEquals("value", w.getGE("e"));
        // clone(dtd) keeps the BOOK grammar and its elements but takes its entities from dtd.
        IWalker copy = rng(BOOK, 0).clone(dtd);
        assertArrayEquals(new String[] {"e"}, copy.getGEs());
        assertEquals(Arrays.asList(new String[] {"book"}), names(copy.getElements()));
    }

    @Test
    public void addedWalkerTakesTheElementsOfItsNamespace() {
        IWalker w = rng("start = element doc { empty }", 1);
        // Elements in urn:m are answered by the added walker, while the main walker keeps its own
        // empty namespace.
        w.addWalker("urn:m", rng("default namespace = 'urn:m'\n"
            + "start = element part { element sub { empty } }", 1));
        assertTrue(w.acceptElement("urn:m", "part", "part"));
        w.skipAttributes();
        assertArrayEquals(new String[] {"urn:m", "sub"}, w.getElements());
        assertTrue(w.acceptElement("urn:m", "sub", "sub"));
        w.skipContents();
        assertTrue(w.acceptEndTag("urn:m", "part", "part"));
        // After part closes, control is back with the main grammar at the root, where doc is
        // offered.
        assertArrayEquals(new String[] {"", "doc"}, w.getElements());
        // A namespace that no walker handles is refused.
        assertFalse(w.acceptElement("urn:other", "x", "x"));
    }

    @Test
    public void grammarsThatCannotBeReadGiveErrorsNotExceptions() {
        // start refers to a define that does not exist, so reading fails.
        IWalker w = rng("<grammar xmlns='http://relaxng.org/ns/structure/1.0'>"
            + "<start><ref name='missing'/></start></grammar>", 0);
        // A failed read returns an EmptyWalker that reports hasErrors instead of throwing.
        assertTrue(w instanceof EmptyWalker);
        assertTrue(w.hasErrors());
        assertTrue(fErrors.get(0).toString(), fErrors.get(0).toString().startsWith(
            Validator.ERROR + " "));
        // Cleared so that the reports of the following reads do not mix with the first one.
        fErrors.clear();
        assertTrue(rng("<grammar", 0).hasErrors());
        assertTrue(rng("start = element {", 1).hasErrors());
        // This handler records the system id from info instead of the message, to show which file
        // the fatal error belongs to.
        IWalker dtd = new RELAXNGSchemaReader().read(null, null, "<!ELEMENT a (b,>".toCharArray(),
            null, "file:/test/bad.dtd", (severity, message, info) -> fErrors.add(severity + " "
                + info.getSystemId()), null);
        assertTrue(dtd.hasErrors());
        assertTrue(fErrors.contains(Validator.FATAL + " file:/test/bad.dtd"));
    }

    @Test
    public void shippedSchemasForSchemaLanguages() throws IOException {
        // The shipped grammars are loaded from the classpath, one in each syntax (0 and 1).
        IWalker rng = new RELAXNGSchemaReader().read("relaxng.rng", new InputStreamReader(
            getClass().getResourceAsStream("/com/ralnonor/xmleditor/validate/relaxng.rng")),
            null, 0, null, null, null);
        assertFalse(rng.hasErrors());
        assertTrue(names(rng.getElements()).containsAll(Arrays.asList(new String[] {
            "grammar", "element", "choice"})));
        IWalker xsl = new RELAXNGSchemaReader().read("xslt.rnc", new InputStreamReader(
            getClass().getResourceAsStream("/com/ralnonor/xmleditor/validate/xslt.rnc")),
            null, 1, null, null, null);
        assertFalse(xsl.hasErrors());
        String xslNs = "http://www.w3.org/1999/XSL/Transform";
        assertTrue(xsl.acceptElement(xslNs, "stylesheet", "xsl:stylesheet"));
        // version is unqualified, so its namespace is "" even though the element is in the XSLT
        // namespace.
        assertArrayEquals(new String[] {"", "version"}, xsl.getRequiredAttributes());
        xsl.skipAttributes();
        assertTrue(names(xsl.getElements()).containsAll(Arrays.asList(new String[] {
            "import", "template", "output"})));
        assertTrue(xsl.acceptElement(xslNs, "template", "xsl:template"));
        xsl.skipAttributes();
        // Templates accept text and literal result elements such as html with no namespace.
        assertTrue(xsl.canContainText());
        assertTrue(xsl.acceptElement("", "html", "html"));
        assertEquals("xsl", xsl.getDefaultPrefix(xslNs));
    }

    /**
     * Writes contents to a file of that name in the temporary folder, replacing any earlier one,
     * and returns it.
     */
    File write(String name, String contents) throws IOException {
        File file = new File(fFolder.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(contents);
        out.close();
        return file;
    }
}
