/*
 * Opens the XML property page on a workspace file through the workbench property dialog, sets its
 * Encoding and DTD tabs, and simulates OK with performOk. It then checks the file's persistent
 * properties and the DTD parameters and encoding that an editor opened earlier reports. The second
 * test writes schema settings through XMLSchemaSettings first and checks that a change saved from
 * this page keeps them. fDialog holds the last dialog opened; tearDown closes it, closes editors
 * unsaved and deletes the project.
 */
package com.ralnonor.xmleditor.properties;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.buttonLabelled;
import static com.ralnonor.xmleditor.HostTests.controlsOfType;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.openProject;
import static com.ralnonor.xmleditor.HostTests.selectRadio;
import static com.ralnonor.xmleditor.HostTests.toggleCheckBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The XML property page as the IDE opens it on a workspace file (Properties > XML): without a licence
 * key it has the DTD and Encoding tabs; what OK stores goes to the file's persistent properties,
 * which the open editor reads.
 */
public class PropertyPageHostTest {

    /**
     * Id of the XML property page, opened directly in the file's property dialog.
     */
    private static final String PAGE = "com.ralnonor.xmleditor.properties.xml";

    private IProject fProject;
    private IWorkbenchPage fPage;
    /**
     * Replaced on each open; the first test closes its dialog before reopening the page.
     */
    private PreferenceDialog fDialog;

    @Before
    public void setUp() throws Exception {
        fProject = openProject("PropertyPageHostTest");
        fPage = activePage();
    }

    @After
    public void tearDown() throws Exception {
        // Null if a test failed before opening the page; otherwise the page's dialog may still be
        // open.
        if (fDialog != null)
            fDialog.close();
        fPage.closeAllEditors(false);
        fProject.delete(true, true, null);
    }

    /** The DTD and encoding tabs: the stored values shown, ids required, OK stores, the editor reads. */
    @Test
    public void dtdAndEncodingTabsAreStoredAndReadByTheEditor() throws Exception {
        IFile file = createFile(fProject, "a.xml", "<?xml version='1.0'?>\n<a/>\n");
        BaseEditor editor = (BaseEditor) IDE.openEditor(fPage, file);
        // Config.pro() is false here, so the page shows only the two tabs checked below.
        assertFalse(Config.pro());
        PropertyPage page = open(file);
        // The page's first TabFolder; Encoding is the first tab and DTD the second.
        TabFolder tabs = controlsOfType(page.getControl(), TabFolder.class).get(0);
        assertEquals(2, tabs.getItemCount());
        assertEquals("Encoding", tabs.getItem(0).getText());
        assertEquals("DTD", tabs.getItem(1).getText());
        assertTrue(buttonLabelled(page, "Follow DTD preferences (default)").getSelection());
        assertTrue(buttonLabelled(page, "Honor <?xml encoding attribute if specified").getSelection());
        // The first text is the PUBLIC id and the second the SYSTEM id.
        List<Text> ids = controlsOfType(page.getControl(), Text.class);
        // While the DTD preferences are followed, the id fields are disabled.
        assertFalse(ids.get(0).isEnabled());

        selectRadio(buttonLabelled(page, "Use this DTD"));
        assertTrue(ids.get(0).isEnabled());
        // With both ids empty, the page is invalid.
        assertFalse(page.isValid());
        assertEquals("At least one of PUBLIC id or SYSTEM id are required", page.getErrorMessage());
        ids.get(0).setText("-//T//DTD t//EN");
        ids.get(1).setText("t.dtd");
        assertTrue(page.isValid());
        // Unticking honour makes the page store HONOR as "false" on OK.
        toggleCheckBox(buttonLabelled(page, "Honor <?xml encoding attribute if specified"));
        selectRadio(buttonLabelled(page, "Default to specified encoding:"));
        controlsOfType(page.getControl(), Combo.class).get(0).setText("ISO-8859-1");
        assertTrue(page.performOk());
        // Closed before the properties are read; performOk has already written them.
        fDialog.close();

        // The DTD choice is stored as the word "this", and the booleans as the strings "false".
        assertEquals("this", file.getPersistentProperty(XMLConstants.DTD_HANDLE));
        assertEquals("-//T//DTD t//EN", file.getPersistentProperty(XMLConstants.DTD_PUBLIC));
        assertEquals("t.dtd", file.getPersistentProperty(XMLConstants.DTD_SYSTEM));
        assertEquals("false", file.getPersistentProperty(XMLConstants.HONOR));
        assertEquals("false", file.getPersistentProperty(XMLConstants.WORKBENCH));
        assertEquals("ISO-8859-1", file.getPersistentProperty(XMLConstants.ENCODING));
        // The editor was opened before OK and still reports the new DTD ids and encoding.
        DTDParams params = editor.getDTDParams();
        assertTrue(params.tdtd);
        assertEquals("-//T//DTD t//EN", params.pub);
        assertEquals("t.dtd", params.sys);
        assertTrue("the Lite page leaves the file a primary document", params.prim);
        assertEquals("ISO-8859-1", editor.getEncoding());

        // Reopening shows what was stored: the DTD choice, the system id, the unticked honour box
        // and the encoding.
        page = open(file);
        assertTrue(buttonLabelled(page, "Use this DTD").getSelection());
        assertEquals("t.dtd", controlsOfType(page.getControl(), Text.class).get(1).getText());
        assertFalse(buttonLabelled(page, "Honor <?xml encoding attribute if specified").getSelection());
        assertEquals("ISO-8859-1", controlsOfType(page.getControl(), Combo.class).get(0).getText());
    }

