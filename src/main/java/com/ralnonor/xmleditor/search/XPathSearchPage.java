/*
 * Provides the Search dialog page for XPath searches. It has an expression field and a file-name
 * pattern field, both restored from the plugin's dialog settings, with a message label above them.
 * Each edit revalidates the fields through setMessages, which shows the result in the label and
 * enables the search action only when neither an error nor a hint remains. performAction saves
 * both fields, builds an XPathSearchScope and result labels from the container's chosen scope, and
 * starts an XPathSearchOperation in the background. setContainer must run before any validation,
 * since setMessages uses the container.
 */
package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.xpath.ParseXPath;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkingSet;

public class XPathSearchPage extends DialogPage implements ISearchPage {
	public static final String PAGE_ID = "com.ralnonor.xmleditor.xpathsearch"; //$NON-NLS-1$
	private ISearchPageContainer container;
	private Text fExpr;
	private Text fPats;
	private Label fMsg;
	private ParseXPath parser;
	private Color black;
	private Color red;
	/**
	 * validatePats calls parse on this instance, and performAction hands the same instance to the
	 * search scope, which matches file names with it.
	 */
	private Wildcard wild = new Wildcard();

	/** 
	 * Constructor 
	 */
	public XPathSearchPage() {
		super();
		parser = new ParseXPath();
		// Colors for the message label, taken once from the plugin environment: red for errors and
		// black for hints.
		red = XMLPlugin.getDefault().getEnvironment().getColor( 255, 85, 0 );
		black = XMLPlugin.getDefault().getEnvironment().getColor( 0,0,0 );
	}

	/**
	 * Each validation calls setMessages, and the last call wins, so the pattern check runs only
	 * when the expression is valid. Otherwise the pattern result would overwrite the expression
	 * error. With a valid expression and a bad pattern list, the pattern error is what shows and
	 * the action stays disabled.
	 */
	private class ExprListener implements ModifyListener {
		public void modifyText( ModifyEvent e ) {
			if ( validateExpr() ) {
				validatePats();
			}
		}
	}

	/**
	 * Mirrors ExprListener: the expression is rechecked only when the patterns pass, so the action
	 * state reflects both fields.
	 */
	private class PatsListener implements ModifyListener {
		public void modifyText( ModifyEvent e ) {
			if ( validatePats() ) {
				validateExpr();
			}
		}
	}

	public void createControl( Composite parent ) {
		Composite result = new Composite( parent, SWT.NULL );
		GridLayout layout = new GridLayout( 1, false );
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		result.setLayout( layout );
		// Initially empty label at the top of the page, where setMessages writes errors and hints.
		fMsg = new Label( result, SWT.LEFT );
		GridData gd = new GridData( GridData.FILL_HORIZONTAL );
		fMsg.setLayoutData( gd );
		Label label = new Label( result, SWT.LEFT );
		label.setText( Local.getString( "XPath expression:" ) ); //$NON-NLS-1$
		gd = new GridData( GridData.FILL_HORIZONTAL );
		label.setLayoutData( gd );
		IDialogSettings settings = XMLPlugin.getDefault().getDialogSettings();
		fExpr = new Text( result, SWT.SINGLE | SWT.BORDER );
		String s = settings.get( "com.ralnonor.xpathexpr" ); //$NON-NLS-1$
		if ( s != null ) {
			fExpr.setText( s );
			// The restored text is selected so that typing replaces it.
			fExpr.setSelection( 0, s.length() );
		}
		gd = new GridData( GridData.FILL_HORIZONTAL );
		gd.widthHint = 460;
		fExpr.setLayoutData( gd );
		fExpr.addModifyListener( new ExprListener() );
		Label spacer = new Label( result, SWT.HORIZONTAL );
		spacer.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		label = new Label( result, SWT.LEFT );
		label.setText( Local.getString( "File name patterns:" ) ); //$NON-NLS-1$
		gd = new GridData( GridData.FILL_HORIZONTAL );
		label.setLayoutData( gd );
		fPats = new Text( result, SWT.SINGLE | SWT.BORDER );
		s = settings.get( "com.ralnonor.xpathpats" ); //$NON-NLS-1$
		if ( s != null ) {
			fPats.setText( s );
			fPats.setSelection( 0, s.length() );
		}
		gd = new GridData( GridData.FILL_HORIZONTAL );
		fPats.setLayoutData( gd );
		fPats.addModifyListener( new PatsListener() );
		label = new Label( result, SWT.LEFT );
		label.setText( Local.getString( "The patterns are separated by comma (*=any string, ?=any character)" ) ); //$NON-NLS-1$
		gd = new GridData( GridData.FILL_HORIZONTAL );
		label.setLayoutData( gd );
		// Tab moves only between the two text fields.
		result.setTabList( new Control[] { fExpr, fPats } );
		setControl( result );
	}

	/**
	 * @return <code>true</code> iff the expression box contains 
	 *    syntactically valid expression.
	 */
	private boolean validateExpr() {
		String expr = fExpr.getText();
		String msg = null;
		// An empty expression gives a hint rather than an error. It still disables the action,
		// because setMessages enables it only when both strings are null.
		if ( expr == null || expr.length() == 0 ) {
			msg = Local.getString( "Specify an XPath expression that identifies a nodeset" );
			setMessages( null, msg );
		} else {
			// A null result from parseForSyntax means valid syntax; any other value is shown as an
			// error.
			msg = parser.parseForSyntax( expr );
			setMessages( msg, null );
		}
		return msg == null;
	}

