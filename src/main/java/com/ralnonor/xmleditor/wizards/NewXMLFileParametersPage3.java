/*
 * A wizard page for the XML declaration, with checkboxes for the declaration, standalone and
 * DOCTYPE and an encoding combo, all bound to the variables map shared with the wizard.
 * createControl builds the controls and seeds them from the map, and the listeners write changes
 * back and most of them call validate. doValidate copies the declaration settings into the map and
 * enables the encoding and standalone controls only while the declaration box is checked. Each
 * time visibility changes, reset re-reads the map so the DOCTYPE box reflects DTD choices stored
 * under other keys.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xmleditor.properties.EncodingCombo;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("rawtypes")
public class NewXMLFileParametersPage3 extends FileParametersPage {

    private Button fXmlon;

    private Label fEncodingLabel;

    private EncodingCombo fEncodingCombo;

    private Combo fEncoding;

    private Button fStandalone;

    private Button fDocon;

    private Map fVariables;

    /**
     * The map is kept by reference, not copied, so every write from this page is seen by the
     * wizard and its other pages.
     */
    public NewXMLFileParametersPage3(FileCreationWizard wizard, String page, Map variables) {
        super(wizard, page);
        fVariables = variables;
    }

    @Override
    public void createControl(Composite parent) {
        Composite g = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = gl.marginHeight = 5;
        g.setLayout(gl);

        fXmlon = new Button(g, SWT.CHECK);
        fXmlon.setText(Local.getString("Generate <?xml declaration"));
        Boolean o1 = (Boolean) fVariables.get("xmlon");
        // The identity test against Boolean.TRUE leaves the box unchecked when the key is absent
        // or null.
        fXmlon.setSelection(o1 == Boolean.TRUE);
        GridData gd9 = new GridData();
        gd9.horizontalAlignment = GridData.BEGINNING;
        gd9.horizontalSpan = 3;
        gd9.horizontalIndent = 5;
        fXmlon.setLayoutData(gd9);
        fXmlon.addSelectionListener(new XmlonListener());

        fEncodingLabel = new Label(g, SWT.LEFT);
        fEncodingLabel.setText(Local.getString("Encoding:"));
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalIndent = 18;
        fEncodingLabel.setLayoutData(gd);

        String s1 = (String) fVariables.get("encoding");
        fEncodingCombo = new EncodingCombo(g, new EncodingListener(), s1);
        fEncoding = fEncodingCombo.getCombo();
        GridData gd1 = new GridData();
        gd1.horizontalAlignment = GridData.BEGINNING;
        gd1.horizontalSpan = 2;
        fEncoding.setLayoutData(gd1);

        fStandalone = new Button(g, SWT.CHECK);
        fStandalone.setText(Local.getString("Standalone"));
        GridData gd5 = new GridData(GridData.FILL_HORIZONTAL);
        gd5.verticalAlignment = GridData.BEGINNING;
        gd5.horizontalSpan = 3;
        gd5.horizontalIndent = 18;
        fStandalone.setLayoutData(gd5);
        Boolean b1 = (Boolean) fVariables.get("standalone");
        // With no stored value the standalone box keeps its unchecked default.
        if (b1 != null)
            fStandalone.setSelection(b1 == Boolean.TRUE);
        fStandalone.addSelectionListener(new StandaloneListener());

        insertSpacer(g, 3);

        fDocon = new Button(g, SWT.CHECK);
        fDocon.setText(Local.getString("Generate DOCTYPE"));
        Boolean b2 = (Boolean) fVariables.get("docon");
        fDocon.setSelection(b2 == Boolean.TRUE);
        GridData gdd = new GridData();
        gdd.horizontalAlignment = GridData.BEGINNING;
        gdd.horizontalIndent = 5;
        gdd.horizontalSpan = 3;
        fDocon.setLayoutData(gdd);
        fDocon.addSelectionListener(new DoconListener());

        // The label is left out, so tabbing moves only among the four input controls.
        g.setTabList(new Control[]{fXmlon, fEncoding, fStandalone, fDocon});

        setControl(g);
    }

    /**
     * The page counts as complete only while no error message is set.
     */
    private boolean noError() {
        if (getErrorMessage() == null)
            return true;
        return false;
    }

    private void encodingModified() {
        // Index 0 (the first entry) and -1 (nothing selected) both drop the key instead of storing
        // a value.
        if (fEncoding.getSelectionIndex() <= 0)
            fVariables.remove("encoding");
        else {
            String s = fEncoding.getText();
            if (s == null || s.length() == 0)
                fVariables.remove("encoding");
            else {
                // A name with a standard equivalent is stored in that form; otherwise the text is
                // stored as shown.
                String s2 = Encoding.getStandardEquivalent(s);
                if (s2 != null)
                    s = s2;
                fVariables.put("encoding", s);
            }
        }
        validate();
    }

    /**
     * Re-syncs the DOCTYPE box with the map, because the intdtd and locon flags it depends on are
     * stored under keys this page never writes.
     */
    private void reset() {
        Boolean o = (Boolean) fVariables.get("docon");
        fDocon.setSelection(o.booleanValue());
        Boolean b1 = (Boolean) fVariables.get("intdtd");
        Boolean b2 = (Boolean) fVariables.get("locon");
        // DOCTYPE generation is disabled when an internal or local DTD is chosen.
        fDocon.setEnabled(!(b1 || b2));
    }

    @Override
    public void setVisible(boolean t) {
        // reset runs on both showing and hiding, so the DOCTYPE state is refreshed whenever the
        // page is entered.
        super.setVisible(t);
        reset();
    }

    /**
     * Pushes the map values into the controls, the reverse of the copy done in doValidate.
     */
    protected void doSetFromVariables() {
        Boolean o1 = (Boolean) fVariables.get("xmlon");
        String o2 = (String) fVariables.get("encoding");
        Boolean o3 = (Boolean) fVariables.get("standalone");
        fXmlon.setSelection(o1);
        fEncoding.setText(o2);
        fStandalone.setSelection(o3);
    }

    protected void doValidate() {
        boolean t1 = fXmlon.getSelection();
        String s1 = fEncoding.getText();
        boolean t2 = fStandalone.getSelection();
        // Booleans are stored as the Boolean.TRUE or Boolean.FALSE constants, so the identity
        // checks elsewhere match them.
        fVariables.put("xmlon", t1 ? Boolean.TRUE : Boolean.FALSE);
        fVariables.put("encoding", s1);
        fVariables.put("standalone", t2 ? Boolean.TRUE : Boolean.FALSE);
        // Unchecking the declaration greys out the encoding and standalone controls but keeps
        // their values in the map.
        fEncodingLabel.setEnabled(t1);
        fEncoding.setEnabled(t1);
        fStandalone.setEnabled(t1);
        setMessages(null, null);
        setPageComplete(noError());
    }

    private class XmlonListener implements SelectionListener {

        public void widgetDefaultSelected(SelectionEvent e) {
            // A default selection, such as pressing Enter, always leaves the declaration box
            // checked.
            fXmlon.setSelection(true);
        }

        public void widgetSelected(SelectionEvent e) {
            // The new state goes into the map before validate, so the enablement in doValidate
            // follows the click.
            fVariables.put("xmlon", fXmlon.getSelection() ? Boolean.TRUE : Boolean.FALSE);
            validate();
        }

    }

    private class EncodingListener implements EncodingCombo.EncodingComboListener {
        public void encodingChanged() {
            encodingModified();
        }
    }

    private class StandaloneListener implements SelectionListener {

        public void widgetDefaultSelected(SelectionEvent e) {
            // A default selection always clears the standalone box.
            fStandalone.setSelection(false);
        }

        public void widgetSelected(SelectionEvent e) {
            // Only the map is updated here; unlike the other boxes, validate is not called.
            fVariables.put("standalone", fStandalone.getSelection() ? Boolean.TRUE : Boolean.FALSE);
        }

    }

    private class DoconListener implements SelectionListener {

        public void widgetDefaultSelected(SelectionEvent e) {
            // A default selection always leaves the DOCTYPE box checked.
            fDocon.setSelection(true);
        }

        public void widgetSelected(SelectionEvent e) {
            fVariables.put("docon", fDocon.getSelection() ? Boolean.TRUE : Boolean.FALSE);
            validate();
        }

    }

}
