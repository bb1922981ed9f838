/*
 * Opens sample files from the workspace project "XMLEditorHostTest" in the IDE's default editor
 * and checks what the XML editor does with them: partitions, colours, outline, content assist,
 * auto-indent, double click, hover, grammar reading, end-tag insertion, line flowing, word moves
 * and Save As. Each test calls open(), which writes the file and opens it, and closeEditors() then
 * discards every editor so the next test starts with none. Work the editor does after opening,
 * such as colouring, outline, grammar reading and formatting, is waited for with
 * runEventLoopUntil, bounded at 10000. Preferences a test changes are restored in finally blocks,
 * since the store is shared by all tests.
 */
package com.ralnonor.xmleditor;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.descendants;
import static com.ralnonor.xmleditor.HostTests.pressKey;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.sourceViewerConfiguration;
import static com.ralnonor.xmleditor.HostTests.writeProjectFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Test;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.xmleditor.resources.XMLConstants;

/** The XML editor as the IDE opens it for a .xml file, driven through its own parts. */
public class XMLEditorHostTest {

    /**
     * Holds one each of a declaration, comment, start tag with attribute, text, end tag and
     * processing instruction, so every partition type can be probed; tests locate offsets with
     * indexOf on this text, so any edit here moves them.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n"
            + "<!-- a note -->\n"
            + "<root a=\"1\">\n"
            + "  <item>text</item>\n"
            + "  <?pi data?>\n"
            + "</root>\n";

    /** Creates (or replaces) a file in the project "XMLEditorHostTest" and opens it in its default editor. */
    static BaseEditor open(String name, String contents) throws Exception {
        // The file is replaced when it already exists, so tests may reuse names such as "b.xml";
        // the cast fails if the default editor for the name is not a BaseEditor.
        IFile file = writeProjectFile("XMLEditorHostTest", name, contents);
        return (BaseEditor) IDE.openEditor(activePage(), file);
    }

    /**
     * With preferOpenPartitions false the type is that of the partition holding the offset, so
     * callers probe a character or two inside a construct rather than at its boundary.
     */
    static String type(IDocument doc, int offset) throws Exception {
        return TextUtilities.getContentType(doc, XMLConstants.XML_PARTITIONER, offset, false);
    }

    @After
    public void closeEditors() {
        // false closes without saving, so documents edited by a test are discarded without a
        // prompt.
        activePage().closeAllEditors(false);
    }

