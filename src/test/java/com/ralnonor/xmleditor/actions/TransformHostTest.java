package com.ralnonor.xmleditor.actions;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.descendants;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.preferences.XMLXSLTPreferencePage;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transform... from the XML editor's context menu (a PRO entry: the test starts below the check, with
 * the action the menu would show). The dialog opens on the choices stored on the document, as a
 * previous OK left them, and is answered with OK from its own event loop; the XSLT preference picks
 * the built-in processor or JAXP.
 */
public class TransformHostTest {

    /**
     * There are two items, so count(list/item) gives the 2 in "hello: 2 items by ...".
     */
    private static final String XML = "<?xml version='1.0'?>\n<list><item/><item/></list>\n";
    /**
     * xsl:vendor tells the processors apart: the built-in one reports Saxonica and JAXP does not.
     */
    private static final String XSL = "<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:output method='text'/>\n<xsl:param name='greeting'/>\n"
        + "<xsl:template match='/'><xsl:value-of select='$greeting'/>: "
        + "<xsl:value-of select='count(list/item)'/> items by "
        + "<xsl:value-of select=\"system-property('xsl:vendor')\"/></xsl:template>\n</xsl:stylesheet>\n";
    private static final String BAD = "<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'><xsl:value-of select='count(('/></xsl:template>\n</xsl:stylesheet>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;
    /** Titles and texts of the error dialogs answered while the action ran. */
    private List<String> fErrors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fProject = createProject("TransformHostTest");
        fPage = activePage();
    }

    @After
    public void tearDown() throws Exception {
        fPage.closeAllEditors(false);
        // The preference goes back to its default so that the choice made here does not carry into
        // other tests.
        XMLPlugin.getDefault().getPreferenceStore().setToDefault(XMLConstants.ID_XSLT_PROCESSOR);
        fProject.delete(true, null);
    }

    /**
     * Runs Transform... on the document with the stylesheet, the output file (null: to memory) and
     * the parameter greeting=hello stored as the dialog stores them, through the processor chosen on
     * the XSLT preference page.
     */
    private void transform(IFile doc, String sheet, String output, String processor) throws Exception {
        Display display = Display.getCurrent();
        // the XSLT preference page, as its OK stores the choice
        XMLXSLTPreferencePage prefs = new XMLXSLTPreferencePage();
        prefs.init(PlatformUI.getWorkbench());
        Shell prefShell = new Shell(display);
        try {
            prefs.createControl(prefShell);
            List<Button> radios = new ArrayList<>();
            for (Control c : descendants(prefShell))
                if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
                    radios.add((Button) c);
            // The first radio is taken as the built-in processor and the second as JAXP. Both are
            // set because setSelection on one radio leaves the other unchanged.
            radios.get(0).setSelection("builtin".equals(processor));
            radios.get(1).setSelection("javax".equals(processor));
            // performOk stores the choice in the preference store, where TransformAction reads it.
            assertTrue(prefs.performOk());
        } finally {
            prefShell.dispose();
        }
        // The dialog opens on these document properties. XSL_TMP "true" with an empty XSL_OUT
        // sends the output to memory.
        ActionUtils.setProperty(doc, XMLConstants.XSL_IN, sheet);
        ActionUtils.setProperty(doc, XMLConstants.XSL_TMP, output == null ? "true" : "false");
        ActionUtils.setProperty(doc, XMLConstants.XSL_OUT, output == null ? "" : output);
        // Name and value alternate, giving greeting=hello.
        ActionUtils.setProperty(doc, XMLConstants.XSL_PARAMS, Arrays.asList("greeting", "hello"));
        XMLEditor editor = (XMLEditor) IDE.openEditor(fPage, doc);
        boolean[] done = new boolean[1];
        // The dialogs are modal: answer them from their own event loops.
        display.timerExec(200, new Runnable() {
            // This fires every 200 ms on the UI thread, inside whichever modal loop is running,
            // and schedules itself again until done is set.
            public void run() {
                if (done[0])
                    return;
                Shell shell = display.getActiveShell();
                Object dialog = shell == null ? null : shell.getData();
                if (dialog instanceof TransformDialog) {
                    // JFace dialog buttons carry their id as data, so OK is found by OK_ID
                    // whatever its label says.
                    for (Control c : descendants(shell))
                        if (Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())) {
                            if (c.isEnabled())
                                c.notifyListeners(SWT.Selection, new Event());
                            else {
                                // The error message is recorded and the dialog closed, so run
                                // returns instead of waiting on a button that cannot be pressed.
                                fErrors.add("OK disabled: " + ((TransformDialog) dialog).getErrorMessage());
                                ((TransformDialog) dialog).close();
                            }
                            break;
                        }
                }
                else if (dialog instanceof ErrorDialog) {
                    StringBuilder text = new StringBuilder(shell.getText());
                    // Details is pressed first so that the list of child problems is shown and can
                    // be read below.
                    for (Control c : descendants(shell))
                        if (Integer.valueOf(IDialogConstants.DETAILS_ID).equals(c.getData()))
                            c.notifyListeners(SWT.Selection, new Event());
                    for (Control c : descendants(shell))
                        if (c instanceof Label)
                            text.append('\n').append(((Label) c).getText());
                        else if (c instanceof org.eclipse.swt.widgets.List)
                            text.append('\n').append(String.join("\n", ((org.eclipse.swt.widgets.List) c).getItems()));
                    fErrors.add(text.toString());
                    ((ErrorDialog) dialog).close();
                }
                display.timerExec(200, this);
            }
        });
        try {
            // This blocks while the dialogs are open. done is set even if run throws, which ends
            // the timer.
            new TransformAction(editor).run();
        } finally {
            done[0] = true;
        }
    }

    @Test
    public void transformWithAParameterThroughEitherProcessor() throws Exception {
        IFile doc = createFile(fProject, "doc.xml", XML);
        createFile(fProject, "style.xsl", XSL);

        // built-in (Saxon): written to the output file the dialog names
        transform(doc, "style.xsl", "result.txt", "builtin");
        // fErrors collects from both transforms, so "[]" after each one means neither of them
        // raised an error.
        assertEquals("[]", fErrors.toString());
        IFile out = fProject.getFile("result.txt");
        assertTrue("the workspace sees the output", out.exists());
        // Saxonica is the built-in processor's xsl:vendor.
        assertEquals("hello: 2 items by Saxonica",
            new String(out.getContents().readAllBytes(), StandardCharsets.UTF_8));

        // JAXP: to memory, opened in an editor named after the document with xsl:output's extension
        transform(doc, "style.xsl", null, "javax");
        assertEquals("[]", fErrors.toString());
        IEditorPart result = fPage.getActiveEditor();
        // doc.xml transformed with xsl:output method text gives doc.txt.
        assertEquals("doc.txt", result.getEditorInput().getName());
        ITextEditor text = (ITextEditor) result;
        String contents = text.getDocumentProvider().getDocument(text.getEditorInput()).get();
        assertTrue(contents, contents.startsWith("hello: 2 items by ") && !contents.contains("Saxonica"));
    }

    @Test
    public void stylesheetThatDoesNotCompileIsReportedWithoutOutput() throws Exception {
        IFile doc = createFile(fProject, "doc.xml", XML);
        createFile(fProject, "bad.xsl", BAD);
        transform(doc, "bad.xsl", "result.txt", "builtin");
        assertEquals(fErrors.toString(), 1, fErrors.size());
        assertTrue(fErrors.get(0), fErrors.get(0).startsWith(Local.getString("Transform problems")));
        assertTrue(fErrors.get(0), fErrors.get(0).contains("bad.xsl"));
        // This checks the disk rather than the workspace, so a file written without a refresh also
        // fails the test.
        assertFalse(fProject.getFile("result.txt").getLocation().toFile().exists());
    }

    /** A stylesheet named by a URL that is no file URL: the dialog says it does not exist and keeps OK off. */
    @Test
    public void stylesheetUrlThatIsNoFileKeepsOkDisabled() throws Exception {
        IFile doc = createFile(fProject, "doc.xml", XML);
        transform(doc, "urn:example:s.xsl", "result.txt", "builtin");
        // The URL is no file URL, so the dialog reports the stylesheet as missing and OK stays
        // off.
        assertEquals(fErrors.toString(), "OK disabled: Stylesheet file does not exist", fErrors.get(0));
    }

    @Test
    public void stylesheetWithTwoErrorsListsBoth() throws Exception {
        IFile doc = createFile(fProject, "doc.xml", XML);
        // a second bad template, on line 3
        createFile(fProject, "bad2.xsl", BAD.replace("</xsl:stylesheet>",
            "<xsl:template match='x'><xsl:value-of select='sum(('/></xsl:template>\n</xsl:stylesheet>"));
        transform(doc, "bad2.xsl", "result.txt", "builtin");
        assertEquals(fErrors.toString(), 1, fErrors.size());
        // Both errors come in the one dialog, one for each line.
        assertTrue(fErrors.get(0), fErrors.get(0).contains("line 2") && fErrors.get(0).contains("line 3"));
    }
}
