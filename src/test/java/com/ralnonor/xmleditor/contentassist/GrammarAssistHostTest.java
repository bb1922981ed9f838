package com.ralnonor.xmleditor.contentassist;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.computeProposals;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.writeProjectFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.resources.XMLConstants;

/**
 * Content assist from the grammar a document names (internal and external DTD, RELAX NG and RELAX
 * NG compact through the file properties), as the XML editor reads it in the background and its
 * content assist processors propose from it; the proposals after the grammar changes on disk; Dump
 * walker as plugin.xml declares it.
 */
public class GrammarAssistHostTest {

    /** The same grammar in each language: a sequence, a repeated choice, mixed content, an empty
     *  element, a required enumerated attribute and an optional one. */
    static final String DTD = "<!ELEMENT book (title, chapter+)>\n"
            + "<!ELEMENT title (#PCDATA)>\n"
            + "<!ELEMENT chapter (para | note)*>\n"
            + "<!ATTLIST chapter kind (intro|body|appendix) #REQUIRED id ID #IMPLIED>\n"
            + "<!ELEMENT para (#PCDATA | em)*>\n"
            + "<!ELEMENT em (#PCDATA)>\n"
            + "<!ELEMENT note EMPTY>\n";
    /**
     * This is the same grammar as DTD, written in RELAX NG, so the expected proposals must not
     * differ by language.
     */
    static final String RNG = "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\">\n"
            + "<start><element name=\"book\">\n"
            + "  <element name=\"title\"><text/></element>\n"
            + "  <oneOrMore><ref name=\"chapter\"/></oneOrMore>\n"
            + "</element></start>\n"
            + "<define name=\"chapter\"><element name=\"chapter\">\n"
            + "  <attribute name=\"kind\"><choice><value>intro</value><value>body</value><value>appendix</value></choice></attribute>\n"
            + "  <optional><attribute name=\"id\"/></optional>\n"
            + "  <zeroOrMore><choice>\n"
            + "    <element name=\"para\"><mixed><zeroOrMore><element name=\"em\"><text/></element></zeroOrMore></mixed></element>\n"
            + "    <element name=\"note\"><empty/></element>\n"
            + "  </choice></zeroOrMore>\n"
            + "</element></define>\n"
            + "</grammar>\n";
    static final String RNC = "start = element book { element title { text }, chapter+ }\n"
            + "chapter = element chapter {\n"
            + "  attribute kind { \"intro\" | \"body\" | \"appendix\" }, attribute id { text }?,\n"
            + "  (element para { mixed { element em { text }* } } | element note { empty })*\n"
            + "}\n";
    /**
     * The blank before ">" gives an offset inside chapter's start tag after an attribute, and the
     * line of spaces gives an offset in chapter's element content.
     */
    static final String BODY = "<book>\n"
            + "  <title>t</title>\n"
            + "  <chapter kind=\"body\" >\n"
            + "    <para>some text</para>\n"
            + "    \n"
            + "  </chapter>\n"
            + "</book>\n";

    static IFile file(String name, String contents) throws Exception {
        return writeProjectFile("grammarassist", name, contents);
    }

    /** Opens the file in its editor and waits for the background parse to give it a grammar. */
    static XMLEditor open(IFile file) throws Exception {
        XMLEditor editor = (XMLEditor) IDE.openEditor(activePage(), file);
        // The walker stays an EmptyWalker until the background read gives a grammar; this waits up
        // to 20 s.
        assertTrue("the grammar is read", runEventLoopUntil(() -> !(editor.getWalker() instanceof EmptyWalker), 20000));
        return editor;
    }

    /** Asks the processor the editor's configuration gives for the partition at the offset. */
    static ICompletionProposal[] compute(XMLEditor editor, int offset) throws Exception {
        return computeProposals(editor, XMLConstants.XML_PARTITIONER, offset);
    }

    static List<String> proposals(XMLEditor editor, int offset) throws Exception {
        List<String> names = new ArrayList<>();
        for (ICompletionProposal p : compute(editor, offset))
            names.add(p.getDisplayString());
        return names;
    }

    /** The proposals after typing text before the first occurrence of before; the text is taken out again. */
    static List<String> typed(XMLEditor editor, String before, String text) throws Exception {
        IDocument doc = editor.getDocument();
        // The text goes in just before the first occurrence of before.
        int at = doc.get().indexOf(before);
        doc.replace(at, 0, text);
        try {
            return proposals(editor, at + text.length());
        } finally {
            // The text is taken out in finally, so the document is back to BODY for the next check
            // even when computing fails.
            doc.replace(at, text.length(), "");
        }
    }

