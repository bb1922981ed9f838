/*
 * Exercises the RELAX NG, XML Schema, XSLT and RELAX NG compact editors inside a running
 * workbench. Helpers build each part the way the editors do: a document from the file buffer
 * manager, a SourceViewer in its own Shell, an outline tree and page, or a definition finder.
 * Files connected in document() go into fConnected and shells into fShells, so cleanUp can release
 * them after every test. Tests that need a live editor go through whileOpen, which runs the check
 * before the licence reminder closes the editor. Outline and definition helpers must call
 * updateTree with the document's partition positions before they read the tree.
 */
package com.ralnonor.xmleditor;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.computeProposals;
import static com.ralnonor.xmleditor.HostTests.pollEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.sortedDisplayStrings;
import static com.ralnonor.xmleditor.HostTests.startClosingDialogs;
import static com.ralnonor.xmleditor.HostTests.writeProjectFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

import com.ralnonor.rnceditor.RNCContentOutlinePage;
import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.rnceditor.RNCEditorEnvironment;
import com.ralnonor.rnceditor.RNCSourceViewerConfiguration;
import com.ralnonor.rnceditor.RNCTree;
import com.ralnonor.util.Misc;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.actions.DefinitionFinder;
import com.ralnonor.xmleditor.actions.DefinitionLocation;
import com.ralnonor.xmleditor.actions.DefinitionTarget;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.RNCDefinitionFinder;
import com.ralnonor.xmleditor.actions.RNGDefinitionFinder;
import com.ralnonor.xmleditor.actions.XSDDefinitionFinder;
import com.ralnonor.xmleditor.actions.XSLDefinitionFinder;
import com.ralnonor.xmleditor.format.XMLSourceViewerConfiguration;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * The RELAX NG, XML Schema, XSLT and RELAX NG compact editors. They are PRO editors: for a user
 * without a key (this IDE) they open, show the licence reminder and close. The job tests build
 * the editors' parts as the editors do (the document the file buffers set up, the source viewer
 * configuration, the outline tree and page, the definition finder) and drive them. Content
 * assist needs the editor registered for its document, so those tests ask the opened editor
 * before the reminder closes it.
 */
public class SchemaEditorsHostTest {

    /**
     * Partitioning id that RNC documents register their partitioner under; proposals,
     * getPartitioner and getContentType all look partitions up by it.
     */
    static final String RNC_PARTITIONER = "com.ralnonor.rncpartitioner";

    /**
     * Fixture with three fixed points: the comment text "a note" for the colour test, a ref to the
     * define named doc for goto definition, and an indented blank line after </define> where the
     * content assist caret goes.
     */
    static final String RNG = "<?xml version=\"1.0\"?>\n"
            + "<!-- a note -->\n"
            + "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\">\n"
            + "  <start><ref name=\"doc\"/></start>\n"
            + "  <define name=\"doc\"><element name=\"doc\"><text/></element></define>\n"
            + "  \n"
            + "</grammar>\n";

    /**
     * The first "OrderType" is in the xs:element's type attribute, so the definition test starts
     * from that reference, not from the complexType name.
     */
    static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
            + "  <!-- a note -->\n"
            + "  <xs:element name=\"order\" type=\"OrderType\"/>\n"
            + "  <xs:complexType name=\"OrderType\"/>\n"
            + "  \n"
            + "</xs:schema>\n";

    /**
     * The first "body" is the call-template's name, which comes before the template it names; the
     * blank line after that template is where the proposals are asked for.
     */
    static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
            + "  <!-- a note -->\n"
            + "  <xsl:template match=\"/\"><xsl:call-template name=\"body\"/></xsl:template>\n"
            + "  <xsl:template name=\"body\"/>\n"
            + "  \n"
            + "</xsl:stylesheet>\n";

    /**
     * The first "doc\n" ends the line "start = doc", so a caret there sits on a reference and not
     * on the definition "doc =".
     */
    static final String RNC = "# a note\n"
            + "start = doc\n"
            + "doc = element doc { text }\n";

    /**
     * Every file connected in document(); cleanUp disconnects each one to balance the connect. A
     * test that calls document() first can take its file back as element 0.
     */
    final List<IFile> fConnected = new ArrayList<IFile>();
    /**
     * Shells made by viewer(), disposed after each test together with their viewers.
     */
    final List<Shell> fShells = new ArrayList<Shell>();

