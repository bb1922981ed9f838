/*
 * Workbench preference page for editor-wide encoding settings: XMLEncodingPage supplies the
 * widgets, and the handler's preference-store methods supply the storage. init must run before
 * createContents. It builds the handler, then the page, with fixed defaults (honor on, no
 * workbench, UTF-8) and initial values loaded from the store. performOk writes the page's values
 * back, while performDefaults resets only the widgets.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class XMLEncodingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, IAbstractPage
{   
   private XMLEncodingPage fPage;
   
   private XMLEncodingHandler fHandler;   
   
   public XMLEncodingPreferencePage() 
   {
      super();
   }   
   
   
   public void init(IWorkbench workbench) 
   {
      fHandler = new XMLEncodingHandler();
      XMLEncodingPage.Props dflt = getDefaultProps();
      fPage = new XMLEncodingPage(this, getProps(dflt), dflt);
   }   
   
   private XMLEncodingPage.Props getDefaultProps()
   {
      XMLEncodingPage.Props props = new XMLEncodingPage.Props();
      props.fHonor = true;
      props.fWorkbench = false;
      props.fSpecified = "UTF-8";
      return props;
   }
   
   private XMLEncodingPage.Props getProps(XMLEncodingPage.Props dflt)
   {
      // The copy constructor marks the props as known, then the stored preference values replace
      // the copied defaults.
      XMLEncodingPage.Props props = new XMLEncodingPage.Props(dflt);
      props.fHonor = fHandler.honorXmlDecl();
      props.fWorkbench = fHandler.useWorkbenchDefault();
      props.fSpecified = fHandler.getEncodingPreference();
      return props;
   }

   private void setProps(XMLEncodingPage.Props props)
   {
      fHandler.setHonorXmlDecl(props.fHonor);
      fHandler.setUseWorkBenchDefault(props.fWorkbench);
      fHandler.setEncodingPreference(props.fSpecified);
   }
   
   protected Control createContents(Composite parent)
   {
      return fPage.createContents(parent);
   }   
   
   protected void performApply()
   {
   }
   
   protected void performDefaults()
   {
      fPage.resetToDefault();
      super.performDefaults();   
   }      

   public boolean performOk()
   {
      setProps(fPage.getProps());
      return super.performOk();
   }   
   
   public void setMessages(String error, String message)
   {
      setErrorMessage(error);
      setMessage(message);
      // Any error message makes the page invalid, which blocks OK until check clears it.
      setValid(error == null);      
   }
}
