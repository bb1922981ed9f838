package com.ralnonor.xmleditor.actions;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.awaitDependencyScanner;
import static com.ralnonor.xmleditor.HostTests.createActionDelegate;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.pollEventLoopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The commands of the XML menu that edit or select (Format, Select Tag, Next, Previous, Shift
 * Right, Shift Left) run as the IDE runs them, through the delegates plugin.xml declares for the
 * XML editor, and the toolbar toggle "Show Source of Selected Element Only".
 */
public class FormatHostTest {

    private static final String XML_EDITOR = "com.ralnonor.xmleditor.XMLEditor";
    private static final String MENU = "com.ralnonor.xmleditor.topLevelMenu.";

    private IProject fProject;
    private IWorkbenchPage fPage;
    private IPreferenceStore fStore = XMLPlugin.getDefault().getPreferenceStore();
    /**
     * Each format or open call creates a new file, f0.xml, f1.xml and so on, so names never clash
     * within a test.
     */
    private int fFiles;

    @Before
    public void setUp() throws CoreException {
        fProject = createProject("FormatHostTest");
        fPage = activePage();
    }

    @After
    public void tearDown() throws CoreException {
        fPage.closeAllEditors(false);
        awaitDependencyScanner();
        // These are the preferences the tests here change. The store is plug-in wide, so they are
        // reset after every test.
        fStore.setToDefault(XMLConstants.ID_VALIDATE_DELAY);
        fStore.setToDefault("com.ralnonor.xmleditor.spaces");
        fStore.setToDefault("com.ralnonor.xmleditor.tabwidth");
        fStore.setToDefault("com.ralnonor.xmleditor.wrapmax");
        fProject.delete(true, true, null);
    }

    /** Format at the caret: the element there, one tab a level, its own indent kept. */
    @Test
    public void formatWithoutGrammar() throws CoreException {
        String text = "<a>\n<b>\n<c x='1'>t</c>\n</b>\n</a>\n";
        // With the caret at 0, the root is formatted and its children are indented one tab per
        // level.
        assertEquals("<a>\n\t<b>\n\t\t<c x='1'>t</c>\n\t</b>\n</a>\n", format(text, 0, 0));
        String inner = "<a>\n<b>\n<c/>\n</b>\n</a>\n";
        // The caret on <b> formats b's contents only. <b> itself keeps its own indent, here none.
        assertEquals("<a>\n<b>\n\t<c/>\n</b>\n</a>\n", format(inner, inner.indexOf("<b>"), 0));
        // the document's own line delimiter is kept
        assertEquals("<a>\r\n\t<b>\r\n\t\t<c x='1'>t</c>\r\n\t</b>\r\n</a>\r\n", format(text.replace("\n", "\r\n"), 0, 0));
        // the root's start tag after the declaration on its line: the root's contents are formatted
        String decl = "<?xml version='1.0'?><a>\n<b/>\n</a>";
        // The root moves to its own line after the declaration.
        assertEquals("<?xml version='1.0'?>\n<a>\n\t<b/>\n</a>", format(decl, decl.indexOf("<a>") + 1, 0));
    }

    /** The format preferences: spaces for tabs, the tab width, the wrap margin for long text (0: none). */
    @Test
    public void formatFollowsPreferences() throws CoreException {
        fStore.setValue("com.ralnonor.xmleditor.spaces", true);
        fStore.setValue("com.ralnonor.xmleditor.tabwidth", 2);
        // With a wrap margin of 30, "  <p>one two three four five" is 28 characters; adding " six"
        // would make 32. Continuation lines take two levels, four spaces.
        fStore.setValue("com.ralnonor.xmleditor.wrapmax", 30);
        String text = "<a>\n<p>one two three four five six seven eight nine ten eleven twelve</p>\n<b/>\n</a>\n";
        assertEquals("<a>\n  <p>one two three four five\n    six seven eight nine ten\n"
            + "    eleven twelve</p>\n  <b/>\n</a>\n", format(text, 0, 0));
        fStore.setValue("com.ralnonor.xmleditor.wrapmax", 0);
        // With a margin of 0 the long line stays whole and only the indents change.
        assertEquals(text.replace("\n<p>", "\n  <p>").replace("\n<b/>", "\n  <b/>"), format(text, 0, 0));
    }

