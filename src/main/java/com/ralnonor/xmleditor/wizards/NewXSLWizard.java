/*
 * Sets up the New XSLT Stylesheet wizard. The superclass gets a prompt, a template name and the
 * .xsl extension, and three parameter pages are added after the superclass's own pages, all
 * sharing the fVariables map. initVariables fills that map by passing it and the parameter table
 * to WizardUtils.getDialogSettings.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewXSLWizard extends FileCreationWizard
{
  /**
  * Parameters
  */
  private static final Object[] fParams={

    "xsl.prefix",
    "prefix",
    String.class,
    "xs",

    "xsl.usefile",
    "usefile",
    Boolean.class,
    Boolean.FALSE,

    "xsl.file",
    "file",
    String.class,
    "",

    "xsl.xmlon",
    "xmlon",
    Boolean.class,
    Boolean.TRUE,

    "xsl.encoding",
    "encoding",
    String.class,
    "UTF-8",

    "xsl.standalone",
    "standalone",
    Boolean.class,
    Boolean.FALSE,

    "xsl.1.0",
    "v1.0",
    Boolean.class,
    Boolean.TRUE,

    "xsl.2.0",
    "v2.0",
    Boolean.class,
    Boolean.FALSE,

    "xsl.htmlout",
    "html",
    Boolean.class,
    Boolean.FALSE,
    
    "xsl.xhtmlout",
    "xhtml",
    Boolean.class,
    Boolean.FALSE,
    
    "xsl.xmlout",
    "xml",
    Boolean.class,
    Boolean.TRUE,

    "xsl.textout",
    "text",
    Boolean.class,
    Boolean.FALSE,

    "xsl.xmlprefix",
    "xmlprefix",
    String.class,
    "",

    "xsl.ns",
    "ns",
    String.class,
    ""
  };

  public NewXSLWizard()
  {
    super(Local.getString("New stylesheet name:"),"newxsl.template",".xsl");
  }

  public void addPages()
  {
    super.addPages();
    // All three pages get the name "params" and the same map, so a value set on one page is seen
    // by the others.
    NewXSLFileParametersPage1 page1=new NewXSLFileParametersPage1(this,"params",fVariables);
    page1.setTitle(Local.getString("Template"));
    addPage(page1);

    NewXSLFileParametersPage2 page2=new NewXSLFileParametersPage2(this,"params",fVariables);
    page2.setTitle(Local.getString("XSLT Parameters"));
    addPage(page2);

    NewXSLFileParametersPage3 page3=new NewXSLFileParametersPage3(this,"params",fVariables);
    page3.setTitle(Local.getString("Declarations"));
    addPage(page3);
  }

  public void init(IWorkbench workbench,IStructuredSelection selection)
  {
    super.init(workbench,selection);
    setWindowTitle(Local.getString("New XSLT Stylesheet"));
  }

  protected Object[] getParams()
  {
    return fParams;
  }

  protected void initVariables()
  {
    WizardUtils.getDialogSettings(fVariables,fParams);
  }
}
