/*
 * Base for title-area dialogs whose subclasses build the body, fill in initial values and validate
 * the input. createContents applies the title and colour, then calls doInit and a first validate.
 * It does this only after super.createContents has created the button bar, so setMessages can
 * reach the OK button. The fInValidate flag is shared by init and validate. While either one runs,
 * further validate calls return at once, so listeners fired by field changes inside doInit or
 * doValidate do not recurse.
 */
package com.ralnonor.xmleditor.actions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDialog extends TitleAreaDialog {
    private String fMessage;
    private String fErrorMessage;
    private String fTitle;
    private RGB fTitleAreaColor;
    private boolean fInValidate;
    
    public AbstractDialog( Shell shell, String title, RGB color ) {
        super( shell );
        fTitle = title;
        fTitleAreaColor = color;
    }

    protected Control createDialogArea( Composite parent ) {
        Composite area = (Composite) super.createDialogArea( parent );
        createDialogBody( area );        
        return area;
    }
    
    protected abstract void createDialogBody( Composite parent );
    protected abstract void doValidate();
    protected abstract void doInit();

    protected Control createContents( Composite parent ) {
        Control contents = super.createContents( parent );
        setTitleAreaColor( fTitleAreaColor );
        setTitle( fTitle );
        
        init();
        validate();
        
        return contents;
    }

    protected void setMessages( String errorMessage, String message ) {
        fErrorMessage = errorMessage;
        fMessage = message;
        
        setErrorMessage( fErrorMessage );
        setMessage( fMessage );
        
        // OK stays enabled only when both strings are null, so a plain informational message
        // blocks OK just as an error does.
        getButton( IDialogConstants.OK_ID ).setEnabled( fErrorMessage == null && fMessage == null );
    }
    
    protected boolean noErrors() {
        return fErrorMessage == null && fMessage == null;
    }
    
    private void init() {
        fInValidate = true;
        try {
            doInit();
        } finally {
            fInValidate = false;
        }
    }
    
    protected void validate() {
        if ( fInValidate ) {
            return;
        }
            
        fInValidate = true;
        try {
            // Clearing first drops any message that doValidate does not set again, and re-enables
            // OK when nothing is reported.
            setMessages( null, null );
            doValidate();            
        } finally {
            fInValidate = false;        
        }
    }

}
