package com.ralnonor.xmleditor.validate;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.awaitDependencyScanner;
import static com.ralnonor.xmleditor.HostTests.createActionDelegate;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.createProject;
import static com.ralnonor.xmleditor.HostTests.menuBarItems;
import static com.ralnonor.xmleditor.HostTests.pollEventLoopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Validate and Clear validation as the IDE runs them (the delegates plugin.xml declares for the XML
 * and DTD editors), validation while typing and on save as the preferences say, on files of a
 * workspace project: the markers, their lines, none when the document is valid.
 */
public class ValidationHostTest {

    /**
     * Markers left by explicit Validate; CHECK markers are the ones validation while typing
     * leaves.
     */
    private static final String PROBLEM = "com.ralnonor.xmleditor.xmlproblem";
    private static final String CHECK = "com.ralnonor.xmleditor.xmlcheck";
    private static final String VALIDATE = "com.ralnonor.xmleditor.topLevelMenu.validate";
    private static final String CLEAR = "com.ralnonor.xmleditor.topLevelMenu.clearvalidate";
    private static final String XML_EDITOR = "com.ralnonor.xmleditor.XMLEditor";
    private static final String DTD_EDITOR = "com.ralnonor.xmleditor.XMLEditor.dtd";

    private static final String DTD = "<!ELEMENT a (b)*>\n<!ELEMENT b EMPTY>\n";
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
        + "<xs:element name='a'><xs:complexType><xs:sequence>\n"
        + "<xs:element name='b' minOccurs='0' maxOccurs='unbounded'/>\n"
        + "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";
    private static final String RNG = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
        + "<start><element name='a'><zeroOrMore><element name='b'><empty/></element>"
        + "</zeroOrMore></element></start>\n</grammar>\n";
    private static final String INTERNAL = "<?xml version='1.0'?>\n<!DOCTYPE a [\n" + DTD + "]>\n"
        + "<a>\n<b/>\n";
    private static final String EXTERNAL = "<?xml version='1.0'?>\n<!DOCTYPE a SYSTEM 'a.dtd'>\n"
        + "<a>\n<b/>\n";
    private static final String SCHEMA = "<?xml version='1.0'?>\n<a xmlns:xsi="
        + "'http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='a.xsd'>\n"
        + "<b/>\n";
    private static final String PLAIN = "<?xml version='1.0'?>\n<a>\n<b/>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;
    /**
     * Shared with the plugin, so tearDown resets every key a test changes before the next test
     * runs.
     */
    private IPreferenceStore fStore = XMLPlugin.getDefault().getPreferenceStore();

    @Before
    public void setUp() throws CoreException {
        fProject = createProject("ValidationHostTest");
        fPage = activePage();
        // explicit validation only, unless a test turns validation while typing on
        fStore.setValue("com.ralnonor.xmleditor.validateonchange", false);
        createFile(fProject, "a.dtd", DTD);
        createFile(fProject, "a.xsd", XSD);
        createFile(fProject, "a.rng", RNG);
    }

    @After
    public void tearDown() throws CoreException {
        // Closes without saving, so edits a test leaves never prompt; the dependency scanner is
        // awaited before the project is deleted under it.
        fPage.closeAllEditors(false);
        awaitDependencyScanner();
        fStore.setToDefault("com.ralnonor.xmleditor.validateonchange");
        fStore.setToDefault("com.ralnonor.xmleditor.validateonsave");
        fStore.setToDefault(XMLConstants.ID_VALIDATE_DELAY);
        fProject.delete(true, true, null);
    }

    /**
     * Each editor shows its own XML menu, with Validate and Clear Validation, in the window's menu
     * bar, whichever kind was shown before it.
     */
    @Test
    public void xmlMenuInBothEditors() throws CoreException {
        createFile(fProject, "m.xml", INTERNAL + "</a>\n");
        // m.xml again after a.dtd checks that the menu follows the active editor back, not only
        // the first one shown.
        for (String name : new String[] { "m.xml", "a.dtd", "m.xml" }) {
            open(name);
            String items = menuBarItems("XML");
            // Menu items come as labels each followed by "|"; the third item tells an XML editor
            // from a DTD editor.
            assertTrue(name + ": " + items, items != null && items.contains("Validate|Clear Validation|")
                && items.contains(name.endsWith(".dtd") ? "Generate XML Instance...|" : "Dump Walker|"));
        }
    }