    /** Whole lines of one element selected: that element is formatted, its siblings are left alone. */
    @Test
    public void formatSelectedLines() throws CoreException {
        String text = "<a>\n<w/>\n<x>\n<z/>\n</x>\n<y/>\n</a>\n";
        int x = text.indexOf("<x>");
        // The selection runs from <x> to the start of <y/>, so it covers x's lines exactly.
        assertEquals(text.replace("<z/>", "\t<z/>"), format(text, x, text.indexOf("<y/>") - x));
    }

    /** The whole document with its internal DTD: the declarations stay as they are. */
    @Test
    public void formatWithGrammar() throws CoreException {
        String prolog = "<?xml version='1.0'?>\n<!DOCTYPE a [\n<!ELEMENT a (b)*>\n"
            + "<!ELEMENT b (#PCDATA)>\n]>\n";
        String formatted = format(prolog + "<a>\n<b>x</b>\n<b>y</b>\n</a>\n", 0, 0);
        // The formatter drops the space before the internal subset. Trailing white space is
        // stripped before the comparison.
        assertEquals(prolog.replace("a [", "a[") + "<a>\n\t<b>x</b>\n\t<b>y</b>\n</a>",
            formatted.replaceAll("\\s+$", ""));
    }

    /** xhtml.fmt: inline elements stay on their line, pre keeps its contents as they are. */
    @Test
    public void formatWithXhtmlRules() throws CoreException {
        String text = "<html xmlns='http://www.w3.org/1999/xhtml'>\n<body>\n"
            + "<div><span>a</span><em>b</em></div>\n<pre><b>x</b>\n  <i>y</i></pre>\n</body>\n</html>\n";
        // div's end tag moves to its own line, while pre's contents, including the two spaces,
        // stay as written.
        assertEquals("<html xmlns='http://www.w3.org/1999/xhtml'>\n\t<body>\n"
            + "\t\t<div><span>a</span><em>b</em>\n\t\t</div>\n"
            + "\t\t<pre><b>x</b>\n  <i>y</i></pre>\n\t</body>\n</html>\n", format(text, 0, 0));
        // the rules of the elements after a pre are as before it
        String after = "<r xmlns:h='http://www.w3.org/1999/xhtml'>\n<h:pre>x</h:pre>\n<h:br/>\n</r>\n";
        // The same document with p in place of pre must format alike once renamed back, so the
        // pre's rules do not leak to h:br.
        assertEquals(format(after.replace("pre>", "p>"), 0, 0).replace("p>", "pre>"), format(after, 0, 0));
    }

    /**
     * A document that is not well-formed opens, its error is reported, and Format leaves it alone
     * at an end tag that closes nothing; over a selection wider than the elements it can bound,
     * it changes whitespace only.
     */
    @Test
    public void formatNotWellFormed() throws CoreException {
        // A 50 ms delay makes the check marker appear within the wait below.
        fStore.setValue(XMLConstants.ID_VALIDATE_DELAY, 50);
        String stray = "<a>\n  <b/>\n</a>\n</x>\n";
        BaseEditor editor = open(stray);
        IFile file = (IFile) editor.getEditorInput().getAdapter(IFile.class);
        pollEventLoopUntil(() -> checkMarkers(file).length > 0, 10000);
        assertEquals(4, checkMarkers(file)[0].getAttribute(IMarker.LINE_NUMBER, -1));
        run("tempformat", editor, stray.indexOf("</x>"), 0);
        assertEquals(stray, editor.getDocument().get());

        String unclosed = "<a>\n<b>\n<c/>\n</a>\n";
        String formatted = format(unclosed, 0, unclosed.length());
        // The text is compared with all white space removed, so only white space may differ.
        assertEquals(unclosed.replaceAll("\\s", ""), formatted.replaceAll("\\s", ""));
    }