    static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    /** What the grammar allows at several points of BODY, and nothing else. */
    static void checkProposals(XMLEditor editor) throws Exception {
        // sequence: title first, then chapter (title is not repeated)
        assertEquals(list("title", "!--", "?"), typed(editor, "\n  <title>", "<"));
        // Once "<" is typed, the other items come without it, "!--" and "?", whereas with nothing
        // typed they are "<!--" and "<?".
        assertEquals(list("chapter", "!--", "?"), typed(editor, "\n  <chapter", "<"));
        // one or more: another chapter after the last one
        assertEquals(list("chapter", "!--", "?"), typed(editor, "\n</book>", "<"));
        // a repeated choice, also as the names of the element content of an empty line
        assertEquals(list("note", "para", "!--", "?"), typed(editor, "\n    \n  </chapter>", "<"));
        // One before the newline ahead of "  </chapter>" is on the blank line. Right after
        // "</para>" is mixed content, the only place offering CDATA. Just after the blank of "\"
        // >" only id is left, because kind is already given.
        String text = editor.getDocument().get();
        assertEquals(list("note", "para", "<!--", "<?"), proposals(editor, text.indexOf("\n  </chapter>") - 1));
        // mixed content
        assertEquals(list("em", "!--", "![CDATA[", "?"), typed(editor, "</para>", "<"));
        // the attribute not yet given, the enumerated values of the given one
        assertEquals(list("id"), proposals(editor, text.indexOf("\" >") + 2));
        // The offset is inside the quotes of "body", and the values come sorted.
        assertEquals(list("appendix", "body", "intro"), proposals(editor, text.indexOf("\"body\"") + 1));
        // the element chosen comes with its required attribute (and its end tag on a line of its own)
        IDocument doc = editor.getDocument();
        int at = text.indexOf("\n</book>");
        doc.replace(at, 0, "\n  <");
        // "\n  <" is 4 characters, so at + 4 is just after "<". The first proposal is chapter, the
        // only element allowed there, and it is applied with no trigger character.
        ICompletionProposal[] chapter = compute(editor, at + 4);
        ((ICompletionProposalExtension) chapter[0]).apply(doc, (char) 0, at + 4);
        // Runs of whitespace are squeezed to one space so that indentation does not matter.
        assertEquals(" <chapter kind=\"\"> </chapter> </book> ", doc.get().substring(at).replaceAll("\\s+", " "));
    }

    @After
    public void closeEditors() {
        activePage().closeAllEditors(false);
    }

    @Test
    public void internalSubset() throws Exception {
        XMLEditor editor = open(file("internal.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE book [\n" + DTD + "]>\n" + BODY));
        // The first "#PCDATA)>" is in title's model, so the blank typed next lands just after "(".
        checkProposals(editor);
        // a blank after a content model's opening parenthesis: #PCDATA is offered there too
        assertEquals(list("book", "chapter", "em", "note", "para", "title", "#PCDATA"), typed(editor, "#PCDATA)>", " "));
        // typing on at the end of an unfinished document: the end tag of the open element too
        IDocument doc = editor.getDocument();
        // The document is cut before "<para>" and ended with "<", so chapter and book are still
        // open and "/chapter" closes the innermost.
        doc.set(doc.get().substring(0, doc.get().indexOf("<para>")) + "<");
        assertEquals(list("note", "para", "!--", "/chapter", "?"), proposals(editor, doc.getLength()));
    }

    @Test
    public void externalDtdBesideTheDocument() throws Exception {
        file("book.dtd", DTD);
        checkProposals(open(file("external.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE book SYSTEM \"book.dtd\">\n" + BODY)));
    }

    @Test
    public void relaxNGSchemaOfTheFileProperties() throws Exception {
        file("book.rng", RNG);
        IFile xml = file("rng.xml", BODY);
        // The editor takes the schema from these persistent properties, which are stored as the
        // file properties store them.
        xml.setPersistentProperty(XMLConstants.RNG_USE, "this");
        xml.setPersistentProperty(XMLConstants.RNG_SYS, "book.rng");
        checkProposals(open(xml));
    }

    @Test
    public void compactSchemaOfTheFileProperties() throws Exception {
        file("book.rnc", RNC);
        IFile xml = file("rnc.xml", BODY);
        xml.setPersistentProperty(XMLConstants.RNC_USE, "this");
        xml.setPersistentProperty(XMLConstants.RNC_SYS, "book.rnc");
        checkProposals(open(xml));
    }

    @Test
    public void grammarThatCannotBeReadGivesNoNames() throws Exception {
        // The text stops inside an element, so the schema cannot be read.
        file("broken.rng", "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\"><start><element name=\"book\">");
        IFile xml = file("broken.xml", BODY);
        xml.setPersistentProperty(XMLConstants.RNG_USE, "this");
        xml.setPersistentProperty(XMLConstants.RNG_SYS, "broken.rng");
        XMLEditor editor = (XMLEditor) IDE.openEditor(activePage(), xml);
        // A grammar that fails to read leaves hasErrors set instead of producing a walker with
        // names.
        assertTrue(runEventLoopUntil(() -> editor.getWalker().hasErrors(), 20000));
        // No element names are offered, only the fixed items.
        assertEquals(list("!--", "![CDATA[", "?"), typed(editor, "\n  <chapter", "<"));
        // No attribute names are offered either.
        assertEquals(list(), proposals(editor, editor.getDocument().get().indexOf("\" >") + 2));
    }

