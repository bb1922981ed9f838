package com.ralnonor.xmleditor.actions;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.controlsOfType;
import static com.ralnonor.xmleditor.HostTests.createActionDelegate;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.jing;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static com.ralnonor.xmleditor.HostTests.answer;
import static com.ralnonor.xmleditor.HostTests.startClosingDialogs;
import static com.ralnonor.xmleditor.HostTests.toggleCheckBox;
import static com.ralnonor.xmleditor.HostTests.validate;
import static com.ralnonor.xmleditor.HostTests.validateWithDtd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Generate DTD, XML Schema, RELAX NG and RELAX NG compact from an instance in the XML editor, and
 * Generate XML from a DTD, as the XML menu plugin.xml declares runs them: the result opens in its
 * editor and validates against, or is valid for, what it came from. The IDE has no key: the PRO
 * jobs are run by their own code below the licence check.
 */
public class GenerateHostTest {

    /**
     * Action ids are this id, a "." and a name, and a menu path repeats the id before "/", as
     * "MENU/MENU.GenerateDTD".
     */
    private static final String MENU = "com.ralnonor.xmleditor.topLevelMenu";
    private static final String XML_EDITOR = "com.ralnonor.xmleditor.XMLEditor";
    private static final String DTD_EDITOR = "com.ralnonor.xmleditor.XMLEditor.dtd";

    /**
     * The two books differ on purpose: the first repeats author and the second has a note and no
     * author, so a generated grammar must make author repeatable and note optional to accept both.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<library lang=\"en\">\n"
        + "  <book id=\"b1\"><title>A</title><author>X</author><author>Y</author></book>\n"
        + "  <book id=\"b2\"><title>B</title><note>n</note></book>\n"
        + "</library>\n";
    /**
     * Only book's id is required, so the generated instance has "<library>" with no lang and a
     * made-up "id0" on book.
     */
    private static final String DTD = "<!ELEMENT library (book+)>\n"
        + "<!ATTLIST library lang CDATA #IMPLIED>\n"
        + "<!ELEMENT book (title, author*, note?)>\n"
        + "<!ATTLIST book id ID #REQUIRED>\n"
        + "<!ELEMENT title (#PCDATA)>\n"
        + "<!ELEMENT author (#PCDATA)>\n"
        + "<!ELEMENT note (#PCDATA)>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;

    @Before
    public void setUp() throws CoreException {
        fProject = createProject("GenerateHostTest");
        fPage = activePage();
    }

    @After
    public void tearDown() throws CoreException {
        // Closed without saving, so the generated, unsaved editors raise no prompt before the
        // project is deleted.
        fPage.closeAllEditors(false);
        fProject.delete(true, true, null);
    }

    @Test
    public void generateDtdFromInstance() throws Exception {
        // The delegate sets this action's enablement, and isEnabled is read back from it.
        Action action = new Action() {
        };
        IEditorActionDelegate delegate = ready(XML_EDITOR, MENU + ".GenerateDTD", action);
        assertNotNull(fPage.getActiveEditor().getEditorSite().getActionBars()
            .getMenuManager().findUsingPath(MENU + "/" + MENU + ".GenerateDTD"));
        // Generate DTD is the one job here that runs through the delegate with no key, so it must
        // come out enabled.
        assertTrue("Generate DTD is not a PRO job", action.isEnabled());
        delegate.run(action);
        String dtd = generated(DTD_EDITOR, "lib.dtd");
        // A DOCTYPE naming lib.dtd goes before the root so that the instance is checked against
        // the generated text.
        validateWithDtd(XML.replace("<library", "<!DOCTYPE library SYSTEM \"lib.dtd\">\n<library"),
            dtd);
    }