    /** Select Tag widens the selection: text, element, the parent's contents, the parent. */
    @Test
    public void selectTag() throws CoreException {
        String text = "<a>\n  <b x='1' y=\"2\">text</b>\n  <c/>\n</a>\n";
        BaseEditor editor = open(text);
        assertEquals("text", select("SelectTag", editor, text.indexOf("ext"), 0));
        // A selected start tag widens to the whole element.
        assertEquals("<b x='1' y=\"2\">text</b>", select("SelectTag", editor, text.indexOf("<b"), "<b x='1' y=\"2\">".length()));
        String contents = "\n  <b x='1' y=\"2\">text</b>\n  <c/>\n";
        // Selecting all of <c/> widens to the parent's contents, from after <a> to before </a>.
        assertEquals(contents, select("SelectTag", editor, text.indexOf("<c/>"), 4));
        assertEquals(text.trim(), select("SelectTag", editor, text.indexOf(contents), contents.length()));
    }

    /** Select Tag pressed again on an element's text selects the element. */
    @Test
    public void selectTagTextThenElement() throws CoreException {
        String text = "<a>\n<p a=\"1\" b=\"22\">two</p>\n</a>\n";
        BaseEditor editor = open(text);
        int two = text.indexOf("two");
        assertEquals("two", select("SelectTag", editor, two + 2, 0));
        assertEquals("<p a=\"1\" b=\"22\">two</p>", select("SelectTag", editor, two, 3));
    }

    /**
     * Next goes to the next stop: an attribute value (selected), the end of the tag, the start of
     * the next tag past text. Previous goes back to the stop before the caret, so that Next then
     * Previous come back.
     */
    @Test
    public void nextAndPrevious() throws CoreException {
        String text = "<a>\n  <b x='1' y=\"22\">text</b>\n  <c/>\n</a>\n";
        int b = text.indexOf("<b");
        int value = text.indexOf("22");
        // Each row holds the caret offset, then the expected selection's offset and length. value
        // + 3 is the tag's '>' after the closing quote.
        int[][] stops = { // caret, then the selection it leads to
            { b, text.indexOf("1"), 1 },
            { text.indexOf("1"), value, 2 },
            { value + 2, value + 3, 0 },
            { text.indexOf("text"), text.indexOf("</b>"), 0 },
            { text.indexOf("</b>") + 4, text.indexOf("<c/>"), 0 } };
        // Each row reverses a stop of the forward walk, down to the start of <b.
        int[][] back = {
            { text.indexOf("<c/>"), text.indexOf("</b>") + 4, 0 },
            { text.indexOf("</b>"), text.indexOf("text"), 0 },
            { text.indexOf("text"), value + 3, 0 },
            { value + 3, value, 2 },
            { value, text.indexOf("1"), 1 },
            { text.indexOf("1"), b, 0 } };
        BaseEditor editor = open(text);
        // Every next stop runs first in order, then every previous stop, on the same editor.
        for (String id : new String[] { "next", "previous" }) {
            for (int[] stop : id.equals("next") ? stops : back) {
                run(id, editor, stop[0], 0);
                Point selection = editor.getViewer().getSelectedRange();
                assertEquals(id + " from " + stop[0], new Point(stop[1], stop[2]), selection);
            }
        }
    }

