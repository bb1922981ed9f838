/*
 * Modal cancel dialog that one thread shows with open while another ends it with close. open can
 * first wait up to the delay on the dialog's monitor, so a close arriving within the delay means
 * no window appears at all. Otherwise open builds the shell and runs its own event loop until the
 * shell is disposed. The volatile stop flag is the shared state: close sets it once, notifies a
 * waiting open and wakes the display so the loop notices.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CancelDialog extends Dialog {
    private String dialogTitle;
    private String message;
    private Shell shell;
    private long delay = 0;
    volatile boolean stop = false;
    
    public CancelDialog( Shell parent, String title, String message ) {
        super( parent, SWT.NONE );
        this.dialogTitle = title;
        this.message = message;
    }
    
    public CancelDialog( Shell parent, String title, String message, long delay ) {
        super( parent, SWT.NONE );
        this.dialogTitle = title;
        this.message = message;
        this.delay = delay;
    }
    
    public void open() {
        synchronized ( this ) {
            if ( this.stop ) return;
            if ( this.delay > 0 ) {
                try {
                    // close calls notify under the same lock, so this wait ends early when the
                    // dialog is cancelled during the delay. An interrupt also abandons opening.
                    this.wait( this.delay );
                } catch ( InterruptedException exc ) {
                    return;
                }
                if ( this.stop ) return;
            }
        }
        
        Shell parent = getParent();
        shell = new Shell( parent, SWT.DIALOG_TRIM
            | SWT.APPLICATION_MODAL
        );

        shell.setText( dialogTitle );
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        shell.setLayout( layout );
        
        Composite top = new Composite( shell, SWT.NONE );
        top.setLayout( new FormLayout() );
        FormData data = new FormData();
        data.bottom = new FormAttachment( 100, 0 );
        data.right = new FormAttachment( 100, 0 );
        data.top = new FormAttachment( 0, 0 );
        data.left = new FormAttachment( 0, 0 );
        top.setLayoutData( data );
        
        Label label = new Label( top, SWT.NONE );
        label.setText( message );
        data = new FormData();
        data.top = new FormAttachment( 30, 0 );
        data.left = new FormAttachment( 30, 0 );
        label.setLayoutData( data );

        Button button = new Button( top, SWT.PUSH );
        button.setText( Local.getString( "Cancel" ) );
        data = new FormData();
        data.bottom = new FormAttachment( 100, 0 );
        data.right = new FormAttachment( 100, 0 );
        button.setLayoutData( data );
        button.addSelectionListener( new SelectionListener() {
            public void widgetSelected( SelectionEvent e ) {
                close();
            }
            public void widgetDefaultSelected( SelectionEvent e ) {
                close();
            }
        });

        int width = 300;
        int height = 150;
        shell.setSize( width, height );
        Point siz = parent.getSize();
        // The position comes only from the parent's size. For a 700x450 parent it is (200, 150),
        // and a dimension no larger than the dialog's gives 0.
        shell.setLocation( 
            siz.x > width ? (siz.x - width) / 2 : 0, 
            siz.y > height ? (siz.y - height) / 2 : 0
        );
        shell.layout();
        shell.open();

        Display display = parent.getDisplay();
        while ( !shell.isDisposed() ) {
            // After each dispatched event or wake-up, stop is checked again, so a close from
            // another thread disposes the shell here on the UI thread.
            if ( !display.readAndDispatch() ) display.sleep();
            if ( stop && !shell.isDisposed() ) {
                shell.dispose();
            }
        }
        // Marks the dialog finished even when the user closed the window from its title bar, so
        // later close calls do nothing.
        stop = true;
    }
    
    public void close() {
        boolean closeShells = false;
        synchronized ( this ) {
            // The check makes close take effect once; repeated calls neither notify nor wake the
            // display again.
            if ( !stop ) {
                stop = true;
                closeShells = true;
                this.notify();
            }
        }
        Display display = getParent().getDisplay();
        if ( closeShells && !display.isDisposed() ) {
            display.wake();
        }
    }
}
