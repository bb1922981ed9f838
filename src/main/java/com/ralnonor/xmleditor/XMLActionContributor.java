package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.actions.XMLPresentationAction;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * Action bar contributor of the XML family of editors: the content assist
 * entries of the Edit menu, the open declaration action, the toolbar toggle
 * "Show Source of Selected Element Only" and the "Parsing" and "Validating"
 * status line fields, all pointed at the active editor.
 */
public class XMLActionContributor extends BasicTextEditorActionContributor {
    protected RetargetTextEditorAction fContentAssistProposal;
    protected RetargetTextEditorAction fContentAssistTip;
    protected RetargetTextEditorAction fOpenDeclaration;
    protected XMLPresentationAction fTogglePresentation;
    private StatusLineContributionItem[] fStatusFields;

    /**
     * Field i belongs to category i. The fields are created, added to the status line and handed
     * to editors in this order.
     */
    private static final String[] STATUS_CATEGORIES = {
            XMLConstants.STATUS_CATEGORY_PARSING,
            XMLConstants.STATUS_CATEGORY_VALIDATING };

    public XMLActionContributor() {
        ResourceBundle bundle = Local.getBundle();
        fContentAssistProposal = new RetargetTextEditorAction(bundle,
                "ContentAssistProposal.");
        fContentAssistTip = new RetargetTextEditorAction(bundle,
                "ContentAssistTip.");
        // The definition id lets the editor register the action with its
        // key binding service (BaseEditor.createPartControl).
        fOpenDeclaration = new RetargetTextEditorAction(bundle,
                "OpenDeclaration.", "com.ralnonor.xmleditor.open.editor");
        fOpenDeclaration.setActionDefinitionId("com.ralnonor.xmleditor.open.editor");
        fStatusFields = new StatusLineContributionItem[STATUS_CATEGORIES.length];
        for (int i = 0; i < STATUS_CATEGORIES.length; i++)
            fStatusFields[i] = new StatusLineContributionItem(STATUS_CATEGORIES[i]);
        fTogglePresentation = new XMLPresentationAction();
    }

    /**
     * getOpenDeclarationAction
     * 
     * @return the action that opens the definition of the name at the caret
     *         in the active editor
     */
    public IAction getOpenDeclarationAction() {
        return fOpenDeclaration;
    }

    public void contributeToMenu(IMenuManager manager) {
        super.contributeToMenu(manager);

        // Without an Edit menu, the content assist entries are not contributed anywhere.
        IMenuManager menu = manager.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
        if (menu != null) {
            menu.add(new Separator());
            menu.add(fContentAssistProposal);
            menu.add(fContentAssistTip);
        }
    }

    public void contributeToToolBar(IToolBarManager manager) {
        super.contributeToToolBar(manager);
        manager.add(new Separator());
        // The toggle follows a separator after the base contributor's toolbar items.
        manager.add(fTogglePresentation);
    }

    public void contributeToStatusLine(IStatusLineManager manager) {
        super.contributeToStatusLine(manager);
        for (int i = 0; i < fStatusFields.length; i++)
            manager.add(fStatusFields[i]);
    }

    public void setActiveEditor(IEditorPart part) {
        // The previous editor stops drawing into the shared status fields.
        IEditorPart previous = getActiveEditorPart();
        // Skipped when the same editor is activated again, because its fields are set once more
        // below.
        if (previous != part && previous instanceof ITextEditorExtension) {
            for (int i = 0; i < fStatusFields.length; i++)
                ((ITextEditorExtension) previous).setStatusField(null, STATUS_CATEGORIES[i]);
        }

        super.setActiveEditor(part);

        // For a part that is not a text editor, editor stays null. The content assist actions then
        // get no handler, and the toggle gets no editor.
        ITextEditor editor = null;
        if (part instanceof ITextEditor) {
            editor = (ITextEditor) part;
        }
        fContentAssistProposal.setAction(getAction(editor, "ContentAssistProposal"));
        fContentAssistTip.setAction(getAction(editor, "ContentAssistTip"));
        fTogglePresentation.setEditor(editor);
        // Updated after setEditor so the toggle reflects the newly active editor.
        fTogglePresentation.update();
        // Open definition is a PRO feature, as in the editor's context menu.
        fOpenDeclaration.setAction(part instanceof BaseEditor && Config.pro()
                ? ((BaseEditor) part).getGotoDefinitionAction() : null);

        // A part without ITextEditorExtension gets no status fields, and nothing is drawn into
        // them for it.
        if (part instanceof ITextEditorExtension) {
            for (int i = 0; i < fStatusFields.length; i++)
                ((ITextEditorExtension) part).setStatusField(fStatusFields[i], STATUS_CATEGORIES[i]);
        }
    }
}
