package com.ralnonor.xmleditor.actions;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.awaitDependencyScanner;
import static com.ralnonor.xmleditor.HostTests.createActionDelegate;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.pollEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.startClosingDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.DTDEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.XSDEditor;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The XML editor's commands as the IDE runs them: Open URI, Comment, Uncomment, Join and Split
 * through the delegates plugin.xml declares for the XML and DTD editors (Open URI also through its
 * key binding's command), Open DTD/Open Schema through the editor's context menu, Open Definition
 * and Add schema location through the editor's own actions below their PRO check, and the schema
 * dependencies file of DependencyManager.
 */
public class EditorCommandsHostTest {

    private static final String XML_EDITOR = "com.ralnonor.xmleditor.XMLEditor";
    private static final String DTD_EDITOR = "com.ralnonor.xmleditor.XMLEditor.dtd";
    private static final String MENU = "com.ralnonor.xmleditor.topLevelMenu.";

    private static final String DTD = "<!ELEMENT a (b)*>\n<!ELEMENT b EMPTY>\n";
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
        + "<xs:element name='a'/>\n</xs:schema>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;
    /**
     * The store is the plug-in's own and outlives this test, so every value set here is put back
     * to its default in tearDown.
     */
    private IPreferenceStore fStore = XMLPlugin.getDefault().getPreferenceStore();

    @Before
    public void setUp() throws CoreException {
        fProject = createProject("EditorCommandsHostTest");
        fPage = activePage();
        // Validation while typing is turned off for every test here; tearDown restores the
        // default.
        fStore.setValue("com.ralnonor.xmleditor.validateonchange", false);
        createFile(fProject, "a.dtd", DTD);
        createFile(fProject, "a.xsd", XSD);
    }

    @After
    public void tearDown() throws CoreException {
        // Editors close without saving. The dependency scanner is then awaited before the project
        // is deleted, so its pending work ends before the files it reads go away.
        fPage.closeAllEditors(false);
        awaitDependencyScanner();
        fStore.setToDefault("com.ralnonor.xmleditor.validateonchange");
        fProject.delete(true, true, null);
    }

    /**
     * Open URI opens the attribute value's or the doctype's URI in the editor of its kind, from the
     * XML menu and from its key binding's command; the context menu offers it on a URI only; on
     * text that is no URI nothing opens.
     */
    @Test
    public void openUri() throws Exception {
        createFile(fProject, "b.xml", "<b/>\n");
        String text = "<?xml version='1.0'?>\n<!DOCTYPE a SYSTEM 'a.dtd'>\n"
            + "<a href='b.xml' note='hello'>text</a>\n";
        BaseEditor editor = open("m.xml", text);
        // The path is the menu's id, a slash, then the item's id, which itself begins with the
        // menu id.
        assertNotNull(editor.getEditorSite().getActionBars().getMenuManager()
            .findUsingPath("com.ralnonor.xmleditor.topLevelMenu/" + MENU + "openuri"));

        // The offset plus one puts the caret inside the attribute value, not on its quote.
        assertTrue(run(XML_EDITOR, "openuri", editor, text.indexOf("b.xml") + 1, 0));
        assertEquals("b.xml", fPage.getActiveEditor().getEditorInput().getName());

        // Opening b.xml made it the active editor, so the XML editor is activated again before its
        // selection is set.
        fPage.activate(editor);
        editor.selectAndReveal(text.indexOf("a.dtd") + 1, 0);
        // This is the command the key binding runs, executed through the handler service rather
        // than through the delegate.
        editor.getSite().getService(IHandlerService.class).executeCommand("com.ralnonor.xmleditor.open.uri", null);
        assertTrue(fPage.getActiveEditor() instanceof DTDEditor);
        assertEquals("a.dtd", fPage.getActiveEditor().getEditorInput().getName());

        fPage.activate(editor);
        editor.selectAndReveal(text.indexOf("b.xml") + 1, 0);
        assertNotNull(contextAction(editor, "Open URI"));
        editor.selectAndReveal(text.indexOf("text") + 1, 0);
        // On element text the context menu leaves Open URI out.
        assertNull(contextAction(editor, "Open URI"));
        // The results of these two runs are not checked. The only claim is that nothing else
        // became active.
        run(XML_EDITOR, "openuri", editor, text.indexOf("text") + 1, 0);
        run(XML_EDITOR, "openuri", editor, text.indexOf("hello") + 1, 0);
        assertSame(editor, fPage.getActiveEditor());
    }

    /** The context menu's Open DTD and Open Schema open the document's grammar; without one there is none. */
    @Test
    public void openSchema() throws CoreException {
        BaseEditor editor = open("d.xml", "<?xml version='1.0'?>\n<!DOCTYPE a SYSTEM 'a.dtd'>\n<a/>\n");
        contextAction(editor, "Open DTD").run();
        assertTrue(fPage.getActiveEditor() instanceof DTDEditor);
        assertEquals("a.dtd", fPage.getActiveEditor().getEditorInput().getName());

        String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:";
        // noNamespaceSchemaLocation names the schema alone.
        assertEquals("a.xsd", openSchema(open("s.xml", "<a" + xsi + "noNamespaceSchemaLocation='a.xsd'/>\n")));
        createFile(fProject, "s.xsd", XSD);
        // schemaLocation pairs the namespace with the location, so s.xsd is created first.
        assertEquals("s.xsd", openSchema(open("t.xml", "<t:a xmlns:t='urn:t'" + xsi + "schemaLocation='urn:t s.xsd'/>\n")));

        editor = open("p.xml", "<a/>\n");
        // A document with no doctype and no schema location gets neither item in the context menu.
        assertNull(contextAction(editor, "Open Schema"));
        assertNull(contextAction(editor, "Open DTD"));
    }

    /**
     * Open Definition (the editor's own action, which the context menu and Alt+D offer in PRO)
     * selects the declaration in the DTD, or in the DTD that includes this module (found through
     * DependencyManager); where there is none the selection stays.
     */
    @Test
    public void openDefinition() throws CoreException {
        BaseEditor dtd = open("a.dtd");
        // The caret on the reference in a's content model selects the name in b's declaration.
        assertEquals("b", definition(dtd, DTD.indexOf("b)"), dtd));
        assertEquals(DTD.indexOf("b EMPTY"), selection(dtd).getOffset());

        // inc.dtd pulls in m.mod through the parameter entity reference.
        String inc = "<!ENTITY % m SYSTEM 'm.mod'>\n%m;\n" + DTD;
        String mod = "<!ELEMENT c (b, x)>\n";
        createFile(fProject, "m.mod", mod);
        BaseEditor incEditor = open("inc.dtd", inc);
        // Open Definition in the module finds inc.dtd only through DependencyManager. The test
        // waits up to 10000 ms for the scanner to record inc.dtd as a parent of m.mod.
        pollEventLoopUntil(() -> Arrays.asList(DependencyManager.getSingletonManager()
            .getIncludingParents(url("m.mod"))).contains(url("inc.dtd")), 10000);
        BaseEditor modEditor = open("m.mod");
        assertEquals("b", definition(modEditor, mod.indexOf("b,"), incEditor));
        assertEquals(inc.indexOf("b EMPTY"), selection(incEditor).getOffset());
        // x is declared nowhere
        assertEquals("", definition(modEditor, mod.indexOf("x"), modEditor));
        assertEquals(mod.indexOf("x"), selection(modEditor).getOffset());
    }

    /**
     * Comment wraps the selected nodes, hiding nested comment ends, or inserts an empty comment;
     * Uncomment restores the text; both are disabled where they can't apply.
     */
    @Test
    public void commentAndUncomment() throws CoreException {
        String text = "<a>\n<b/><!--x-->\n<c/>\n</a>\n";
        BaseEditor editor = open("c.xml", text);
        int b = text.indexOf("<b/>");
        // The nested comment's dashes get a '#' between them, so its "-->" cannot end the new
        // comment early.
        assertTrue(run(XML_EDITOR, "comment", editor, b, "<b/><!--x-->".length()));
        String commented = "<a>\n<!--<b/><!-#-x-#->-->\n<c/>\n</a>\n";
        assertEquals(commented, editor.getDocument().get());
        // b + 6 falls inside the new comment's "<!--<b/>" part.
        assertTrue(run(XML_EDITOR, "uncomment", editor, b + 6, 0));
        assertEquals(text, editor.getDocument().get());

        int c = text.indexOf("<c/>");
        // c - 1 is the caret just before the newline in front of <c/>, outside any node, where an
        // empty comment is inserted.
        assertTrue(run(XML_EDITOR, "comment", editor, c - 1, 0));
        assertEquals(text.replace("\n<c/>", "<!---->\n<c/>"), editor.getDocument().get());
        // The text is restored directly, so the next checks start from the original text.
        editor.getDocument().set(text);

        // a selection that cuts a tag, a caret outside any comment
        assertFalse(run(XML_EDITOR, "comment", editor, b + 1, 6));
        assertFalse(run(XML_EDITOR, "uncomment", editor, c + 1, 0));
        assertEquals(text, editor.getDocument().get());

        BaseEditor dtd = open("a.dtd");
        // The selection runs from 0 to the start of the second declaration, so it covers the first
        // declaration and its newline.
        assertTrue(run(DTD_EDITOR, "comment", dtd, 0, DTD.indexOf("<!ELEMENT b")));
        assertEquals("<!--<!ELEMENT a (b)*>\n--><!ELEMENT b EMPTY>\n", dtd.getDocument().get());
    }

    /**
     * Split cuts the element, comment or CDATA section at the caret in two; Join puts two
     * adjacent ones of the same kind and name back together; neither applies elsewhere.
     */
    @Test
    public void joinAndSplit() throws CoreException {
        String text = "<a>\n\t<p>one two</p>\n\t<!--ab-->\n</a>\n";
        BaseEditor editor = open("j.xml", text);
        assertTrue(run(XML_EDITOR, "split", editor, text.indexOf("two"), 0));
        String split = editor.getDocument().get();
        // The first part keeps "one ". The new start tag follows on its own line at the same tab
        // indent.
        assertEquals(text.replace("one two", "one </p>\n\t<p>two"), split);
        // The offset plus one is inside the second p's start tag.
        assertTrue(run(XML_EDITOR, "join", editor, split.indexOf("<p>two") + 1, 0));
        assertEquals(text, editor.getDocument().get());

        assertTrue(run(XML_EDITOR, "split", editor, text.indexOf("b-->"), 0));
        String comments = text.replace("<!--ab-->", "<!--a--><!--b-->");
        assertEquals(comments, editor.getDocument().get());
        // The offset plus two is inside the second comment's "<!--".
        assertTrue(run(XML_EDITOR, "join", editor, comments.indexOf("<!--b") + 2, 0));
        assertEquals(text, editor.getDocument().get());

        // p and the comment are not of a kind; a selection is no place to split at
        assertFalse(run(XML_EDITOR, "join", editor, text.indexOf("<!--") + 2, 0));
        assertFalse(run(XML_EDITOR, "split", editor, text.indexOf("one"), 3));
        assertEquals(text, editor.getDocument().get());
    }

    /**
     * Add schema location (the delegate over the editor's own action, below its PRO check in the
     * context menu) adds xsi:noNamespaceSchemaLocation, or xsi:schemaLocation for the root's
     * namespace, to the root and selects "schema.xsd" to be typed over; where the root has one it
     * is disabled and leaves the text alone.
     */
    @Test
    public void addSchemaLocation() throws CoreException {
        String xsi = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        assertEquals("<a " + xsi + " xsi:noNamespaceSchemaLocation=\"schema.xsd\"> <b/> </a>",
            addSchemaLocation("n.xml", "<a>\n<b/>\n</a>\n", true));
        assertEquals("<t:a xmlns:t='urn:t' " + xsi + " xsi:schemaLocation=\"urn:t schema.xsd\"/>",
            addSchemaLocation("t.xml", "<t:a xmlns:t='urn:t'/>\n", true));
        String has = "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + " xsi:noNamespaceSchemaLocation='a.xsd'/>\n";
        // Disabled, the delegate is still run, so this shows it changes nothing. has has no runs
        // of white space, so trimming alone normalizes it.
        assertEquals(has.trim(), addSchemaLocation("h.xml", has, false));
        // xsi is bound to another namespace: the next free prefix is declared
        assertEquals("<a xmlns:xsi='urn:other' xmlns:xsi1=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi1:noNamespaceSchemaLocation=\"schema.xsd\"/>", addSchemaLocation("o.xml", "<a xmlns:xsi='urn:other'/>\n", true));
    }

    /**
     * DependencyManager records the DTD of an edited document with an internal subset, under the
     * DTD's absolute url, as Open Definition in the DTD asks for it; writeDependencies (which
     * XMLPlugin.stop calls) saves it to schema_dependencies.xml in the plug-in's state location
     * and readDependencies (start) reads it back; an unknown element in the file is skipped.
     */
    @Test
    public void schemaDependenciesFile() throws Exception {
        String text = "<?xml version='1.0'?>\n<!DOCTYPE a SYSTEM 'dep.dtd' [\n<!ENTITY e 'x'>\n]>\n<a/>\n";
        BaseEditor editor = open("dep.xml", text);
        // The doctype with an internal subset is recorded from the edited document, so an edit is
        // made to the open document.
        editor.getDocument().replace(text.length(), 0, "\n");
        DependencyManager manager = DependencyManager.getSingletonManager();
        String dep = url("dep.xml");
        String dtd = url("dep.dtd");
        // The scanner runs apart from this thread; it gets up to 10000 ms.
        pollEventLoopUntil(() -> manager.getIncludingParents(dtd).length > 0, 10000);
        assertEquals(Arrays.asList(dep), Arrays.asList(manager.getIncludingParents(dtd)));

        manager.writeDependencies();
        File saved = XMLPlugin.getDefault().getStateLocation().append("schema_dependencies.xml").toFile();
        String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The parent element may carry more attributes, but its first child must be the DTD's url.
        assertTrue(xml, Pattern.compile("<parent url=\"" + Pattern.quote(dep) + "\"[^>]*>\\s*<child url=\""
            + Pattern.quote(dtd) + "\"/>").matcher(xml).find());

        // The unknown kid element is skipped. After this read, dep has only c.dtd as child, not
        // dep.dtd.
        manager.readDependencies(new StringReader("<dependencies><parents><parent url='" + dep
            + "'><kid url='k.dtd'/><child url='c.dtd'/></parent></parents></dependencies>"));
        assertEquals(Arrays.asList("c.dtd"), Arrays.asList(manager.getIncludedChildren(dep)));
        // With no reader, the file written above is read back. This puts the recorded dependency
        // back.
        manager.readDependencies();
        assertEquals(Arrays.asList(dep), Arrays.asList(manager.getIncludingParents(dtd)));
    }

    /** A doctype without an internal subset (a file added to the workspace) names its DTD too. */
    @Test
    public void schemaDependencyOfADoctypeWithoutInternalSubset() throws CoreException {
        // The file is only created, never opened, so the dependency comes from the workspace scan.
        createFile(fProject, "plain.xml", "<!DOCTYPE a SYSTEM 'plain.dtd'>\n<a/>\n");
        DependencyManager manager = DependencyManager.getSingletonManager();
        pollEventLoopUntil(() -> manager.getIncludingParents(url("plain.dtd")).length > 0, 10000);
        assertEquals(Arrays.asList(url("plain.xml")), Arrays.asList(manager.getIncludingParents(url("plain.dtd"))));
    }

    /** Runs Add schema location on a new document; answers its text with its white space made single spaces. */
    private String addSchemaLocation(String name, String text, boolean enabled) throws CoreException {
        BaseEditor editor = open(name, text);
        // A fresh Action starts enabled, so its state afterwards is only what the delegate set.
        Action action = new Action() {
        };
        XMLAddSchemaLocation delegate = new XMLAddSchemaLocation();
        delegate.setActiveEditor(action, editor);
        delegate.selectionChanged(action, editor.getSelectionProvider().getSelection());
        assertEquals(enabled, action.isEnabled());
        // This runs even when disabled, so the disabled case can show that the text is left alone.
        delegate.run(action);
        if (enabled)
            assertEquals("schema.xsd", selection(editor).getText());
        // White space is collapsed so the checks do not depend on the line breaks the insertion
        // keeps or adds.
        return editor.getDocument().get().replaceAll("\\s+", " ").trim();
    }

    /**
     * Runs the editor's Open Definition action with the caret at the offset; answers the text
     * selected in the expected editor, which must then be the active one.
     */
    private String definition(BaseEditor editor, int offset, BaseEditor expected) {
        // The editor is activated first, so the active-editor check below shows what the action
        // opened.
        fPage.activate(editor);
        editor.selectAndReveal(offset, 0);
        editor.getGotoDefinitionAction().run();
        assertSame(expected, fPage.getActiveEditor());
        return selection(expected).getText();
    }

    private static ITextSelection selection(BaseEditor editor) {
        return (ITextSelection) editor.getSelectionProvider().getSelection();
    }

    /**
     * Runs the action plugin.xml declares for the editor as the IDE does, with the editor's
     * selection at offset/length: the delegate is told the editor and the selection and runs only
     * when that left it enabled. Answers whether it was enabled.
     */
    private boolean run(String editorId, String id, BaseEditor editor, int offset, int length) throws CoreException {
        // The order matches the IDE: the editor is activated, its selection is set, a new delegate
        // is created, told the editor and then the selection, and run only if enabled.
        fPage.activate(editor);
        editor.selectAndReveal(offset, length);
        IEditorActionDelegate delegate = createActionDelegate(editorId, MENU + id);
        if (delegate == null) {
            fail(id + " is not declared for " + editorId);
            // fail throws. This return only satisfies the compiler.
            return false;
        }
        Action action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        delegate.selectionChanged(action, editor.getSelectionProvider().getSelection());
        if (action.isEnabled())
            delegate.run(action);
        return action.isEnabled();
    }

    /** The action labelled text in the editor's context menu as it is shown, or null. */
    private static IAction contextAction(BaseEditor editor, String text) {
        Menu menu = editor.getViewer().getTextWidget().getMenu();
        // Show lets the menu's listeners fill the menu as they do before it is displayed. Hide in
        // finally puts it back even after an early return.
        menu.notifyListeners(SWT.Show, new Event());
        try {
            for (MenuItem item : menu.getItems()) {
                if (item.getData() instanceof ActionContributionItem) {
                    IAction action = ((ActionContributionItem) item.getData()).getAction();
                    if (text.equals(action.getText()))
                        return action;
                }
            }
            return null;
        } finally {
            menu.notifyListeners(SWT.Hide, new Event());
        }
    }

    /**
     * Runs the context menu's Open Schema, closing the modal dialogs that open meanwhile (from a
     * timer, inside their own event loop). It must open the XML Schema editor, a PRO editor: for a
     * Lite user it shows the licence reminder and closes. Answers the name of the editor's input.
     */
    private String openSchema(BaseEditor editor) {
        // Open Schema opens a modal dialog from a timer, so the dialogs are closed from outside
        // its event loop. stop ends that in finally.
        Runnable stop = startClosingDialogs(new StringBuilder(), 0);
        try {
            contextAction(editor, "Open Schema").run();
            IEditorPart xsd = fPage.getActiveEditor();
            assertTrue(xsd instanceof XSDEditor);
            // For a Lite user the reminder closes the XSD editor, so the test waits up to 10000 ms
            // until the editor is gone. The input was taken before it closed.
            pollEventLoopUntil(() -> fPage.findEditor(xsd.getEditorInput()) == null, 10000);
            assertNull(fPage.findEditor(xsd.getEditorInput()));
            return xsd.getEditorInput().getName();
        } finally {
            stop.run();
        }
    }

    /** The url DependencyManager keys a workspace file by. */
    private String url(String name) {
        // The url comes from the file's OS path, which is the same key DependencyManager uses.
        return Misc.absPathToUrl(fProject.getFile(name).getLocation().toOSString());
    }

    private BaseEditor open(String name, String text) throws CoreException {
        createFile(fProject, name, text);
        return open(name);
    }

    private BaseEditor open(String name) throws CoreException {
        IEditorPart part = IDE.openEditor(fPage, fProject.getFile(name));
        // The cast fails if the workbench opens the file in an editor that is no BaseEditor.
        return (BaseEditor) part;
    }
}
