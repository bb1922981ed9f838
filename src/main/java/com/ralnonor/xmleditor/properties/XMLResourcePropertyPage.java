/*
 * Builds a workbench property page that edits settings for one file: DTD, encoding and, when
 * Config.pro() returns true, RELAX NG, RELAX NG Compact and XML Schema choices plus a
 * primary/included flag. createContents loads a current, an initial and a default property object
 * for each grammar kind, builds one tab per kind and wires listeners so that every widget change
 * runs validate, which copies widget state into the current objects. The reset*Pref methods keep
 * the grammar kinds mutually exclusive: picking a specific DTD or schema forces the other kinds to
 * "none". performDefaults reloads defaults into the current objects and redraws them, and
 * performOk writes them back and notifies PropertyChangeManager. The fValidate flag stops validate
 * from running while updateDisplay or validate itself is changing widgets.
 */
package com.ralnonor.xmleditor.properties;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.preferences.IAbstractPage;
import com.ralnonor.xmleditor.preferences.MultiplexListener;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLEncodingHandler;
import com.ralnonor.xmleditor.preferences.XMLEncodingPage;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class XMLResourcePropertyPage extends PropertyPage
    implements IWorkbenchPropertyPage, IAbstractPage
{
  /**
   * The three schema settings objects differ only in the id string passed here, which selects the
   * stored property set each one reads and writes.
   */
  public XMLResourcePropertyPage()
  {
      fXMLRngSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rng");
      fXMLRncSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rnc");
      fXMLXsdSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
      fGeneralSettings = new XMLGeneralSettings();
  }

  protected Control createContents(Composite parent)
  {
    GridLayout layout;
    // fFile is assigned only when the page's element is an IFile; otherwise it stays null and that
    // null is what gets passed to the settings and encoding calls below.
    IAdaptable o = getElement();
    if (o instanceof IFile)
      fFile = (IFile)o;
    fHandler = new XMLEncodingHandler();
    Composite mainComposite = new Composite(parent, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    mainComposite.setLayout(layout);
    TabFolder tabFolder = new TabFolder(mainComposite, SWT.NONE);
    tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Each kind gets three objects: current is what validate edits and performOk writes, initial
    // is built from current and fills the text fields, and default comes from preferences and is
    // used by performDefaults.
    fCurrent = XMLDTDSettings.getCurrentProperties(fFile);
    fInitial = new XMLDTDSettings.DTDProps(fCurrent);
    fDefault = XMLDTDSettings.getDefaultProperties();
    fRngCurrent = fXMLRngSettings.getCurrentProperties(fFile);
    fRngInitial = new XMLSchemaSettings.SchemaProps(fRngCurrent);
    fRngDefault = fXMLRngSettings.getDefaultProperties();
    fRncCurrent = fXMLRncSettings.getCurrentProperties(fFile);
    fRncInitial = new XMLSchemaSettings.SchemaProps(fRncCurrent);
    fRncDefault = fXMLRncSettings.getDefaultProperties();
    fXsdCurrent = fXMLXsdSettings.getCurrentProperties(fFile);
    fXsdInitial = new XMLSchemaSettings.SchemaProps(fXsdCurrent);
    fXsdDefault = fXMLXsdSettings.getDefaultProperties();

    TabItem xsdItem = null;
    TabItem rncItem = null;
    TabItem rngItem = null;
    TabItem dtdItem = null;
    Composite xsdComposite = null;
    Composite rncComposite = null;
    Composite rngComposite = null;
    Composite dtdComposite = null;

    if (Config.pro()) {
      // ---- XML Schema ----
      xsdItem = new TabItem(tabFolder, SWT.NULL, 0);
      xsdItem.setText(Local.getString("XML Schema"));
      xsdItem.setToolTipText(Local.getString("Set default XML Schema"));
      xsdComposite = new Composite(tabFolder, SWT.NULL);
      xsdItem.setControl(xsdComposite);
      layout = new GridLayout();
      layout.numColumns = 3;
      layout.marginHeight = 5;
      layout.marginWidth = 5;
      xsdComposite.setLayout(layout);
      // The three radio buttons share xsdComposite as parent, so SWT treats them as one group for
      // user clicks; none is selected here, and updateDisplay later selects one from fXsdCurrent.
      fXsdPref = new Button(xsdComposite, SWT.RADIO | SWT.LEFT);
      fXsdPref.setText(Local.getString("Follow XML Schema preferences (default)"));
      GridData gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fXsdPref.setLayoutData(gridData);

      fXsdNone = new Button(xsdComposite, SWT.RADIO | SWT.LEFT);
      fXsdNone.setText(Local.getString("Don't use an XML Schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fXsdNone.setLayoutData(gridData);

      fXsdThis = new Button(xsdComposite, SWT.RADIO | SWT.LEFT);
      fXsdThis.setText(Local.getString("Use this noNamespace schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fXsdThis.setLayoutData(gridData);

      fXsdSysLabel = new Label(xsdComposite, SWT.LEFT);
      fXsdSysLabel.setText(Local.getString("URL:"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalIndent = 20;
      fXsdSysLabel.setLayoutData(gridData);

      fXsdSys = new Text(xsdComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      // FILL_HORIZONTAL also makes the column grab extra space; resetting the alignment to
      // BEGINNING keeps the field at its 300-pixel hint instead of stretching it.
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.widthHint = 300;
      fXsdSys.setLayoutData(gridData);
      fXsdSys.setText(fXsdInitial.fSys);

      fXsdBrowse = new Button(xsdComposite, SWT.PUSH);
      fXsdBrowse.setText(Local.getString("Browse"));
      fXsdBrowse.setLayoutData(new GridData());
      fXsdBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fXsdSys, getShell(), true));

      // ---- RELAX NG Compact ----
      rncItem = new TabItem(tabFolder, SWT.NULL, 0);
      rncItem.setText(Local.getString("RELAX NG Compact"));
      rncItem.setToolTipText(Local.getString("Set default RELAX NG Compact Schema"));
      rncComposite = new Composite(tabFolder, SWT.NULL);
      rncItem.setControl(rncComposite);
      layout = new GridLayout();
      layout.numColumns = 3;
      layout.marginHeight = 5;
      layout.marginWidth = 5;
      rncComposite.setLayout(layout);
      fRncPref = new Button(rncComposite, SWT.RADIO | SWT.LEFT);
      fRncPref.setText(Local.getString("Follow RELAX NG Compact preferences (default)"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRncPref.setLayoutData(gridData);

      fRncNone = new Button(rncComposite, SWT.RADIO | SWT.LEFT);
      fRncNone.setText(Local.getString("Don't use a RELAX NG Compact schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRncNone.setLayoutData(gridData);

      fRncThis = new Button(rncComposite, SWT.RADIO | SWT.LEFT);
      fRncThis.setText(Local.getString("Use this schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRncThis.setLayoutData(gridData);

      fRncSysLabel = new Label(rncComposite, SWT.LEFT);
      fRncSysLabel.setText(Local.getString("URL:"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalIndent = 20;
      fRncSysLabel.setLayoutData(gridData);

      fRncSys = new Text(rncComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.widthHint = 300;
      fRncSys.setLayoutData(gridData);
      fRncSys.setText(fRncInitial.fSys);

      fRncBrowse = new Button(rncComposite, SWT.PUSH);
      fRncBrowse.setText(Local.getString("Browse"));
      fRncBrowse.setLayoutData(new GridData());
      fRncBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fRncSys, getShell(), true));

      Composite tmp = new Composite(tabFolder, SWT.NONE);
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.horizontalSpan = 2;
      tmp.setLayoutData(gridData);
      layout = new GridLayout();
      layout.numColumns = 2;
      tmp.setLayout(layout);

      // ---- RELAX NG ----
      rngItem = new TabItem(tabFolder, SWT.NULL, 0);
      rngItem.setText(Local.getString("RELAX NG"));
      rngItem.setToolTipText(Local.getString("Set default RELAX NG Schema"));
      rngComposite = new Composite(tabFolder, SWT.NULL);
      rngItem.setControl(rngComposite);
      layout = new GridLayout();
      layout.numColumns = 3;
      layout.marginHeight = 5;
      layout.marginWidth = 5;
      rngComposite.setLayout(layout);
      fRngPref = new Button(rngComposite, SWT.RADIO | SWT.LEFT);
      fRngPref.setText(Local.getString("Follow RELAX NG preferences (default)"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRngPref.setLayoutData(gridData);

      fRngNone = new Button(rngComposite, SWT.RADIO | SWT.LEFT);
      fRngNone.setText(Local.getString("Don't use a RELAX NG schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRngNone.setLayoutData(gridData);

      fRngThis = new Button(rngComposite, SWT.RADIO | SWT.LEFT);
      fRngThis.setText(Local.getString("Use this schema"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalSpan = 3;
      fRngThis.setLayoutData(gridData);

      fRngSysLabel = new Label(rngComposite, SWT.LEFT);
      fRngSysLabel.setText(Local.getString("URL:"));
      gridData = new GridData();
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.horizontalIndent = 20;
      fRngSysLabel.setLayoutData(gridData);

      fRngSys = new Text(rngComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.horizontalAlignment = GridData.BEGINNING;
      gridData.widthHint = 300;
      fRngSys.setLayoutData(gridData);
      fRngSys.setText(fRngInitial.fSys);

      fRngBrowse = new Button(rngComposite, SWT.PUSH);
      fRngBrowse.setText(Local.getString("Browse"));
      fRngBrowse.setLayoutData(new GridData());
      fRngBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fRngSys, getShell(), true));
    }

    // ---- DTD ----
    dtdItem = new TabItem(tabFolder, SWT.NULL, 0);
    dtdItem.setText(Local.getString("DTD"));
    dtdItem.setToolTipText(Local.getString("Set default DTD"));
    dtdComposite = new Composite(tabFolder, SWT.NULL);
    dtdItem.setControl(dtdComposite);
    layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    dtdComposite.setLayout(layout);
    fPref = new Button(dtdComposite, SWT.RADIO | SWT.LEFT);
    fPref.setText(Local.getString("Follow DTD preferences (default)"));
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 3;
    fPref.setLayoutData(gridData);

    fNone = new Button(dtdComposite, SWT.RADIO | SWT.LEFT);
    fNone.setText(Local.getString("Don't use a DTD"));
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 3;
    fNone.setLayoutData(gridData);

    fAuto = new Button(dtdComposite, SWT.RADIO | SWT.LEFT);
    fAuto.setText(Local.getString("Use auto-generated DTD"));
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 3;
    fAuto.setLayoutData(gridData);

    fThis = new Button(dtdComposite, SWT.RADIO | SWT.LEFT);
    fThis.setText(Local.getString("Use this DTD"));
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 3;
    fThis.setLayoutData(gridData);

    fPubLabel = new Label(dtdComposite, SWT.LEFT);
    fPubLabel.setText(Local.getString("PUBLIC id:"));
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalIndent = 20;
    fPubLabel.setLayoutData(gridData);

    fPub = new Text(dtdComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.widthHint = 300;
    // The PUBLIC row has no Browse button, so the text spans two columns to fill the three-column
    // grid that the SYSTEM row fills with label, text and Browse.
    gridData.horizontalSpan = 2;
    fPub.setLayoutData(gridData);
    fPub.setText(fInitial.fPub);

    fSysLabel = new Label(dtdComposite, SWT.LEFT);
    fSysLabel.setText(Local.getString("SYSTEM id:"));
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalIndent = 20;
    fSysLabel.setLayoutData(gridData);

    fSys = new Text(dtdComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.widthHint = 300;
    fSys.setLayoutData(gridData);
    fSys.setText(fInitial.fSys);

    fDtdBrowse = new Button(dtdComposite, SWT.PUSH);
    fDtdBrowse.setText(Local.getString("Browse"));
    fDtdBrowse.setLayoutData(new GridData());
    fDtdBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fSys, getShell(), true));

    // ---- Encoding ----
    TabItem encodingItem = new TabItem(tabFolder, SWT.NULL, 0);
    encodingItem.setText(Local.getString("Encoding"));
    encodingItem.setToolTipText(Local.getString("Set default encoding"));
    Composite encodingComposite = new Composite(tabFolder, SWT.NULL);
    encodingItem.setControl(encodingComposite);
    GridLayout gl = new GridLayout();
    gl.numColumns = 2;
    gl.marginHeight = 5;
    gl.marginWidth = 5;
    encodingComposite.setLayout(gl);
    // Encoding values start from the handler's defaults and are then overlaid with any values
    // stored on this file; XMLEncodingPage receives both sets so it can show the file's values and
    // reset to the defaults.
    XMLEncodingPage.Props default_props = readDefaultProps();
    fInitialProps = readProps(default_props);
    fPage = new XMLEncodingPage(this, fInitialProps, default_props);
    fPage.createContents(encodingComposite);

    // ---- Misc ----
    // The initial and current flags start equal. performDefaults replaces only the current one.
    fCurrentIsPrimary = fGeneralSettings.isSchemaPrimary(fFile);
    fInitialIsPrimary = fCurrentIsPrimary;
    // fDefaultIsPrimary is read without the file, so it is the setting performDefaults falls back
    // to.
    fDefaultIsPrimary = fGeneralSettings.isSchemaPrimaryDefault();
    if (Config.pro()) {
      TabItem miscItem = new TabItem(tabFolder, SWT.NULL, 0);
      miscItem.setText(Local.getString("Misc"));
      miscItem.setToolTipText(Local.getString("Miscellaneous settings"));
      final Composite miscComposite = new Composite(tabFolder, SWT.NULL);
      miscItem.setControl(miscComposite);
      GridLayout mgl = new GridLayout();
      mgl.numColumns = 2;
      mgl.marginHeight = 5;
      mgl.marginWidth = 5;
      miscComposite.setLayout(mgl);
      
      fPriLabel = new Label(miscComposite, SWT.NONE);
      fPriLabel.setText(Local.getString("Document is..."));
      GridData gd = new GridData();
      gd.horizontalSpan = 2;
      fPriLabel.setLayoutData(gd);
      
      fPri = new Button(miscComposite, SWT.RADIO);
      GridData pd = new GridData();
      pd.horizontalIndent = 20;
      fPri.setLayoutData(pd);
      fPri.setText(Local.getString("Primary schema"));
      // The two radios mirror fCurrentIsPrimary; validate reads fPri back into that flag.
      fPri.setSelection(fCurrentIsPrimary);

      fInc = new Button(miscComposite, SWT.RADIO);
      pd = new GridData();
      pd.horizontalIndent = 10;
      fInc.setLayoutData(pd);
      fInc.setText(Local.getString("Included/imported schema"));
      fInc.setSelection(! fCurrentIsPrimary);
    }

    if (Config.pro()) {
      boolean handled = false;
      boolean primary = false;
      // The editors registered for the file's name decide how the page is limited: the DTD editor
      // id relabels the Misc radios and marks the file handled and primary, the three schema
      // editor ids mark it handled and primary, and the plain XML editor id marks it handled only.
      // The loop never breaks and never clears a flag, so any matching descriptor wins.
      IEditorRegistry reg = PlatformUI.getWorkbench().getEditorRegistry();
      if (reg != null) {
        IEditorDescriptor[] eds = reg.getEditors(fFile.getName());
        for (int i = 0;  i < eds.length;  ++i) {
          String id = eds[i].getId();
          if ("com.ralnonor.xmleditor.XMLEditor.dtd".equals(id)) {
            fPri.setText(Local.getString("Primary DTD"));
            fInc.setText(Local.getString("Secondary DTD entity"));
            handled = true;
            primary = true;
          } else if ("com.ralnonor.rnceditor.RNCEditor".equals(id)
          ||         "com.ralnonor.xmleditor.XMLEditor.rng".equals(id)
          ||         "com.ralnonor.xmleditor.XMLEditor.xsd".equals(id))
          {
            handled = true;
            primary = true;
          } else if ("com.ralnonor.xmleditor.XMLEditor".equals(id))
            handled = true;
        }
      }
      // A handled primary file is itself a grammar, so its grammar tabs are disabled; a handled
      // non-primary file keeps its grammar tabs but loses the Misc radios; an unhandled file loses
      // encoding, grammar and Misc controls. For example, a file whose only editor is the plain
      // XML editor ends with handled true, primary false, and only the Misc controls disabled.
      if (handled) {
        if (! primary)
          disablePrimary();
        else
          disableSchema();
      } else {
        fPage.enableControls(false);
        disableSchema();
        disablePrimary();
      }
    }
    // updateDisplay runs before the listeners below are attached, so filling the widgets here does
    // not call validate.
    updateDisplay();

    // With fChanged false, performOk writes the grammar settings only after a listener's validate
    // or performDefaults has set it.
    fChanged = false;

    // One MultiplexListener serves both selection and modify events on the DTD controls; picking
    // "auto" or "this" makes the RELAX NG, RELAX NG Compact and XML Schema resets switch those
    // groups to "none" before validate reads the widgets.
    MultiplexListener l = new MultiplexListener() {
      public void action()
      {
        if (Config.pro()) {
          resetRngPref();
          resetRncPref();
          resetXsdPref();
        }
        validate();
      }
    };
    fPref.addSelectionListener(l);
    fNone.addSelectionListener(l);
    fAuto.addSelectionListener(l);
    fThis.addSelectionListener(l);
    fPub.addModifyListener(l);
    fSys.addModifyListener(l);

    if (Config.pro()) {

      // Each schema group's listener resets the other three kinds but not its own, so choosing
      // "Use this schema" on one tab pushes the others to "none".
      MultiplexListener rl = new MultiplexListener() {
        public void action()
        {
          resetDtdPref();
          resetRncPref();
          resetXsdPref();
          validate();
        }
      };

      MultiplexListener rcl = new MultiplexListener() {
        public void action()
        {
          resetDtdPref();
          resetRngPref();
          resetXsdPref();
          validate();
        }
      };

      MultiplexListener xl = new MultiplexListener() {
        public void action()
        {
          resetDtdPref();
          resetRngPref();
          resetRncPref();
          validate();
        }
      };

      // The Misc radios need no exclusivity resets; validate alone copies fPri into
      // fCurrentIsPrimary.
      MultiplexListener pl = new MultiplexListener() {
        public void action()
        {
          validate();
        }
      };

      fRngPref.addSelectionListener(rl);
      fRngNone.addSelectionListener(rl);
      fRngThis.addSelectionListener(rl);
      fRngSys.addModifyListener(rl);

      fRncPref.addSelectionListener(rcl);
      fRncNone.addSelectionListener(rcl);
      fRncThis.addSelectionListener(rcl);
      fRncSys.addModifyListener(rcl);

      fXsdPref.addSelectionListener(xl);
      fXsdNone.addSelectionListener(xl);
      fXsdThis.addSelectionListener(xl);
      fXsdSys.addModifyListener(xl);

      fPri.addSelectionListener(pl);
      fInc.addSelectionListener(pl);

    }

    // Keyboard traversal in the DTD tab visits only these controls in this order; fPref and the
    // Browse button are left out.
    dtdComposite.setTabList(new Control[] { fNone, fThis, fPub, fSys, fAuto });

    if (Config.pro()) {
      rngComposite.setTabList(new Control[] { fRngPref, fRngNone, fRngThis, fRngSys });
      rncComposite.setTabList(new Control[] { fRncPref, fRncNone, fRncThis, fRncSys });
      xsdComposite.setTabList(new Control[] { fXsdPref, fXsdNone, fXsdThis, fXsdSys });
    }

    if (Config.pro()) {
      // Applies the exclusivity rules to the loaded values, widgets only. Example: stored DTD
      // "auto" and XML Schema "this": resetDtdPref sees fXsdThis and sets DTD to none,
      // resetRncPref and resetRngPref then also see fXsdThis and set none, and resetXsdPref finds
      // no other "this" so XML Schema stays selected. The current objects are not updated until
      // validate next runs.
      resetDtdPref();
      resetRncPref();
      resetRngPref();
      resetXsdPref();
    }

    if (Config.pro()) {
      // The page opens on the first kind whose "this" radio is selected, checking RELAX NG, then
      // RELAX NG Compact, then XML Schema, and otherwise on the DTD tab.
      if (fRngThis.getSelection())
        tabFolder.setSelection(new TabItem[] { rngItem });
      else if (fRncThis.getSelection())
        tabFolder.setSelection(new TabItem[] { rncItem });
      else if (fXsdThis.getSelection())
        tabFolder.setSelection(new TabItem[] { xsdItem });
      else
        tabFolder.setSelection(new TabItem[] { dtdItem });
    } else
      tabFolder.setSelection(new TabItem[] { dtdItem });

    return mainComposite;
  }

  /**
   * The Misc widgets exist only when Config.pro() is true, so this may only be called in that
   * case.
   */
  private void disablePrimary()
  {
    fPriLabel.setEnabled(false);
    fPri.setEnabled(false);
    fInc.setEnabled(false);
  }

  /**
   * DTD controls are always disabled; the three schema groups only when Config.pro() is true,
   * since only then do their widgets exist.
   */
  private void disableSchema()
  {
    if (Config.pro()) {
      fXsdPref.setEnabled(false);
      fXsdNone.setEnabled(false);
      fXsdThis.setEnabled(false);
      fXsdSysLabel.setEnabled(false);
      fXsdSys.setEnabled(false);
      fXsdBrowse.setEnabled(false);

      fRngPref.setEnabled(false);
      fRngNone.setEnabled(false);
      fRngThis.setEnabled(false);
      fRngSysLabel.setEnabled(false);
      fRngSys.setEnabled(false);
      fRngBrowse.setEnabled(false);

      fRncPref.setEnabled(false);
      fRncNone.setEnabled(false);
      fRncThis.setEnabled(false);
      fRncSysLabel.setEnabled(false);
      fRncSys.setEnabled(false);
      fRncBrowse.setEnabled(false);
    }

    fPref.setEnabled(false);
    fNone.setEnabled(false);
    fAuto.setEnabled(false);
    fThis.setEnabled(false);
    fPubLabel.setEnabled(false);
    fPub.setEnabled(false);
    fSysLabel.setEnabled(false);
    fSys.setEnabled(false);
    fDtdBrowse.setEnabled(false);
  }

  /**
   * Forces XML Schema to "none" when any other kind has a specific choice (DTD auto or this, RELAX
   * NG this, RELAX NG Compact this); otherwise the selection is left alone. All three radios are
   * set explicitly because a programmatic setSelection on an SWT radio does not clear its
   * siblings.
   */
  protected void resetXsdPref()
  {
    if (fAuto.getSelection() || fThis.getSelection()
    ||  fRngThis.getSelection() || fRncThis.getSelection())
    {
        fXsdPref.setSelection(false);
        fXsdNone.setSelection(true);
        fXsdThis.setSelection(false);
    }
  }

  /**
   * Same rule as resetXsdPref, with RELAX NG Compact as the group that is forced to "none".
   */
  protected void resetRncPref()
  {
    if (fAuto.getSelection() || fThis.getSelection()
    ||  fRngThis.getSelection() || fXsdThis.getSelection())
    {
        fRncPref.setSelection(false);
        fRncNone.setSelection(true);
        fRncThis.setSelection(false);
    }
  }

  /**
   * Only a specific schema choice forces the DTD to "none"; unlike the schema resets, a DTD "auto"
   * never triggers this.
   */
  protected void resetDtdPref()
  {
    if (fRngThis.getSelection() || fRncThis.getSelection()
    ||  fXsdThis.getSelection())
    {
        fPref.setSelection(false);
        fNone.setSelection(true);
        fAuto.setSelection(false);
        fThis.setSelection(false);
    }
  }

  /**
   * Same rule as resetXsdPref, with RELAX NG as the group that is forced to "none".
   */
  protected void resetRngPref()
  {
    if (fAuto.getSelection() || fThis.getSelection()
    ||  fRncThis.getSelection() || fXsdThis.getSelection())
    {
        fRngPref.setSelection(false);
        fRngNone.setSelection(true);
        fRngThis.setSelection(false);
    }
  }

  /**
   * Copies the radio and text state of every tab into the current objects, sets the page's error
   * state and enables the URL fields that belong to a "this" choice. The flag is cleared on entry
   * and restored at the end, so a listener fired by widget changes made here, or while
   * updateDisplay is running, returns at once.
   */
  private void validate()
  {
    String use;
    String pub;
    String sys;
    String newDtdOption;

    if (fValidate) {
      fValidate = false;

      // With no radio selected the value falls back to "pref"; the four strings are the ones
      // updateDisplay compares against.
      newDtdOption = "pref";
      if (fNone.getSelection())
        newDtdOption = "none";
      else if (fAuto.getSelection())
        newDtdOption = "auto";
      else if (fThis.getSelection())
        newDtdOption = "this";

      // The == test works because newDtdOption only ever holds one of the literals above, and
      // identical string literals are the same interned object.
      boolean dtdUseIt = (newDtdOption == "this");
      if (dtdUseIt) {
        pub = fPub.getText();
        sys = fSys.getText();
        // "this" requires at least one of PUBLIC or SYSTEM id; for example an empty PUBLIC id with
        // SYSTEM "x.dtd" passes. Both texts are stored even when the check fails, and
        // setValid(false) is what keeps the page from being accepted.
        if ((pub == null || pub.length() == 0)
        &&  (sys == null || sys.length() == 0))
        {
            setMessages(Local.getString("At least one of PUBLIC id or SYSTEM id are required"), 
              null);
        } else {
            // Each setMessages call replaces the page's message and validity, so what is shown is
            // the result of the last section below that calls it.
            setMessages(null, null);
        }
        fCurrent.fPub = pub;
        fCurrent.fSys = sys;
      } else {
          setMessages(null, null);
      } 
      // The id fields and Browse button are enabled only while "this" is the DTD choice.
      fPub.setEnabled(dtdUseIt);
      fSys.setEnabled(dtdUseIt);
      fPubLabel.setEnabled(dtdUseIt);
      fSysLabel.setEnabled(dtdUseIt);
      fDtdBrowse.setEnabled(dtdUseIt);

      fCurrent.fHow = newDtdOption;

      if (Config.pro()) {
        use = "pref";

        if (fRngNone.getSelection())
          use = "none";
        else if (fRngThis.getSelection())
          use = "this";
        // As with the DTD, == holds because use only ever holds one of the literals assigned just
        // above.
        boolean rngUseIt = (use == "this");

        if (rngUseIt) {
          sys = fRngSys.getText();
          if (sys == null || sys.length() == 0)
            setMessages(Local.getString("RELAX NG schema URL is required"), null);
          else
            setMessages(null, null);
          // The URL is stored only for "this"; for "pref" or "none" fRngCurrent.fSys keeps its
          // earlier value.
          fRngCurrent.fSys = sys;
        }
        fRngSys.setEnabled(rngUseIt);
        fRngSysLabel.setEnabled(rngUseIt);
        fRngBrowse.setEnabled(rngUseIt);
  
        fRngCurrent.fUse = use;
      }

      if (Config.pro()) {
        use = "pref";

        if (fRncNone.getSelection())
          use = "none";
        else if (fRncThis.getSelection())
          use = "this";
        boolean rncUseIt = (use == "this");

        if (rncUseIt) {
          sys = fRncSys.getText();
          if (sys == null || sys.length() == 0)
            setMessages(Local.getString("RELAX NG Compact schema URL is required"), null);
          else
            setMessages(null, null);
          fRncCurrent.fSys = sys;
        }
        fRncSys.setEnabled(rncUseIt);
        fRncSysLabel.setEnabled(rncUseIt);
        fRncBrowse.setEnabled(rncUseIt);
  
        fRncCurrent.fUse = use;
      }

      if (Config.pro()) {
        use = "pref";

        if (fXsdNone.getSelection())
          use = "none";
        else if (fXsdThis.getSelection())
          use = "this";
        boolean xsdUseIt = (use == "this");

        if (xsdUseIt) {
          sys = fXsdSys.getText();
          if (sys == null || sys.length() == 0)
            setMessages(Local.getString("XML Schema URL is required"), null);
          else
            setMessages(null, null);
          fXsdCurrent.fSys = sys;
        }
        fXsdSys.setEnabled(xsdUseIt);
        fXsdSysLabel.setEnabled(xsdUseIt);
        fXsdBrowse.setEnabled(xsdUseIt);

        fXsdCurrent.fUse = use;
      }

      // fPri exists only when Config.pro() is true, so the flag is read only then.
      if (Config.pro())
        fCurrentIsPrimary = fPri.getSelection();

      // adjustFieldState changes only radio widgets, after the current objects were already filled
      // above, so those objects pick up its changes on a later validate.
      adjustFieldState();
      // Any full run of validate marks the page changed, even if the values end up equal to what
      // was loaded.
      fChanged = true;
      fValidate = true;
    }
  }

  /**
   * When the DTD choice is "auto" or "this", all three schema groups are set to "none", each radio
   * explicitly.
   */
  private void adjustFieldState()
  {
    if (fAuto.getSelection() || fThis.getSelection()) {
      if (Config.pro()) {
        fRngPref.setSelection(false);
        fRngNone.setSelection(true);
        fRngThis.setSelection(false);

        fRncPref.setSelection(false);
        fRncNone.setSelection(true);
        fRncThis.setSelection(false);

        fXsdPref.setSelection(false);
        fXsdNone.setSelection(true);
        fXsdThis.setSelection(false);
      }
    }
  }

  /**
   * The page is valid exactly when error is null; message is shown alongside it.
   */
  public void setMessages(String error, String message)
  {
    setErrorMessage(error);
    setMessage(message);
    setValid((error == null));
  }

  /**
   * Reads the handler's values without a file, which serve as the fallback for readProps and the
   * target of a reset to defaults.
   */
  public XMLEncodingPage.Props readDefaultProps()
  {
    XMLEncodingPage.Props props = new XMLEncodingPage.Props();
    props.fHonor = fHandler.honorXmlDecl();
    props.fWorkbench = fHandler.useWorkbenchDefault();
    props.fSpecified = fHandler.getEncodingPreference();
    return props;
  }

  /**
   * Starts from the given defaults and overrides a field only where the file has its own stored
   * value. Flags are stored as strings: null keeps the default, "true" gives true, and any other
   * value, such as "yes", gives false.
   */
  public XMLEncodingPage.Props readProps(XMLEncodingPage.Props props)
  {
    XMLEncodingPage.Props tmp = new XMLEncodingPage.Props(props);
    String flag = fHandler.honorXmlDecl(fFile);
    if (flag != null)
      tmp.fHonor = flag.equals("true");
    flag = fHandler.useWorkbenchDefault(fFile);
    if (flag != null)
      tmp.fWorkbench = flag.equals("true");
    String encoding = fHandler.getEncodingProperty(fFile);
    if (encoding != null)
      tmp.fSpecified = encoding;
    return tmp;
  }

  /**
   * All three values are written on every call. It returns true when either flag differs from
   * fInitialProps or fSpecified is not the same String object as the one in fInitialProps.
   */
  private boolean writeProps(IFile resource, XMLEncodingPage.Props props)
  {
    // Booleans are stored as "true" or "false", the form readProps parses back.
    fHandler.setHonorXmlDecl(resource, (props.fHonor ? "true" : "false"));
    fHandler.setUseWorkbenchDefault(resource, (props.fWorkbench ? "true" : "false"));
    fHandler.setEncodingProperty(resource, props.fSpecified);
    if (props.fHonor != fInitialProps.fHonor
    ||  props.fWorkbench != fInitialProps.fWorkbench
    ||  props.fSpecified != fInitialProps.fSpecified)
    {
        return true;
    } else {
        return false;
    } 
  }

  protected void performApply()
  {
  }

  public boolean performCancel()
  {
    return super.performCancel();
  }

  /**
   * Order matters: the current objects are reset, updateDisplay shows them, and validate reads the
   * widgets back, which also sets messages and fChanged. fCurrentIsPrimary is assigned after
   * validate because validate copies fPri's selection into it.
   */
  protected void performDefaults()
  {
    fPage.resetToDefault();
    fCurrent.reset(fDefault);
    fRngCurrent.reset(fRngDefault);
    fRncCurrent.reset(fRncDefault);
    fXsdCurrent.reset(fXsdDefault);
    updateDisplay();
    validate();
    fCurrentIsPrimary = fDefaultIsPrimary;
    fChanged = true;
    super.performDefaults();
  }

  /**
   * Pushes the current objects into the widgets. fValidate is cleared first because setText fires
   * Modify events, which would otherwise run validate while only some widgets have been updated.
   * Each radio is set explicitly; if fHow matches none of the four strings, no DTD radio is
   * selected and validate later reads that as "pref". fHow and fUse must be non-null for equals to
   * be called on them.
   */
  private void updateDisplay()
  {
    fValidate = false;
    fPub.setText(fCurrent.fPub);
    fSys.setText(fCurrent.fSys);
    boolean use_it = (fCurrent.fHow.equals("this"));
    fPref.setSelection(fCurrent.fHow.equals("pref"));
    fNone.setSelection(fCurrent.fHow.equals("none"));
    fAuto.setSelection(fCurrent.fHow.equals("auto"));
    fThis.setSelection(use_it);
    fPubLabel.setEnabled(use_it);
    fPub.setEnabled(use_it);
    fSysLabel.setEnabled(use_it);
    fSys.setEnabled(use_it);
    fDtdBrowse.setEnabled(use_it);

    if (Config.pro()) {
      fRngSys.setText(fRngCurrent.fSys);
      use_it = (fRngCurrent.fUse.equals("this"));
      fRngPref.setSelection(fRngCurrent.fUse.equals("pref"));
      fRngNone.setSelection(fRngCurrent.fUse.equals("none"));
      fRngThis.setSelection(use_it);
      fRngSysLabel.setEnabled(use_it);
      fRngSys.setEnabled(use_it);
      fRngBrowse.setEnabled(use_it);

      fRncSys.setText(fRncCurrent.fSys);
      use_it = (fRncCurrent.fUse.equals("this"));
      fRncPref.setSelection(fRncCurrent.fUse.equals("pref"));
      fRncNone.setSelection(fRncCurrent.fUse.equals("none"));
      fRncThis.setSelection(use_it);
      fRncSysLabel.setEnabled(use_it);
      fRncSys.setEnabled(use_it);
      fRncBrowse.setEnabled(use_it);

      fXsdSys.setText(fXsdCurrent.fSys);
      use_it = (fXsdCurrent.fUse.equals("this"));
      fXsdPref.setSelection(fXsdCurrent.fUse.equals("pref"));
      fXsdNone.setSelection(fXsdCurrent.fUse.equals("none"));
      fXsdThis.setSelection(use_it);
      fXsdSysLabel.setEnabled(use_it);
      fXsdSys.setEnabled(use_it);
      fXsdBrowse.setEnabled(use_it);
    }
    fValidate = true;
  }

  /**
   * Encoding is written on every OK; grammar and primary settings are written only when fChanged
   * is set. Notification happens when either part changed; for example, changing only the encoding
   * gives xc true and fChanged false, so only encoding is written but listeners are still
   * notified.
   */
  public boolean performOk()
  {
    boolean xc = writeProps(fFile, fPage.getProps());
    boolean notify = (xc || fChanged);
    if (fChanged) {
      XMLDTDSettings.setCurrentProperties(fFile, fCurrent);
      fXMLRngSettings.setCurrentProperties(fFile, fRngCurrent);
      fXMLRncSettings.setCurrentProperties(fFile, fRncCurrent);
      fXMLXsdSettings.setCurrentProperties(fFile, fXsdCurrent);
      fGeneralSettings.setSchemaPrimary(fFile, fCurrentIsPrimary);
    }
    if (notify)
      PropertyChangeManager.getSingletonManager().notify(fFile);
    return super.performOk();
  }

  /**
   * Null when the page's element is not an IFile.
   */
  private IFile fFile;
  private XMLEncodingHandler fHandler;
  private XMLEncodingPage fPage;
  /**
   * Baseline that writeProps compares against to decide whether encoding changed.
   */
  private XMLEncodingPage.Props fInitialProps;
  private XMLDTDSettings.DTDProps fInitial;
  private XMLDTDSettings.DTDProps fCurrent;
  private XMLDTDSettings.DTDProps fDefault;
  private XMLSchemaSettings fXMLRngSettings;
  private XMLSchemaSettings fXMLRncSettings;
  private XMLSchemaSettings fXMLXsdSettings;
  private XMLSchemaSettings.SchemaProps fRngInitial;
  private XMLSchemaSettings.SchemaProps fRngCurrent;
  private XMLSchemaSettings.SchemaProps fRngDefault;
  private XMLSchemaSettings.SchemaProps fRncInitial;
  private XMLSchemaSettings.SchemaProps fRncCurrent;
  private XMLSchemaSettings.SchemaProps fRncDefault;
  private XMLSchemaSettings.SchemaProps fXsdInitial;
  private XMLSchemaSettings.SchemaProps fXsdCurrent;
  private XMLSchemaSettings.SchemaProps fXsdDefault;
  /**
   * Set with fCurrentIsPrimary in createContents; performDefaults replaces only the current flag.
   */
  private boolean fInitialIsPrimary;
  private boolean fCurrentIsPrimary;
  private boolean fDefaultIsPrimary;
  /**
   * Set by validate and performDefaults; performOk writes grammar settings only when it is true.
   */
  private boolean fChanged;
  /**
   * Guards validate against running while widgets are being updated; it starts true so the first
   * listener event is handled.
   */
  private boolean fValidate = true;
  private XMLGeneralSettings fGeneralSettings;
  private Text fPub;
  private Text fSys;
  private Button fAuto;
  private Button fNone;
  private Button fThis;
  private Label fPubLabel;
  private Label fSysLabel;
  private Button fPref;
  /**
   * The RELAX NG, RELAX NG Compact, XML Schema and Misc widgets below are created only when
   * Config.pro() is true and stay null otherwise.
   */
  private Button fRngPref;
  private Button fRngNone;
  private Button fRngThis;
  private Label fRngSysLabel;
  private Text fRngSys;
  private Button fDtdBrowse;
  private Button fRngBrowse;
  private Button fRncBrowse;
  private Button fXsdBrowse;
  private Label fPriLabel;
  private Button fInc;
  private Button fPri;
  private Text fRncSys;
  private Label fRncSysLabel;
  private Button fRncThis;
  private Button fRncNone;
  private Button fRncPref;
  private Text fXsdSys;
  private Label fXsdSysLabel;
  private Button fXsdThis;
  private Button fXsdNone;
  private Button fXsdPref;
}