    @Test
    public void xmlFileOpensInXMLEditorWithTypedPartitions() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        assertEquals(XMLEditor.class, editor.getClass());
        IDocument doc = editor.getDocument();
        // Offset 0 is the '<' of the declaration, which gets its own type, distinct from the
        // processing instruction checked last.
        assertEquals(XMLConstants.XML_XML, type(doc, 0));
        assertEquals(XMLConstants.XML_COMMENT, type(doc, XML.indexOf("<!--") + 2));
        assertEquals(XMLConstants.XML_STARTTAG, type(doc, XML.indexOf("<root") + 1));
        assertEquals(XMLConstants.XML_TEXT, type(doc, XML.indexOf("text") + 1));
        assertEquals(XMLConstants.XML_ENDTAG, type(doc, XML.indexOf("</item") + 1));
        assertEquals(XMLConstants.XML_PI, type(doc, XML.indexOf("<?pi") + 2));
    }

    @Test
    public void tagsAndCommentsTakeTheirPreferenceColours() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        StyledText text = editor.getViewer().getTextWidget();
        int comment = XML.indexOf("a note");
        // Styles are applied after the editor opens, so the test waits until the comment text
        // carries a range before reading any.
        assertTrue(runEventLoopUntil(() -> text.getStyleRangeAtOffset(comment) != null, 10000));
        StyleRange commentStyle = text.getStyleRangeAtOffset(comment);
        StyleRange tagStyle = text.getStyleRangeAtOffset(XML.indexOf("item"));
        XMLPlugin plugin = XMLPlugin.getDefault();
        assertEquals(plugin.getPreferenceColor(XMLConstants.ID_COMMENT).getRGB(), commentStyle.foreground.getRGB());
        // Only the comment colour is pinned to its preference; the tag colour just has to differ
        // from it.
        assertNotEquals(commentStyle.foreground.getRGB(), tagStyle.foreground.getRGB());
    }

    @Test
    public void outlineShowsTheTopItems() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        // Showing the outline view and reactivating the editor makes the outline page build its
        // tree; fTreeViewer stays null until then.
        activePage().showView(IPageLayout.ID_OUTLINE);
        activePage().activate(editor);
        BaseContentOutlinePage outline = (BaseContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
        assertTrue(runEventLoopUntil(() -> outline.fTreeViewer != null && outline.fTreeViewer.getTree().getItemCount() > 0, 10000));
        StringBuilder items = new StringBuilder();
        for (TreeItem item : outline.fTreeViewer.getTree().getItems())
            items.append(item.getText()).append('|');
        // Two items are expected, so the comment before the root element gets no top-level item.
        assertEquals("xml|root  1|", items.toString());
    }

    @Test
    public void endTagIsProposedAfterLessThanSlash() throws Exception {
        String xml = "<root>\n  <item>x</item>\n</";
        BaseEditor editor = open("b.xml", xml);
        ISourceViewer viewer = editor.getViewer();
        int offset = xml.length();
        // The offset is the document end, right after "</"; preferOpenPartitions true takes the
        // partition that ends there, whose processor gives end-tag proposals.
        String type = TextUtilities.getContentType(viewer.getDocument(), XMLConstants.XML_PARTITIONER, offset, true);
        IContentAssistProcessor processor = sourceViewerConfiguration(editor).getContentAssistant(viewer).getContentAssistProcessor(type);
        ICompletionProposal[] proposals = processor.computeCompletionProposals(viewer, offset);
        // "item" is already closed, so only the open "root" is offered.
        assertEquals(1, proposals.length);
        assertEquals("root", proposals[0].getDisplayString());
        ((ICompletionProposalExtension) proposals[0]).apply(viewer.getDocument(), (char) 0, offset);
        assertEquals(xml + "root>", viewer.getDocument().get());
    }

    @Test
    public void newlineAfterAStartTagIsIndented() throws Exception {
        String xml = "<root>\n  <item></item>\n</root>\n";
        BaseEditor editor = open("b.xml", xml);
        StyledText text = editor.getViewer().getTextWidget();
        text.setCaretOffset(xml.indexOf("</item>"));
        // The key goes through the widget, so the viewer's auto-indent handles it as typed input.
        // The start tag's line has two spaces; one level deeper is column 6, written as a tab (4)
        // plus two spaces.
        pressKey(text, '\r', SWT.CR, 0);
        // one level (the tab width, 4) deeper than the start tag's line; the end tag keeps its place
        assertEquals("<root>\n  <item>\n\t  \n  </item>\n</root>\n", editor.getDocument().get());
    }

    @Test
    public void newlineInTextWhoseElementsStartNoLineGetsNoIndentation() throws Exception {
        // no element around the text starts a line: the newline is left as typed
        String xml = "<?xml version=\"1.0\"?><a>text</a>\n";
        BaseEditor editor = open("b.xml", xml);
        ISourceViewer viewer = editor.getViewer();
        int offset = xml.indexOf("xt</a>");
        // DocumentCommand's constructor is protected, hence the empty anonymous subclass.
        DocumentCommand command = new DocumentCommand() {
        };
        command.offset = offset;
        command.text = "\n";
        // The strategy is the one configured for the partition type at the offset, and it rewrites
        // command.text in place; an unchanged "\n" means nothing was added.
        sourceViewerConfiguration(editor).getAutoIndentStrategy(viewer, type(viewer.getDocument(), offset))
            .customizeDocumentCommand(viewer.getDocument(), command);
        assertEquals("\n", command.text);
    }

    @Test
    public void doubleClickSelectsTheName() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        StyledText text = editor.getViewer().getTextWidget();
        int name = XML.indexOf("item") + 2;
        Point at = text.getLocationAtOffset(name);
        // Clicks with count 1 then 2 at the same point make a double click; the +1 moves from the
        // character's top-left corner into it.
        for (int count = 1; count <= 2; count++) {
            Event e = new Event();
            e.button = 1;
            e.count = count;
            e.x = at.x + 1;
            e.y = at.y + 1;
            text.notifyListeners(SWT.MouseDown, e);
            text.notifyListeners(SWT.MouseUp, e);
        }
        // The selection is the whole name: start of "item" and length 4.
        assertEquals(new Point(XML.indexOf("item"), 4), editor.getViewer().getSelectedRange());
    }

    @Test
    public void hoverOnAnEntityReferenceShowsItsValue() throws Exception {
        String xml = "<!DOCTYPE root [\n<!ENTITY who \"world\">\n]>\n<root>&who;</root>\n";
        BaseEditor editor = open("c.xml", xml);
        ISourceViewer viewer = editor.getViewer();
        int ref = xml.indexOf("&who;");
        // the grammar (here the internal subset) is read in the background
        assertTrue(runEventLoopUntil(() -> !(editor.getWalker() instanceof EmptyWalker), 10000));
        // the name selected, as a double click leaves it
        viewer.setSelectedRange(ref + 1, 3);
        // The hover is the one configured for the partition type inside the reference.
        ITextHover hover = sourceViewerConfiguration(editor).getTextHover(viewer, type(viewer.getDocument(), ref + 1));
        // The region is asked for inside the name, at ref + 2; both selections must yield the
        // entity's declared value.
        assertEquals("world", hover.getHoverInfo(viewer, hover.getHoverRegion(viewer, ref + 2)));
        // the whole reference selected
        viewer.setSelectedRange(ref, 5);
        assertEquals("world", hover.getHoverInfo(viewer, hover.getHoverRegion(viewer, ref + 2)));
    }

    @Test
    public void parsingFieldFollowsTheGrammarRead() throws Exception {
        // The DTD is written before the instance opens, so its relative system id resolves when
        // the grammar is read.
        writeProjectFile("XMLEditorHostTest", "s.dtd", "<!ELEMENT root EMPTY>\n");
        BaseEditor editor = open("s.xml", "<!DOCTYPE root SYSTEM \"s.dtd\">\n<root/>\n");
        // The parse state changes only after the background read of the external DTD ends.
        assertTrue(runEventLoopUntil(() -> editor.getParseState() == BaseEditor.PARSED_DTD, 10000));
    }

    @Test
    public void typingGreaterThanAddsTheEndTag() throws Exception {
        String xml = "<root>\n  <foo\n</root>\n";
        BaseEditor editor = open("b.xml", xml);
        StyledText text = editor.getViewer().getTextWidget();
        text.setCaretOffset(xml.indexOf("<foo") + 4);
        // '>' is sent with the '.' key code and SHIFT, as a US keyboard types it.
        pressKey(text, '>', '.', SWT.SHIFT);
        String expected = "<root>\n  <foo></foo>\n</root>\n";
        // The end tag is added asynchronously, so the document is polled.
        assertTrue(runEventLoopUntil(() -> editor.getDocument().get().equals(expected), 10000));
        // The caret sits right after the typed '>', between the start and end tags.
        assertEquals(xml.indexOf("<foo") + 5, text.getCaretOffset());
    }

    @Test
    public void longLineFlowsWhenThePreferenceIsOn() throws Exception {
        IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
        // wrapmax 30 is well under the paragraph's length, so typing in it must trigger a break.
        store.setValue("com.ralnonor.xmleditor.flowlong", true);
        store.setValue("com.ralnonor.xmleditor.wrapmax", 30);
        try {
            String xml = "<root>\n<p>one two three four five six seven eight</p>\n</root>\n";
            BaseEditor editor = open("b.xml", xml);
            StyledText text = editor.getViewer().getTextWidget();
            text.setCaretOffset(xml.indexOf("eight") + 5);
            pressKey(text, 'x', 'x', 0);
            // the formatter breaks the paragraph (asynchronously); only whitespace changes
            IDocument doc = editor.getDocument();
            // The source has three newlines, i.e. 4 lines, so more than 4 means the formatter
            // broke the paragraph.
            assertTrue(runEventLoopUntil(() -> doc.getNumberOfLines() > 4, 10000));
            String typed = xml.replace("eight", "eightx");
            // Collapsing every whitespace run to one space shows that only whitespace changed
            // apart from the typed 'x'.
            assertEquals(typed.replaceAll("\\s+", " "), doc.get().replaceAll("\\s+", " "));
        } finally {
            store.setToDefault("com.ralnonor.xmleditor.flowlong");
            store.setToDefault("com.ralnonor.xmleditor.wrapmax");
        }
    }

    @Test
    public void ctrlArrowsMoveByMarkupTokens() throws Exception {
        String xml = "<root attr=\"v\">x</root>\n";
        BaseEditor editor = open("b.xml", xml);
        StyledText text = editor.getViewer().getTextWidget();
        text.setCaretOffset(0);
        pressKey(text, (char) 0, SWT.ARROW_RIGHT, SWT.CTRL);
        // From offset 0 one Ctrl+Right reaches "attr" at 6, the next reaches '=' at 10, and
        // Ctrl+Left returns to 6.
        assertEquals(xml.indexOf("attr"), text.getCaretOffset());
        pressKey(text, (char) 0, SWT.ARROW_RIGHT, SWT.CTRL);
        assertEquals(xml.indexOf("="), text.getCaretOffset());
        pressKey(text, (char) 0, SWT.ARROW_LEFT, SWT.CTRL);
        assertEquals(xml.indexOf("attr"), text.getCaretOffset());
    }

    @Test
    public void saveAsWritesTheDocumentUnderTheNewName() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        // The edit makes the editor dirty, so Save As must write the document's text and clear the
        // dirty state.
        editor.getDocument().replace(0, 0, "<!-- new -->");
        IPreferenceStore store = editor.info.getPreferenceStore();
        // Set so that doSaveAs opens the workspace SaveAsDialog the timer below looks for.
        store.setValue(XMLConstants.ID_ALWAYS_SHOW_WORKSPACE_SAVE, true);
        try {
            Display display = Display.getCurrent();
            // The workspace Save As dialog is modal: answer it from its own event loop.
            display.timerExec(500, new Runnable() {
                int tries = 20;

                public void run() {
                    Shell shell = display.getActiveShell();
                    // A JFace window stores itself as its shell's data, which identifies the
                    // dialog.
                    if (shell == null || !(shell.getData() instanceof SaveAsDialog)) {
                        if (--tries > 0)
                            display.timerExec(500, this);
                        return;
                    }
                    for (Control c : descendants(shell))
                        if (c instanceof Text && "a.xml".equals(((Text) c).getText()))
                            ((Text) c).setText("saved.xml");
                    // The OK button carries IDialogConstants.OK_ID as data; a Selection event on
                    // it confirms the dialog.
                    for (Control c : descendants(shell))
                        if (c instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()))
                            c.notifyListeners(SWT.Selection, new Event());
                }
            });
            editor.doSaveAs();
        } finally {
            store.setToDefault(XMLConstants.ID_ALWAYS_SHOW_WORKSPACE_SAVE);
        }
        // After Save As the editor's input is the new file, whose bytes must hold the edited text.
        IFile saved = ((IFileEditorInput) editor.getEditorInput()).getFile();
        assertEquals("saved.xml", saved.getName());
        assertEquals("<!-- new -->" + XML, new String(saved.getContents().readAllBytes(), StandardCharsets.UTF_8));
        assertFalse(editor.isDirty());
    }
}
