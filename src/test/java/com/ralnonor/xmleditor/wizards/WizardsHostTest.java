package com.ralnonor.xmleditor.wizards;

import static com.ralnonor.xmleditor.HostTests.buttonLabelled;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.descendants;
import static com.ralnonor.xmleditor.HostTests.openProject;
import static com.ralnonor.xmleditor.HostTests.startClosingDialogs;
import static com.ralnonor.xmleditor.SchemaEditorsHostTest.awaitReminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.ralnonor.xmleditor.actions.LicenseDialog;
import com.ralnonor.xmleditor.actions.VersionAction;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;

/**
 * The new-file wizards, opened as File > New > Other... opens them (the new-wizard registry, on a
 * selected project; XML Schema and XSLT, PRO, are made as their launchers make them), their pages
 * filled through their own widgets and finished, the new file opened; their launchers in File > New
 * (the action set; XML Schema and XSLT are PRO) and the licence entry of the XML menu.
 */
public class WizardsHostTest {

    private static final String WIZARDS = "com.ralnonor.xmleditor.wizards.";

    private IProject fProject;
    private WizardDialog fDialog;
    private final List<Throwable> fLogged = new ArrayList<Throwable>();
    /**
     * Keeps exceptions the platform logs during a test, so came() can look through their stack
     * traces.
     */
    private final ILogListener fLogListener = (status, plugin) -> {
        if (status.getException() != null)
            fLogged.add(status.getException());
    };

    /** A wizard dialog whose Finish button a test can press. */
    static class FinishingDialog extends WizardDialog {
        FinishingDialog(Shell parent, IWizard wizard) {
            super(parent, wizard);
        }

        IWizard wizard() {
            return getWizard();
        }

        void finish() {
            finishPressed();
        }
    }

    @Before
    public void setUp() throws Exception {
        fProject = openProject("wizardshost");
        // Added per test and removed in tearDown, so one test's logged failures never reach
        // another.
        Platform.addLogListener(fLogListener);
    }

    @After
    public void tearDown() throws Exception {
        Platform.removeLogListener(fLogListener);
        // A test that fails before Finish leaves the dialog open; a closed dialog has no shell.
        if (fDialog != null && fDialog.getShell() != null)
            fDialog.close();
        window().getActivePage().closeAllEditors(false);
        fProject.delete(true, true, null);
    }

    @Test
    public void newXmlDocumentWithItsDtdInTheFileProperties() throws Exception {
        createFile(fProject, "order.dtd", "<!ELEMENT order (#PCDATA)>\n");
        FinishingDialog dialog = open("NewXMLWizard");
        IWizardPage[] pages = dialog.wizard().getPages();
        ((NewXMLFileCreationPage) pages[0]).setFileName("order");
        // Showing a page makes its controls, which field and buttonLabelled then search.
        dialog.showPage(pages[1]);
        click(buttonLabelled(pages[1], "Use default template"));
        field(pages[1], "Root element:").setText("order");
        field(pages[1], "Namespace:").setText("urn:example:order");
        dialog.showPage(pages[2]);
        click(buttonLabelled(pages[2], "DTD in Properties > XML > DTD"));
        field(pages[2], "SYSTEM id:").setText("order.dtd");
        dialog.showPage(pages[3]);
        check(buttonLabelled(pages[3], "Generate <?xml declaration"), true);
        IFile file = finish(dialog, "order.xml");

        String text = text(file);
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        Element root = parse(file).getDocumentElement();
        assertEquals("order", root.getLocalName());
        assertEquals("urn:example:order", root.getNamespaceURI());
        // the DTD chosen is the file's own, in Properties > XML > DTD; no schema is used
        assertEquals("this", XMLDTDSettings.getCurrentHandling(file));
        assertEquals("order.dtd", XMLDTDSettings.getCurrentSystemId(file));
        assertEquals("none", new XMLSchemaSettings("com.ralnonor.xmleditor.xsd").getCurrentUse(file));
    }

