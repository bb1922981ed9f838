/*
 * Lets reads of file: URIs see unsaved text from open editors. Loading the class registers one
 * instance with the shared default reader factory, and getFactory hands out that factory, so
 * calling getFactory ensures the registration has run. getReader checks each dirty editor in every
 * page of every workbench window and returns a reader over the first matching document's current
 * text, or null.
 */
package com.ralnonor.xmleditor.resources;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.IDocumentReaderFactory;

import java.io.CharArrayReader;
import java.io.Reader;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
* Provides documents from the plugin's editors
*/
public class PluginFactoryExtension implements DefaultDocumentReaderFactory.FactoryExtension {
  
  private static DefaultDocumentReaderFactory fFactory;
  
  static {
    // Runs once on class load, so the extension is added to the shared factory exactly once.
    fFactory = DefaultDocumentReaderFactory.getFactory();
    fFactory.addFactoryExtension(new PluginFactoryExtension()); 
  }
  
  public static IDocumentReaderFactory getFactory() {
    return fFactory;
  }
  
  public Reader getReader(String uri) {
    // Other URI schemes, a missing workbench or an unconvertible URL all give null.
    if (uri.startsWith("file:")) {
      IWorkbench workbench;
      String path;
      try {
        workbench = PlatformUI.getWorkbench();
        path = Misc.fileUrlToPath(uri);
      }
      catch (Exception exc) {
        // no workbench or not a convertible file URL
        return null;
      }
      IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
      for (int i=0; i<windows.length; i++) {
        IWorkbenchPage[] pages = windows[i].getPages();
        for (int j=0; j<pages.length; j++) {
          // Only editors with unsaved changes are checked.
          IEditorPart[] editors = pages[j].getDirtyEditors();
          for (int k=0; k<editors.length; k++) {
            IEditorInput in = editors[k].getEditorInput();
            if (in instanceof IPathEditorInput) {
              if (editors[k] instanceof ITextEditor) {
                IPath p = ((IPathEditorInput)in).getPath();
                // Paths are compared in OS form through Misc.equalPaths, and the first match wins,
                // with its whole document text copied into the reader.
                if (p!=null && Misc.equalPaths(p.toOSString(), path)) {
                  ITextEditor t = (ITextEditor)(editors[k]);
                  IDocumentProvider provider = t.getDocumentProvider();
                  IDocument doc = provider.getDocument(in);
                  String s = doc.get();
                  return new CharArrayReader(s.toCharArray());
                }
              }
            }
          }
        }
      }
    }
    return null;
  }
}
