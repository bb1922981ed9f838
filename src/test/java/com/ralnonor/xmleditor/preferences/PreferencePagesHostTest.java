/*
 * Drives each XML preference page through the workbench preference dialog, the way a user would,
 * and checks three things: what the page shows from the shared plugin store, what performOk writes
 * back, and how open editors, the outline, the RNC environment and the document cache react. Tests
 * usually open an editor first with open(name, contents), then a page with open(id), which records
 * the dialog in fDialog. They change widgets, send the events SWT would send, and poll with spin
 * until asynchronous repainting settles. tearDown must undo everything, because fStore and the
 * cache outlive each test: it closes the dialog and editors, resets every key from keys(),
 * re-syncs the cache flag and deletes the project.
 */
package com.ralnonor.xmleditor.preferences;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.answer;
import static com.ralnonor.xmleditor.HostTests.awaitDependencyScanner;
import static com.ralnonor.xmleditor.HostTests.buttonLabelled;
import static com.ralnonor.xmleditor.HostTests.controlsOfType;
import static com.ralnonor.xmleditor.HostTests.openProject;
import static com.ralnonor.xmleditor.HostTests.pressKey;
import static com.ralnonor.xmleditor.HostTests.selectRadio;
import static com.ralnonor.xmleditor.HostTests.toggleCheckBox;
import static com.ralnonor.xmleditor.HostTests.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The XML preference pages as the IDE opens them (the preference dialog on each page id plugin.xml
 * declares): each shows the stored values, stores what is changed through its widgets on OK, and the
 * open editors follow the change.
 */
public class PreferencePagesHostTest {

    /**
     * Prefix of every page id below the XML category; page paths in the first test join several
     * such ids with '/'.
     */
    private static final String P = "com.ralnonor.xmleditor.preferences.";

    /**
     * Sample document used by several tests: a comment, a root with one attribute whose value is
     * "1", and an item element. "item" first occurs inside the start tag "<item>", so
     * indexOf("item") lands on a tag name.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<!-- a note -->\n<root a=\"1\">\n"
            + "  <item>text</item>\n</root>\n";

    /**
     * The plugin's one store, shared with the running IDE, so any value a test writes persists
     * into later tests unless tearDown resets it.
     */
    private final IPreferenceStore fStore = XMLPlugin.getDefault().getPreferenceStore();
    private IProject fProject;
    private IWorkbenchPage fPage;
    /**
     * The last dialog opened by open(String); each call overwrites it, so a test that opens a
     * second page closes the first dialog itself.
     */
    private PreferenceDialog fDialog;

    @Before
    public void setUp() throws Exception {
        fProject = openProject("PreferencePagesHostTest");
        fPage = activePage();
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test opened no page; otherwise the dialog is still open, because OK is
        // simulated through performOk and never closes it.
        if (fDialog != null)
            fDialog.close();
        // Passing false closes without a save prompt and drops unsaved edits, such as the '>'
        // typed in the end tag test.
        fPage.closeAllEditors(false);
        // Lets the dependency scanner finish before the keys it may consult are reset and the
        // project is deleted.
        awaitDependencyScanner();
        // Resetting only the keys the tests touch leaves every other preference as the IDE holds
        // it.
        for (String key : keys())
            fStore.setToDefault(key);
        // setToDefault changes only the store; the live cache was switched off directly by the
        // cache page, so its flag is set again from the restored value.
        DocumentCache.getCache().enableCache(fStore.getBoolean("com.ralnonor.xmleditor.cacheon"));
        // Deletes the project's contents as well, forcing past files that are out of sync, so the
        // next run can recreate a project of the same name.
        fProject.delete(true, true, null);
    }