    /** Validate against an internal and an external DTD: a marker at each error's line, none when valid. */
    @Test
    public void validateAgainstDtd() throws CoreException {
        assertEquals(list(), validate("int-ok.xml", INTERNAL + "</a>\n"));
        // Attribute "x" must be declared
        assertEquals(list(8), validate("int-bad.xml", INTERNAL + "<b x='1'/>\n</a>\n"));
        assertEquals(list(), validate("ext-ok.xml", EXTERNAL + "</a>\n"));
        // Element type "c" must be declared; the content of "a" must match "(b)*"
        assertEquals(list(5, 6), validate("ext-bad.xml", EXTERNAL + "<c/>\n</a>\n"));
    }

    /** Validate against the XML Schema named by xsi:noNamespaceSchemaLocation. */
    @Test
    public void validateAgainstXmlSchema() throws CoreException {
        assertEquals(list(), validate("xsd-ok.xml", SCHEMA + "</a>\n"));
        assertEquals(list(4), validate("xsd-bad.xml", SCHEMA + "<c/>\n</a>\n"));
    }

    /** Validate against the RELAX NG grammar the file's properties name. */
    @Test
    public void validateAgainstRelaxNg() throws CoreException {
        assertEquals(list(), validate("rng-ok.xml", PLAIN + "</a>\n", "a.rng"));
        assertEquals(list(4), validate("rng-bad.xml", PLAIN + "<c/>\n</a>\n", "a.rng"));
    }

    /** Validate in the DTD editor checks the DTD by itself. */
    @Test
    public void validateDtdByItself() throws CoreException {
        run(DTD_EDITOR, VALIDATE, open("a.dtd"));
        assertEquals(list(), lines("a.dtd", PROBLEM));
        createFile(fProject, "bad.dtd", "<!ELEMENT a (b)*>\n<!ELEMENT b EMPTY\n<!ELEMENT c EMPTY>\n");
        run(DTD_EDITOR, VALIDATE, open("bad.dtd"));
        assertEquals(list(3), lines("bad.dtd", PROBLEM));
    }

    /** Clear removes the markers of explicit and of background validation. */
    @Test
    public void clearRemovesAllMarkers() throws CoreException {
        assertEquals(list(8), validate("clear.xml", INTERNAL + "<b x='1'/>\n</a>\n"));
        IFile file = fProject.getFile("clear.xml");
        // An xmlcheck marker made directly, so Clear is seen to remove background markers as well
        // as its own.
        file.createMarker(CHECK).setAttribute(IMarker.LINE_NUMBER, 2);
        run(XML_EDITOR, CLEAR, (BaseEditor) fPage.getActiveEditor());
        // A null type with subtypes counts markers of every type on the file.
        assertEquals(0, file.findMarkers(null, true, IResource.DEPTH_ZERO).length);
    }

    /** While typing, xmlcheck markers come after the delay and go when the error is mended. */
    @Test
    public void validateWhileTyping() throws CoreException {
        fStore.setValue("com.ralnonor.xmleditor.validateonchange", true);
        // A short delay keeps the wait well inside the 10000 the polls allow.
        fStore.setValue(XMLConstants.ID_VALIDATE_DELAY, 50);
        createFile(fProject, "type.xml", INTERNAL + "</a>\n");
        IDocument doc = open("type.xml").getDocument();
        int at = doc.get().lastIndexOf("<b/>") + 2;
        edit(doc, at, 0, " x='1'");
        // The poll ends when the condition holds or time runs out; the assert after it reports
        // what was left.
        pollEventLoopUntil(() -> lines("type.xml", CHECK).equals(list(7)), 10000);
        assertEquals(list(7), lines("type.xml", CHECK));
        // Removes the 6 characters " x='1'" inserted above, mending the document.
        edit(doc, at, 6, "");
        pollEventLoopUntil(() -> lines("type.xml", CHECK).isEmpty(), 10000);
        assertEquals(list(), lines("type.xml", CHECK));
    }

    /** Saving validates only when validateonsave is set. */
    @Test
    public void validateOnSaveAsThePreferenceSays() throws CoreException {
        createFile(fProject, "save.xml", INTERNAL + "</a>\n");
        BaseEditor editor = open("save.xml");
        IDocument doc = editor.getDocument();
        int at = doc.get().lastIndexOf("<b/>") + 2;
        edit(doc, at, 0, " x='1'");
        // validateonsave is at its default here, and this save must leave no marker.
        editor.doSave(new NullProgressMonitor());
        assertEquals(list(), lines("save.xml", PROBLEM));
        fStore.setValue("com.ralnonor.xmleditor.validateonsave", true);
        edit(doc, at, 0, " ");
        editor.doSave(new NullProgressMonitor());
        assertEquals(list(7), lines("save.xml", PROBLEM));
    }

