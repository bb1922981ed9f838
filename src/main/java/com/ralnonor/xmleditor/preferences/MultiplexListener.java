package com.ralnonor.xmleditor.preferences;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A SelectionListener implementation that dispatches widget events to a single
 * method. This class is used primarily to provide an action method
 * for check boxes connected to a preference store that wouldn't otherwise
 * be interested in SelectionEvents.
 */
public abstract class MultiplexListener implements SelectionListener, ModifyListener {

    /**
     * User code goes here.
     */
    protected abstract void action();

    /**
     * Called when a user does a single left-click in the interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // All three events funnel into action() without the event, so action() must read widget
        // state itself. One instance registered for several event types runs action() once per
        // event.
        action();
    }

    /**
     * Called when a user does a double left-click or hits a keyboard key in the interface.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        action();
    }

    /**
     * Sent when the contents of a text field changes.
     */
    public void modifyText(ModifyEvent e) {
        // Every text change triggers action(), including each keystroke.
        action();
    }
}