    /** The keys the tests change, put back to their defaults after each test. */
    private static String[] keys() {
        // The plain keys; the ArrayList copy is needed because Arrays.asList cannot grow and the
        // colour keys are appended below.
        List<String> keys = new ArrayList<String>(Arrays.asList(
            "com.ralnonor.xmleditor.undolevels", "com.ralnonor.xmleditor.insertendtag",
            "com.ralnonor.xmleditor.assistdelay", "com.ralnonor.xmleditor.honor",
            "com.ralnonor.xmleditor.workbench", "com.ralnonor.xmleditor.encoding",
            "com.ralnonor.xmleditor.tabwidth", "com.ralnonor.xmleditor.showattr",
            "com.ralnonor.xmleditor.validateonsave", "com.ralnonor.xmleditor.validateonchange",
            "com.ralnonor.xmleditor.usexslt", "com.ralnonor.xmleditor.cacheon",
            "com.ralnonor.xmleditor.xsdmatch", "com.ralnonor.xmleditor.rngmatch",
            "com.ralnonor.xmleditor.rngroot", "com.ralnonor.xmleditor.rngns", "com.ralnonor.xmleditor.rngsys"));
        // Every syntax colour id, XML and RELAX NG compact, with its bold companion key, since the
        // colour tests change both a colour and its bold flag.
        for (String id : XMLConstants.IDS) {
            keys.add(id);
            keys.add(id + XMLConstants.BOLD);
        }
        for (String id : RNCConstants.IDS) {
            keys.add(id);
            keys.add(id + RNCConstants.BOLD);
        }
        return keys.toArray(new String[0]);
    }

    /** Every page class sits in the XML category and opens in the preference dialog, valid. */
    @Test
    public void everyPageOpensInTheXMLCategory() {
        // Each row holds a node path below P and the simple class name expected. Nested nodes
        // repeat P, for example "xml/" + P + "schemas/" + P + "xsd". The schemas category itself
        // is backed by XMLPreferencePage.
        String[][] pages = {
            { "xml", "XMLPreferencePage" }, { "xml/" + P + "general", "XMLBuddyPreferencePage" },
            { "xml/" + P + "assist", "XMLAssistPreferencePage" }, { "xml/" + P + "colors", "XMLColorPreferencePage" },
            { "xml/" + P + "rnccolors", "RNCColorPreferencePage" },
            { "xml/" + P + "encoding", "XMLEncodingPreferencePage" }, { "xml/" + P + "format", "XMLFormatPreferencePage" },
            { "xml/" + P + "outline", "XMLOutlinePreferencePage" },
            { "xml/" + P + "validation", "XMLValidationPreferencePage" },
            { "xml/" + P + "xslt", "XMLXSLTPreferencePage" }, { "xml/" + P + "cache", "CachePreferencePage" },
            { "xml/" + P + "schemas", "XMLPreferencePage" },
            { "xml/" + P + "schemas/" + P + "xsd", "XMLSchemaPreferencePage" },
            { "xml/" + P + "schemas/" + P + "rng", "XMLRngPreferencePage" },
            { "xml/" + P + "schemas/" + P + "rnc", "XMLRncPreferencePage" },
            { "xml/" + P + "graphic", "GraphicPreferencePage" },
            { "xml/" + P + "graphic/" + P + "graphiccolors", "GraphicColorsPreferencePage" },
        };
        for (String[] page : pages) {
            // For example "xml/" + P + "general" becomes P + "xml/" + P + "general"; find walks it
            // node by node, so the dotted ids need '/' as the separator.
            String path = P + page[0];
            assertNotNull(path, PlatformUI.getWorkbench().getPreferenceManager().find(path));
            // Only the last id is handed to the dialog. For the bare "xml" row lastIndexOf gives
            // -1, so substring(0) keeps the whole path P + "xml".
            PreferencePage opened = open(path.substring(path.lastIndexOf('/') + 1));
            assertEquals(page[1], opened.getClass().getSimpleName());
            assertTrue(page[1], opened.isValid());
            assertNull(page[1], opened.getErrorMessage());
            // Closed before the next iteration, because open reassigns fDialog and would otherwise
            // leave this dialog open.
            fDialog.close();
        }
    }

    /** The undo levels: the stored number, a number out of range refused, a good one stored. */
    @Test
    public void undoLevelsInRangeOnly() {
        // On the general page the first text field is the undo level count.
        PreferencePage page = open(P + "general");
        Text undo = controlsOfType(page.getControl(), Text.class).get(0);
        // 25 is the stored default, shown before anything is edited.
        assertEquals("25", undo.getText());
        undo.setText("5");
        assertFalse(page.isValid());
        // 5 is below the minimum of 10, so the range message is shown rather than the digit check.
        assertEquals("Must be 10 levels or greater", page.getErrorMessage());
        // A non-digit is caught before the range check and gets its own message.
        undo.setText("x5");
        assertEquals("Must contain only digits", page.getErrorMessage());
        // Invalid input never reaches the store; only performOk writes.
        assertEquals(25, fStore.getInt("com.ralnonor.xmleditor.undolevels"));
        undo.setText("50");
        assertTrue(page.isValid());
        // performOk answers true once the page accepts its values, and stores 50.
        assertTrue(page.performOk());
        assertEquals(50, fStore.getInt("com.ralnonor.xmleditor.undolevels"));
    }

