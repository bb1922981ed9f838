/*
 * Opens a small namespaced XML file in the XMLEditor with the XPath view shown, then drives
 * XPathEvaluationShell directly. It calls evaluate for results and check for the syntax test made
 * while typing, and flattens the returned Result rows into strings for comparison. A third test
 * hides the view and watches the platform log to confirm that a caret move afterwards logs
 * nothing. Each test builds its own project in openList, and tearDown removes it.
 */
package com.ralnonor.xmleditor.xpath;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.pressKey;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.validate.XPathEvaluationShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The XPath view on an open XML editor, XPath 1.0: its Evaluate button is a PRO job, so the test
 * runs the evaluation the button runs (the view's XPathEvaluationShell, from the root element as
 * "From Document" gives it) and the check the view makes while typing.
 */
public class XPathViewHostTest {

    /**
     * Binds prefix p on the root so that "p:note" can resolve from the root context, and gives the
     * two items distinct n values and texts for the predicates.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<list xmlns:p=\"urn:p\">\n"
        + "  <item n=\"1\">one</item>\n  <item n=\"2\">two</item>\n  <p:note/>\n</list>\n";

    private IProject fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("XPathViewHostTest");

    @After
    public void tearDown() throws Exception {
        // Editors are closed without saving before the project is deleted, so no open editor still
        // holds list.xml.
        activePage().closeAllEditors(false);
        fProject.delete(true, null);
    }

    /**
     * Expects the project not to exist yet, so it is called once per test. It returns only after
     * the editor's tree has a root, which the evaluations read.
     */
    private XMLEditor openList() throws Exception {
        fProject.create(null);
        fProject.open(null);
        IFile file = createFile(fProject, "list.xml", XML);
        XMLEditor editor = (XMLEditor) IDE.openEditor(activePage(), file);
        assertTrue(activePage().showView("com.ralnonor.xmleditor.xpathview") instanceof XPathView);
        assertTrue(runEventLoopUntil(() -> editor.getXMLTree().getRoot() != null, 10000));
        return editor;
    }

    @Test
    public void xpath20RunsThroughTheValidatorJar() throws Exception {
        XMLEditor editor = openList();
        XMLNode root = editor.getXMLTree().getRoot();
        XPathEvaluationShell eval = new XPathEvaluationShell();
        // Here the context node is null and the flag is false, whereas the 1.0 test passes the
        // root and true.
        List nodes = eval.evaluate("/list/item[@n = '2']", editor, null, false);
        assertEquals(1, nodes.size());
        assertEquals(1, ((Result) nodes.get(0)).getType());
        // string-join is not an XPath 1.0 function, and contains is used because the row also
        // carries the type and the name.
        assertTrue(rows(eval.evaluate("string-join(//item, ',')", editor, null, false)).contains("one,two"));
        // An unclosed predicate gives a single row of type 0, the same kind the 1.0 test expects
        // for this error.
        List checked = eval.check("//item[", root, false);
        assertEquals(1, checked.size());
        assertEquals(0, ((Result) checked.get(0)).getType());
    }

    @Test
    public void xpath10GivesNodesValuesAndSyntaxErrorsAsRows() throws Exception {
        XMLEditor editor = openList();
        XMLNode root = editor.getXMLTree().getRoot();
        XPathEvaluationShell eval = new XPathEvaluationShell();

        // A node row shows its type, its element name, its text and its attributes in parentheses,
        // as in "1 item one (n=\"1\")|".
        assertEquals("1 item one (n=\"1\")|1 item two (n=\"2\")|", rows(eval.evaluate("/list/item", editor, root, true)));
        // the prefixes bound at the context node are known to the expression
        assertEquals("1 p:note |", rows(eval.evaluate("p:note", editor, root, true)));
        // A count comes back as a Number value printed as 2.0, not as 2.
        assertEquals("8 Number 2.0|", rows(eval.evaluate("count(//item)", editor, root, true)));
        assertEquals("8 String two|", rows(eval.evaluate("string(item[@n = '2'])", editor, root, true)));
        assertEquals("8 Boolean true|", rows(eval.evaluate("//item/@n = '2'", editor, root, true)));

        List checked = eval.check("//item[", root, true);
        assertEquals(1, checked.size());
        assertEquals(0, ((Result) checked.get(0)).getType());
        // Evaluate reports the syntax error as a type 0 first row rather than throwing. Check
        // gives an empty list for a valid expression.
        List evaluated = eval.evaluate("//item[", editor, root, true);
        assertEquals(0, ((Result) evaluated.get(0)).getType());
        assertTrue(eval.check("//item[1]", root, true).isEmpty());
    }

    @Test
    public void aClosedViewNoLongerFollowsTheEditorsSelection() throws Exception {
        XMLEditor editor = openList();
        // The view is hidden before the caret moves, so any listener it left on the editor would
        // be the one to fail.
        activePage().hideView(activePage().findView("com.ralnonor.xmleditor.xpathview"));
        List<Throwable> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status.getException());
        Platform.addLogListener(listener);
        try {
            // a caret move in the editor notifies the editors' select listeners
            pressKey(editor.getViewer().getTextWidget(), (char) 0, SWT.ARROW_RIGHT, 0);
            // This waits up to 2 seconds for any logged entry, and timing out is the passing case,
            // so the result is ignored.
            runEventLoopUntil(() -> !logged.isEmpty(), 2000);
        } finally {
            Platform.removeLogListener(listener);
        }
        // Comparing the text form makes a failure show the logged exceptions themselves.
        assertEquals("[]", logged.toString());
    }

    /**
     * Joins each result as "type name value|". For example, count(//item) gives "8 Number 2.0|".
     */
    private static String rows(List results) {
        StringBuilder b = new StringBuilder();
        for (Object o : results) {
            Result r = (Result) o;
            b.append(r.getType()).append(' ').append(r.getDisplayName()).append(' ').append(r.getDisplayValue()).append('|');
        }
        return b.toString();
    }
}
