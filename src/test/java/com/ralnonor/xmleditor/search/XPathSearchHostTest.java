package com.ralnonor.xmleditor.search;

import static com.ralnonor.xmleditor.HostTests.activePage;
import static com.ralnonor.xmleditor.HostTests.controlsOfType;
import static com.ralnonor.xmleditor.HostTests.createFile;
import static com.ralnonor.xmleditor.HostTests.runEventLoopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * XPath search as the search dialog runs it: the page's expression and file name patterns over the
 * workspace, the query in the background, its matches (the file, and the offset and length of each
 * selected element's name) in the search result, and a match opened from the result page.
 */
public class XPathSearchHostTest {

    private static final String A = "<a>\n  <xpsitem/>\n  <b><xpsitem n='1'>x</xpsitem></b>\n</a>\n";
    private static final String B = "<?xml version='1.0'?>\n<xpsitem/>\n";

    private IProject fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("XPathSearchHostTest");
    private Shell fShell;
    private ISearchQuery fQuery;

    @After
    public void tearDown() throws Exception {
        activePage().closeAllEditors(false);
        if (fQuery != null)
            NewSearchUI.removeQuery(fQuery);
        if (fShell != null)
            fShell.dispose();
        fProject.delete(true, null);
    }

    @Test
    public void searchListsTheMatchesOfTheXMLFilesAndOpensThem() throws Exception {
        fProject.create(null);
        fProject.open(null);
        IFile a = createFile(fProject, "a.xml", A);
        fProject.getFolder("sub").create(true, true, null);
        IFile b = createFile(fProject, "sub/b.xml", B);
        createFile(fProject, "c.xml", "<a><other/></a>\n");
        createFile(fProject, "d.txt", A);

        // the page, in a container that offers the workspace scope, then the selection of b.xml
        boolean[] enabled = { false };
        int[] scope = { ISearchPageContainer.WORKSPACE_SCOPE };
        ISearchPageContainer container = (ISearchPageContainer) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { ISearchPageContainer.class }, (proxy, m, args) -> {
                if (m.getName().equals("setPerformActionEnabled"))
                    enabled[0] = (Boolean) args[0];
                if (m.getName().equals("getSelection"))
                    return new StructuredSelection(b);
                return m.getName().equals("getSelectedScope") ? scope[0] : null;
            });
        XPathSearchPage searchPage = new XPathSearchPage();
        searchPage.setContainer(container);
        fShell = new Shell();
        searchPage.createControl(fShell);
        List<Text> texts = new ArrayList<>();
        for (Control c : ((Composite) searchPage.getControl()).getChildren())
            if (c instanceof Text)
                texts.add((Text) c);
        texts.get(0).setText("//xpsitem");
        texts.get(1).setText("*.xml");
        assertTrue(enabled[0]);
        assertTrue(searchPage.performAction());

        fQuery = NewSearchUI.getQueries()[0];
        AbstractTextSearchResult result = (AbstractTextSearchResult) fQuery.getSearchResult();
        // the job may not have started yet: wait for its matches and its end
        runEventLoopUntil(() -> result.getMatchCount() == 3 && !NewSearchUI.isQueryRunning(fQuery), 10000);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(result.getElements())));
        assertEquals(A.indexOf("xpsitem") + "|" + A.indexOf("xpsitem n"), offsets(result.getMatches(a)));
        assertEquals(String.valueOf(B.indexOf("xpsitem")), offsets(result.getMatches(b)));
        assertEquals("xpsitem".length(), result.getMatches(b)[0].getLength());
        assertEquals("\"//xpsitem\" - 3 Occurrences in Workspace", result.getLabel());

        // the Search view shows the result on the XPath result page; its next match opens in an editor
        assertTrue(runEventLoopUntil(() -> NewSearchUI.getSearchResultView() != null
            && NewSearchUI.getSearchResultView().getActivePage() instanceof XPathSearchResultPage, 10000));
        XPathSearchResultPage resultPage = (XPathSearchResultPage) NewSearchUI.getSearchResultView().getActivePage();
        // the page's control also holds a one-row "Searching..." table
        List<Table> tables = controlsOfType(resultPage.getControl(), Table.class);
        assertTrue(runEventLoopUntil(() -> tables.stream().anyMatch(t -> t.getItemCount() == 2), 10000));
        resultPage.gotoNextMatch();
        assertTrue(runEventLoopUntil(() -> activePage().getActiveEditor() instanceof ITextEditor, 10000));
        ITextEditor editor = (ITextEditor) activePage().getActiveEditor();
        IFile file = editor.getEditorInput().getAdapter(IFile.class);
        ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
        // the page may already have selected the first match: the next one is any of the file's
        assertTrue(Arrays.stream(result.getMatches(file)).anyMatch(m -> m.getOffset() == selection.getOffset()
            && m.getLength() == selection.getLength()));

        // a selected file is searched alone, without the files of the folders above it
        NewSearchUI.removeQuery(fQuery);
        scope[0] = ISearchPageContainer.SELECTION_SCOPE;
        assertTrue(searchPage.performAction());
        fQuery = NewSearchUI.getQueries()[0];
        AbstractTextSearchResult selected = (AbstractTextSearchResult) fQuery.getSearchResult();
        runEventLoopUntil(() -> selected.getMatchCount() > 0 && !NewSearchUI.isQueryRunning(fQuery), 10000);
        assertEquals(Arrays.asList(b), Arrays.asList(selected.getElements()));
    }

    private static String offsets(Match[] matches) {
        StringBuilder b = new StringBuilder();
        Arrays.sort(matches, (m1, m2) -> m1.getOffset() - m2.getOffset());
        for (Match m : matches)
            b.append(b.length() > 0 ? "|" : "").append(m.getOffset());
        return b.toString();
    }
}
