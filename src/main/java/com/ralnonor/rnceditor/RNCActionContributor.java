/*
 * Adds two retargetable content-assist actions to the Edit menu and points them at the matching
 * actions of whichever text editor is active. The constructor builds both actions from the shared
 * resource bundle using key prefixes. contributeToMenu places them after a separator.
 * setActiveEditor rebinds them to the new editor each time the active editor changes, so the menu
 * entries always act on the current editor.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.util.Local;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

public class RNCActionContributor extends BasicTextEditorActionContributor {
  protected RetargetTextEditorAction fContentAssistProposal;
  protected RetargetTextEditorAction fContentAssistTip;
  
  public RNCActionContributor() {
    ResourceBundle bundle = Local.getBundle();
    fContentAssistProposal = new RetargetTextEditorAction (
       bundle, "ContentAssistProposal.");
    fContentAssistTip = new RetargetTextEditorAction (
       bundle, "ContentAssistTip.");
  }

  public void contributeToMenu(IMenuManager manager) {
    super.contributeToMenu(manager);

    IMenuManager menu = manager.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
    // If the workbench has no Edit menu, neither action is added anywhere.
    if (menu != null) {
      menu.add(new Separator());
      menu.add(fContentAssistProposal);
      menu.add(fContentAssistTip);
    }
  }

  /**
   * Adds nothing to the tool bar and does not call the inherited contribution.
   */
  public void contributeToToolBar(IToolBarManager manager) {
  }

  public void setActiveEditor(IEditorPart part) {
    super.setActiveEditor(part);
    // An editor that is not a text editor leaves this null, and null is what getAction receives
    // for both ids.
    ITextEditor editor = null;
    if (part instanceof ITextEditor) {
      editor = (ITextEditor) part;
    }
    fContentAssistProposal.setAction(getAction(editor, "ContentAssistProposal"));
    fContentAssistTip.setAction(getAction(editor, "ContentAssistTip"));
  }
}