    /** Turning off the end tag insertion: typing '>' after a start tag no longer adds its end tag. */
    @Test
    public void endTagInsertionFollowsTheAssistPage() throws Exception {
        // "<foo" is an unfinished start tag; typing '>' after it would normally complete the tag
        // and insert "</foo>".
        String xml = "<root>\n  <foo\n</root>\n";
        BaseEditor editor = open("a.xml", xml);
        PreferencePage page = open(P + "assist");
        // The assist page's first text field shows 500, the stored default of the assist delay.
        assertEquals("500", controlsOfType(page.getControl(), Text.class).get(0).getText());
        Button insert = buttonLabelled(page, "Automatically insert missing end tag");
        assertTrue(insert.getSelection());
        // Unticking is enough; performOk then stores insertendtag as false.
        toggleCheckBox(insert);
        assertTrue(page.performOk());
        assertFalse(fStore.getBoolean("com.ralnonor.xmleditor.insertendtag"));
        StyledText text = editor.getViewer().getTextWidget();
        // The offset indexOf("<foo") + 4 puts the caret just after "foo", where '>' closes the
        // start tag.
        text.setCaretOffset(xml.indexOf("<foo") + 4);
        // The key event goes to the text widget, so it passes through the editor's own key
        // handling as typing would.
        pressKey(text, '>', '.', SWT.SHIFT);
        // A condition that never holds makes spin simply pump events for 500 ms, so any deferred
        // insertion would have landed before the check.
        spin(() -> false, 500);
        // Only the typed '>' is present; no end tag was added.
        assertEquals("<root>\n  <foo>\n</root>\n", editor.getDocument().get());
    }