    /**
     * What the validators can't read or compile becomes a marker: a missing DTD or XML Schema where
     * the document names it, a missing or malformed schema at line 1, naming the schema's file.
     */
    @Test
    public void unreadableOrMalformedGrammars() throws CoreException {
        assertEquals(2, firstLine("nodtd.xml", EXTERNAL.replace("a.dtd", "no.dtd") + "</a>\n", null, "no.dtd"));
        assertEquals(1, firstLine("norng.xml", PLAIN + "</a>\n", "no.rng", "Can't read schema"));
        createFile(fProject, "bad.rng", "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n<start>\n</grammar>\n");
        assertEquals(1, firstLine("badrng.xml", PLAIN + "</a>\n", "bad.rng", "bad.rng"));
        createFile(fProject, "bad.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n<xs:element/>\n</xs:schema>\n");
        assertEquals(1, firstLine("badxsd.xml", SCHEMA.replace("a.xsd", "bad.xsd") + "</a>\n", null, "bad.xsd"));
        assertEquals(2, firstLine("noxsd.xml", SCHEMA.replace("a.xsd", "no.xsd") + "</a>\n", null, "no.xsd"));
    }

    /** Validates and answers the first line of the markers whose message holds the text. */
    private int firstLine(String name, String contents, String rng, String text) throws CoreException {
        validate(name, contents, rng);
        IMarker[] markers = fProject.getFile(name).findMarkers(PROBLEM, false, IResource.DEPTH_ZERO);
        // Integer.MAX_VALUE means no marker matched; the assert then lists every marker's line and
        // message.
        int line = Integer.MAX_VALUE;
        for (IMarker m : markers) {
            // A marker without a message reads as "", so it never matches.
            if (m.getAttribute(IMarker.MESSAGE, "").contains(text))
                line = Math.min(line, m.getAttribute(IMarker.LINE_NUMBER, -1));
        }
        assertTrue(name + ": " + messages(markers), line < Integer.MAX_VALUE);
        return line;
    }

    /**
     * Validates without naming a RELAX NG grammar.
     */
    private List<Integer> validate(String name, String text) throws CoreException {
        return validate(name, text, null);
    }

    /** Creates the file (rng: the RELAX NG grammar its properties name), opens it, runs Validate. */
    private List<Integer> validate(String name, String text, String rng) throws CoreException {
        IFile file = createFile(fProject, name, text);
        if (rng != null) {
            XMLSchemaSettings.SchemaProps props = new XMLSchemaSettings.SchemaProps();
            // The grammar goes into the file's properties before the editor opens, so Validate
            // finds it.
            props.fUse = XMLSchemaSettings.USE_THIS;
            props.fSys = rng;
            new XMLSchemaSettings("com.ralnonor.xmleditor.rng").setCurrentProperties(file, props);
        }
        run(XML_EDITOR, VALIDATE, open(name));
        return lines(name, PROBLEM);
    }

    /** Runs the action plugin.xml declares for the editor as the IDE does. */
    private static void run(String editorId, String actionId, BaseEditor editor) throws CoreException {
        IEditorActionDelegate delegate = createActionDelegate(editorId, actionId);
        if (delegate == null) {
            fail(actionId + " is not declared for " + editorId);
            return;
        }
        // An empty Action only carries state for the delegate; it gets the editor first and is run
        // after, the order the IDE uses.
        Action action = new Action() {
        };
        delegate.setActiveEditor(action, editor);
        delegate.run(action);
    }

    private BaseEditor open(String name) throws CoreException {
        return (BaseEditor) IDE.openEditor(fPage, fProject.getFile(name));
    }

    private static void edit(IDocument doc, int offset, int length, String text) {
        try {
            doc.replace(offset, length, text);
        } catch (Exception e) {
            // Unchecked, so callers need not handle the document's checked exception, and the test
            // still fails.
            throw new AssertionError(e);
        }
    }

    /** The sorted lines of the file's markers of the type. */
    private List<Integer> lines(String name, String type) {
        List<Integer> lines = new ArrayList<Integer>();
        try {
            // Exact type, no subtypes and the file alone, so PROBLEM and CHECK lines are never
            // mixed.
            for (IMarker m : fProject.getFile(name).findMarkers(type, false, IResource.DEPTH_ZERO))
                lines.add(m.getAttribute(IMarker.LINE_NUMBER, -1));
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
        // Markers come back in no set order; sorting lets the result be compared with a list.
        lines.sort(null);
        return lines;
    }

    private static List<Integer> list(Integer... lines) {
        // Arrays.asList equals any List holding the same elements in the same order, such as the
        // ArrayList lines returns.
        return Arrays.asList(lines);
    }

    private static String messages(IMarker[] markers) {
        StringBuilder b = new StringBuilder();
        for (IMarker m : markers)
            b.append(m.getAttribute(IMarker.LINE_NUMBER, -1)).append(' ')
             .append(m.getAttribute(IMarker.MESSAGE, "")).append("; ");
        return b.toString();
    }
}