    @Test
    public void proposalsFollowTheGrammarChangedOnDiskWhenTheEditorGetsTheFocus() throws Exception {
        IFile dtd = file("changing.dtd", DTD);
        XMLEditor editor = open(file("changing.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE book SYSTEM \"changing.dtd\">\n" + BODY));
        // This offset is on the blank line inside chapter.
        int line = editor.getDocument().get().indexOf("\n  </chapter>") - 1;
        assertEquals(list("note", "para", "<!--", "<?"), proposals(editor, line));
        // Kept so that a reread can be told by identity: a new grammar gives a new walker.
        IWalker before = editor.getWalker();
        // the grammar open in its editor, which sees the file change
        IEditorPart dtdEditor = IDE.openEditor(activePage(), dtd);
        // The contents are forced, with no local history entry kept.
        dtd.setContents(new ByteArrayInputStream(DTD.replace("(para | note)*", "(para | note | figure)*")
                .concat("<!ELEMENT figure EMPTY>\n").getBytes(StandardCharsets.UTF_8)), true, false, null);
        // The DTD's open editor must show the change before the XML editor is activated.
        assertTrue(runEventLoopUntil(() -> ((XMLEditor) dtdEditor).getDocument().get().contains("figure"), 20000));
        // Activation gives the editor the focus, which makes it read the grammar again.
        activePage().activate(editor);
        assertTrue(runEventLoopUntil(() -> editor.getWalker() != before, 20000));
        assertEquals(list("figure", "note", "para", "<!--", "<?"), proposals(editor, line));
    }

    @Test
    public void proposalsFollowAModuleChangedOutsideTheIDEWhenTheEditorGetsTheFocus() throws Exception {
        IFile mod = file("part.mod", "<!ELEMENT chapter (para | note)*>\n");
        // chapter's declaration moves into part.mod, pulled in through a parameter entity, so the
        // change below is made in a module.
        file("modular.dtd", DTD.replace("<!ELEMENT chapter (para | note)*>\n", "<!ENTITY % part SYSTEM \"part.mod\">\n%part;\n"));
        XMLEditor editor = open(file("modular.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE book SYSTEM \"modular.dtd\">\n" + BODY));
        int line = editor.getDocument().get().indexOf("\n  </chapter>") - 1;
        IWalker before = editor.getWalker();
        // an edit by another tool, then File > Refresh
        Files.write(mod.getLocation().toFile().toPath(), "<!ELEMENT chapter (para | note | em)*>\n".getBytes(StandardCharsets.UTF_8));
        // The module was written straight to disk, past the workspace, and refreshLocal is what
        // lets the workspace see it.
        mod.refreshLocal(IResource.DEPTH_ZERO, null);
        // Taking the focus is what makes the editor read the grammar again.
        editor.setFocus();
        assertTrue(runEventLoopUntil(() -> editor.getWalker() != before, 10000));
        assertEquals(list("em", "note", "para", "<!--", "<?"), proposals(editor, line));
    }

    @Test
    public void dumpWalkerOpensTheGrammarInAnXMLEditor() throws Exception {
        XMLEditor editor = open(file("dump.xml", "<!DOCTYPE book [\n" + DTD + "<!ENTITY who \"me\">\n]>\n" + BODY));
        IEditorActionDelegate delegate = null;
        // The delegate is built from the editorActions extension, the same way the registry
        // declares it.
        for (IConfigurationElement c : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.editorActions"))
            if ("com.ralnonor.xmleditor.XMLEditor".equals(c.getAttribute("targetID")))
                for (IConfigurationElement a : c.getChildren("action"))
                    if ("com.ralnonor.xmleditor.topLevelMenu.dumpwalker".equals(a.getAttribute("id")))
                        delegate = (IEditorActionDelegate) a.createExecutableExtension("class");
        if (delegate == null)
            fail("Dump walker is not declared for the XML editor");
        Action action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        delegate.run(action);
        IEditorPart dump = activePage().getActiveEditor();
        assertNotSame(editor, dump);
        assertEquals("dump_walkerxml", dump.getEditorInput().getName());
        String text = ((XMLEditor) dump).getDocument().get();
        // The dump is RELAX NG structure with dtd="true", element names in no namespace, and the
        // internal subset's entity.
        assertTrue(text.contains("<walker xmlns=\"http://relaxng.org/ns/structure/1.0\" dtd=\"true\">"));
        assertTrue(text.contains("<element name=\"chapter\" ns=\"\">"));
        assertTrue(text.contains("<entity name=\"who\">me</entity>"));
    }
}
