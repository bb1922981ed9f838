/*
 * Static helpers the search code uses to reach the Eclipse workbench: the workspace, the active
 * window and page, the editors open across all windows, and a display string for working sets.
 * When the workbench reports no active window, the lookup scans shells on the UI thread instead.
 * Both editor lists are deduplicated by editor input, so each document appears once.
 */
package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.search.internal.ui.SearchPlugin;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class SearchUtils
{
    /**
     * @return Returns the active workspace.
     */
    static public IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * @return Return the active page of the active workbench window.
     */
    static public IWorkbenchPage getActivePage()
    {
        // Goes through getActiveWorkbenchWindow, so it also gets the shell-scanning fallback when
        // no window is active.
        return getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * @return Returns the active workbench window, or the one to which the
     *         current focus belongs to.
     */
    static public IWorkbenchWindow getActiveWorkbenchWindow()
    {
        // The workbench gives null here when no window is active, for example off the UI thread.
        IWorkbenchWindow ww = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow();
        if (ww == null)
        {
            // A one-element array carries the result out of the anonymous Runnable, which cannot
            // assign to a local variable of this method.
            final IWorkbenchWindow[] holder = new IWorkbenchWindow[1];
            // syncExec runs the search on the UI thread and blocks until it finishes, so holder[0]
            // is set when it returns. Display.getCurrent() inside the search then finds that
            // thread's display.
            Display.getDefault().syncExec(new Runnable()
            {

                public void run()
                {
                    searchForActiveWorkbenchWindow(holder);
                }
            });

            ww = holder[0];
        }
        return ww;
    }

    /**
     * Actual search for <code>getActiveWorkbenchWindow<code>.
     * Need to jump through some hoops, since we will be running inside 
     * <code>Display.syncExec<code>.
     * @param window where to return the found window
     */
    private static void searchForActiveWorkbenchWindow(IWorkbenchWindow[] window)
    {
        window[0] = null;
        // getCurrent gives null on a thread that has no display; the result then stays null.
        Display currentDisplay = Display.getCurrent();
        if (currentDisplay == null)
        {
            return;
        }

        // First choice: walk from the active shell up through its parents until one carries a
        // workbench window as its data. A dialog opened over a window therefore still resolves to
        // that window.
        Control targetShell = currentDisplay.getActiveShell();
        while (targetShell != null)
        {
            Object data = targetShell.getData();
            if (data instanceof IWorkbenchWindow)
            {
                window[0] = (IWorkbenchWindow) data;
                return;
            }
            targetShell = targetShell.getParent();
        }

        // Fallback: the first shell of the display whose data is a workbench window, in the order
        // getShells returns them.
        Shell[] allShells = currentDisplay.getShells();
        for (int i = 0; i < allShells.length; i++)
        {
            Object data = allShells[i].getData();
            if (data instanceof IWorkbenchWindow)
            {
                window[0] = (IWorkbenchWindow) data;
                return;
            }
        }
    }

    /**
     * @return Return all dirty editors.
     */
    static public IEditorPart[] getDirtyEditors()
    {
        // Holds the inputs already seen; an editor is added only the first time its input appears,
        // so one document dirty in several windows or pages is listed once.
        Set inputs = new HashSet();
        List result = new ArrayList(0);
        IWorkbenchWindow[] windows = SearchPlugin.getDefault().getWorkbench()
            .getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++)
        {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int x = 0; x < pages.length; x++)
            {
                IEditorPart[] editors = pages[x].getDirtyEditors();
                for (int z = 0; z < editors.length; z++)
                {
                    IEditorPart ep = editors[z];
                    IEditorInput input = ep.getEditorInput();
                    if (!inputs.contains(input))
                    {
                        inputs.add(input);
                        result.add(ep);
                    }
                }
            }
        }
        // Order follows windows, then pages, then each page's dirty editors; the array is empty
        // when nothing is dirty.
        return (IEditorPart[]) result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * @return Return all active editors.
     */
    static public IEditorPart[] getActiveEditors()
    {
        // Collects every editor open in any page of any window, not only the focused one,
        // deduplicated by input in the same way as getDirtyEditors.
        Set inputs = new HashSet();
        List result = new ArrayList(0);
        IWorkbenchWindow[] windows = SearchPlugin.getDefault().getWorkbench()
            .getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++)
        {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int x = 0; x < pages.length; x++)
            {
                IEditorReference[] editorRefs = pages[x].getEditorReferences();
                for (int z = 0; z < editorRefs.length; z++)
                {
                    // getEditor(false) does not restore an editor that has not been created yet;
                    // such references give null and are skipped.
                    IEditorPart ep = editorRefs[z].getEditor(false);
                    if (ep == null)
                        continue;

                    IEditorInput input = ep.getEditorInput();
                    if (inputs.contains(input))
                        continue;

                    inputs.add(input);
                    result.add(ep);
                }
            }
        }
        return (IEditorPart[]) result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * Returns the concatenated names of the working sets, after sorting
     * the given array by name.
     * 
     * @param workingSets The set to generate the list from
     * @return The calculated working set string
     */
    static public String workingSetList(IWorkingSet[] workingSets)
    {
        // A null or empty array gives the empty string.
        String wsl = "";
        if ((workingSets != null) && (workingSets.length > 0))
        {
            // Sorts the caller's own array in place by locale-aware name before joining.
            Arrays.sort(workingSets, new WorkingSetComparator());
            // Becomes true after the first name is placed; each later name is joined onto the
            // running string through the localized concatenation format. For sets named B and A
            // the result starts with A, and B is joined onto it.
            boolean first = false;
            for (int z = 0; z < workingSets.length; z++)
            {
                String name = workingSets[z].getName();
                if (first)
                {
                    wsl = Local.format("Concatenation.format", wsl, name);
                } else
                {
                    wsl = name;
                    first = true;
                }
            }
        }
        return wsl;
    }

    private static class WorkingSetComparator implements Comparator
    {
        /**
         * Collator for the default locale, so names sort by language rules rather than by raw char
         * values.
         */
        private Collator fCollator = Collator.getInstance();

        WorkingSetComparator()
        {
            // Nothing to be done, all set in the member initializer
        }

        public int compare(Object lhs, Object rhs)
        {
            // An object that is not a working set keeps a null name, which is passed to the
            // collator as null.
            String leftString = null, rightString = null;
            if (lhs instanceof IWorkingSet)
                leftString = ((IWorkingSet) lhs).getName();
            if (rhs instanceof IWorkingSet)
                rightString = ((IWorkingSet) rhs).getName();
            return this.fCollator.compare(leftString, rightString);
        }
    }
}