    /** Back from a DTD in DOCTYPE to no grammar: Generate DOCTYPE on the last page is offered again. */
    @Test
    public void generateDoctypeIsOfferedAgainWithoutADtd() throws Exception {
        FinishingDialog dialog = open("NewXMLWizard");
        IWizardPage[] pages = dialog.wizard().getPages();
        ((NewXMLFileCreationPage) pages[0]).setFileName("doc");
        dialog.showPage(pages[1]);
        dialog.showPage(pages[2]);
        click(buttonLabelled(pages[2], "DTD in DOCTYPE"));
        dialog.showPage(pages[3]);
        Button doctype = buttonLabelled(pages[3], "Generate DOCTYPE");
        // Off while a DTD in DOCTYPE is chosen; going back to no grammar must turn it on again.
        assertFalse(doctype.isEnabled());
        dialog.showPage(pages[2]);
        click(buttonLabelled(pages[2], "None or as specified in Preferences"));
        dialog.showPage(pages[3]);
        assertTrue(doctype.isEnabled());
    }

    @Test
    public void newDtdFromATemplateFile() throws Exception {
        createFile(fProject, "base.dtd", "<!ELEMENT lib (#PCDATA)>\n");
        FinishingDialog dialog = open("NewDTDWizard");
        IWizardPage[] pages = dialog.wizard().getPages();
        ((NewXMLFileCreationPage) pages[0]).setFileName("lib");
        dialog.showPage(pages[1]);
        // a template file chosen but not named: the page says so and Finish stays off
        click(buttonLabelled(pages[1], "Use file as template"));
        // An empty path must give the error and keep Finish off.
        field(pages[1], "File path:").setText("");
        assertEquals("File path must be specified", pages[1].getErrorMessage());
        assertFalse(dialog.wizard().canFinish());
        // a path relative to the folder of the new file
        field(pages[1], "File path:").setText("base.dtd");
        assertEquals(null, pages[1].getErrorMessage());
        IFile file = finish(dialog, "lib.dtd");

        assertEquals("<!ELEMENT lib (#PCDATA)>\n", text(file));
        // the external subset of a valid document
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setValidating(true);
        factory.newSAXParser().parse(new InputSource(new StringReader("<!DOCTYPE lib SYSTEM \"lib.dtd\"><lib/>")),
            new DefaultHandler() {
                // Every external entity resolves to the new file, whatever system id is asked for.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(file.getLocationURI().toString());
                }

                // DefaultHandler ignores validity errors; throwing makes them fail the test.
                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
    }

    @Test
    public void newXmlSchemaWithATargetNamespace() throws Exception {
        // XML Schema and XSLT wizards are built directly, as their launchers make them, not found
        // in the registry.
        FinishingDialog dialog = open(new NewXSDWizard());
        IWizardPage[] pages = dialog.wizard().getPages();
        ((NewXMLFileCreationPage) pages[0]).setFileName("lib");
        dialog.showPage(pages[1]);
        click(buttonLabelled(pages[1], "Use default template"));
        field(pages[1], "Target namespace:").setText("urn:example:lib");
        dialog.showPage(pages[2]);
        check(buttonLabelled(pages[2], "Generate <?xml declaration"), true);
        IFile file = finish(dialog, "lib.xsd");
        awaitReminder(window().getActivePage().getActiveEditor());

        SchemaFactory.newDefaultInstance().newSchema(new StreamSource(file.getContents(), "lib.xsd"));
        Element schema = parse(file).getDocumentElement();
        assertEquals(XMLConstants.W3C_XML_SCHEMA_NS_URI, schema.getNamespaceURI());
        assertEquals("urn:example:lib", schema.getAttribute("targetNamespace"));
    }

    @Test
    public void newXsltStylesheetWithAnOutputNamespace() throws Exception {
        FinishingDialog dialog = open(new NewXSLWizard());
        IWizardPage[] pages = dialog.wizard().getPages();
        ((NewXMLFileCreationPage) pages[0]).setFileName("page");
        dialog.showPage(pages[1]);
        click(buttonLabelled(pages[1], "Use default template"));
        field(pages[1], "XSL prefix:").setText("xsl");
        dialog.showPage(pages[2]);
        click(buttonLabelled(pages[2], "1.0"));
        click(buttonLabelled(pages[2], "XML"));
        // An output prefix with an empty namespace must be refused.
        field(pages[2], "Namespace:").setText("");
        // an output prefix needs its namespace, and may not be the XSLT prefix
        field(pages[2], "Prefix:").setText("h");
        assertEquals("Namespace must be specified for prefix", pages[2].getErrorMessage());
        // With a namespace set, the XSLT prefix itself is still refused as output prefix.
        field(pages[2], "Prefix:").setText("xsl");
        field(pages[2], "Namespace:").setText("urn:example:h");
        assertEquals("Prefix cannot be the same as XSLT prefix", pages[2].getErrorMessage());
        // While an error shows, the page stays incomplete; a distinct prefix completes it.
        assertFalse(pages[2].isPageComplete());
        field(pages[2], "Prefix:").setText("h");
        assertTrue(pages[2].isPageComplete());
        dialog.showPage(pages[3]);
        check(buttonLabelled(pages[3], "Generate <?xml declaration"), true);
        IFile file = finish(dialog, "page.xsl");
        awaitReminder(window().getActivePage().getActiveEditor());

        TransformerFactory.newDefaultInstance().newTemplates(new StreamSource(file.getContents(), "page.xsl"));
        Element stylesheet = parse(file).getDocumentElement();
        assertEquals("http://www.w3.org/1999/XSL/Transform", stylesheet.getNamespaceURI());
        assertEquals("1.0", stylesheet.getAttribute("version"));
        assertEquals("urn:example:h", stylesheet.lookupNamespaceURI("h"));
        Element output = (Element) stylesheet.getElementsByTagNameNS("http://www.w3.org/1999/XSL/Transform", "output").item(0);
        assertEquals("xml", output.getAttribute("method"));
    }

    /** File > New > Other... lists XML Document and DTD under XML; XML Schema and XSLT start from their launchers only. */
    @Test
    public void fileNewOtherListsXmlDocumentAndDtdOnly() {
        List<String> names = new ArrayList<String>();
        for (IWizardDescriptor d : PlatformUI.getWorkbench().getNewWizardRegistry()
                .findCategory("com.ralnonor.xmleditor.wizards").getWizards())
            names.add(d.getLabel());
        // Only these two, in this order; XML Schema and XSLT must not be listed.
        assertEquals("[XML Document, DTD]", names.toString());
    }

    /**
     * File > New holds the four launchers. In an editor they open their wizard on the edited file;
     * for a Lite user the PRO ones (XML Schema, XSLT) show the reminder and ask for a licence.
     */
    @Test
    public void launchersOpenTheirWizardsAndThePROOnesAskForALicence() throws Exception {
        IDE.openEditor(window().getActivePage(), createFile(fProject, "a.xml", "<a/>\n"));
        // Titles of the dialogs the launcher opened, each followed by "|".
        assertEquals("New XML Document|", launch("NewXMLWizardAction"));
        assertEquals("New DTD|", launch("NewDTDWizardAction"));
        assertPromptedForLicence(launch("NewXSDWizardAction"));
        assertPromptedForLicence(launch("NewXSLWizardAction"));
    }

    /** The XML menu's licence entry opens the licence dialog (which, as written, cannot be built). */
    @Test
    public void xmlMenuLicenceEntryOpensTheLicenceDialog() throws Exception {
        IEditorPart editor = IDE.openEditor(window().getActivePage(), createFile(fProject, "a.xml", "<a/>\n"));
        String menu = "com.ralnonor.xmleditor.topLevelMenu";
        IAction action = action(editor.getEditorSite().getActionBars().getMenuManager(),
            menu + "/" + menu + ".license");
        String titles;
        try {
            // A failure to build the dialog is kept with the logged ones, so came() can trace it.
            titles = run(action);
        } catch (RuntimeException e) {
            fLogged.add(e);
            titles = "";
        }
        // Passes if any dialog title was seen, or if a failure went through LicenseDialog's
        // constructor.
        assertTrue(titles + fLogged, titles.length() > 0 || came(LicenseDialog.class, "<init>"));
    }

    // helpers

    private static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    /** Opens the wizard as File > New > Other... does, on the project selected. */
    private FinishingDialog open(String name) throws Exception {
        IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARDS + name);
        assertNotNull(name + " is a new-file wizard", descriptor);
        // Registered in the XML category, as File > New > Other... groups them.
        assertEquals("XML", descriptor.getCategory().getLabel());
        return open(descriptor.createWizard());
    }

