/*
 * Provides a workbench view where the user types an XPath expression and picks the syntax, the
 * context (document root or the element at the caret) and when to evaluate; results appear in a
 * two-column table. validate runs after input, setting changes and editor selection changes. It
 * re-reads the active XML editor into fEditor and sends the first failing check to the status line
 * through setMessage, which also sets fValid and enables Evaluate. evaluate hands the expression
 * to an XPathEvaluationShell and fills the table. Radio choices persist through fDialogMap, which
 * is loaded when the control is built and saved on dispose.
 */
package com.ralnonor.xmleditor.xpath;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.SelectListener;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.validate.XPathEvaluationShell;
import com.ralnonor.xmleditor.wizards.WizardUtils;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

public class XPathView extends ViewPart implements SelectListener {
	
    /**
     * Maps the keys of fParams (syntax, context, eval) to the strings the radio buttons use: 1.0
     * or 2.0, document or element, click or continuous.
     */
    private HashMap fDialogMap;
	private XPathEvaluationShell fEval;

	/**
	 * Set only by checkContext; null when the active editor is not an XMLEditor.
	 * getSelectedElement and getDocumentRoot read it, so checkContext must run first.
	 */
	private XMLEditor fEditor;
	private Text fXpathIn;
	private Button fXpath1;
	private Button fXpath2;
	private Button fFromDocument;
	private Button fFromElement;
	private Button fEvalTyping;
	private Button fEvalClick;
	private Table fTable;
	private Button fEvaluate;

	// Validation state. If false then the status line message is the reason.
	private boolean fValid;
	private IEditorInput fCachedInput;

