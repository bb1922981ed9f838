/*
 * Builds the wizard page for the XML declaration: a checkbox to generate it, an encoding combo and
 * a standalone checkbox. Their values are kept in the map shared with the other pages. A change in
 * any of the three controls calls the inherited validate(). doValidate stores xmlon, encoding and
 * standalone in the map and enables the encoding and standalone controls only while the
 * declaration checkbox is ticked. doSetFromVariables pushes the stored values back into the
 * controls and needs createControl to have run first.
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

/**
Page3 of the New XSL Stylesheet Wizard
**/

public class NewXSLFileParametersPage3 extends FileParametersPage
{
  private Label fEncodingLabel;
  private Button fStandalone;
  private Combo fEncoding;
  private EncodingCombo fEncodingCombo;
  private Button fXmlon;
  private Map fVariables;

  public NewXSLFileParametersPage3(FileCreationWizard parentWizard,String name,Map variables)
  {
    super(parentWizard,name);
    fVariables=variables;
  }

  public void createControl(Composite parent)
  {
    Composite composite=new Composite(parent,SWT.NONE);
    // Three columns: the declaration and standalone checkboxes span all three, the label takes one
    // and the combo takes the other two.
    GridLayout l=new GridLayout(3,false);
    l.marginHeight=5;
    l.marginWidth=5;
    composite.setLayout(l);

    fXmlon=new Button(composite,SWT.CHECK);
    fXmlon.setText(Local.getString("Generate <?xml declaration"));
    GridData xmlondata=new GridData();
    xmlondata.horizontalAlignment=GridData.BEGINNING;
    xmlondata.horizontalSpan=3;
    xmlondata.horizontalIndent=5;
    fXmlon.setLayoutData(xmlondata);
    fXmlon.addSelectionListener(new XmlonListener());

    fEncodingLabel=new Label(composite,SWT.LEFT);
    fEncodingLabel.setText(Local.getString("Encoding:"));
    GridData encodinglabeldata=new GridData();
    encodinglabeldata.horizontalAlignment=GridData.BEGINNING;
    // The indent of 18, against the checkbox's 5, places the encoding label and the standalone box
    // under the declaration option they depend on.
    encodinglabeldata.horizontalIndent=18;
    fEncodingLabel.setLayoutData(encodinglabeldata);

    // The combo starts from the encoding held in the shared map, whose wizard default is UTF-8.
    String encoding=(String)fVariables.get("encoding");

    fEncodingCombo=new EncodingCombo(composite,new EncodingListener(),encoding);
    fEncoding=fEncodingCombo.getCombo();
    GridData encodingdata=new GridData();
    encodingdata.horizontalAlignment=GridData.BEGINNING;
    encodingdata.horizontalSpan=2;
    fEncoding.setLayoutData(encodingdata);

    fStandalone=new Button(composite,SWT.CHECK);
    fStandalone.setText(Local.getString("Standalone"));
    GridData standalonedata=new GridData(GridData.FILL_HORIZONTAL);
    standalonedata.verticalAlignment=GridData.BEGINNING;
    standalonedata.horizontalSpan=3;
    standalonedata.horizontalIndent=18;
    fStandalone.setLayoutData(standalonedata);
    fStandalone.addSelectionListener(new StandaloneListener());

    insertSpacer(composite,3);

    // Tab order runs from the declaration checkbox to the encoding combo to standalone, skipping
    // the label.
    composite.setTabList(new Control[]{
      fXmlon,
      fEncoding,
      fStandalone});

    setControl(composite);
  }

  private class EncodingListener implements EncodingCombo.EncodingComboListener
  {
    public void encodingChanged()
    {
      encodingModified();
    }
  }

  private boolean noError()
  {
    if (getErrorMessage()==null)
    {
      return true;
    }
    return false;
  }

  private void encodingModified()
  {
    validate();
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
  }

  /**
   * The Boolean values are unboxed into setSelection, so xmlon and standalone must be in the map;
   * a null entry throws a NullPointerException.
   */
  protected void doSetFromVariables()
  {
    Boolean xmlon=(Boolean)fVariables.get("xmlon");
    Boolean standalone=(Boolean)fVariables.get("standalone");
    String encoding=(String)fVariables.get("encoding");

    fXmlon.setSelection(xmlon);
    fStandalone.setSelection(standalone);
    fEncoding.setText(encoding);
  }

  protected void doValidate()
  {
    boolean xmlon=fXmlon.getSelection();
    String encoding=fEncoding.getText();
    // If Encoding maps the shown name to a standard one, the standard name is stored; otherwise
    // the name is stored as shown.
    String equivalent=Encoding.getStandardEquivalent(encoding);
    if (equivalent!=null) // get standard name if it has one, otherwise use one shown
    {
      encoding=equivalent;
    }
    boolean standalone=fStandalone.getSelection();

    fVariables.put("xmlon",(xmlon?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("encoding",encoding);
    fVariables.put("standalone",(standalone?Boolean.TRUE:Boolean.FALSE));

    // Turning the declaration off greys out encoding and standalone, but their values stay in the
    // map.
    fEncodingLabel.setEnabled(xmlon);
    fEncoding.setEnabled(xmlon);
    fStandalone.setEnabled(xmlon);

    setMessages(null,null);
    // No check on this page sets an error, so the page is complete on every pass.
    setPageComplete(noError());
  }

  private class StandaloneListener implements SelectionListener
  {
    public void widgetSelected(SelectionEvent e)
    {
      validate();
    }
    public void widgetDefaultSelected(SelectionEvent e)
    {
      fStandalone.setSelection(false);
    }
  }

  private class XmlonListener implements SelectionListener
  {
    public void widgetSelected(SelectionEvent e)
    {
      validate();
    }
    /**
     * Default selection forces the declaration checkbox back on, matching its wizard default of
     * true, while the standalone listener instead unticks standalone.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
      fXmlon.setSelection(true);
    }
  }
  
}
