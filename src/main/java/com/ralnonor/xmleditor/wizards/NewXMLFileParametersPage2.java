/*
 * Builds the schema page of the new-XML-file wizard. One set of radio buttons chooses no schema, a
 * DTD in the DOCTYPE, or a DTD in the properties; only when Config.pro() is true does it also
 * offer RELAX NG, RELAX NG Compact and two XML Schema options that share a location field. The
 * radio and text listeners call validate. doValidate writes the widget state into the shared map,
 * enables the matching fields and checks the chosen id or location, while doSetFromVariables
 * pushes map entries back into the widgets. The Pro-only widgets stay null otherwise, so each use
 * of them sits behind a Config.pro() check. The page is complete only when it shows neither an
 * error nor a message.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.Config;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page for specifying schema parameters for new files.
 */

public class NewXMLFileParametersPage2 extends FileParametersPage {
    
    private Button fUseNone;
    private Button fNoSchema;
    private Button fIntXSD;
    private Button fSysBrowse;
    private Button fLocBrowse;
    private Text fSysid;
    private Label fSysidLabel;
    private Text fPubid;
    private Label fPubidLabel;
    private Button fIntDTD;
    private Button fExtDTD;
    private Button fExtXSD;
    private Button fExtRNG;
    private Button fExtRNC;
    private Text fLoc;
    private Label fLocLabel;
    /**
     * Map passed in by the constructor's caller; keys include the schema flags, "pubid", "sysid",
     * "loc", "locon", "docon" and "ns".
     */
    private Map fVariables;
    private Composite fOuter;
    /**
     * One listener instance serves every radio button.
     */
    private ButtonListener fButtonListener = new ButtonListener();
    private TextListener fTextListener = new TextListener();
    /**
     * Localized labels for the internal XML Schema radio, looked up the first time
     * getSchemaLocLabel runs.
     */
    private String fNoNsLocLabel;
    private String fNsLocLabel;

    /**
     * Constructor for NewXMLFileParametersPage2.
     */
    public NewXMLFileParametersPage2(FileCreationWizard wizard, String name, Map variables) {
        super(wizard, name);
        fVariables = variables;
    }