	/**
	 * Shared by all six radio buttons. It records the new choice in fDialogMap, then revalidates,
	 * since context mode decides whether a selected element is needed.
	 */
	private class ParamAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			setParams();
			validate();
		}
	}
	
	/**
	 * Every callback simply reruns validate, which re-reads the active editor.
	 */
	protected class PartListener implements IPartListener2 {
		public void partActivated(IWorkbenchPartReference ref) {
			validate();
		}
		public void partBroughtToTop(IWorkbenchPartReference ref) {
			validate();
		}
		public void partClosed(IWorkbenchPartReference ref) {
			validate();
		}
		public void partDeactivated(IWorkbenchPartReference ref) {
			validate();
		}
		public void partOpened(IWorkbenchPartReference ref) {
			validate();
		}
		public void partHidden(IWorkbenchPartReference ref) {
			validate();
		}
		public void partVisible(IWorkbenchPartReference ref) {
			validate();
		}
		public void partInputChanged(IWorkbenchPartReference ref) {
			validate();
		}
	}
	
	// Dialog settings: section, key, type and default value for each setting.
    private static final Object[] fParams = new Object [] {
		"com.ralnonor.xpathsyntax", "syntax", String.class, "1.0",
		"com.ralnonor.xpathcontext", "context", String.class, "element",
		"com.ralnonor.xpatheval", "eval", String.class, "click"
	};
    
	protected PartListener fPartListener = new PartListener();
    private ParamAdapter fParamAdapter = new ParamAdapter();
   
	public void createPartControl(final Composite parent) {
        fDialogMap = new HashMap();
        // Must run before the radio buttons are built, since each button's initial selection is
        // compared against fDialogMap.
        WizardUtils.getDialogSettings(fDialogMap, fParams);
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposing();
			}
        });
        {
            Composite composite = new Composite(container, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            composite.setLayout(new GridLayout(3, false));
            {
            	Label label = new Label(composite, SWT.NONE);
            	label.setText(Local.getString("XPath:"));
            	GridData gd = new GridData();
            	gd.horizontalAlignment = GridData.BEGINNING;
            	label.setLayoutData(gd);
            }
            fXpathIn = new Text(composite, SWT.BORDER | SWT.SINGLE);
            {
            	GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            	fXpathIn.setLayoutData(gd);
            }
            fXpathIn.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					xpathModified();
				}
            });
            fEvaluate = new Button(composite, SWT.PUSH);
            fEvaluate.setText(Local.getString("&Evaluate"));
            {
            	GridData gd = new GridData();
            	gd.horizontalAlignment = GridData.END;
            	fEvaluate.setLayoutData(gd);
            }
            fEvaluate.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					evaluate();
				}
            });
        }
		{
			fTable = new Table(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.ON_TOP | SWT.FULL_SELECTION);
            fTable.setLinesVisible(true);
            fTable.setHeaderVisible(true);
            {
            	GridData gridData = new GridData(GridData.FILL_BOTH);
            	gridData.heightHint = 60;
            	fTable.setLayoutData(gridData);
            }
            {
            	TableLayout tableLayout = new TableLayout();
            	// The weights give the Name column 40 percent and the value column 60 percent of
            	// the width, each at least 40 pixels wide.
            	tableLayout.addColumnData(new ColumnWeightData(40, 40));
            	tableLayout.addColumnData(new ColumnWeightData(60, 40));
            	fTable.setLayout(tableLayout);
            }
            {
            	TableColumn col = new TableColumn(fTable, SWT.NONE);
            	col.setText(Local.getString("Name"));
            }
            {
            	TableColumn col = new TableColumn(fTable, SWT.NONE);
            	col.setText(Local.getString("Value (Attributes)"));
            }
		}
        {
        	Composite composite = new Composite(container, SWT.NONE);
        	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        	composite.setLayout(new GridLayout(3, true));
        	{
	        	Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
	        	group.setText(Local.getString("XPath syntax"));
	        	{
	        		GridData gd = new GridData(GridData.CENTER);
	        		group.setLayoutData(gd);
	        	}
	        	group.setLayout(new GridLayout(1, false));
	        	{
	        		fXpath1 = new Button(group, SWT.RADIO);
	        		fXpath1.setText(Local.getString("XPath 1.0"));
	        		fXpath1.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		// A stored value matching neither option leaves both buttons of a group
	        		// unselected. setParams then keeps the old map entry, and with fXpath1
	        		// unselected, validate and evaluate pass xpath1 as false.
	        		fXpath1.setSelection("1.0".equals(fDialogMap.get("syntax")));
	        	}
	        	{
	        		fXpath2 = new Button(group, SWT.RADIO);
	        		fXpath2.setText(Local.getString("XPath 2.0"));
	        		fXpath2.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		fXpath2.setSelection("2.0".equals(fDialogMap.get("syntax")));
	        	}
        	}
        	{
	        	Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
	        	group.setText(Local.getString("XPath context"));
	        	{
	        		GridData gd = new GridData(GridData.CENTER);
	        		group.setLayoutData(gd);
	        	}
	        	group.setLayout(new GridLayout(1, false));
	        	{
	        		fFromDocument = new Button(group, SWT.RADIO);
	        		fFromDocument.setText(Local.getString("From Document"));
	        		fFromDocument.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		fFromDocument.setSelection("document".equals(fDialogMap.get("context")));
	        	}
	        	{
	        		fFromElement = new Button(group, SWT.RADIO);
	        		fFromElement.setText(Local.getString("From Selected Element"));
	        		fFromElement.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		fFromElement.setSelection("element".equals(fDialogMap.get("context")));
	        	}
        	}
        	{
	        	Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
	        	group.setText(Local.getString("Evaluation"));
	        	{
	        		GridData gd = new GridData(GridData.CENTER);
	        		group.setLayoutData(gd);
	        	}
	        	group.setLayout(new GridLayout(1, false));
	        	{
	        		fEvalTyping = new Button(group, SWT.RADIO);
	        		fEvalTyping.setText(Local.getString("Evaluate While Typing"));
	        		fEvalTyping.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		fEvalTyping.setSelection("continuous".equals(fDialogMap.get("eval")));
	        	}
	        	{
	        		fEvalClick = new Button(group, SWT.RADIO);
	        		fEvalClick.setText(Local.getString("Evaluate On Button Click"));
	        		fEvalClick.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	        		fEvalClick.setSelection("click".equals(fDialogMap.get("eval")));
	        	}
        	}
        }
        // Attached only after all six buttons exist, because setParams and validate read them.
        fXpath1.addSelectionListener(fParamAdapter);
        fXpath2.addSelectionListener(fParamAdapter);
        fFromDocument.addSelectionListener(fParamAdapter);
        fFromElement.addSelectionListener(fParamAdapter);
        fEvalTyping.addSelectionListener(fParamAdapter);
        fEvalClick.addSelectionListener(fParamAdapter);
		setupActions();
		initializeToolBar();
        // The popup menu is emptied and refilled by fillContextMenu each time it opens.
        MenuManager menuMgr = new MenuManager("#PopUp"); //$NON-NLS-1$
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager m) {
            	fillContextMenu(m);
            }
        });
        Menu menu = menuMgr.createContextMenu(fXpathIn);
        fXpathIn.setMenu(menu);
        // validate calls fEval.check whenever the earlier checks pass, so the shell must exist
        // before it.
        fEval = new XPathEvaluationShell();
        // This registration makes selectionChanged revalidate as the caret moves; disposing
        // removes it.
        BaseEditor.addSelectListener(this);
        // With the input still empty, this sets the prompt message and leaves Evaluate disabled.
        validate();
	}
    
	/**
	 * Action called when the xpath input of the view changes.
	 */
	protected void xpathModified() {
		// Validation runs first so fValid reflects the new text. In evaluate-while-typing mode,
		// old rows are cleared even for an invalid expression, so the table never shows results
		// for text no longer in the box; in click mode they stay until the next Evaluate.
		validate();
		if(fEvalTyping.getSelection()) {
			clearResults();
			if(fValid) {
				evaluate();
			}
		}
	}
	
	/**
	 * Checks that everything is in order before an xpath expression
	 * can be run: an expression is given, an XML editor is active, an
	 * element is selected if needed, and the expression passes the
	 * evaluation shell's check.
	 */
	private void validate() {
	    // Clearing first sets fValid to true. Each later check that fails calls setMessage, which
	    // turns it false, and the fValid guards then skip the remaining checks so the first
	    // failure's message stays; an empty expression, for example, shows only Specify an XPath
	    // expression.
	    setMessage(null);
	    Object errorResult = null;
		String xpath = fXpathIn.getText();
		if(xpath.length() == 0) {
			setMessage(Local.getString("Specify an XPath expression"));
		}
		if(fValid) {
			if(!checkContext()) {
				setMessage(Local.getString("No active XML editor"));
			} else if(fFromElement.getSelection() && getSelectedElement() == null) {
				setMessage(Local.getString("No element selected"));
			}
		}
		// Reached only after checkContext succeeded, so fEditor is non-null here, and in element
		// mode the selected element is known to exist.
		if(fValid) {
			// Let fEval check the expression as well.
            XMLNode context = fFromElement.getSelection() ? getSelectedElement() : getDocumentRoot();
    		boolean xpath1 = fXpath1.getSelection();
    		List results = fEval.check(xpath, context, xpath1);
    		if(results.size() > 0) {
    		    // Only the first result is looked at.
    		    Result r = (Result) results.get(0);
    		    // Only an error row, type 0, blocks evaluation; any other first row leaves the
    		    // expression valid.
    		    if(r.getType() == 0) {
    		        setMessage(r.getDisplayValue());
    		    }
    		}
		}
	}

    /**
     * Returns the root of the current XML tree.
     * @return the root of the current XML tree.
     */
    private XMLNode getDocumentRoot() {
        // Falls back to the tree's head node when the tree has no root, and returns null when
        // there is no editor.
        XMLNode node = null;
        if(fEditor != null) {
            node = fEditor.getXMLTree().getRoot();
            if(node == null) {
                node = fEditor.getXMLTree().getHead();
            }
        }
        return node;
    }
    
	/**
	 * Sets a message on the status line. If the message is
	 * <i>null</i> then its equivalent to clearing the message.
	 *
	 */
	private void setMessage(String message) {
		// The only place fValid is written: a null message means valid. Evaluate is enabled only
		// when Config.pro() is true as well.
		fValid = message == null;
		updateStatusMessage(fValid ? "" : message);
		fEvaluate.setEnabled(Config.pro() && fValid);
	}

	private void updateStatusMessage(String message) {
		getViewSite().getActionBars().getStatusLineManager().setMessage(message);
	}

	/**
	 * Checks whether the active editor is an XML editor.
	 */
	private boolean checkContext() {
	    // Also refreshes fEditor as a side effect, so every caller sees the editor that is active
	    // at that moment.
	    boolean context = false;
		IEditorPart part = getSite().getPage().getActiveEditor();
		if(part instanceof XMLEditor) {
			fEditor = (XMLEditor) part;
		} else {
			fEditor = null;
		}
		if(fEditor != null) {
			context = true;
		}
		return context;
	}

	/**
	 * Returns the start offset of the text selection, which is the caret offset when nothing is
	 * selected. It returns -1 when the editor has no viewer or text widget, and -1 makes
	 * getSelectedElement return null.
	 */
	private int getSelectionStart() {
		ISourceViewer sourceViewer = fEditor.getViewer();
		if(sourceViewer == null) {
			return -1;
		}
		StyledText widget = sourceViewer.getTextWidget();
		if(widget == null) {
			return -1;
		}
		return widget.getSelectionRange().x;
	}

	private XMLNode getSelectedElement() {
	    return getSelectedElement(getSelectionStart());
	}

	private XMLNode getSelectedElement(int start) {
		XMLNode node = null;
	    
		if(start >= 0) {
			node = fEditor.getXMLTree().findExactNode(start);
			// A caret placed exactly at the start of a node belongs to what precedes it: with the
			// caret at offset 10 and a node beginning at 10, the lookup is redone at 9. Offset 0
			// has nothing before it and is kept.
			if(node.getOffset() == start && start > 0) {
				node = fEditor.getXMLTree().findExactNode(start-1);
			}
			
			String type = node.getType();
			// Text, end tags and other non-start nodes are replaced by their parent, so a caret
			// inside an element's text picks that element; only a start or empty tag is returned.
			if(type != "com.ralnonor.xmlstarttag" && type != "com.ralnonor.xmlemptytag") {
				node = node.getParent();
			}
			
			if(node != null && (node.getType() == "com.ralnonor.xmlstarttag" || node.getType() == "com.ralnonor.xmlemptytag")) {
				return node;
			} 
		}
		
		return null;
	}

	/**
	 * Does not call validate. It only needs an XML editor, and then passes whichever context the
	 * radio buttons choose to the shell.
	 */
	protected void evaluate() {
		if(!checkContext()) {
			setMessage(Local.getString("No context to evaluate in"));
			return;
		}

		XMLNode context = fFromElement.getSelection() ? getSelectedElement() : getDocumentRoot();
		boolean xpath1 = fXpath1.getSelection();
		List result = fEval.evaluate(fXpathIn.getText(), fEditor, context, xpath1);

		// Rows are replaced, not appended. Error rows still go into the table and also set the
		// status line, the last one winning; an empty list gives a single No results row.
		clearResults();
		if(result.size() != 0) {
			Iterator i = result.iterator();
			while(i.hasNext()) {
				Result r = (Result) i.next();
				if(r.getType() == 0) {
					setMessage(r.getDisplayValue());
				}
				
				TableItem item = new TableItem(fTable, SWT.NONE);
				item.setText(0, r.getDisplayName());
				item.setText(1, r.getDisplayValue());
			}
		} else {
			TableItem item = new TableItem(fTable, SWT.NONE);
			item.setText(0, Local.getString("No results"));
			item.setText(1, "");
		}
	}

	private void clearResults() {
		int count = fTable.getItemCount();
		if(count > 0) {
			// Removes rows 0 through count - 1 inclusive; the guard skips the call on an empty
			// table.
			fTable.remove(0, count - 1);
		}
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
		getViewSite().getActionBars().updateActionBars();
	}
	
	/**
	 * Fill context menu.
	 * @param manager - the context menu manager.
	 */
	protected void fillContextMenu(IMenuManager manager) {
	}

	/**
	 * Set up the actions.
	 */
	private void setupActions() {
		getViewSite().getActionBars();
	}

	public void setFocus() {
		fXpathIn.setFocus();
	}

	/**
	 * Writes the same strings the buttons were initialized from; a group with no selected button
	 * keeps its previous entry.
	 */
	private void setParams() {
		// Map the gui widgets to the dialog settings.
	    if(fXpath1.getSelection()) {
	        fDialogMap.put("syntax", "1.0");
	    } else if(fXpath2.getSelection()) {
	        fDialogMap.put("syntax", "2.0");
	    }
		if(fFromDocument.getSelection()) {
			fDialogMap.put("context", "document");
		} else if(fFromElement.getSelection()) {
			fDialogMap.put("context", "element");
		}
		if(fEvalClick.getSelection()) {
			fDialogMap.put("eval", "click");
		} else if(fEvalTyping.getSelection()) {
			fDialogMap.put("eval", "continuous");
		}
	}

	/**
	 * Writes the settings back when the view's widgets are disposed, so choices persist to the
	 * next session, and stops listening to editor selections.
	 */
	protected void disposing() {
		BaseEditor.removeSelectListener(this);
		WizardUtils.putDialogSettings(fDialogMap, fParams);
	}

	/**
	 * Called through the BaseEditor registration made in createPartControl, so the element-mode
	 * status updates as the caret moves.
	 */
	public void selectionChanged(BaseEditor part) {
		validate();
	}
}
