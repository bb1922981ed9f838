package com.ralnonor.xmleditor.actions;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.createActionDelegate;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.jing;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.validate;
import static com.ralnonor.xmleditor.HostTests.validateWithDtd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.Flattener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Convert, Flatten DTD and Flatten RELAX NG as plugin.xml declares them, on files of a workspace
 * project. The test IDE has no licence key, so Convert and Flatten DTD (PRO) are disabled; their
 * tests run the code below the Config.pro() check. The RELAX NG, RNC and XML Schema editors are
 * PRO too: in Lite each shows a licence reminder a second after it opens and closes, so the
 * reminders are answered with OK as a user would.
 */
public class ConvertHostTest {

    private static final String MENU = "com.ralnonor.xmleditor.topLevelMenu";
    private static final String VALIDATE_ON_CHANGE = "com.ralnonor.xmleditor.validateonchange";
    /**
     * Index is the editor kind passed to kindToId: 0 xml, 1 dtd, 2 rng, 3 rnc, 4 xsd. There is no
     * conversion to an instance, so ACTION[0] is null and target loops start at 1.
     */
    private static final String[] EXT = { "xml", "dtd", "rng", "rnc", "xsd" };
    private static final String[] ACTION = { null, "ConvertToDTD", "ConvertToRng", "ConvertToRnc", "ConvertToXsd" };

    // the same grammar in each source kind (an instance for kind 0)
    private static final String[] SOURCE = {
        "<?xml version='1.0'?>\n<doc id='d1'><item>a</item><item>b</item></doc>\n",
        "<!ELEMENT doc (item+)>\n<!ATTLIST doc id CDATA #IMPLIED>\n<!ELEMENT item (#PCDATA)>\n",
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n<start><element name='doc'>"
            + "<optional><attribute name='id'/></optional><oneOrMore><element name='item'><text/>"
            + "</element></oneOrMore></element></start>\n</grammar>\n",
        "start = element doc { attribute id { text }?, element item { text }+ }\n",
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n<xs:element name='doc'>"
            + "<xs:complexType><xs:sequence><xs:element name='item' type='xs:string' "
            + "maxOccurs='unbounded'/></xs:sequence><xs:attribute name='id' type='xs:string'/>"
            + "</xs:complexType></xs:element>\n</xs:schema>\n",
    };

    // what each target kind says for the elements doc and item and the attribute id
    private static final String[][] READS = {
        null,
        { "<!ELEMENT doc ", "<!ELEMENT item ", "<!ATTLIST doc[^>]*\\sid " },
        { "<element name=\"doc\"", "<element name=\"item\"", "<attribute name=\"id\"" },
        { "element doc ", "element item ", "attribute id " },
        { "<xs:element name=\"doc\"", "<xs:element name=\"item\"", "<xs:attribute name=\"id\"" },
    };

    // a schema with a sequence, a choice, optional and repeated elements, required and optional attributes
    private static final String BOOK = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
        + "<xs:element name='book'><xs:complexType><xs:sequence><xs:element ref='title'/>"
        + "<xs:element ref='author' minOccurs='0' maxOccurs='unbounded'/><xs:choice>"
        + "<xs:element name='isbn' type='xs:string'/><xs:element name='issn' type='xs:string'/></xs:choice>"
        + "<xs:element ref='note' minOccurs='0'/></xs:sequence><xs:attribute name='id' use='required'/>"
        + "<xs:attribute name='lang'/></xs:complexType></xs:element>\n<xs:element name='title' type='xs:string'/>"
        + "<xs:element name='author' type='xs:string'/><xs:element name='note' type='xs:string'/>\n</xs:schema>\n";
    // a book valid for it, then books that are not: order, required element, required attribute, choice
    private static final String[] BOOKS = {
        "<book id='b' lang='en'><title/><author/><author/><isbn/><note/></book>",
        "<book id='b'><title/><isbn/><author/></book>",
        "<book id='b'><author/><isbn/></book>",
        "<book><title/><isbn/></book>",
        "<book id='b'><title/><isbn/><issn/></book>",
    };