    /**
     * @see com.ralnonor.xmleditor.wizards.FileParametersPage#doValidate()
     */
    protected void doValidate() {

        // Widget state is copied into the map before any check, so the map matches the widgets
        // even while the page is incomplete.
        boolean noschema = fNoSchema.getSelection();
        boolean intdtd = fIntDTD.getSelection();
        boolean extdtd = fExtDTD.getSelection();
        // The id texts are stored even when their fields are disabled, keeping whatever was last
        // typed.
        String pubid = fPubid.getText();
        String sysid = fSysid.getText();
        // Either DTD radio enables the shared PUBLIC and SYSTEM id fields.
        boolean dtd = intdtd || extdtd;
        fVariables.put("noschema", noschema ? Boolean.TRUE : Boolean.FALSE);
        fVariables.put("intdtd", intdtd ? Boolean.TRUE : Boolean.FALSE);
        fVariables.put("extdtd", extdtd ? Boolean.TRUE : Boolean.FALSE);
        // "docon" follows the internal DTD radio alone; choosing the external DTD leaves it false.
        fVariables.put("docon", intdtd ? Boolean.TRUE : Boolean.FALSE);
        fVariables.put("pubid", pubid);
        fVariables.put("sysid", sysid);
        fPubidLabel.setEnabled(dtd);
        fSysidLabel.setEnabled(dtd);
        fPubid.setEnabled(dtd);
        fSysid.setEnabled(dtd);
        fSysBrowse.setEnabled(dtd);

        // The Pro widgets are null in other editions, so they are read only inside this branch.
        if (Config.pro()) {
            boolean intxsd = fIntXSD.getSelection();
            boolean extxsd = fExtXSD.getSelection();
            boolean extrng = fExtRNG.getSelection();
            boolean extrnc = fExtRNC.getSelection();
            // Any of the four location-based radios enables the shared location field and sets
            // "locon".
            boolean loc = intxsd || extxsd || extrng || extrnc;
            String location = fLoc.getText();
            fVariables.put("intxsd", intxsd ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("extxsd", extxsd ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("extrng", extrng ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("extrnc", extrnc ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("locon", loc ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("loc", location);
            fLocLabel.setEnabled(loc);
            fLoc.setEnabled(loc);
            fLocBrowse.setEnabled(loc);

            // A DTD choice checks the system id and a location choice checks the location, each
            // named by its label without the colon, so "SYSTEM id:" becomes "SYSTEM id". With
            // nothing selected, the prompt is set as a message; the no-schema option needs no
            // check.
            if (dtd)
                validateFile(sysid, stripColon(fSysidLabel.getText()));
            else if (loc)
                validateFile(location, stripColon(fLocLabel.getText()));
            else if (!noschema)
                setMessages(null, Local.getString("Please make a choice"));
        }
        else {
            // Without Pro, only the no-schema and DTD radios exist, so there is no location
            // branch.
            if (dtd)
                validateFile(sysid, stripColon(fSysidLabel.getText()));
            else if (!noschema)
                setMessages(null, Local.getString("Please make a choice"));
        }

        // noError also counts the prompt message, so a page with no choice made stays incomplete.
        setPageComplete(noError());
    }

    /**
     * @see com.ralnonor.xmleditor.wizards.FileParametersPage#doSetFromVariables()
     */
    protected void doSetFromVariables() {
        // Each value is cast, and the radio flags used below are unboxed, so each one needs a
        // non-null value of the right type; the XML Schema and RELAX NG flags are unboxed only
        // under Pro.
        Boolean noschema = (Boolean)fVariables.get("noschema");
        Boolean intdtd = (Boolean)fVariables.get("intdtd");
        Boolean extdtd = (Boolean)fVariables.get("extdtd");
        Boolean intxsd = (Boolean)fVariables.get("intxsd");
        Boolean extxsd = (Boolean)fVariables.get("extxsd");
        Boolean extrng = (Boolean)fVariables.get("extrng");
        Boolean extrnc = (Boolean)fVariables.get("extrnc");
        String pubid = (String)fVariables.get("pubid");
        String sysid = (String)fVariables.get("sysid");
        String ns = (String)fVariables.get("ns");
        String loc = (String)fVariables.get("loc");

        // Selections are set one by one because setSelection on an SWT radio does not clear its
        // siblings, so the map should hold at most one true flag.
        fNoSchema.setSelection(noschema.booleanValue());
        fIntDTD.setSelection(intdtd.booleanValue());
        fExtDTD.setSelection(extdtd.booleanValue());
        fPubid.setText(pubid);
        fSysid.setText(sysid);
        if (Config.pro()) {
            fExtRNG.setSelection(extrng.booleanValue());
            fExtRNC.setSelection(extrnc.booleanValue());
            fIntXSD.setSelection(intxsd.booleanValue());
            fExtXSD.setSelection(extxsd.booleanValue());
            // The internal XML Schema radio gets its text only here: an empty or null namespace
            // labels it with noNamespaceSchemaLocation, and any other value with schemaLocation.
            fIntXSD.setText(getSchemaLocLabel(ns));
            fLoc.setText(loc);
            if (intxsd.booleanValue())
                if (ns.length() > 0)
                    fIntXSD.setText(Local.getString("XML Schema in schemaLocation"));
                else
                    fIntXSD.setText(Local.getString("XML Schema in noNamespaceSchemaLocation"));
        }
    }

    /**
     * Remove a trailing colon from a label.
     */

    private String stripColon(String s) {
        // Removes only one trailing colon: "Location:" becomes "Location", and a label without a
        // colon comes back unchanged.
        if (s.endsWith(":"))
            return s.substring(0, s.length() -1);
        else
            return s;
    }

    /**
     * Return a schema location attribute label.
     */
    private String getSchemaLocLabel(String ns) {

        // Pick the attribute name.
        if (fNoNsLocLabel == null) {
            // The two strings are looked up once and reused on later calls.
            fNoNsLocLabel = Local.getString("XML Schema in noNamespaceSchemaLocation");
            fNsLocLabel = Local.getString("XML Schema in schemaLocation");
        }
        return (ns == null || ns.length() == 0) ? 
            fNoNsLocLabel : fNsLocLabel;
    }

    /**
     * @see com.ralnonor.xmleditor.wizards.FileParametersPage#createControl(Composite)
     */
    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NULL);
        // Three columns: an indented label, a field and a Browse button; radio rows span all
        // three.
        GridLayout glayout = new GridLayout(3, false);
        glayout.marginHeight = 5;
        glayout.marginWidth = 5;
        composite.setLayout(glayout);
        fOuter = composite;

        // No schema, or as specified in Preferences.

        fNoSchema = new Button(composite, SWT.RADIO);
        // All radios share this composite, so SWT treats them as one group in which selecting one
        // deselects the rest.
        fNoSchema.setText(Local.getString("None or as specified in Preferences"));
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalSpan = 3;
        fNoSchema.setLayoutData(gd);

        insertSpacer(composite, 2);

        // Internal DTD
        fIntDTD = new Button(composite, SWT.RADIO);
        fIntDTD.setText(Local.getString("DTD in DOCTYPE"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalSpan = 3;
        fIntDTD.setLayoutData(gd);

        // Use DTD as specified in Properties|XML
        fExtDTD = new Button(composite, SWT.RADIO);
        fExtDTD.setText(Local.getString("DTD in Properties > XML > DTD"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalSpan = 3;
        fExtDTD.setLayoutData(gd);

        // Public id
        fPubidLabel = new Label(composite, SWT.LEFT);
        fPubidLabel.setText(Local.getString("PUBLIC id:"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalIndent = 18;
        fPubidLabel.setLayoutData(gd);
        // The PUBLIC id field is not stretched and spans the last two columns, since its row has
        // no Browse button.
        fPubid = new Text(composite, SWT.BORDER);
        gd = new GridData();
        gd.horizontalSpan = 2;
        fPubid.setLayoutData(gd);

        // System id
        fSysidLabel = new Label(composite, SWT.LEFT);
        fSysidLabel.setText(Local.getString("SYSTEM id:"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalIndent = 18;
        fSysidLabel.setLayoutData(gd);
        fSysid = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fSysid.setLayoutData(gd);
        fSysBrowse = new Button(composite, SWT.PUSH);
        fSysBrowse.setText(Local.getString("Browse"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        fSysBrowse.setLayoutData(gd);
        fSysBrowse.addSelectionListener(getBrowseButtonListener(fSysid, true));

        // Schemas which are only available in Pro.

        if (Config.pro()) {
            insertSpacer(composite, 2);
            fExtRNG = new Button(composite, SWT.RADIO);
            fExtRNG.setText(Local.getString("RELAX NG schema in Properties > XML > RELAX NG"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.BEGINNING;
            gd.horizontalSpan = 3;
            fExtRNG.setLayoutData(gd);

            fExtRNC = new Button(composite, SWT.RADIO);
            fExtRNC.setText(Local.getString("RELAX NG schema in Properties > XML > RELAX NG Compact"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.BEGINNING;
            gd.horizontalSpan = 3;
            fExtRNC.setLayoutData(gd);
            
            // Created without text; doSetFromVariables labels it from the namespace.
            fIntXSD = new Button(composite, SWT.RADIO);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 3;
            fIntXSD.setLayoutData(gd);
            
            fExtXSD = new Button(composite, SWT.RADIO);
            fExtXSD.setText(Local.getString("XML Schema in Properties > XML > XML Schema"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.BEGINNING;
            gd.horizontalSpan = 3;
            fExtXSD.setLayoutData(gd);
            
            fLocLabel = new Label(composite, SWT.LEFT);
            fLocLabel.setText(Local.getString("Location:"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.BEGINNING;
            gd.horizontalIndent = 18;
            fLocLabel.setLayoutData(gd);
            fLoc = new Text(composite, SWT.BORDER);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            fLoc.setLayoutData(gd);
            fLocBrowse = new Button(composite, SWT.PUSH);
            fLocBrowse.setText(Local.getString("Browse"));
            gd = new GridData();
            gd.horizontalAlignment = GridData.BEGINNING;
            fLocBrowse.setLayoutData(gd);
            fLocBrowse.addSelectionListener(getBrowseButtonListener(fLoc, true));
            
            // Tab order covers only the text fields, and the location field joins it only when it
            // exists.
            Control [] tabControls = {fPubid, fSysid, fLoc};
            composite.setTabList(tabControls);
        }
        else {
            Control [] tabControls = {fPubid, fSysid};
            composite.setTabList(tabControls);
        }

        // Listeners are attached after every widget exists; the radios share fButtonListener, so
        // any radio change reruns validate.
        fNoSchema.addSelectionListener(fButtonListener);
        fIntDTD.addSelectionListener(fButtonListener);
        fExtDTD.addSelectionListener(fButtonListener);
        fPubid.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent ev) {
                validate();
            }
        });
        fSysid.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent ev ) {
                validate();
            }
        });
        if (Config.pro()) {
            fIntXSD.addSelectionListener(fButtonListener);
            fExtXSD.addSelectionListener(fButtonListener);
            fExtRNG.addSelectionListener(fButtonListener);
            fExtRNC.addSelectionListener(fButtonListener);
            fLoc.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent ev ) {
                    validate();
                }
            });
        }

        setControl(composite);
    }

    /**
     * True when the page has neither an error nor a message.
     */

    private boolean noError() {
        // Stricter than the first page: a plain message such as the choice prompt also counts as
        // not done.
        return ((getErrorMessage() == null && getMessage() == null));
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Focuses the first field of the selected option, and focuses nothing when no schema is
        // chosen. The Pro check short-circuits before the null Pro radios are touched.
        if (fIntDTD.getSelection() || fExtDTD.getSelection()) {
            fPubid.setSelection(0, fPubid.getText().length());
            if (!fPubid.isFocusControl())
                fPubid.setFocus();
        }
        else if (Config.pro() &&
            (fIntXSD.getSelection() || fExtXSD.getSelection() || 
             fExtRNG.getSelection() || fExtRNC.getSelection())) {
            
            fLoc.setSelection(0, fLoc.getText().length());
            if (!fLoc.isFocusControl())
                fLoc.setFocus();
        }
    }

    /**
     * Shared by every radio; default selection is ignored.
     */
    private class ButtonListener implements SelectionListener {

        ButtonListener() {
        }

        public void widgetSelected(SelectionEvent ev) {
            validate();
        }

        public void widgetDefaultSelected(SelectionEvent ev) {
        }

    }

    /**
     * Reruns validation on every text change.
     */
    private class TextListener implements ModifyListener {

        TextListener() {
        }

        public void modifyText(ModifyEvent ev) {
            validate();
        }

    }

}