    @Test
    public void generateXmlSchemaFromInstance() throws Exception {
        Action action = new Action() {
        };
        // run, below the check in selectionChanged
        ready(XML_EDITOR, MENU + ".GenerateXsd", action).run(action);
        // The generated schema must accept the very instance it came from.
        String xsd = generatedInProEditor("com.ralnonor.xmleditor.XMLEditor.xsd", "lib.xsd");
        validate(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI), xsd, "lib.xsd", XML);
    }

    @Test
    public void generateRelaxNgFromInstance() throws Exception {
        Action action = new Action() {
        };
        ready(XML_EDITOR, MENU + ".GenerateRng", action).run(action);
        String rng = generatedInProEditor("com.ralnonor.xmleditor.XMLEditor.rng", "lib.rng");
        validate(jing("com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory"), rng, "lib.rng", XML);
    }

    @Test
    public void generateRelaxNgCompactFromInstance() throws Exception {
        Action action = new Action() {
        };
        ready(XML_EDITOR, MENU + ".GenerateRnc", action).run(action);
        String rnc = generatedInProEditor("com.ralnonor.rnceditor.RNCEditor", "lib.rnc");
        validate(jing("com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory"), rnc, "lib.rnc", XML);
    }

    /** From a DTD: the document element chosen in the dialog, with its required content. */
    @Test
    public void generateXmlFromDtd() throws Exception {
        Action action = new Action() {
        };
        IEditorActionDelegate delegate = delegate(DTD_EDITOR, MENU + ".GenerateXML");
        BaseEditor dtd = open("lib.dtd", DTD);
        delegate.setActiveEditor(action, dtd);
        // The action is disabled here, so delegate.run would do nothing, and the job is started
        // through GenerateXMLAction instead.
        assertFalse("a PRO job is disabled for a Lite user", action.isEnabled());
        // what the delegate runs below its check, with "library" chosen in the dialog
        answer(GenerateXMLDialog.class, dialog -> {
            choose(dialog, "library");
            ((GenerateXMLDialog) dialog).okPressed();
        });
        // run opens the modal dialog and blocks until it closes, which is why the answer is set up
        // first.
        new GenerateXMLAction(dtd).run();
        String xml = generated(XML_EDITOR, "lib.xml");
        assertTrue(xml, xml.contains("<library>"));
        assertTrue(xml, xml.contains("<book id=\"id0\">"));
        // against the DTD's file, which its DOCTYPE names
        validateWithDtd(xml, null);
    }

    /** Repeats turned off in a dialog that opened with them on: line only as the DTD requires. */
    @Test
    public void generateXmlWithRepeatsTurnedOff() throws Exception {
        // These stored settings make the dialog open with repeats on and a count of 2; unless
        // repeats are turned off, line+ gives more than one line.
        WizardUtils.putDialogSetting("com.ralnonor.genxml.dorept", true);
        WizardUtils.putDialogSetting("com.ralnonor.genxml.repeat", 2);
        BaseEditor dtd = open("order.dtd", "<!ELEMENT order (line+)>\n<!ELEMENT line (#PCDATA)>\n");
        answer(GenerateXMLDialog.class, dialog -> {
            Button repeat = controlsOfType(dialog.getShell(), Button.class).stream()
                .filter(b -> b.getText().equals("Generate optional repeatable elements")).findFirst().get();
            // This checks that the stored setting was read: if the box had opened off, the toggle
            // would turn repeats on.
            assertTrue(repeat.getSelection());
            toggleCheckBox(repeat);
            choose(dialog, "order");
            ((GenerateXMLDialog) dialog).okPressed();
        });
        new GenerateXMLAction(dtd).run();
        String xml = generated(XML_EDITOR, "order.xml");
        // This counts the "<line" starts, which "</line" does not match. One line element splits
        // the text into 2 pieces, giving 1.
        assertEquals(xml, 1, xml.split("<line").length - 1);
    }

    /** From a DTD that declares no element: the user is told so. */
    @Test
    public void generateXmlFromDtdWithoutElementsTellsTheUser() throws Exception {
        BaseEditor dtd = open("none.dtd", "<!ENTITY note 'n'>\n");
        StringBuilder titles = new StringBuilder();
        // Each dialog that opens within 10 s is closed, and its title and a "|" are appended to
        // titles.
        Runnable stop = startClosingDialogs(titles, 10000);
        new GenerateXMLAction(dtd).run();
        // Stopped before the assertion so that no later dialog is added.
        stop.run();
        // Exactly one dialog opens, the message, and the root element dialog never does.
        assertEquals("Generate XML instance|", titles.toString());
    }

    /**
     * Opens the instance in the XML editor and readies the delegate plugin.xml declares for it,
     * as the IDE does on a text selection.
     */
    private IEditorActionDelegate ready(String editorId, String actionId, IAction action)
            throws Exception {
        IEditorActionDelegate delegate = delegate(editorId, actionId);
        XMLEditor editor = (XMLEditor) open("lib.xml", XML);
        // Waits up to 10 s for the background parse, because the delegates need the tree and the
        // XML flag.
        assertTrue(runEventLoopUntil(() -> editor.getXMLTree() != null && editor.isXml(), 10000));
        delegate.setActiveEditor(action, editor);
        // This comes after setActiveEditor, in the IDE's order, and it is where the licence check
        // sets enablement.
        delegate.selectionChanged(action, editor.getSelectionProvider().getSelection());
        return delegate;
    }

    private static IEditorActionDelegate delegate(String editorId, String actionId)
            throws CoreException {
        IEditorActionDelegate delegate = createActionDelegate(editorId, actionId);
        if (delegate == null)
            fail(actionId + " is not declared for " + editorId);
        return delegate;
    }

    private BaseEditor open(String name, String text) throws CoreException {
        createFile(fProject, name, text);
        return (BaseEditor) IDE.openEditor(fPage, fProject.getFile(name));
    }

    /** The text of the generated document, open in the active editor, which must be editorId's. */
    private String generated(String editorId, String name) {
        IEditorPart editor = fPage.getActiveEditor();
        // Fails when the result opened in another editor or the source editor stayed active.
        assertEquals(editorId, editor.getEditorSite().getId());
        assertEquals(name, editor.getEditorInput().getName());
        return ((BaseEditor) editor).getDocument().get();
    }

    /**
     * The generated grammar in its PRO editor, which then closes itself for a Lite user after a
     * reminder, dismissed as the user would.
     */
    private String generatedInProEditor(String editorId, String name) {
        // The text is read first because the PRO editor closes itself next, and its document goes
        // with it.
        String text = generated(editorId, name);
        IEditorPart editor = fPage.getActiveEditor();
        // The reminder is an OkDialog, and closing it lets the editor go on closing.
        answer(OkDialog.class, Window::close);
        // Waits up to 10 s until the PRO editor is no longer the active one.
        assertTrue(runEventLoopUntil(() -> fPage.getActiveEditor() != editor, 10000));
        return text;
    }

    /** Selects the root element name in the dialog's list, as a click does. */
    private static void choose(Window dialog, String root) {
        // The dialog's first List holds the root names.
        List roots = controlsOfType(dialog.getShell(), List.class).get(0);
        roots.setSelection(roots.indexOf(root));
        // In SWT, setSelection sends no Selection event, so without this the dialog would not see
        // the choice.
        roots.notifyListeners(SWT.Selection, new Event());
    }
}
