package com.ralnonor.xmleditor;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers the in-host test classes (*HostTest) share: the UI event loop, the workbench, workspace
 * projects and files, widgets, editors' configurations and declared actions. Not a test class
 * itself (HostTestRunner runs classes named *HostTest).
 */
public final class HostTests {

    // ---- the event loop and the workbench ----

    /** The active page of the active workbench window. */
    public static IWorkbenchPage activePage() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * Runs the event loop (the display sleeping while idle) until the condition holds or millis
     * have passed; answers whether it holds.
     */
    public static boolean runEventLoopUntil(BooleanSupplier condition, long millis) {
        // Must run on the UI thread; Display.getCurrent() is null on any other.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // sleep returns only when an event or a wake comes, so the deadline is checked after
            // one.
            if (!display.readAndDispatch())
                display.sleep();
        }
        // Checked once more, so a condition that became true on the last pass still counts.
        return condition.getAsBoolean();
    }

    /**
     * Runs the event loop until the condition holds or millis have passed, polling every 10 ms
     * while idle (for conditions other threads make true, which wake no display); returns at once
     * when interrupted.
     */
    public static void pollEventLoopUntil(BooleanSupplier condition, long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    // Short sleeps keep the deadline checked even when no event ever comes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Returns without waiting further; the caller is not told whether the
                    // condition holds.
                    return;
                }
            }
        }
    }

    /**
     * Waits up to 10 s for the dependency scanner, which reads the files edited or saved a second
     * later, to end, so that a test's project can be deleted under it.
     */
    public static void awaitDependencyScanner() {
        // The scanner is found by its thread name alone.
        pollEventLoopUntil(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> "dependency scanner".equals(t.getName())), 10000);
    }

    /**
     * Starts closing, every 100 ms from a display timer (so from inside a modal dialog's own event
     * loop), the visible shells of JFace dialogs, appending each one's title and '|' to titles;
     * for millis (0: until stopped). Answers what stops it.
     */
    public static Runnable startClosingDialogs(StringBuilder titles, long millis) {
        Display display = Display.getCurrent();
        // 0 means no deadline: Long.MAX_VALUE keeps the timer rescheduling until stopped.
        long end = millis > 0 ? System.currentTimeMillis() + millis : Long.MAX_VALUE;
        // An array, so the lambda returned can set the flag the timer reads; both run on the UI
        // thread.
        boolean[] done = { false };
        display.timerExec(100, new Runnable() {
            public void run() {
                // Once stopped, the tick returns without rescheduling, which ends the chain.
                if (done[0])
                    return;
                for (Shell shell : display.getShells())
                    if (shell.getData() instanceof Dialog && shell.isVisible()) {
                        titles.append(shell.getText()).append('|');
                        shell.close();
                    }
                // A tick past the deadline still closes what it finds, then schedules no more.
                if (System.currentTimeMillis() < end)
                    display.timerExec(100, this);
            }
        });
        return () -> done[0] = true;
    }

    /** Answers the next dialog of the type that opens within 10 s, from inside its event loop. */
    public static void answer(Class<? extends Window> type, Consumer<Window> how) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        // A display timer still fires inside the dialog's modal loop, where the code that opened
        // the dialog is blocked.
        display.timerExec(50, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (type.isInstance(shell.getData()) && shell.isVisible()) {
                        // Only the first matching dialog is answered, then polling stops; if none
                        // opens within 10 s, nothing is done.
                        how.accept((Window) shell.getData());
                        return;
                    }
                }
                if (System.currentTimeMillis() < end)
                    display.timerExec(50, this);
            }
        });
    }

    // ---- workspace projects and files ----

    /** Creates the project, which must not exist, and opens it. */
    public static IProject createProject(String name) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // create fails when the project already exists.
        project.create(null);
        project.open(null);
        return project;
    }

    /** Opens the project, creating it first when it does not exist. */
    public static IProject openProject(String name) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (!project.exists())
            project.create(null);
        // Opening a project that is already open has no effect, so this may be called again.
        project.open(null);
        return project;
    }

    /** Creates the file of the project, which must not exist, with the contents in UTF-8. */
    public static IFile createFile(IProject project, String name, String contents) throws CoreException {
        IFile file = project.getFile(name);
        // force true writes the file even when the workspace and the disk are out of sync.
        file.create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    /** Creates the file with the contents in UTF-8, or replaces its contents when it exists. */
    public static IFile writeFile(IFile file, String contents) throws CoreException {
        ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
        return file;
    }

    /** Creates or replaces a file of the named project (see openProject and writeFile). */
    public static IFile writeProjectFile(String project, String name, String contents) throws CoreException {
        return writeFile(openProject(project).getFile(name), contents);
    }

    // ---- widgets ----

    /** The controls under the parent (not the parent), each followed by its own, in the order they were made. */
    public static List<Control> descendants(Composite parent) {
        List<Control> list = new ArrayList<>();
        // Depth first, each control right before its own descendants.
        for (Control c : parent.getChildren()) {
            list.add(c);
            if (c instanceof Composite)
                list.addAll(descendants((Composite) c));
        }
        return list;
    }

    /** The controls of a type at or under the root, in the order they were made. */
    public static <T extends Control> List<T> controlsOfType(Control root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root itself is included when it is of the type.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren())
                found.addAll(controlsOfType(child, type));
        }
        return found;
    }

    /** The first button of the page with the label; fails with "no button label" when there is none. */
    public static Button buttonLabelled(IDialogPage page, String label) {
        for (Button b : controlsOfType(page.getControl(), Button.class)) {
            if (label.equals(b.getText()))
                return b;
        }
        throw new AssertionError("no button " + label);
    }

    /** Toggles a check box as a click does. */
    public static void toggleCheckBox(Button b) {
        // setSelection alone sends no event, so the listeners are told as a click would tell them.
        b.setSelection(!b.getSelection());
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Selects a radio button as a click does: the others of its group are deselected (and told so). */
    public static void selectRadio(Button b) {
        for (Control c : b.getParent().getChildren()) {
            // Only the selected radio siblings under the same parent are cleared and told, as SWT
            // does for a group.
            if (c != b && c instanceof Button && (c.getStyle() & SWT.RADIO) != 0 && ((Button) c).getSelection()) {
                ((Button) c).setSelection(false);
                c.notifyListeners(SWT.Selection, new Event());
            }
        }
        b.setSelection(true);
        b.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The items of the workbench window's menu-bar menu with the text, as the user sees it opened
     * once the event loop has updated the menu bar: their texts without mnemonics and accelerators,
     * each followed by '|'; null when the menu bar shows no such menu.
     */
    public static String menuBarItems(String text) {
        Menu bar = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar();
        // Lets the event loop update the menu bar; the condition never holds, so this always waits
        // the full half second.
        pollEventLoopUntil(() -> false, 500);
        for (MenuItem top : bar.getItems()) {
            // '&' marks a mnemonic and is removed before comparing.
            if (!text.equals(top.getText().replace("&", "")) || top.getMenu() == null)
                continue;
            // SWT.Show lets the contributions fill the menu before its items are read; SWT.Hide
            // follows once they have been.
            top.getMenu().notifyListeners(SWT.Show, new Event());
            StringBuilder items = new StringBuilder();
            for (MenuItem item : top.getMenu().getItems())
                items.append(item.getText().replace("&", "").replaceAll("\t.*", "")).append('|');
            top.getMenu().notifyListeners(SWT.Hide, new Event());
            return items.toString();
        }
        return null;
    }

    /** Sends a key press (and release) to the widget as SWT delivers one. */
    public static void pressKey(StyledText text, char character, int keyCode, int stateMask) {
        // Both events carry the same character, key code and modifiers.
        for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
            Event e = new Event();
            e.character = character;
            e.keyCode = keyCode;
            e.stateMask = stateMask;
            text.notifyListeners(type, e);
        }
    }

    // ---- editors ----

    /** The configuration the editor gave its source viewer (its protected getSourceViewerConfiguration). */
    public static SourceViewerConfiguration sourceViewerConfiguration(AbstractTextEditor editor) throws Exception {
        // Looked up on AbstractTextEditor, which declares it: getDeclaredMethod does not search
        // superclasses, and setAccessible is needed because it is protected.
        Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
        m.setAccessible(true);
        return (SourceViewerConfiguration) m.invoke(editor);
    }

    /**
     * The proposals the content assist processor of the editor's configuration computes at the
     * offset, for the content type there in the partitioning.
     */
    public static ICompletionProposal[] computeProposals(BaseEditor editor, String partitioning, int offset)
            throws Exception {
        SourceViewerConfiguration config = sourceViewerConfiguration(editor);
        ISourceViewer viewer = editor.getViewer();
        // true prefers a partition open at the offset, as when the caret sits right after typed
        // text.
        String type = TextUtilities.getContentType(viewer.getDocument(), partitioning, offset, true);
        return config.getContentAssistant(viewer).getContentAssistProcessor(type)
            .computeCompletionProposals(viewer, offset);
    }

    /** The display strings of the proposals, sorted and without repeats, as "[a, b]". */
    public static String sortedDisplayStrings(ICompletionProposal[] proposals) {
        // The TreeSet sorts and drops repeats, and its toString gives the "[a, b]" form.
        TreeSet<String> names = new TreeSet<String>();
        for (int i = 0; i < proposals.length; i++)
            names.add(proposals[i].getDisplayString());
        return names.toString();
    }

    /**
     * A new delegate of the first action with the id that plugin.xml declares (org.eclipse.ui.editorActions)
     * for the editor id, or null when there is none.
     */
    public static IEditorActionDelegate createActionDelegate(String editorId, String actionId) throws CoreException {
        for (IConfigurationElement c : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.editorActions")) {
            // targetID names the editor the contribution is for.
            if (!editorId.equals(c.getAttribute("targetID")))
                continue;
            for (IConfigurationElement a : c.getChildren("action")) {
                if (actionId.equals(a.getAttribute("id")))
                    return (IEditorActionDelegate) a.createExecutableExtension("class");
            }
        }
        return null;
    }

    // ---- validation ----

    /** Validates the document against the schema the factory reads. */
    public static void validate(SchemaFactory factory, String schema, String systemId, String xml)
            throws Exception {
        // The systemId gives the schema's relative references a base; the document has none.
        factory.newSchema(new StreamSource(new StringReader(schema), systemId)).newValidator()
            .validate(new StreamSource(new StringReader(xml)));
    }

    /** Parses the document, valid for its DOCTYPE; a DTD given is read for the external one. */
    public static void validateWithDtd(String xml, String dtd) throws Exception {
        DefaultHandler strict = new DefaultHandler() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity, whatever its ids, is read from the DTD given; null lets
                // the parser fetch it itself.
                return dtd == null ? null : new InputSource(new StringReader(dtd));
            }

            // By default validity errors are only reported; throwing them makes an invalid
            // document fail the parse.
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), strict);
    }

    /** Jing's JAXP schema factory, from the validator class loader. */
    public static SchemaFactory jing(String className) throws Exception {
        // Loaded by name from the validator class loader rather than this class's own.
        return (SchemaFactory) XMLPlugin.getDefault().getValidatorClassLoader()
            .loadClass(className).getDeclaredConstructor().newInstance();
    }
}