    // a grammar that includes another
    private static final String COMMON = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
        + "<define name='item'><element name='item'><text/></element></define>\n</grammar>\n";
    /**
     * The include is relative, so common.rng must be created beside main.rng before it opens.
     */
    private static final String MAIN = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
        + "<include href='common.rng'/>\n<start><element name='doc'><oneOrMore><ref name='item'/>"
        + "</oneOrMore></element></start>\n</grammar>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;
    private int fProEditors;
    private final List<String> fDialogs = new ArrayList<String>();
    /**
     * Every 100 ms this closes each visible shell that has a parent, which leaves the workbench
     * window open. It records the shell as "title: labels" and reschedules itself. tearDown
     * cancels it with timerExec(-1).
     */
    private final Runnable fDismisser = new Runnable() {
        public void run() {
            Display display = Display.getCurrent();
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && shell.getParent() != null) {
                    fDialogs.add(shell.getText() + ": " + labels(shell));
                    shell.close();
                }
            }
            display.timerExec(100, this);
        }
    };

    @Before
    public void setUp() throws CoreException {
        fProject = createProject("ConvertHostTest");
        fPage = activePage();
        // no background validation of the sources, which would outlive their editors
        XMLPlugin.getDefault().getPreferenceStore().setValue(VALIDATE_ON_CHANGE, false);
        Display.getCurrent().timerExec(100, fDismisser);
    }

    @After
    public void tearDown() throws CoreException {
        // each PRO editor shows its reminder once
        runEventLoopUntil(() -> count("License Reminder:") >= fProEditors, 10000);
        fPage.closeAllEditors(false);
        Display.getCurrent().timerExec(-1, fDismisser);
        XMLPlugin.getDefault().getPreferenceStore().setToDefault(VALIDATE_ON_CHANGE);
        // This removes the files on disk too, so each test starts from an empty project.
        fProject.delete(true, true, null);
    }

    /** Each conversion from each source kind the action accepts opens the result in the editor of its kind. */
    @Test
    public void eachSourceConvertsToEachOtherKind() throws Exception {
        for (int from = 0; from < EXT.length; from++) {
            BaseEditor source = open("s." + EXT[from], SOURCE[from]);
            for (int to = 1; to < EXT.length; to++) {
                if (to == from)
                    continue;
                String what = EXT[from] + " -> " + EXT[to];
                convert(source, ACTION[to]);
                IEditorPart result = fPage.getActiveEditor();
                assertEquals(what, XMLConstants.kindToId(to), result.getEditorSite().getId());
                assertEquals(what, "s." + EXT[to], result.getEditorInput().getName());
                String text = text(result);
                for (String reads : READS[to])
                    assertTrue(what + " " + reads + ":\n" + text, Pattern.compile(reads).matcher(text).find());
                // Every target but the DTD editor is PRO and shows a reminder.
                if (to != 1)
                    fProEditors++;
            }
            // The source editors for rng, rnc and xsd are PRO as well.
            if (from > 1)
                fProEditors++;
        }
        // Every dialog seen must be a licence reminder; any other dialog means a conversion
        // reported something.
        assertEquals(fDialogs.toString(), 0, fDialogs.size() - count("License Reminder:"));
    }

    /** From an XML Schema each grammar keeps its content models: order, choice, occurrences, required attributes. */
    @Test
    public void xmlSchemaConvertsWithItsContentModels() throws Exception {
        BaseEditor source = open("book.xsd", BOOK);
        // The three reminders are for book.xsd and the rng and rnc results; the DTD result shows
        // none.
        fProEditors += 3;
        // The targets are dtd, rng and rnc; xsd is the source's own kind.
        for (int to = 1; to < 4; to++) {
            convert(source, ACTION[to]);
            String grammar = text(fPage.getActiveEditor());
            for (int i = 0; i < BOOKS.length; i++)
                assertEquals(EXT[to] + " " + BOOKS[i] + ":\n" + grammar, i == 0, valid(to, grammar, BOOKS[i]));
        }
    }

    /** A relative include resolves from the workspace file; each output file opens in its own editor. */
    @Test
    public void includedGrammarConvertsFileByFile() throws Exception {
        createFile(fProject, "common.rng", COMMON);
        BaseEditor source = open("main.rng", MAIN);
        // The three reminders are for main.rng, common.rnc and main.rnc.
        fProEditors += 3;
        convert(source, "ConvertToRnc");
        IEditorReference[] editors = fPage.getEditorReferences();
        assertEquals(3, editors.length);
        List<String> names = new ArrayList<String>();
        for (IEditorReference e : editors)
            names.add(e.getEditorInput().getName() + " " + e.getId() + ": " + text(e.getEditor(false)));
        // Sorting by name puts common.rnc, then main.rnc, before the source main.rng at index 2.
        names.sort(null);
        String rnc = " " + XMLConstants.EDITOR_ID_RNC + ": ";
        assertTrue(names.toString(), names.get(0).startsWith("common.rnc" + rnc + "item = element item { text }"));
        assertTrue(names.toString(), names.get(1).startsWith("main.rnc" + rnc + "include \"common.rnc\""));
    }

    /**
     * A source that does not parse is reported in the Convert Failed dialog and nothing opens: a
     * DTD, which Trang reads, and an XML Schema, which is read into a walker first.
     */
    @Test
    public void sourceThatDoesNotParseIsReportedAndNothingOpens() throws Exception {
        convert(open("bad.dtd", "<!ELEMENT doc (item+)>\n<!ELEMENT item (#PCDATA>\n"), "ConvertToRng");
        assertEquals(fDialogs.toString(), 1, count("Convert Failed: Translation failed"));
        convert(open("bad.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n<xs:element/>\n"),
            "ConvertToDTD");
        // The reminder is for bad.xsd; bad.dtd opens in the DTD editor, which is not PRO.
        fProEditors++;
        assertEquals(fDialogs.toString(), 1, count("Convert Failed: Translation from XML Schema"));
        // Only the two sources are open; no result opened.
        for (IEditorReference e : fPage.getEditorReferences())
            assertTrue(e.getName(), e.getName().startsWith("bad."));
    }

    /** Without a key Convert and Flatten DTD are in the XML menu, disabled. */
    @Test
    public void liteDisablesConvertAndFlattenDTD() throws Exception {
        BaseEditor editor = open("lite.dtd", SOURCE[1]);
        IMenuManager menu = editor.getEditorSite().getActionBars().getMenuManager();
        for (String id : new String[] { "ConvertToRng", "ConvertToRnc", "ConvertToXsd", "FlattenDTD" }) {
            // Actions sit in the kind's submenu, MENU + ".dtd", under MENU + "." + id. Editor
            // action bars may wrap them in a SubContributionItem.
            IContributionItem item = menu.findUsingPath(MENU + ".dtd/" + MENU + "." + id);
            if (item instanceof SubContributionItem)
                item = ((SubContributionItem) item).getInnerItem();
            assertFalse(id, ((ActionContributionItem) item).getAction().isEnabled());
        }
    }

    /** Flatten DTD expands the parameter entities of the DTD and of its external module. */
    @Test
    public void flattenDTDExpandsParameterEntitiesAndTheModule() throws Exception {
        createFile(fProject, "mod.ent", "<!ENTITY % inline \"b | c\">\n<!ELEMENT b (#PCDATA)>\n<!ELEMENT c EMPTY>\n"
            + "<!ATTLIST c %common;>\n");
        // %common is declared before %mod is expanded, so the module's ATTLIST can use it.
        XMLEditor editor = (XMLEditor) open("main.dtd", "<!ENTITY % common \"id ID #IMPLIED\">\n"
            + "<!ENTITY % mod SYSTEM \"mod.ent\">\n%mod;\n<!ELEMENT a (%inline;)*>\n");
        // FlattenDTDAction.run below its check: parse, print, open in the DTD editor
        ErrorCollector errors = new ErrorCollector();
        DTDDecl decl = new Flattener().parse(false, editor, errors);
        assertEquals(0, errors.getErrors().size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // close() flushes the writer; the bytes are read only after it.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(bytes, "UTF-8"));
        decl.print(out);
        out.close();
        // The DTD editor is not PRO, so no reminder is counted.
        fPage.openEditor(new Storage(bytes.toByteArray(), "main_flat.dtd", "main.dtd"), XMLConstants.EDITOR_ID_DTD);
        String text = text(fPage.getActiveEditor());
        for (String reads : new String[] { "<!ELEMENT a (b|c)*>", "<!ELEMENT b (#PCDATA)>",
                "<!ELEMENT c EMPTY>", "id ID #IMPLIED" })
            assertTrue(reads + ":\n" + text, text.contains(reads));
        // No parameter entity reference may remain after flattening.
        assertFalse(text, text.contains("%inline;") || text.contains("%common;"));
    }

    /** Flatten RELAX NG of a grammar that does not parse opens nothing. */
    @Test
    public void flattenRNGOfGrammarThatDoesNotParseOpensNothing() throws Exception {
        BaseEditor editor = open("bad.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
            + "<start><element></start></grammar>\n");
        // Only bad.rng shows a reminder; nothing else opens.
        fProEditors++;
        IEditorActionDelegate flatten = delegate(editor, "FlattenRng");
        Action action = new Action() {
        };
        flatten.setActiveEditor(action, editor);
        flatten.run(action);
        // Only the source editor is open.
        assertEquals(1, fPage.getEditorReferences().length);
    }

    /** Flatten RELAX NG brings the included grammar's definitions into one grammar. */
    @Test
    public void flattenRNGResolvesIncludes() throws Exception {
        createFile(fProject, "common.rng", COMMON);
        BaseEditor editor = open("main.rng", MAIN);
        // The two reminders are for main.rng and main_flat.rng.
        fProEditors += 2;
        IEditorActionDelegate flatten = delegate(editor, "FlattenRng");
        Action action = new Action() {
        };
        flatten.setActiveEditor(action, editor);
        assertTrue(action.isEnabled());
        flatten.run(action);
        IEditorPart result = fPage.getActiveEditor();
        assertEquals(XMLConstants.EDITOR_ID_RNG, result.getEditorSite().getId());
        assertEquals("main_flat.rng", result.getEditorInput().getName());
        String text = text(result);
        assertTrue(text, text.contains("<element name=\"doc\"") && text.contains("<element name=\"item\""));
        assertFalse(text, text.contains("include"));
    }

    /** Flatten RELAX NG of a grammar using an entity of its internal subset, the DOCTYPE after a long header. */
    @Test
    public void flattenRNGReadsTheInternalSubsetAfterAHeader() throws Exception {
        // Thirty " header" words put the DOCTYPE 210 characters further into the file.
        BaseEditor editor = open("ent.rng", "<?xml version=\"1.0\"?>\n<!--" + " header".repeat(30) + " -->\n"
            + "<!DOCTYPE grammar [<!ENTITY n \"doc\">]>\n<grammar xmlns='http://relaxng.org/ns/structure/1.0'>"
            + "<start><element name='&n;'><text/></element></start></grammar>\n");
        // The two reminders are for ent.rng and ent_flat.rng.
        fProEditors += 2;
        IEditorActionDelegate flatten = delegate(editor, "FlattenRng");
        Action action = new Action() {
        };
        flatten.setActiveEditor(action, editor);
        flatten.run(action);
        IEditorPart result = fPage.getActiveEditor();
        assertEquals("ent_flat.rng", result.getEditorInput().getName());
        String text = text(result);
        assertTrue(text, text.contains("<element name=\"doc\""));
    }

    /** The delegate plugin.xml declares under the id for the editor's kind. */
    private static IEditorActionDelegate delegate(BaseEditor editor, String id) throws CoreException {
        String target = XMLConstants.kindToId(editor.getEditorKind());
        IEditorActionDelegate delegate = createActionDelegate(target, MENU + "." + id);
        if (delegate == null)
            fail(id + " is not declared for " + target);
        return delegate;
    }

    /** Gives the delegate its editor and runs what run() does once Config.pro() holds. */
    private static void convert(BaseEditor source, String id) throws Exception {
        XMLConvertToAction delegate = (XMLConvertToAction) delegate(source, id);
        delegate.setActiveEditor(new Action() {
        }, source);
        // convert() is private. Invoking it directly skips run()'s Config.pro() check, which fails
        // without a key. A failure inside it reaches the test wrapped in
        // InvocationTargetException.
        Method convert = XMLConvertToAction.class.getDeclaredMethod("convert");
        convert.setAccessible(true);
        convert.invoke(delegate);
    }

    /** Whether the book is valid for the grammar of the kind. */
    private static boolean valid(int kind, String grammar, String book) throws Exception {
        try {
            // Kind 1 validates against the DTD named by a DOCTYPE. Kinds 2 and 3 use Jing's XML or
            // compact syntax factory. Kind 4 is never passed.
            if (kind == 1)
                validateWithDtd("<!DOCTYPE book SYSTEM 'book.dtd'>" + book, grammar);
            else
                validate(jing("com.thaiopensource.relaxng.jaxp." + (kind == 2 ? "XMLSyntax" : "CompactSyntax")
                    + "SchemaFactory"), grammar, "book." + EXT[kind], book);
            return true;
        } catch (SAXException e) {
            return false;
        }
    }

    private BaseEditor open(String name, String text) throws CoreException {
        return (BaseEditor) IDE.openEditor(fPage, createFile(fProject, name, text));
    }

    private static String text(IEditorPart editor) {
        // The text comes from the document provider, so a result that was never saved is read as
        // shown.
        ITextEditor text = (ITextEditor) editor;
        return text.getDocumentProvider().getDocument(text.getEditorInput()).get();
    }

    /** The number of dialogs answered whose title and first words start so. */
    private int count(String start) {
        int n = 0;
        for (String d : fDialogs)
            if (d.startsWith(start))
                n++;
        return n;
    }

    /**
     * Non-empty labels are taken depth first, each followed by a space. count() can therefore
     * match a title plus the start of the message.
     */
    private static String labels(Composite composite) {
        StringBuilder b = new StringBuilder();
        for (Control c : composite.getChildren()) {
            if (c instanceof Label && ((Label) c).getText().length() > 0)
                b.append(((Label) c).getText()).append(' ');
            else if (c instanceof Composite)
                b.append(labels((Composite) c));
        }
        return b.toString();
    }
}