    /**
     * Every fixture goes into the same project; the extension of the name decides which editor and
     * setup participant apply.
     */
    static IFile file(String name, String contents) throws Exception {
        return writeProjectFile("schemaeditors", name, contents);
    }

    /** The file's document as the file buffers give it to the editor, set up by the registered participant. */
    IDocument document(String name, String contents) throws Exception {
        IFile file = file(name, contents);
        // The buffer manager returns a buffer only for a location that is connected, so the
        // connect has to come before getTextFileBuffer.
        FileBuffers.getTextFileBufferManager().connect(file.getFullPath(), LocationKind.IFILE, null);
        // Recorded straight after the connect, so the disconnect in cleanUp still runs if a later
        // assert fails.
        fConnected.add(file);
        return FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE)
            .getDocument();
    }

    /** The configuration the XML-family editors create (XMLEditor.createSourceViewerConfiguration). */
    static SourceViewerConfiguration xmlConfig() {
        return new XMLSourceViewerConfiguration(XMLPlugin.getDefault().getEnvironment(), new TabCalculator(4, false));
    }

    /** A source viewer over the document, configured as the editor configures its own. */
    SourceViewer viewer(SourceViewerConfiguration config, IDocument doc) {
        // Display.getCurrent is non-null only on the UI thread, so this helper has to run there.
        Shell shell = new Shell(Display.getCurrent());
        fShells.add(shell);
        SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
        // Configuring before setDocument means the presentation reconciler that configure installs
        // is already in place when the document arrives and gets coloured.
        viewer.configure(config);
        viewer.setDocument(doc);
        return viewer;
    }

    /** The style the presentation reconciler gave the text at offset. */
    static StyleRange style(SourceViewer viewer, int offset) {
        StyledText text = viewer.getTextWidget();
        // Styles may appear only after the event loop has run, so this waits until a range exists
        // at the offset and fails once the 10000 limit passes.
        assertTrue(runEventLoopUntil(() -> text.getStyleRangeAtOffset(offset) != null, 10000));
        return text.getStyleRangeAtOffset(offset);
    }

    /** A tag and a comment of an XML-family document take their own preference colours. */
    void assertTagAndCommentColours(String name, String text, String tag) throws Exception {
        SourceViewer viewer = viewer(xmlConfig(), document(name, text));
        // The comment's offset is that of its text; the tag's offset is that of its "<".
        StyleRange comment = style(viewer, text.indexOf("a note"));
        StyleRange start = style(viewer, text.indexOf(tag));
        XMLPlugin plugin = XMLPlugin.getDefault();
        assertEquals(plugin.getPreferenceColor(XMLConstants.ID_COMMENT).getRGB(), comment.foreground.getRGB());
        assertEquals(plugin.getPreferenceColor(XMLConstants.ID_STARTTAG).getRGB(), start.foreground.getRGB());
        // Stops the test from passing if the two preferences happen to share one colour.
        assertNotEquals(comment.foreground.getRGB(), start.foreground.getRGB());
    }

    /**
     * The outline the editor's page shows for the tree built as BaseEditor.documentChanged builds
     * it: labels, children in brackets. Each item's icon must load from the bundle.
     */
    String outline(BaseContentOutlinePage page, IOutlineTree tree, IDocument doc) throws Exception {
        // Builds the tree from the positions in the document's partition category, as the editor
        // does, before the page reads it.
        tree.updateTree(doc, doc.getPositions("com.ralnonor.partition_category"), 0);
        page.setInput(null, tree);
        // ContentProvider is an inner class of the page, so it has to be created through that page
        // instance.
        BaseContentOutlinePage.ContentProvider provider = page.new ContentProvider();
        StringBuilder text = new StringBuilder();
        // With the tree set as input, getElements gives the top-level nodes whatever its argument.
        items(page, provider, provider.getElements(null), text);
        return text.toString();
    }

    static void items(BaseContentOutlinePage page, BaseContentOutlinePage.ContentProvider provider,
                      Object[] nodes, StringBuilder text) throws Exception {
        // A flat array of pairs: even indexes hold a node type and the next index holds that
        // type's icon path, so the loop steps by 2.
        String[] icons = page.getIconUrls();
        URL root = XMLPlugin.getDefault().getBundle().getEntry("/");
        for (int i = 0; i < nodes.length; i++) {
            XMLNode node = (XMLNode) nodes[i];
            String icon = null;
            // If a type were listed twice, the last pair would win.
            for (int j = 0; j < icons.length; j += 2)
                if (icons[j].equals(node.getType()))
                    icon = icons[j + 1];
            assertNotNull(node.getType(), icon);
            // Loading the image data at zoom 100 fails the assert when the path does not resolve
            // to a readable image inside the bundle.
            assertNotNull(icon, ImageDescriptor.createFromURL(new URL(root, icon)).getImageData(100));
            // the label up to the attribute the showattr preference adds
            text.append(node.toString().trim().split("  ")[0]);
            // Shape of the result: each node's label, then its children in brackets if it has any,
            // then '|', e.g. "start[ref|]|".
            Object[] children = provider.getChildren(node);
            if (children.length > 0) {
                text.append('[');
                items(page, provider, children, text);
                text.append(']');
            }
            text.append('|');
        }
    }

    /**
     * What the finder selects, and where, for the reference at the first occurrence of mark (the
     * caret on its first character), searching the document's tree.
     */
    static String definition(DefinitionFinder finder, IOutlineTree tree, IDocument doc, String mark)
            throws Exception {
        String text = doc.get();
        tree.updateTree(doc, doc.getPositions("com.ralnonor.partition_category"), 0);
        // The caret goes on the first character of the first occurrence of mark.
        int offset = text.indexOf(mark);
        // These methods are looked up with getDeclaredMethod and opened with setAccessible because
        // they are not public; invoke still dispatches to a subclass's override.
        Method targetAt = DefinitionFinder.class.getDeclaredMethod("getDefinitionTarget", Point.class, XMLNode.class);
        Method find = DefinitionFinder.class.getDeclaredMethod("findDefinitionInTree", XMLNode.class,
                                                               DefinitionTarget.class, String.class);
        targetAt.setAccessible(true);
        find.setAccessible(true);
        // A Point of (offset, 0) stands for a caret with an empty selection, paired with the tree
        // node at that offset.
        DefinitionTarget target = (DefinitionTarget) targetAt.invoke(finder, new Point(offset, 0), tree.findNode(offset));
        assertNotNull(target);
        // The search starts at the tree's head node.
        DefinitionLocation loc = (DefinitionLocation) find.invoke(finder, tree.getHead(), target, null);
        assertNotNull(loc);
        // Returns the located text and its start, e.g. "doc@" followed by the offset of the
        // define's name.
        return text.substring(loc.getOffset(), loc.getOffset() + loc.getLength()) + "@" + loc.getOffset();
    }

    /**
     * Closes the dialogs the licence reminder opens (they are modal: a timer answers them from
     * their own event loop) and runs the event loop until the editor is closed. Returns the
     * titles of the dialogs closed.
     */
    public static String awaitReminder(IEditorPart editor) {
        StringBuilder titles = new StringBuilder();
        // The returned Runnable stops the dialog closer; the finally block stops it even when the
        // editor never closes and the assert throws.
        Runnable stop = startClosingDialogs(titles, 0);
        try {
            // The editor counts as closed once the page no longer finds one for its input.
            assertTrue("the PRO editor closes", runEventLoopUntil(() -> activePage().findEditor(editor.getEditorInput()) == null, 10000));
        } finally {
            stop.run();
        }
        return titles.toString();
    }

    /**
     * Unlike Runnable, this lets the lambdas in the tests throw checked exceptions.
     */
    interface EditorCheck {
        void run(BaseEditor editor) throws Exception;
    }

    /**
     * Opens the file in the editor the IDE picks and runs the check on it; the reminder's
     * asyncExec waits for the event loop, which the check does not run. Then the reminder closes
     * the editor.
     */
    static void whileOpen(IFile file, EditorCheck check) throws Exception {
        // The cast holds because every extension these tests open maps to a BaseEditor subclass.
        BaseEditor editor = (BaseEditor) IDE.openEditor(activePage(), file);
        try {
            check.run(editor);
        } finally {
            // Runs in finally so the reminder's dialogs are answered and the editor closes even
            // when the check fails.
            awaitReminder(editor);
        }
    }

    /** The display strings of the proposals the editor's own processor computes at offset. */
    static String proposals(BaseEditor editor, String partitioning, int offset) throws Exception {
        return sortedDisplayStrings(computeProposals(editor, partitioning, offset));
    }

    /**
     * The proposals of an XML-family editor whose walker is the grammar XMLSchemaReaderShell reads
     * for the editor's kind, as XMLEditor.reallyParse reads it: the bundled relaxng.rng, xsd.rng
     * or xslt.rnc.
     */
    static String schemaProposals(IFile file, String text, String mark) throws Exception {
        // A one-element array, because a lambda cannot assign to a local variable of the enclosing
        // method.
        String[] result = new String[1];
        whileOpen(file, editor -> {
            // Reads the grammar directly, from the editor's kind, params, URL, current text and
            // watcher callback.
            IWalker walker = new XMLSchemaReaderShell().backgroundReadSchema(editor.getEditorKind(),
                editor.getDTDParams(), editor.getUrl(), null, editor.getDocument().get(),
                editor.getResourceWatcherCallback());
            // An EmptyWalker would mean no grammar was read, and the proposals would then not come
            // from the schema.
            assertFalse(walker instanceof EmptyWalker);
            // The walker has to be set before proposals are computed, or the processor has no
            // grammar to consult.
            editor.setWalker(walker);
            // The offset falls just past the mark; for RNG that is the end of the two-space indent
            // on the blank line after </define>.
            result[0] = proposals(editor, XMLConstants.XML_PARTITIONER, text.indexOf(mark) + mark.length());
        });
        return result[0];
    }

    @After
    public void cleanUp() throws Exception {
        // Shells go first, then file buffers, then editors, which are closed without saving
        // (false).
        for (Shell shell : fShells)
            shell.dispose();
        for (IFile file : fConnected)
            FileBuffers.getTextFileBufferManager().disconnect(file.getFullPath(), LocationKind.IFILE, null);
        activePage().closeAllEditors(false);
    }

    @Test
    public void eachExtensionOpensInItsEditor() {
        IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
        // One id per extension; .xsl and .xslt share the XSLT editor.
        assertEquals(XMLConstants.EDITOR_ID_RNG, registry.getDefaultEditor("a.rng").getId());
        assertEquals(XMLConstants.EDITOR_ID_XSD, registry.getDefaultEditor("a.xsd").getId());
        assertEquals(XMLConstants.EDITOR_ID_XSL, registry.getDefaultEditor("a.xsl").getId());
        assertEquals(XMLConstants.EDITOR_ID_XSL, registry.getDefaultEditor("a.xslt").getId());
        assertEquals(XMLConstants.EDITOR_ID_RNC, registry.getDefaultEditor("a.rnc").getId());
    }

    @Test
    public void liteUserOpeningAnRngFileGetsTheReminderAndTheEditorCloses() throws Exception {
        // Precondition: the reminder is shown only when Config.pro() is false.
        assertFalse(Config.pro());
        IEditorPart editor = IDE.openEditor(activePage(), file("a.rng", RNG));
        assertEquals(RNGEditor.class, editor.getClass());
        // Titles come back joined with '|', so this checks that the first dialog closed was the
        // reminder.
        assertTrue(awaitReminder(editor).startsWith("License Reminder|"));
    }

    // colouring

    @Test
    public void rngTagsAndCommentsAreColoured() throws Exception {
        assertTagAndCommentColours("a.rng", RNG, "<grammar");
    }

    @Test
    public void xsdTagsAndCommentsAreColoured() throws Exception {
        assertTagAndCommentColours("a.xsd", XSD, "<xs:element");
    }

    @Test
    public void xslTagsAndCommentsAreColoured() throws Exception {
        assertTagAndCommentColours("a.xsl", XSL, "<xsl:template");
    }

    @Test
    public void rncKeywordsAndCommentsAreColoured() throws Exception {
        // The RNC configuration takes its own environment and preference keys, not the XML
        // plugin's.
        RNCEditorEnvironment env = XMLPlugin.getDefault().getRNCEditorEnvironment();
        SourceViewer viewer = viewer(new RNCSourceViewerConfiguration(env, new TabCalculator(4, false)),
                                     document("a.rnc", RNC));
        StyleRange comment = style(viewer, RNC.indexOf("note"));
        StyleRange keyword = style(viewer, RNC.indexOf("element"));
        assertEquals(env.getPreferenceColor("com.ralnonor.rnc.comment").getRGB(), comment.foreground.getRGB());
        assertEquals(env.getPreferenceColor("com.ralnonor.rnc.keyword").getRGB(), keyword.foreground.getRGB());
        assertNotEquals(comment.foreground.getRGB(), keyword.foreground.getRGB());
        // Keywords are also bold, which the comment style is not required to be.
        assertEquals(SWT.BOLD, keyword.fontStyle);
    }

    // content assist

    @Test
    public void rngProposalsComeFromTheRelaxNGSchema() throws Exception {
        // Sorted display strings for the grammar level after a define: grammar content plus
        // comment and processing-instruction starters.
        assertEquals("[<!--, <?, define, div, include, start]",
                     schemaProposals(file("a.rng", RNG), RNG, "</define>\n  "));
    }

    @Test
    public void xsdProposalsComeFromTheXMLSchemaSchema() throws Exception {
        // after a declaration: declarations and annotations, no more include, import or redefine
        assertEquals("[<!--, <?, xs:annotation, xs:attribute, xs:attributeGroup, xs:complexType, xs:element, "
                     + "xs:group, xs:notation, xs:simpleType]",
                     schemaProposals(file("a.xsd", XSD), XSD, "name=\"OrderType\"/>\n  "));
    }

    @Test
    public void xslProposalsComeFromTheXSLTSchema() throws Exception {
        String proposals = schemaProposals(file("a.xsl", XSL), XSL, "name=\"body\"/>\n  ");
        // A leading space and trailing comma match whole entries in the "[a, b]" list.
        assertTrue(proposals, proposals.contains(" xsl:template,") && proposals.contains(" xsl:output,"));
        // apply-templates is not among the proposals at this top level, between templates.
        assertFalse(proposals, proposals.contains("xsl:apply-templates"));
    }

    @Test
    public void rncProposalsAreKeywordsAndDefinedNames() throws Exception {
        whileOpen(file("a.rnc", RNC), editor -> {
            // The caret is on the reference "doc" in "start = doc".
            String proposals = proposals(editor, RNC_PARTITIONER, RNC.indexOf("doc\n"));
            // startsWith, because the list goes on after "xsd:".
            assertTrue(proposals, proposals.startsWith("[attribute, doc, element, empty, external, grammar, list, "
                + "mixed, notAllowed, parent, string, text, token, xsd:"));
        });
        // the usual "datatypes xsd = ..." declaration keeps the xsd: datatypes
        String declared = "datatypes xsd = \"http://www.w3.org/2001/XMLSchema-datatypes\"\n" + RNC;
        // The same names are expected when the file declares the xsd datatypes prefix itself.
        whileOpen(file("b.rnc", declared), editor -> {
            String proposals = proposals(editor, RNC_PARTITIONER, declared.indexOf("doc\n"));
            assertTrue(proposals, proposals.contains(" xsd:"));
        });
    }

    @Test
    public void rncEditorKeepsThePartitionerOfTheSetupParticipant() throws Exception {
        // The document is connected, and so set up by the participant, before the editor opens.
        IDocument doc = document("a.rnc", RNC);
        IDocumentPartitioner partitioner = PartitionUtils.getPartitioner(doc, RNC_PARTITIONER);
        assertNotNull(partitioner);
        whileOpen(fConnected.get(0), editor -> {
            // The editor must reuse the connected document and leave its partitioner in place
            // rather than install another.
            assertSame(doc, editor.getDocument());
            assertSame(partitioner, PartitionUtils.getPartitioner(doc, RNC_PARTITIONER));
        });
    }

    // outline

    @Test
    public void rngOutlineShowsTheElements() throws Exception {
        // The XML declaration shows as "xml" and the comment gets no node.
        assertEquals("xml|grammar[start[ref|]|define[element[text|]|]|]|",
                     outline(new XMLNewContentOutlinePage(null, null), new XMLTree(), document("a.rng", RNG)));
    }

    @Test
    public void xsdOutlineShowsTheElements() throws Exception {
        assertEquals("xs:schema[xs:element|xs:complexType|]|",
                     outline(new XMLNewContentOutlinePage(null, null), new XMLTree(), document("a.xsd", XSD)));
    }

    @Test
    public void xslOutlineShowsTheElements() throws Exception {
        assertEquals("xsl:stylesheet[xsl:template[xsl:call-template|]|xsl:template|]|",
                     outline(new XMLNewContentOutlinePage(null, null), new XMLTree(), document("a.xsl", XSL)));
    }

    @Test
    public void rncOutlineShowsThePatterns() throws Exception {
        assertEquals("start[doc|]|doc[element doc[text|]|]|",
                     outline(new RNCContentOutlinePage(null, null), new RNCTree(), document("a.rnc", RNC)));
    }

    @Test
    public void rncOutlineGoesOnAfterAParenthesisedGroup() throws Exception {
        // Adds a define for note between start and doc; the expected outline lists start, note and
        // doc in document order.
        String rnc = RNC.replace("start = doc", "start = (doc)*, note\nnote = element note { empty }");
        assertEquals("start[doc|note|]|note[element note[empty|]|]|doc[element doc[text|]|]|",
                     outline(new RNCContentOutlinePage(null, null), new RNCTree(), document("c.rnc", rnc)));
    }

    @Test
    public void rncOutlineGoesOnAfterAnAnnotationWithAValue() throws Exception {
        // The annotation is inserted before "doc =", so it is listed inside start, and doc must
        // still appear after it.
        String rnc = RNC.replace("doc =", "[ a:documentation [ \"an appendix\" ] ]\ndoc =");
        // the annotation follows start's pattern, and the define after it is listed
        assertEquals("start[doc|[a:documentation|]|]|doc[element doc[text|]|]|",
                     outline(new RNCContentOutlinePage(null, null), new RNCTree(), document("b.rnc", rnc)));
    }

    @Test
    public void rncProviderDocumentHasTheRncPartitioning() throws Exception {
        // the document of RNCDocumentProvider (RNC inputs that are not files, the colour preview)
        IDocument doc = RNCDocumentProvider.createXMLDocument(RNC);
        // A document made without file buffers must still carry the RNC partitioning and give
        // "element" its element content type.
        assertEquals("com.ralnonor.rncelement",
                     TextUtilities.getContentType(doc, RNC_PARTITIONER, RNC.indexOf("element"), false));
    }

    // goto definition

    @Test
    public void rngRefFindsItsDefine() throws Exception {
        // 13 is the length of `define name="`, so the expected offset is the "d" of doc inside the
        // define.
        assertEquals("doc@" + (RNG.indexOf("define name=\"") + 13),
                     definition(new RNGDefinitionFinder(null), new XMLTree(), document("a.rng", RNG), "ref name"));
    }

    @Test
    public void xsdTypeFindsItsComplexType() throws Exception {
        // 18 is the length of `complexType name="`, landing on the first character of the type's
        // name.
        assertEquals("OrderType@" + (XSD.indexOf("complexType name=\"") + 18),
                     definition(new XSDDefinitionFinder(null), new XMLTree(), document("a.xsd", XSD), "OrderType"));
    }

    @Test
    public void xslCallTemplateFindsItsTemplate() throws Exception {
        // 20 is the length of `<xsl:template name="`; indexOf skips the first template, which uses
        // match=.
        assertEquals("body@" + (XSL.indexOf("<xsl:template name=\"") + 20),
                     definition(new XSLDefinitionFinder(null), new XMLTree(), document("a.xsl", XSL), "body"));
    }

    /** Open Definition looks in the stylesheets an xsl:include names, which the dependency scanner records. */
    @Test
    public void xslCallTemplateFindsItsTemplateInAnIncludedStylesheet() throws Exception {
        // lib.xsl defines the template footer; main.xsl swaps its comment for an include of
        // lib.xsl, calls footer and drops its own footer template.
        String lib = XSL.replace("body", "footer");
        String main = XSL.replace("<!-- a note -->", "<xsl:include href=\"lib.xsl\"/>").replace("body", "footer")
            .replace("<xsl:template name=\"footer\"/>", "");
        file("lib.xsl", lib);
        IFile file = file("main.xsl", main);
        String url = Misc.absPathToUrl(file.getLocation().toOSString());
        // Waits until the dependency scanner has recorded main.xsl's include, which openDefinition
        // relies on to search lib.xsl.
        pollEventLoopUntil(() -> DependencyManager.getSingletonManager().getIncludedChildren(url).length > 0, 10000);
        whileOpen(file, editor -> {
            // The first "footer" in main.xsl is the call-template's name, since the comment that
            // came before it was replaced.
            editor.selectAndReveal(main.indexOf("footer"), 0);
            editor.openDefinition();
            BaseEditor found = (BaseEditor) activePage().getActiveEditor();
            assertEquals("lib.xsl", found.getEditorInput().getName());
            // The selection in the newly opened editor starts at the template's name in lib.xsl.
            assertEquals(lib.indexOf("<xsl:template name=\"") + 20, found.getViewer().getSelectedRange().x);
            // the PRO editor of lib.xsl shows the reminder too
            awaitReminder(found);
        });
    }

    @Test
    public void rncReferenceFindsItsDefinition() throws Exception {
        // The RNC finder selects the defined name itself, which begins where "doc =" begins.
        assertEquals("doc@" + RNC.indexOf("doc ="),
                     definition(new RNCDefinitionFinder(null), new RNCTree(), document("a.rnc", RNC), "doc\n"));
    }
}
