/*
 * Modal dialog that lets the user pick a DTD or schema file and then one of its root element
 * names. Each edit of the schema text runs validate. It resolves the text against the base file's
 * location, reads the schema through XMLSchemaReaderShell and fills the root list with the
 * distinct element names. Selecting a list item records the name, its namespace and the schema
 * text. setMessages drives the OK button, and show opens the dialog and packages those fields into
 * a SelectRootResult.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelectRootDialog extends TitleAreaDialog {
  private IFile            fBaseFile;
  /**
   * Schema text of the last full validation; while the text is unchanged, validate only checks the
   * list selection and does not reread the schema.
   */
  private String           fLastSchemaLoc;
  /**
   * Editor kind from WizardUtils.getEditorKind, copied into the result; it is set only once a kind
   * has passed the checks in validate.
   */
  private int              fSchemaKind;
  /**
   * Flat array from the schema walker in namespace/name pairs: even indexes hold namespaces and
   * odd indexes hold names.
   */
  private String[]         fElements;
  
  private Text             fSchema;
  /**
   * Workspace path of the folder holding the base file, used as the Browse button's starting
   * container.
   */
  private IPath            fContainer;
  private List             fRootList;
  
  private String           fSchemaUri;
  private String           fRootName;
  private String           fRootNamespace;
  /**
   * Plain holder returned by show; its fields mirror fRootName, fRootNamespace, fSchemaKind and
   * fSchemaUri.
   */
  public static class SelectRootResult {
    public String schemaUri;
    public int    schemaKind;
    public String rootName;
    public String namespace;
  }
  private boolean          fValid;
  private boolean          fError;
  private boolean          fInValidate;
  
  public SelectRootDialog(Shell parentShell, IFile baseFile) {
    super(parentShell);
    fBaseFile = baseFile;
  }
  
  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(Local.getString("Select Root"));
  }
  
  /**
   * Returns null when the dialog is cancelled or closed with no root name selected. schemaUri is
   * the schema text as typed, not the resolved absolute URL.
   */
  public SelectRootResult show() {
    int rc = open();
    if (rc == Dialog.OK && fRootName != null) {
      SelectRootResult result = new SelectRootResult();
      result.rootName   = fRootName;
      result.namespace  = fRootNamespace;
      result.schemaKind = fSchemaKind;
      result.schemaUri  = fSchemaUri;
      return result;
    }
    return null;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite root = (Composite) super.createDialogArea(parent);
    Composite composite = new Composite(root, SWT.NONE);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.horizontalIndent = 5;
    composite.setLayoutData(data);
    composite.setLayout(new GridLayout(3, false));
    
    Label label = new Label(composite, SWT.NONE);
    label.setText(Local.getString(Config.pro()
                                  ? "Schema or DTD file:"
                                  : "DTD file:"));
    label.setLayoutData(new GridData());

    fSchema = new Text(composite, SWT.SINGLE | SWT.BORDER);
    GridData lgd = new GridData(GridData.FILL_HORIZONTAL);
    fSchema.setLayoutData(lgd);
    fSchema.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        schemaChanged();
      }});
    // Computed here because the Browse listener built just below receives it.
    fContainer = fBaseFile.getFullPath().removeLastSegments(1);

    Button button = new Button(composite, SWT.PUSH);
    button.setText(Local.getString("Browse"));
    button.setLayoutData(new GridData());
    button.addSelectionListener(
           new WizardUtils.BrowseButtonListener(fSchema, getShell(), fContainer, true, true));
    
    label = new Label(composite, SWT.NONE);
    label.setText(Local.getString("Root element names:"));
    lgd = new GridData();
    lgd.horizontalSpan = 3;
    label.setLayoutData(lgd);
    
    fRootList = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    lgd = new GridData(GridData.FILL_HORIZONTAL);
    lgd.horizontalSpan = 3;
    fRootList.setLayoutData(lgd);
    // Single click and double click both end in listSelection.
    fRootList.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        listSelection();
      }
      public void widgetDefaultSelected(SelectionEvent e) {
        listDoubleClick();
      }});

    return root;
  }

  @Override
  protected Control createContents(Composite parent) {
    Control control = super.createContents(parent);
    setTitleAreaColor(new RGB(255, 255, 255));
    setTitle(Local.getString(Config.pro()
                             ? "Specify schema and root element name"
                             : "Specify DTD and root element name"));
    // Validation runs only after super.createContents has built the button bar, because
    // setMessages enables or disables the OK button through getButton.
    validate();
    return control;
  }
  
  private void validate() {
    // A nested call returns at once; the finally block clears the flag even on the early returns
    // below.
    if (fInValidate) {
      return;
    }
    fInValidate = true;
    String kind = null;
    try {
      setMessages(null, null);
      String sUrl = fSchema.getText();
      if (sUrl.length() <= 0) {
        setMessages(null, Local.getString(Config.pro() ? "Enter the URL of a schema or DTD" : "Enter the URL of a DTD"));
      }
      else if (sUrl.equals(fLastSchemaLoc)) {
        // Same text as last time: the list is already filled, so only a missing selection is
        // reported.
        if (fRootList.getItemCount() > 0 && fRootList.getSelectionIndex() < 0) {
          setMessages(null, Local.getString("Select a root element name from the list"));
        }
      }
      else {
        // Remembered before any check, so retyping the same text later skips rereading; the old
        // list and chosen root are cleared.
        fLastSchemaLoc = sUrl;
        fRootList.removeAll();
        fRootName = null;
        // The typed text and the base file's location, both turned into URLs, are combined by
        // Misc.getAbsUrl so that a relative name can be resolved beside the base file.
        sUrl = Misc.getAbsUrl(
                  Misc.pathToUrl(fBaseFile.getLocation().toOSString()),
                  Misc.pathToUrl(sUrl));
        int kindOfEditor = WizardUtils.getEditorKind(sUrl);
        // Negative kinds and kinds 5, 0 and 6 are rejected; messages call kind 1 a DTD and any
        // other accepted kind a schema.
        if (kindOfEditor < 0) {
          setMessages("Could not determine schema type", null);
        }
        else if (kindOfEditor == 5) {
          setMessages("Can't handle this kind of schema yet", null);
        }
        else if (kindOfEditor == 0 ||
                 kindOfEditor == 6) {
          setMessages("Not recognized as a kind of schema", null);
        }
        else {
          kind =  kindOfEditor == 1 ? "DTD" : "schema";
          fSchemaKind = kindOfEditor;
          try {
            URI uri = new URI(sUrl);
            // Existence and regular-file checks apply only to file: URLs; other schemes go
            // straight to the reader.
            if (sUrl.startsWith("file:")) {
              File f = new File(uri);
              if (!f.exists()) {
                setMessages("File does not exist", null);
                return;
              }
              else if (!f.isFile()) {
                setMessages("Specify file, not directory", null);
                return;
              }
            }

            IDocumentReaderFactory factory = PluginFactoryExtension.getFactory();
            ExternalEntity exEntity = new ExternalEntity(null, null, sUrl, factory);
            XMLSchemaReaderShell reader = new XMLSchemaReaderShell(); 
            IWalker schemaWalker = reader.readSchema(exEntity, kindOfEditor);
            if (schemaWalker == null) {
              setMessages(Local.format("Couldn''t read {0}", kind), null);
            }
            else {
              // Errors are reported, but the element list is still filled; a later list selection
              // calls setMessages(null, null), which clears this error and enables OK.
              if (schemaWalker.hasErrors()) {
                setMessages(Local.format("Errors in {0}", kind), null);
              }
              fElements = schemaWalker.getElements();
              if (fElements.length == 0) {
                setMessages(Local.format("There are no valid root elements in this {0}", kind), null);
              }
              else {
                // fElements holds namespace/name pairs; collect the distinct names
                HashSet<String> rootElems = new HashSet<String>();
                // Starting at 1 and stepping by 2 reads only the names. For example, {"a", "x",
                // "b", "x"} yields the single item x. The set drops names repeated across
                // namespaces, and the sort gives an alphabetical list.
                for (int i = 1;  i < fElements.length;  i += 2) {
                  rootElems.add(fElements[i]);
                }
                String items[] = new String[rootElems.size()];
                rootElems.toArray(items);
                Arrays.sort(items);
                fRootList.setItems(items);
                setMessages(null, Local.getString("Select a root element name from the list"));
              }
            }
          }
          catch (URISyntaxException exc) {
            setMessages(Local.format("URL for {0} has invalid syntax", kind), null);
          }
        }
      }
    }
    finally {
      fInValidate = false;
    }
  }
 
  /**
   * OK is enabled only when both messages are null, so any error or prompt blocks confirming the
   * dialog.
   */
  private void setMessages(String error, String warning) {
    setErrorMessage(error);
    setMessage(warning);
    getButton(IDialogConstants.OK_ID).setEnabled(error == null && warning == null);
  }
  
  /**
   * Maps the selected name back to the first pair in fElements with that name, so a name found
   * under several namespaces takes the earliest namespace. With no selection, fRootName stays null
   * and show returns null.
   */
  protected void listSelection() {
    fRootName = null;
    int i = fRootList.getSelectionIndex();
    if (i >= 0) {
      String name = fRootList.getItem(i);
      for (i = 1;  i < fElements.length;  i += 2){
        if (fElements[i].equals(name)) {
          fRootName = name;
          fRootNamespace = fElements[i - 1];
          fSchemaUri = fSchema.getText();
          setMessages(null, null);
          break;
        }
      }
    }
  }

  protected void listDoubleClick() {
    listSelection();
  }

  protected void schemaChanged() {
    validate();
  }

}
