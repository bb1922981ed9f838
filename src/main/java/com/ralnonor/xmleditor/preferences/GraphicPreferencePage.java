/*
 * Supplies an empty two-column grid composite as its content and checks nothing, so the page has
 * no settings of its own.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An empty two-column preference page for graphic settings.
 */
public class GraphicPreferencePage extends ValidatingPreferencePage{

    public GraphicPreferencePage() {
    }

    public GraphicPreferencePage(String title) {
        super(title);
    }

    public GraphicPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    /**
     * Empty because the page has no fields to check.
     */
    protected void validate() {
    }

    /**
     * The composite gets a two-column grid but no child controls.
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData());
        return composite;
    }
}