    /** Shift Right indents the selected lines a level; Shift Left takes back what every line has. */
    @Test
    public void shiftLeftAndRight() throws CoreException {
        String text = "<a>\n<b/>\n  <c/>\n</a>\n";
        int from = text.indexOf("<b/>");
        int length = text.indexOf("</a>") - from;
        BaseEditor editor = open(text);
        IDocument doc = editor.getDocument();
        // <b/> has no indent, so no line has anything to take back. The text stays and the lines
        // stay selected.
        assertEquals("<b/>\n  <c/>\n", select("shiftleft", editor, from, length));
        assertEquals(text, doc.get());
        assertEquals("\t<b/>\n\t  <c/>\n", select("shiftright", editor, from, length));
        assertEquals("<a>\n\t<b/>\n\t  <c/>\n</a>\n", doc.get());
        // After Shift Right added a tab to each of two lines, length + 2 covers the same lines.
        assertEquals("<b/>\n  <c/>\n", select("shiftleft", editor, from, length + 2));
        assertEquals(text, doc.get());
    }

    /** The toolbar toggle shows only the element the outline selects, then the whole text again. */
    @Test
    public void toggleHighlightedRangeOnly() throws CoreException {
        String text = "<a>\n<b>x</b>\n<c/>\n</a>\n";
        XMLEditor editor = (XMLEditor) open(text);
        XMLPresentationAction toggle = null;
        // The toggle is found by its class among the toolbar's items; the last match wins.
        for (IContributionItem item : editor.getEditorSite().getActionBars().getToolBarManager().getItems()) {
            if (item instanceof ActionContributionItem
                    && ((ActionContributionItem) item).getAction() instanceof XMLPresentationAction)
                toggle = (XMLPresentationAction) ((ActionContributionItem) item).getAction();
        }
        assertNotNull("the toggle is in the editor's toolbar", toggle);
        assertFalse(toggle.isChecked());
        toggle.run();
        assertTrue(toggle.isChecked());
        assertTrue(editor.showsHighlightRangeOnly());
        // as the Outline does for the element selected in it
        editor.setOutlineSelection(editor.getXMLTree().findExactNode(text.indexOf("<b>")), true);
        assertEquals("<b>x</b>", editor.getViewer().getTextWidget().getText().trim());
        toggle.run();
        assertFalse(toggle.isChecked());
        assertEquals(text, editor.getViewer().getTextWidget().getText());
    }

    /** Opens the text in an XML editor, runs Format with the selection, answers the document. */
    private String format(String text, int offset, int length) throws CoreException {
        BaseEditor editor = open(text);
        run("tempformat", editor, offset, length);
        return editor.getDocument().get();
    }

    /** Runs the command with the selection and answers the text it selected. */
    private static String select(String id, BaseEditor editor, int offset, int length) throws CoreException {
        run(id, editor, offset, length);
        Point selection = editor.getViewer().getSelectedRange();
        // The selected range's x is the offset and its y is the length.
        return editor.getDocument().get().substring(selection.x, selection.x + selection.y);
    }

    /**
     * Runs the action plugin.xml declares for the XML editor as the IDE does: the delegate gets
     * the editor, then the selection set on the editor.
     */
    private static void run(String id, BaseEditor editor, int offset, int length) throws CoreException {
        // Unlike the run in EditorCommandsHostTest, the delegate gets the editor before the
        // selection is set and is run without checking whether it was left enabled.
        IEditorActionDelegate delegate = createActionDelegate(XML_EDITOR, MENU + id);
        if (delegate == null) {
            fail(MENU + id + " is not declared for " + XML_EDITOR);
            return;
        }
        Action action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        editor.selectAndReveal(offset, length);
        delegate.selectionChanged(action, editor.getSelectionProvider().getSelection());
        delegate.run(action);
    }

    private BaseEditor open(String text) throws CoreException {
        IFile file = createFile(fProject, "f" + (fFiles++) + ".xml", text);
        return (BaseEditor) IDE.openEditor(fPage, file);
    }

    private static IMarker[] checkMarkers(IFile file) {
        try {
            // false means marker subtypes are not included; DEPTH_ZERO means only the file itself.
            return file.findMarkers("com.ralnonor.xmleditor.xmlcheck", false, IResource.DEPTH_ZERO);
        } catch (CoreException e) {
            // This is called inside the lambda given to pollEventLoopUntil, which cannot throw the
            // checked CoreException.
            throw new AssertionError(e);
        }
    }
}