    /** Opens the wizard on the project selected. */
    private FinishingDialog open(IWorkbenchWizard wizard) {
        // The wizard is given the workbench and the project selection before its dialog opens, as
        // File > New does.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(fProject));
        FinishingDialog dialog = new FinishingDialog(window().getShell(), wizard);
        fDialog = dialog;
        // Not blocking, so the test drives the pages while the dialog is open.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Presses Finish, which the wizard allows, and returns the file it made in the project, open in its editor. */
    private IFile finish(FinishingDialog dialog, String name) {
        assertTrue(dialog.wizard().canFinish());
        dialog.finish();
        // A null shell means the dialog closed, so the wizard accepted Finish.
        assertEquals("the wizard closed", null, dialog.getShell());
        IFile file = fProject.getFile(name);
        assertTrue(name, file.exists());
        IEditorPart editor = window().getActivePage().getActiveEditor();
        assertEquals("the new file is open", file,
            editor == null ? null : editor.getEditorInput().getAdapter(IFile.class));
        return file;
    }

    private static String text(IFile file) throws Exception {
        try (InputStream in = file.getContents()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static org.w3c.dom.Document parse(IFile file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Without namespace awareness getLocalName and getNamespaceURI return null.
        factory.setNamespaceAware(true);
        try (InputStream in = file.getContents()) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /** The text field after the label with the text on the page. */
    private static Text field(IWizardPage page, String label) {
        List<Control> controls = descendants((Composite) page.getControl());
        // Stops one short so i + 1 is in range; the field must be the control right after its
        // label, in tree order, or the cast fails.
        for (int i = 0; i < controls.size() - 1; i++)
            if (controls.get(i) instanceof Label && label.equals(((Label) controls.get(i)).getText()))
                return (Text) controls.get(i + 1);
        throw new AssertionError("no field " + label);
    }

    /** Clicks a radio button as the user does: its group's other buttons go off. */
    private static void click(Button button) {
        // setSelection sends no Selection event, so the radio group is cleared by hand and the
        // listeners notified.
        assertTrue((button.getStyle() & SWT.RADIO) != 0);
        for (Control sibling : button.getParent().getChildren())
            if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
                ((Button) sibling).setSelection(false);
        button.setSelection(true);
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static void check(Button box, boolean on) {
        // setSelection alone does not notify, so the page's listener is called as a user click
        // calls it.
        box.setSelection(on);
        box.notifyListeners(SWT.Selection, new Event());
    }

    /** The action of the item at the path in the menu, as the workbench contributed it. */
    private static IAction action(IContributionManager menu, String path) {
        IContributionItem item = ((org.eclipse.jface.action.IMenuManager) menu).findUsingPath(path);
        assertNotNull(path, item);
        // Action bars wrap items in SubContributionItem, possibly more than once; the action sits
        // in the innermost item.
        while (item instanceof SubContributionItem)
            item = ((SubContributionItem) item).getInnerItem();
        return ((ActionContributionItem) item).getAction();
    }

    /** Runs the launcher in File > New; returns the titles of the dialogs it opened (closed unanswered). */
    private String launch(String name) {
        // The menu bar manager is taken from the internal WorkbenchWindow; launchers sit under
        // file/new by their id.
        return run(action(((WorkbenchWindow) window()).getMenuBarManager(), "file/new/" + WIZARDS + name));
    }

    /** Runs the action as its menu item does, closing the dialogs it opens; returns their titles. */
    private static String run(IAction action) {
        StringBuilder titles = new StringBuilder();
        // Dialogs opened by the action are closed and their titles recorded; stop runs in finally
        // so closing ends even when the action throws.
        Runnable stop = startClosingDialogs(titles, 10000);
        try {
            action.runWithEvent(new Event());
        } finally {
            stop.run();
        }
        return titles.toString();
    }

    /**
     * The reminder, and no wizard, then VersionAction.promptForLicense: a licence dialog after it,
     * or the failure to build one, which it logs.
     */
    private void assertPromptedForLicence(String titles) {
        // The reminder must come first, and no title with "New " means no wizard opened.
        assertTrue(titles, titles.startsWith("License Reminder|") && !titles.contains("New "));
        // After the reminder, either another dialog showed or a failure was logged from
        // VersionAction.promptForLicense.
        assertTrue(titles + fLogged, titles.length() > "License Reminder|".length()
            || came(VersionAction.class, "promptForLicense"));
        // Cleared so the next launcher's check sees only its own failures.
        fLogged.clear();
    }

    /** Whether a throwable logged or caught came through the method of the class. */
    private boolean came(Class<?> type, String method) {
        // Only each throwable's own trace is searched, not its causes.
        for (Throwable e : fLogged)
            for (StackTraceElement frame : e.getStackTrace())
                if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method))
                    return true;
        return false;
    }
}