    /**
     * What the PRO tabs' own settings store is read by the editor, and a change made on the Lite page
     * keeps it.
     */
    @Test
    public void schemaSettingsAreReadByTheEditorAndKeptByTheLitePage() throws Exception {
        IFile file = createFile(fProject, "s.xml", "<?xml version='1.0'?>\n<a/>\n");
        // Settings are written for the key prefix "com.ralnonor.xmleditor.xsd", with use set to
        // this and a system id, bypassing the page.
        XMLSchemaSettings xsd = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
        XMLSchemaSettings.SchemaProps props = new XMLSchemaSettings.SchemaProps();
        props.fUse = XMLSchemaSettings.USE_THIS;
        props.fSys = "s.xsd";
        xsd.setCurrentProperties(file, props);
        // The editor opened afterwards reads the XSD setting as txsd with url "s.xsd".
        BaseEditor editor = (BaseEditor) IDE.openEditor(fPage, file);
        DTDParams params = editor.getDTDParams();
        assertTrue(params.txsd);
        assertEquals("s.xsd", params.url);

        PropertyPage page = open(file);
        // Only the DTD radio is changed on this page.
        selectRadio(buttonLabelled(page, "Don't use a DTD"));
        assertTrue(page.performOk());
        assertEquals("none", file.getPersistentProperty(XMLConstants.DTD_HANDLE));
        // The XSD use and system id survive the page's OK, and the open editor still reports the
        // same url.
        assertEquals("this", xsd.getCurrentUse(file));
        assertEquals("s.xsd", xsd.getCurrentSystemId(file));
        assertEquals("s.xsd", editor.getDTDParams().url);
    }

    /** Opens the file's property dialog on the XML page as the IDE does, without blocking. */
    private PropertyPage open(IFile file) {
        fDialog = PreferencesUtil.createPropertyDialogOn(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), file, PAGE, null, null);
        // The property dialog is created on the file; a null result fails here.
        assertNotNull(fDialog);
        fDialog.setBlockOnOpen(false);
        fDialog.open();
        PropertyPage page = (PropertyPage) fDialog.getSelectedPage();
        // The exact page class is required, not a subclass.
        assertEquals(XMLResourcePropertyPage.class, page.getClass());
        return page;
    }
}
