/*
 * Toggle action that switches the text editor between showing the whole document and only its
 * highlight range, keeping its checked state in step.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
* Presentation Action
*/
public class XMLPresentationAction extends TextEditorAction
  {

  public XMLPresentationAction()
    {
    // The label and related texts come from bundle keys that begin with this prefix.
    super(Local.getBundle(),"TogglePresentation.",null); //$NON-NLS-1$
    update();
    }

  public void run()
    {
    ITextEditor editor= getTextEditor();
    editor.resetHighlightRange();
    boolean showHighlightRangeOnly= editor.showsHighlightRangeOnly();
    setChecked(!showHighlightRangeOnly);
    editor.showHighlightRangeOnly(!showHighlightRangeOnly);
    }

  public void update()
    {
    // Unchecked while no editor is attached.
    setChecked(getTextEditor() != null && getTextEditor().showsHighlightRangeOnly());
    setEnabled(true);
    }
}