	/**
	 * @return <code>true</code> iff the pattern box contains 
	 *    syntactically valid pattern list.
	 */
	private boolean validatePats() {
		String msg = null;
		String pats = fPats.getText();
		msg = wild.parse( pats );
		setMessages( msg, null );
		return msg == null;
	}

	/**
	 * Sets the search page's message line contents.
	 */
	private void setMessages( String errorMessage, String message ) {
		setErrorMessage( errorMessage );
		setMessage( message );
		if ( errorMessage == null && message == null ) {
			fMsg.setText( "" ); //$NON-NLS-1$
			// The layout is redone so the label resizes to its new text.
			fMsg.getParent().layout();
		} else if ( errorMessage != null ) {
			fMsg.setForeground( red );
			fMsg.setText( errorMessage );
			fMsg.getParent().layout();
		} else {
			fMsg.setForeground( black );
			fMsg.setText( message );
			fMsg.getParent().layout();
		}
		container.setPerformActionEnabled( errorMessage == null
			&& message == null );
	}

	/**
	 * @see ISearchPage#performAction() 
	 */
	public boolean performAction() {
		String expr = fExpr.getText();
		IDialogSettings settings = XMLPlugin.getDefault()
		                                          .getDialogSettings();
		// Both fields are stored before the scope is checked, so they are restored next time even
		// if no search starts.
		settings.put( "com.ralnonor.xpathexpr", expr ); //$NON-NLS-1$
		settings.put( "com.ralnonor.xpathpats", fPats.getText() ); //$NON-NLS-1$
		XPathSearchScope scope = null;
		String singular = null;
		String plural = null;
		switch ( container.getSelectedScope() ) {
			case ISearchPageContainer.WORKSPACE_SCOPE:
				scope = XPathSearchScope.getWorkspaceScope( wild );
				// XPathSearchOperation.getLabel later replaces the literal "{0}" argument with the
				// match count, so the label pattern keeps it as a placeholder.
				singular = Local.format(
				                "\"{0}\" - 1 Occurrence in Workspace", //$NON-NLS-1$
				                    expr, "{0}" );
				plural = Local.format(
				                "\"{0}\" - {1} Occurrences in Workspace", //$NON-NLS-1$
				                    expr, "{0}" );
				break;
			case ISearchPageContainer.SELECTION_SCOPE:
				scope = new XPathSearchScope( wild, container.getSelection() );
				singular = Local.format(
				                "\"{0}\" - 1 Occurrence in Selection", //$NON-NLS-1$
				                    expr, "{0}" );
				plural = Local.format(
				                "\"{0}\" - {1} Occurrences in Selection", //$NON-NLS-1$
				                    expr, "{0}" );
				break;
			case ISearchPageContainer.WORKING_SET_SCOPE:
				// The working-set names are added as {2} in both labels.
				IWorkingSet[] workingSets = container.getSelectedWorkingSets();
				scope = new XPathSearchScope( wild, workingSets );
				String wsList = SearchUtils.workingSetList( workingSets );
				singular = Local.format(
				                "\"{0}\" - 1 Occurrence in Working Set - {2}", //$NON-NLS-1$
				                expr, "{0}", wsList );
				plural = Local.format(
				                "\"{0}\" - {1} Occurrences in Working Set - {2}", //$NON-NLS-1$
				                expr, "{0}", wsList );
				break;
			default:
				// Any other scope kind starts no search.
				return false;
		}
		XPathSearchMatch match = new XPathSearchMatch( expr );
		XPathSearchOperation op = new XPathSearchOperation(
		                                                  scope, match,
		                                                      singular, plural );
		// The search runs as a cancelable job and shows its matches in the Search view; problems
		// collected during the search are the job's status.
		NewSearchUI.runQueryInBackground( op );
		return true;
	}

	/**
	 * Invoked from the container. Sets the container to be used. 
	 * Implementors must call this method after instantiation
	 * of the dialog page.
	 * @param container the search page container.
	 */
	public void setContainer( ISearchPageContainer container ) {
		// Stored for setMessages and performAction, which both dereference it.
		this.container = container;
		return;
	}

	/* (non-Javadoc) Method inherited from DialogPage
	 */
	public void setVisible( boolean visible ) {
		super.setVisible( visible );
		// fExpr is null until createControl has run, so nothing is validated before then.
		if ( fExpr != null ) {
			// Because of the short circuit, the patterns are checked only when the expression is
			// valid. Focus therefore goes to the pattern field only when it alone is wrong. For
			// example, a valid expression with a bad pattern list focuses the patterns, while an
			// empty expression focuses the expression field whatever the patterns hold.
			if ( validateExpr() && !validatePats() ) { // move focus to Pattern field
				String s = fPats.getText();
				fPats.setSelection( 0, s.length() );
				fPats.setFocus();
			} else { // move focus to Expression field
				String s = fExpr.getText();
				fExpr.setSelection( 0, s.length() );
				fExpr.setFocus();
			} // end validate
		} // end fExpr != null
	}
}