    /** A colour and bold picked on the XML colour page recolour the element tags of an open XML editor. */
    @Test
    public void colourPageRecoloursTheOpenEditor() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        StyledText text = editor.getViewer().getTextWidget();
        int item = XML.indexOf("item");
        // Highlighting is applied after the editor opens, so the test waits up to 10 s until the
        // tag name carries a style.
        assertTrue(spin(() -> text.getStyleRangeAtOffset(item) != null, 10000));
        PreferencePage page = open(P + "colors");
        // The first SWT List on the page holds the colour names; the start-tag entry is found by
        // its label.
        org.eclipse.swt.widgets.List list = controlsOfType(page.getControl(), org.eclipse.swt.widgets.List.class).get(0);
        list.select(Arrays.asList(list.getItems()).indexOf(XMLConstants.S_STARTTAG));
        // A programmatic select fires no Selection event in SWT, so the listener that loads that
        // entry's colour into the selector is notified by hand.
        list.notifyListeners(SWT.Selection, new Event());
        // field uses getDeclaredField, so it must be given ColorPreferencePage, the class
        // declaring fColorSelector, not the runtime page class.
        ColorSelector selector = (ColorSelector) field(ColorPreferencePage.class, page, "fColorSelector");
        // After the selection the selector shows the stored start-tag colour.
        assertEquals(PreferenceConverter.getColor(fStore, XMLConstants.ID_STARTTAG), selector.getColorValue());
        RGB rgb = new RGB(1, 2, 3);
        // pick sets the colour and fires the change event, as the selector's own dialog would.
        pick(selector, rgb);
        toggleCheckBox(buttonLabelled(page, "Bold"));
        assertTrue(page.performOk());
        // performOk wrote both the colour and the bold flag.
        assertEquals(rgb, PreferenceConverter.getColor(fStore, XMLConstants.ID_STARTTAG));
        assertTrue(fStore.getBoolean(XMLConstants.ID_STARTTAG + XMLConstants.BOLD));
        // The editor restyles asynchronously after the store changes, so the test polls the colour
        // at the tag name.
        assertTrue(spin(() -> rgb.equals(text.getStyleRangeAtOffset(item).foreground.getRGB()), 10000));
        StyleRange style = text.getStyleRangeAtOffset(item);
        // Masking with SWT.BOLD checks the bold bit alone, whatever other font style bits the
        // range carries.
        assertEquals(SWT.BOLD, style.fontStyle & SWT.BOLD);
        // the comment keeps its colour
        assertEquals(PreferenceConverter.getColor(fStore, XMLConstants.ID_COMMENT),
                     text.getStyleRangeAtOffset(XML.indexOf("a note")).foreground.getRGB());
    }

    /**
     * A colour picked on the RELAX NG compact colour page recolours the keywords of its preview at
     * once, and after OK those of the environment the RNC editors colour with.
     */
    @Test
    public void rncColourPageRecoloursThePreviewAndTheEditors() throws Exception {
        // The RELAX NG compact page has its own colour list and a StyledText preview.
        PreferencePage page = open(P + "rnccolors");
        org.eclipse.swt.widgets.List list = controlsOfType(page.getControl(), org.eclipse.swt.widgets.List.class).get(0);
        list.select(Arrays.asList(list.getItems()).indexOf(RNCConstants.S_KEYWORD));
        list.notifyListeners(SWT.Selection, new Event());
        ColorSelector selector = (ColorSelector) field(ColorPreferencePage.class, page, "fColorSelector");
        assertEquals(PreferenceConverter.getColor(fStore, RNCConstants.ID_KEYWORD), selector.getColorValue());
        StyledText preview = controlsOfType(page.getControl(), StyledText.class).get(0);
        // "= element" plus 2 is the first letter of the keyword element in the preview text.
        int element = preview.getText().indexOf("= element") + 2;
        // The preview is styled asynchronously, so the test waits for a style at that offset
        // before changing anything.
        assertTrue(spin(() -> preview.getStyleRangeAtOffset(element) != null, 10000));
        RGB rgb = new RGB(4, 5, 6);
        pick(selector, rgb);
        // The preview picks up the picked colour before OK.
        assertTrue(spin(() -> rgb.equals(preview.getStyleRangeAtOffset(element).foreground.getRGB()), 10000));
        // The store still holds the old keyword colour, since nothing is written before performOk.
        assertFalse(rgb.equals(PreferenceConverter.getColor(fStore, RNCConstants.ID_KEYWORD)));
        assertTrue(page.performOk());
        assertEquals(rgb, PreferenceConverter.getColor(fStore, RNCConstants.ID_KEYWORD));
        // After OK, the shared environment the RNC editors colour with returns the new keyword
        // colour.
        assertEquals(rgb, XMLPlugin.getDefault().getRNCEditorEnvironment()
                                   .getPreferenceColor(RNCConstants.ID_KEYWORD).getRGB());
    }

    /** On the graphic colours page, "Use defaults" unticked frees the colour buttons and ticked again locks them. */
    @Test
    public void graphicColoursUseDefaultsCanBeTickedAgain() throws Exception {
        PreferencePage page = open(P + "graphiccolors");
        Button defaults = buttonLabelled(page, "Use defaults");
        // fBorderColor is private to GraphicColorsPreferencePage and read reflectively; its button
        // stands for all the colour buttons.
        Button border = ((ColorSelector) field(GraphicColorsPreferencePage.class, page, "fBorderColor")).getButton();
        // By default the page uses its default colours, so the border button starts disabled.
        assertTrue(defaults.getSelection());
        assertFalse(border.isEnabled());
        toggleCheckBox(defaults);
        assertFalse(defaults.getSelection());
        assertTrue(border.isEnabled());
        // Ticking again must disable the button once more, not just leave it as it was after the
        // first change.
        toggleCheckBox(defaults);
        assertTrue(defaults.getSelection());
        assertFalse(border.isEnabled());
    }

    /** The global encoding: a specified encoding is stored and used for a file that declares none. */
    @Test
    public void specifiedEncodingIsUsedByTheEditor() throws Exception {
        // The file declares no encoding, so the editor falls back to the default, UTF-8 at this
        // point.
        BaseEditor editor = open("a.xml", "<root/>\n");
        assertEquals("UTF-8", editor.getEncoding());
        PreferencePage page = open(P + "encoding");
        assertTrue(buttonLabelled(page, "Honor <?xml encoding attribute if specified").getSelection());
        assertTrue(buttonLabelled(page, "Default to UTF-8").getSelection());
        // The specified encoding radio enables the combo below it.
        selectRadio(buttonLabelled(page, "Default to specified encoding:"));
        Combo combo = controlsOfType(page.getControl(), Combo.class).get(0);
        // An empty combo makes the page invalid with this message.
        combo.setText("");
        assertEquals("Must enter an encoding", page.getErrorMessage());
        combo.setText("ISO-8859-1");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        assertEquals("ISO-8859-1", fStore.getString("com.ralnonor.xmleditor.encoding"));
        // Choosing a specified encoding stores workbench as false.
        assertFalse(fStore.getBoolean("com.ralnonor.xmleditor.workbench"));
        // The already open editor reports the new encoding without being reopened.
        assertEquals("ISO-8859-1", editor.getEncoding());
    }

    /** The tab width: out of range or not a number makes the page invalid; a good one reaches the editor. */
    @Test
    public void tabWidthReachesTheOpenEditor() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        PreferencePage page = open(P + "format");
        // The format page's first text is the tab width and the second shows 80, which is left
        // alone.
        Text width = controlsOfType(page.getControl(), Text.class).get(0);
        assertEquals("4", width.getText());
        assertEquals("80", controlsOfType(page.getControl(), Text.class).get(1).getText());
        // 17 is one past the allowed range of 1 to 16.
        width.setText("17");
        assertFalse(page.isValid());
        assertEquals("Only numbers between 1 and 16 allowed", page.getErrorMessage());
        // Letters are refused too, and the store keeps 4 throughout.
        width.setText("a");
        assertFalse(page.isValid());
        assertEquals(4, fStore.getInt("com.ralnonor.xmleditor.tabwidth"));
        width.setText("8");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        assertEquals(8, fStore.getInt("com.ralnonor.xmleditor.tabwidth"));
        // The text widget's tab width follows the store in the open editor.
        assertEquals(8, editor.getViewer().getTextWidget().getTabs());
    }

    /** Hiding the first attribute's value in the outline. */
    @Test
    public void outlineFollowsTheOutlinePage() throws Exception {
        BaseEditor editor = open("a.xml", XML);
        // The outline view is shown and the editor activated, so the view displays this editor's
        // outline.
        fPage.showView(IPageLayout.ID_OUTLINE);
        fPage.activate(editor);
        // The editor's adapter is cast to ContentOutlinePage to reach its Tree.
        ContentOutlinePage outline = (ContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
        // The outline fills in asynchronously; the second item is the root element labelled with
        // its first attribute's value "1".
        assertTrue(spin(() -> outline.getControl() != null && ((Tree) outline.getControl()).getItemCount() > 1, 10000));
        assertEquals("root  1", ((Tree) outline.getControl()).getItem(1).getText());
        PreferencePage page = open(P + "outline");
        Button show = buttonLabelled(page, "Show value of first attribute in outline");
        assertTrue(show.getSelection());
        toggleCheckBox(show);
        assertTrue(page.performOk());
        assertFalse(fStore.getBoolean("com.ralnonor.xmleditor.showattr"));
        // This TreeItem is taken after OK and polled as it is, so the outline must relabel the
        // existing item in place.
        TreeItem root = ((Tree) outline.getControl()).getItem(1);
        assertTrue(spin(() -> root.getText().equals("root"), 5000));
    }

    /**
     * Validate on save turned on through the page: saving an invalid file leaves its markers. A delay
     * that is not a number is refused.
     */
    @Test
    public void validationOnSaveFollowsTheValidationPage() throws Exception {
        // The internal subset declares a as EMPTY, so this document is valid until it is edited.
        String xml = "<?xml version='1.0'?>\n<!DOCTYPE a [\n<!ELEMENT a EMPTY>\n]>\n<a/>\n";
        BaseEditor editor = open("v.xml", xml);
        PreferencePage page = open(P + "validation");
        Button onSave = buttonLabelled(page, "Validate on save");
        // Validation on save starts off.
        assertFalse(onSave.getSelection());
        Text delay = controlsOfType(page.getControl(), Text.class).get(0);
        assertEquals("1000", delay.getText());
        // "1s" fails the digit check on the delay field.
        delay.setText("1s");
        assertFalse(page.isValid());
        assertEquals("Delay must contain only digits", page.getErrorMessage());
        // The valid delay is restored so that only the checkbox changes decide the outcome.
        delay.setText("1000");
        // Background validation is turned off, so any marker found afterwards comes from the save
        // alone.
        toggleCheckBox(buttonLabelled(page, "Validate in background while editing"));
        toggleCheckBox(onSave);
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        assertTrue(fStore.getBoolean("com.ralnonor.xmleditor.validateonsave"));
        assertFalse(fStore.getBoolean("com.ralnonor.xmleditor.validateonchange"));
        // Inserting at indexOf("<a/>") + 2 gives "<a x='1'/>", an attribute the DTD does not
        // declare.
        editor.getDocument().replace(xml.indexOf("<a/>") + 2, 0, " x='1'");
        editor.doSave(new NullProgressMonitor());
        // includeSubtypes false and DEPTH_ZERO return only markers of exactly this type on the
        // file itself.
        IMarker[] markers = fProject.getFile("v.xml").findMarkers("com.ralnonor.xmleditor.xmlproblem", false,
                                                                   IResource.DEPTH_ZERO);
        assertEquals(1, markers.length);
        assertEquals(5, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
    }

    /** The XSLT processor and the network cache pages store their choice; the cache is switched at once. */
    @Test
    public void processorAndCacheChoicesAreStored() {
        PreferencePage page = open(P + "xslt");
        // The built-in processor is the default choice.
        assertTrue(buttonLabelled(page, "Use built-in XSL processor (SaxonB 8.4)").getSelection());
        selectRadio(buttonLabelled(page, "Use javax XSL processor"));
        assertTrue(page.performOk());
        assertEquals("javax", fStore.getString("com.ralnonor.xmleditor.usexslt"));
        // Closed here because open reassigns fDialog for the cache page.
        fDialog.close();

        page = open(P + "cache");
        Button enable = buttonLabelled(page, "Enable network document cache");
        assertTrue(enable.getSelection());
        toggleCheckBox(enable);
        assertTrue(page.performOk());
        assertFalse(fStore.getBoolean("com.ralnonor.xmleditor.cacheon"));
        // performOk also switches the live document cache off, which tearDown turns back on.
        assertFalse(DocumentCache.getCache().isEnabled());
    }

    /** Restore Defaults on the cache page drops a pending clear: its box unticked, its notice gone. */
    @Test
    public void restoreDefaultsDropsThePendingCacheClear() throws Exception {
        PreferencePage page = open(P + "cache");
        // Ticking Clear Cache only schedules a clear, announced through the private fClearLabel.
        Button clear = buttonLabelled(page, "Clear Cache");
        Label notice = (Label) field(CachePreferencePage.class, page, "fClearLabel");
        toggleCheckBox(clear);
        assertEquals("Cache will be cleared when preferences OKed", notice.getText());
        // The Restore Defaults button is found by the JFace label string and pressed by firing its
        // Selection event.
        buttonLabelled(page, JFaceResources.getString("defaults")).notifyListeners(SWT.Selection, new Event());
        assertFalse(clear.getSelection());
        assertEquals("", notice.getText());
    }

    /** The default schema pages: the stored table and match, a changed match stored. */
    @Test
    public void defaultSchemaMatchesAreStored() {
        // The RNG page starts with one row that maps the grammar root to the RELAX NG structure
        // namespace.
        PreferencePage page = open(P + "rng");
        Table table = controlsOfType(page.getControl(), Table.class).get(0);
        assertEquals(1, table.getItemCount());
        assertEquals("grammar", table.getItem(0).getText(0));
        assertEquals("http://relaxng.org/ns/structure/1.0", table.getItem(0).getText(1));
        assertTrue(buttonLabelled(page, "Root namespace matches table").getSelection());
        selectRadio(buttonLabelled(page, "Root name matches table"));
        // Disposing the TableItem removes the row from the widget; OK stores whatever rows the
        // table then holds.
        table.getItem(0).dispose();
        assertTrue(page.performOk());
        assertEquals("root", fStore.getString("com.ralnonor.xmleditor.rngmatch"));
        // Reading the rows back through XMLSchemaSettings shows that OK stored an empty table.
        assertEquals(0, new XMLSchemaSettings("com.ralnonor.xmleditor.rng").getMatchRows().size());
        fDialog.close();

        page = open(P + "xsd");
        assertTrue(buttonLabelled(page, "Root name or namespace match table").getSelection());
        selectRadio(buttonLabelled(page, "Never"));
        // Choosing Never disables the table.
        assertFalse(controlsOfType(page.getControl(), Table.class).get(0).isEnabled());
        assertTrue(page.performOk());
        assertEquals("no", fStore.getString("com.ralnonor.xmleditor.xsdmatch"));
    }

    /** New... on a default schema page opens its row dialog with OK off while the schema location is empty. */
    @Test
    public void newDefaultSchemaRowOpensWithOkDisabled() throws Exception {
        PreferencePage page = open(P + "rng");
        // A one-slot array lets the lambda hand its result back to the test.
        Boolean[] ok = new Boolean[1];
        // the dialog is modal: read its OK button and cancel it from its own event loop
        answer(Class.forName(XMLBasePreferencePage.class.getName() + "$RowDialog").asSubclass(Window.class), dialog -> {
            // JFace dialogs tag each button they create with its id as an Integer, so OK is found
            // by its data.
            for (Button b : controlsOfType(dialog.getShell(), Button.class))
                if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
                    ok[0] = b.isEnabled();
            dialog.getShell().close();
        });
        // New... is pressed by firing its Selection event; the handler runs while the modal dialog
        // is open.
        buttonLabelled(page, "New...").notifyListeners(SWT.Selection, new Event());
        // Comparing with Boolean.FALSE also fails when the handler never ran and the slot stayed
        // null.
        assertEquals(Boolean.FALSE, ok[0]);
        // Cancelling the dialog adds no row.
        assertEquals(1, controlsOfType(page.getControl(), Table.class).get(0).getItemCount());
    }

    /** "Never" stored in an earlier session, read back as a string of its own, shows chosen. */
    @Test
    public void neverMatchShowsAfterARestart() {
        // new String gives an instance distinct from the literal "no", so the page must select
        // Never by equals rather than by identity.
        fStore.setValue("com.ralnonor.xmleditor.xsdmatch", new String("no"));
        PreferencePage page = open(P + "xsd");
        assertTrue(buttonLabelled(page, "Never").getSelection());
    }

    // ---- helpers ----

    /** Opens the preference dialog on the page as the IDE does, without blocking, and answers the page. */
    private PreferencePage open(String id) {
        // The dialog is opened on the given id; no other ids are listed and no data is passed.
        fDialog = PreferencesUtil.createPreferenceDialogOn(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id, null, null);
        // Without blocking, open returns at once and the test drives the dialog on the same UI
        // thread.
        fDialog.setBlockOnOpen(false);
        fDialog.open();
        // The page on the id is the selected one, and its controls already exist once open
        // returns.
        return (PreferencePage) fDialog.getSelectedPage();
    }

    /** Creates (or replaces) a file of the project and opens it in its default editor. */
    private BaseEditor open(String name, String contents) throws Exception {
        IFile file = writeFile(fProject.getFile(name), contents);
        // The cast requires the file's default editor to be a BaseEditor.
        return (BaseEditor) IDE.openEditor(fPage, file);
    }

    /** Picks a colour in the selector as its colour dialog does: the new value, then the change event. */
    static void pick(ColorSelector selector, RGB rgb) throws Exception {
        // The old value goes into the change event, as the selector itself would report it.
        RGB old = selector.getColorValue();
        selector.setColorValue(rgb);
        Class<?> c = selector.getClass();
        // getListeners is declared on EventManager, an ancestor of ColorSelector, so the
        // superclasses are walked up to it.
        while (!c.getSimpleName().equals("EventManager"))
            c = c.getSuperclass();
        Method listeners = c.getDeclaredMethod("getListeners");
        listeners.setAccessible(true);
        // Each registered listener gets a PROP_COLORCHANGE event from the old colour to the new
        // one, which is what the colour pages listen for.
        for (Object l : (Object[]) listeners.invoke(selector))
            ((IPropertyChangeListener) l).propertyChange(
                new PropertyChangeEvent(selector, ColorSelector.PROP_COLORCHANGE, old, rgb));
    }

    /**
     * Reads a private field declared on c itself, not inherited, so c must be the declaring class.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the event loop until the condition holds or the time has passed. */
    static boolean spin(BooleanSupplier condition, long millis) throws InterruptedException {
        // getCurrent is only non-null on the UI thread, so spin must be called from there.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When there is no event to dispatch, a short sleep avoids busy waiting until the
            // deadline.
            if (!display.readAndDispatch())
                Thread.sleep(10);
        }
        // Checked once more, so a condition that becomes true on the last pass still counts; for a
        // condition that never holds, such as () -> false, spin waits the whole time and returns
        // false.
        return condition.getAsBoolean();
    }
}
