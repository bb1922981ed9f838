/*
 * Builds the wizard page where the XSLT version and the output method are picked with radio
 * buttons and an output prefix and namespace are typed. These choices are kept in a map shared
 * with the other wizard pages. Every control listener calls the inherited validate(). doValidate
 * copies the button states into the map as Boolean values, enables the prefix fields only for XML
 * or XHTML output, and sets the error message and page completion. doSetFromVariables goes the
 * other way, pushing map values into the controls, so createControl must have run before it.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
Page2 of the New XSL Stylesheet Wizard
**/

public class NewXSLFileParametersPage2 extends FileParametersPage
{
  private Label fXmlPrefixLabel;
  private Text fXmlPrefix;
  private Text fNs;
  private Label fNsLabel;
  private Button fTextOut,fHtmlOut,fXHtmlOut,fXmlOut;
  private Button fXsl2,fXsl1;
  /**
   * Shared with the wizard and its other pages. The keys written here are v1.0, v2.0, xml, xhtml,
   * html, text, xmlprefix and ns; prefix is only read.
   */
  private Map fVariables;

  public NewXSLFileParametersPage2(FileCreationWizard aParentWizard,String aName,Map variables)
  {
    super(aParentWizard,aName);
    fVariables=variables;
  }

  public void createControl(Composite parent)
  {
    Composite composite=new Composite(parent,SWT.NONE);
    GridLayout l=new GridLayout(1,false);
    l.marginHeight=5;
    l.marginWidth=5;
    composite.setLayout(l);

    // ==========================================================
    Group xslGroup=new Group(composite,SWT.RADIO);
    xslGroup.setText(Local.getString("XSLT Version"));
    xslGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    xslGroup.setLayout(new GridLayout(1,false));

    fXsl1=new Button(xslGroup,SWT.RADIO);
    fXsl1.setText(Local.getString("1.0"));
    GridData gridData=new GridData();
    gridData.horizontalAlignment=GridData.BEGINNING;
    fXsl1.setLayoutData(gridData);

    fXsl2=new Button(xslGroup,SWT.RADIO);
    fXsl2.setText(Local.getString("2.0"));
    GridData gridData2=new GridData();
    gridData2.horizontalAlignment=GridData.BEGINNING;
    fXsl2.setLayoutData(gridData2);

    insertSpacer(composite,1);

    // ==========================================================
    Group outputGroup=new Group(composite,SWT.RADIO);
    outputGroup.setText(Local.getString("Output"));
    outputGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    outputGroup.setLayout(new GridLayout(1,false));

    fXmlOut=new Button(outputGroup,SWT.RADIO);
    fXmlOut.setText(Local.getString("XML"));
    GridData gridData3=new GridData();
    gridData3.horizontalAlignment=GridData.BEGINNING;
    fXmlOut.setLayoutData(gridData3);

    fXHtmlOut=new Button(outputGroup,SWT.RADIO);
    fXHtmlOut.setText(Local.getString("XHTML"));
    GridData gridData4=new GridData();
    gridData4.horizontalAlignment=GridData.BEGINNING;
    fXHtmlOut.setLayoutData(gridData4);

    fHtmlOut=new Button(outputGroup,SWT.RADIO);
    fHtmlOut.setText(Local.getString("HTML"));
    GridData gridData5=new GridData();
    gridData5.horizontalAlignment=GridData.BEGINNING;
    fHtmlOut.setLayoutData(gridData5);

    fTextOut=new Button(outputGroup,SWT.RADIO);
    fTextOut.setText(Local.getString("Text"));
    GridData gridData6=new GridData();
    gridData6.horizontalAlignment=GridData.BEGINNING;
    fTextOut.setLayoutData(gridData6);

    insertSpacer(composite,1);

    // ==========================================================
    Group prefixGroup=new Group(composite,SWT.RADIO);
    prefixGroup.setText(Local.getString("Output Namespace"));
    prefixGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Two columns place each label beside its text field.
    prefixGroup.setLayout(new GridLayout(2,false));

    fXmlPrefixLabel=new Label(prefixGroup,SWT.LEFT);
    fXmlPrefixLabel.setText(Local.getString("Prefix:"));
    GridData gridData7=new GridData();
    gridData7.horizontalAlignment=GridData.BEGINNING;
    fXmlPrefixLabel.setLayoutData(gridData7);

    fXmlPrefix=new Text(prefixGroup,SWT.BORDER|SWT.SINGLE);
    GridData gridData8=new GridData(GridData.FILL_HORIZONTAL);
    fXmlPrefix.setLayoutData(gridData8);

    fNsLabel=new Label(prefixGroup,SWT.LEFT);
    fNsLabel.setText(Local.getString("Namespace:"));
    GridData gridData9=new GridData();
    gridData9.horizontalAlignment=GridData.BEGINNING;
    fNsLabel.setLayoutData(gridData9);

    fNs=new Text(prefixGroup,SWT.BORDER|SWT.SINGLE);
    GridData gridData10=new GridData(GridData.FILL_HORIZONTAL);
    fNs.setLayoutData(gridData10);

    // Each button listener only calls validate(). The map keys for all six buttons are written
    // together in doValidate from their current states, so no listener tracks its own button.
    fXsl1.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        validate();
      }
    });

    fXsl2.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        validate();
      }
    });

    fXmlOut.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        validate();
      }
    });

    fXHtmlOut.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        validate();
      }
    });

    fHtmlOut.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        validate();
      }
    });
    
    fTextOut.addSelectionListener(new ButtonListener(fXsl1,true)
    {
      public void widgetSelected(SelectionEvent e)
      {
        // These puts set the text-only output flags directly before validating; doValidate later
        // writes the same four keys again from the button states.
        fVariables.put("xml",Boolean.FALSE);
        fVariables.put("xhtml",Boolean.FALSE);
        fVariables.put("html",Boolean.FALSE);
        fVariables.put("text",Boolean.TRUE);
        validate();
      }
    });

    fXmlPrefix.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        // The raw field text is stored on every edit, including edits made by setText in
        // doSetFromVariables.
        fVariables.put("xmlprefix",fXmlPrefix.getText());
        validate();
      }
    });

    fNs.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        fVariables.put("ns",fNs.getText());
        validate();
      }
    });

    setControl(composite);
  }

  /**
   * Base for the radio listeners. Subclasses supply widgetSelected, while a default selection sets
   * the button given to the constructor back to the value given with it.
   */
  private abstract class ButtonListener implements SelectionListener
  {
    private boolean defaultValue;
    private Button button;
    public ButtonListener(Button button,boolean defaultValue)
    {
      super();
      this.button=button;
      this.defaultValue=defaultValue;
    }

    public void widgetDefaultSelected(SelectionEvent e)
    {
      button.setSelection(defaultValue);
    }
  }

  /**
   * The page counts as error-free only when no error message is set. doValidate clears messages
   * before its checks, so this reflects only the current pass.
   */
  private boolean noError()
  {
    if (getErrorMessage()==null)
    {
      return true;
    }
    return false;
  }

  /**
   * When the page is shown with XML or XHTML output chosen, the whole prefix text is selected and
   * the field is focused, so typing replaces the old prefix.
   */
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);

    if (fXmlOut.getSelection()||fXHtmlOut.getSelection())
    {
      String text=fXmlPrefix.getText();
      fXmlPrefix.setSelection(0,text.length());
      if (!fXmlPrefix.isFocusControl())
      {
        fXmlPrefix.setFocus();
      }
    }
  }

  /**
   * Each Boolean is unboxed into setSelection, so all six flags must be present in the map; a
   * missing one yields null and a NullPointerException. Setting the two text fields fires their
   * modify listeners, which store the same strings again and validate.
   */
  protected void doSetFromVariables()
  {
    Boolean v1=(Boolean)fVariables.get("v1.0");
    Boolean v2=(Boolean)fVariables.get("v2.0");
    Boolean html=(Boolean)fVariables.get("html");
    Boolean xml=(Boolean)fVariables.get("xml");
    Boolean xhtml=(Boolean)fVariables.get("xhtml");
    Boolean text=(Boolean)fVariables.get("text");
    String xmlprefix=(String)fVariables.get("xmlprefix");
    String ns=(String)fVariables.get("ns");

    fXsl1.setSelection(v1);
    fXsl2.setSelection(v2);
    fXmlOut.setSelection(xml);
    fXHtmlOut.setSelection(xhtml);
    fHtmlOut.setSelection(html);
    fTextOut.setSelection(text);
    fXmlPrefix.setText(xmlprefix);
    fNs.setText(ns);
  }

  protected void doValidate()
  {
    // The prefix and namespace only matter when the output is an XML document, meaning XML or
    // XHTML. For HTML or text, the fields are disabled and not checked.
    boolean createdocument=fXmlOut.getSelection()
      ||fXHtmlOut.getSelection();
    boolean v1=fXsl1.getSelection();
    boolean v2=fXsl2.getSelection();
    boolean xml=fXmlOut.getSelection();
    boolean html=fHtmlOut.getSelection();
    boolean xhtml=fXHtmlOut.getSelection();
    boolean text=fTextOut.getSelection();

    fVariables.put("v1.0",(v1?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("v2.0",(v2?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("xml",(xml?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("xhtml",(xhtml?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("html",(html?Boolean.TRUE:Boolean.FALSE));
    fVariables.put("text",(text?Boolean.TRUE:Boolean.FALSE));

    fXmlPrefixLabel.setEnabled(createdocument);
    fXmlPrefix.setEnabled(createdocument);
    fNsLabel.setEnabled(createdocument);
    fNs.setEnabled(createdocument);

    // Clearing first means an error from an earlier pass does not outlive its cause.
    setMessages(null,null);

    if (createdocument)
    {
      String xmlprefix=fXmlPrefix.getText();
      String ns=fNs.getText();
      String elementprefix=(String)fVariables.get("prefix");
      
      // Example: prefix "out" with an empty namespace gives the namespace error, while the same
      // prefix with namespace "urn:x" passes. The rules are tried in order, so only the first
      // failing one is reported.
      if (xmlprefix.length()>0 && ns.length()==0)
      {
        setMessages(Local.getString("Namespace must be specified for prefix"),null);
      }
      else if (elementprefix!=null && elementprefix.equals(xmlprefix))
      {
        // Example: with the prefix variable set to "xs" and the output prefix typed as "xs", this
        // error is shown whatever the namespace is. An empty output prefix matches only if the
        // prefix variable is empty too.
        setMessages(Local.getString("Prefix cannot be the same as XSLT prefix"),null);
      }
    }

    // Completion follows the error message alone, so an empty prefix and namespace still let the
    // page complete.
    setPageComplete(noError());
  }
}
