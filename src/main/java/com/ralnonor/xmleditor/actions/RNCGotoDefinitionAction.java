/*
 * Jumps from a reference in a RELAX NG compact syntax file to its definition. selectionChanged
 * enables the action only when the caret is on a reference node, and run hands the work to the
 * editor's openDefinition. The private helpers search other schema files. tryChildren walks the
 * include graph from DependencyManager, and findDefinition parses each file with RNCParser and
 * looks for a matching define node. showEditor then opens that file in a workspace, storage-backed
 * or external editor, chosen by the URI's form, and selects the name.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.rnceditor.partition.RNCParser;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class RNCGotoDefinitionAction extends EditorActionDelegate {
	/**
	 * Last RNC editor made active. It is kept, not cleared, when another kind of editor becomes
	 * active, and its editor id is used for files the helpers open.
	 */
	private RNCEditor editor;


    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof RNCEditor) {
            editor = (RNCEditor)targetEditor;
        }
    }

    public void run(IAction action) {
    	if (editor != null) {
    		editor.openDefinition();
    	}
    }

    /**
     * Searches the include graph for defName from location and returns true once an editor shows
     * it. It first tries each direct include not yet visited, then recurses into those includes,
     * then into the files that include location, so nearby files are tried before distant ones.
     * The shared visited list ends recursion on cycles, because a location is recorded before its
     * neighbours are explored.
     */
    private boolean tryChildren(String location, String defName, List visited) {
    	if (visited.contains(location)) return false;
    	visited.add(location);
        DependencyManager dm = DependencyManager.getSingletonManager();
        String[] children = dm.getIncludedChildren(location);
        for (int i = 0; i < children.length; i++) {
        	if (visited.contains(children[i])) continue;
        	if (findDefinition(children[i], defName)) return true;
        }
        for (int i = 0; i < children.length; i++) {
        	if (tryChildren(children[i], defName, visited)) return true;
        }
        children = dm.getIncludingParents(location);
        for (int i = 0; i < children.length; i++) {
        	if (tryChildren(children[i], defName, visited)) return true;
        	}
        return false;
    }

    /**
     * Loads and parses the file at location, then searches its whole node tree for a define of
     * defName. A match opens an editor that selects defName.length() characters at the define
     * node's offset. An unknown public identifier is ignored and an I/O failure is logged; both
     * give false.
     */
    private boolean findDefinition(String location, String defName) {
        ExternalEntity entity = new ExternalEntity(null, null, location,
                                                   DefaultDocumentReaderFactory.getFactory());
        try {
            char[] text = entity.getContents();
            RNCParser parser = new RNCParser();
            XMLNode head = parser.parse(text).getHead();
            if (head != null) {
            	XMLNode def = findDefinition(defName, head);
            	if (def != null) {
                	if (showEditor(location, editor.getEditorId(), text,
   								def.getOffset(), defName.length()))
   		                return true;
            	}
            }
        } catch (UnknownPublicIdentifierException e) {
        } catch (IOException e) {
            XMLPlugin.log(e);
        }
        return false;
    }

    private boolean showEditor(String location, String editorId,
    							char[] text, int start, int length) {
		// This local shadows the action's editor field for the rest of the method.
		IEditorPart editor = null;
		// A file: URI inside the workspace opens as a workspace file, any other URI is shown from
		// the already loaded text, and a file: URI outside the workspace opens from the file
		// system.
		IFile file = uriToIFile(location);
		if (file != null) {
			editor = openEditor(file, editorId);
		} else if (!location.startsWith("file:")) {
			editor = getStorageEditor(location, editorId, text);
		} else {
			editor = getNonWorkspaceEditor(location, editorId);
		}
        // Only a text editor can select a range, so any other editor kind counts as not shown.
        if (editor != null && editor instanceof ITextEditor) {
			((ITextEditor)editor).selectAndReveal(start, length);
        	return true;
        }
        return false;
    }

    private IEditorPart getNonWorkspaceEditor(String location, String editorId) {
    	IEditorPart editor = null;
    	String filename = Misc.fileUrlToPath(location);
        try {
            editor = ActionUtils.openFile(filename, editorId);
        } catch (CoreException e) { 
            XMLPlugin.log(e);
        }
    	return editor;
    }

    /**
     * Reuses an open editor whose tab name equals Misc.getName(location) and whose Storage input
     * was made for the same location, bringing it to the front. Otherwise it opens a new Storage
     * input that holds text and is declared as UTF-8.
     */
    private IEditorPart getStorageEditor(String location, String editorId, char[] text) {
    	IEditorPart editor = null;
    	String name = Misc.getName(location);
    	IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
			.getActiveWorkbenchWindow().getActivePage();
    	IEditorReference[] editors = page.getEditorReferences();
    	for (int i = 0; i < editors.length; i++) {
    		IEditorReference ref = editors[i];
			if (name.equals(ref.getName())) { 
				IEditorPart e = (IEditorPart)ref.getEditor(true);
				if (e != null) {
					IEditorInput sI = e.getEditorInput();
					if (sI instanceof Storage) {
						if (location.equals(((Storage)sI).getOldName())) {
							editor = e;
							page.bringToTop(editor);
							break;
						}
					}
				}
    		}
    	}
    	if (editor == null) {
			Storage input = new Storage(text, name, location, "UTF-8");
			try {
				editor = page.openEditor(input, editorId);
			} catch (PartInitException x) {
				XMLPlugin.log(x);
			}
    	}
		return editor;
    }


    /**
     * Brings an editor already showing the file to the front rather than opening a second one.
     * With no active page, nothing opens and null is returned.
     */
    private IEditorPart openEditor(IFile file, String editorId) {
        IEditorPart editor = null;
        IEditorInput input = new FileEditorInput(file);
        IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
        if (page != null) {
            editor = page.findEditor(input);
            if (editor != null) {
                page.bringToTop(editor);
            } else {
                try {
                    editor = page.openEditor(input, editorId);
                } catch (PartInitException e) {
                    XMLPlugin.log(e);
                }
            }
        }
        return editor;
    }

    /**
     * Returns null for non-file URIs and for paths that no workspace file maps to.
     */
    private IFile uriToIFile(String uri) {
        //helper method to get an IFile for a given uri 
        IFile iFile = null;
        if (uri.startsWith("file:")) {
            IWorkspace workspace= XMLPlugin.getWorkspace();
            IWorkspaceRoot wsRoot= workspace.getRoot();
            String path = Misc.fileUrlToPath(uri);
            IPath location= new Path(path);
            iFile= wsRoot.getFileForLocation(location);
        }
        return iFile;
    }


    /**
     * Preorder search over node, its following siblings and all their descendants for a define
     * node whose text starts with name and then has a character that cannot continue an
     * identifier. For name "foo", the text "foo = element a" matches. "foobar = text" does not,
     * because 'b' continues the name, and a bare "foo" does not, because the text must be longer
     * than the name.
     */
    private XMLNode findDefinition(String name, XMLNode node) {
        for (XMLNode child = node;
        	child != null; child = child.getNextSibling()) {
        	if (child.getType() == "com.ralnonor.rncdefine") {
        		String contents = child.getContents();
        		if (contents.startsWith(name) && contents.length() > name.length()
        			&& !XMLCharacter.isIDPart(contents.charAt(name.length()))) {
        			return child;
        		}
        	}
        	XMLNode first = child.getFirstChild();
        	if (first != null) {
        		XMLNode n = findDefinition(name, first);
        		if (n != null) return n;
        	}
        }
    	return null;
    }

	/**
	 * Enables the action only when the node at the start of the text selection is a reference.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;
		if (editor != null) {
			if (selection instanceof ITextSelection) {
				ITextSelection sel = (ITextSelection)selection;
				XMLNode n = editor.getRNCTree()
					.findNode(sel.getOffset());
				if (n != null && n.getType() == "com.ralnonor.rncref") {
					enabled = true;
				}
			}
		}
        setEnabled(action, enabled);
	}

}
