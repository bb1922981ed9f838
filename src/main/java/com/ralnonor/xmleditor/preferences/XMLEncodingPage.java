/*
 * Builds the SWT controls for editing encoding settings and moves values between those widgets and
 * a Props holder. createContents creates an honor checkbox and three radio buttons (UTF-8,
 * workbench, specified encoding). It adds an editable combo of encodings with a Convert button.
 * updateControls pushes the current Props into the widgets and getProps reads them back into that
 * same object. check validates the combo on each selection or edit and reports through the owning
 * IAbstractPage. Until createContents has run, updateControls, getProps and check do nothing.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.CaselessMap;
import com.ralnonor.util.Local;
import com.ralnonor.xml.io.Encoding;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class XMLEncodingPage 
{
   /**
    * fKnown false makes updateControls disable the honor box, both workbench radios and the combo.
    */
   public static class Props
   {
      public boolean fHonor, fWorkbench;
      public String fSpecified;
      public boolean fKnown;
      
      public Props()
      {
         this(true);
      }
      
      public Props(boolean known)
      {
         fHonor = true;
         fWorkbench = false;
         fSpecified = "UTF-8";
         fKnown = known;
      }
      
      /**
       * Copies always come out known; resetToDefault restores the source's fKnown afterwards.
       */
      public Props(Props props)
      {
         fHonor = props.fHonor;
         fWorkbench = props.fWorkbench;
         fSpecified = props.fSpecified;
         fKnown = true;
      }
   }

   private IAbstractPage fPage;
   private Props fInitialProps, fDefaultProps, fProps;
   private Composite fControls;
   private Button fHonor, fWorkbenchT, fWorkbenchF, fConvert, fAuto, fNone, fImplicit, fUtf8;
   private Combo fSpecified;
   private Text fPub, fSys;
   private CaselessMap fEncodings;
   
   public XMLEncodingPage(IAbstractPage page, Props initial, Props dflt)
   {
      fPage = page;
      fInitialProps = initial;
      // fProps starts as the same object as fInitialProps, and getProps writes widget values into
      // fProps.
      fProps = initial;
      fDefaultProps = dflt;
   }
   
   public Control createContents(Composite parent) 
   {
      Composite root = new Composite(parent, SWT.NONE);
      GridLayout bLayout = new GridLayout();
      bLayout.numColumns = 1;
      root.setLayout(bLayout);
      
      MultiplexListener listener = new MultiplexListener() {
         protected void action() { check(); }         
      };
      
      fHonor = new Button(root, SWT.CHECK);
      GridData gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      fHonor.setLayoutData(gd);
      fHonor.setText("Honor <?xml encoding attribute if specified");

      fUtf8 = new Button(root, SWT.RADIO);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      fUtf8.setLayoutData(gd);
      fUtf8.setText("Default to UTF-8");      
      fUtf8.addSelectionListener(listener);

      fWorkbenchT = new Button(root, SWT.RADIO);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      fWorkbenchT.setLayoutData(gd);
      fWorkbenchT.setText("Default to workbench encoding");      
      fWorkbenchT.addSelectionListener(listener);
      
      fWorkbenchF = new Button(root, SWT.RADIO);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      fWorkbenchF.setLayoutData(gd);
      fWorkbenchF.setText("Default to specified encoding:");
      fWorkbenchF.addSelectionListener(listener);

      Composite c = new Composite(root, SWT.NONE);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      c.setLayoutData(gd);
      bLayout = new GridLayout();
      bLayout.numColumns = 2;
      c.setLayout(bLayout);
 
      fSpecified = new Combo(c, SWT.DROP_DOWN);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      gd.horizontalIndent = 20;
      fSpecified.setLayoutData(gd);                   
      // Combo items are the values of the encoding map, sorted case-insensitively; the combo still
      // accepts any typed text.
      fEncodings = Encoding.getMostlyStandardEncodingMap();
      Collection values = fEncodings.values();
      String[] sorted = new String[values.size()];
      sorted = (String[])values.toArray(sorted);
      Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
      fSpecified.setItems(sorted);
      fSpecified.addSelectionListener(listener);
      fSpecified.addModifyListener(listener);  // in case the user modifies field by typing directly
      fConvert = new Button(c, SWT.PUSH);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      fConvert.setLayoutData(gd);
      fConvert.setText(Local.getString("Convert"));
      fConvert.addSelectionListener(new MultiplexListener() {
         protected void action()
         {
            String newText;
            // Convert replaces the typed name with its standard equivalent when one exists, then
            // re-validates.
            if ((newText = Encoding.getStandardEquivalent(fSpecified.getText())) != null)
               fSpecified.setText(newText);
            check();
         }         
      });

      fControls = root;
      updateControls();
      return root;
   }   
   
   public void enableControls(boolean enable)
   {
      fHonor.setEnabled(enable);
      fUtf8.setEnabled(enable);
      fWorkbenchT.setEnabled(enable);
      fWorkbenchF.setEnabled(enable);
      fSpecified.setEnabled(enable);
      fConvert.setEnabled(enable);
   }
   
   public Props getProps()
   {
      if (fProps == null || fControls == null)
         return null;
      else
      {
         fProps.fHonor = fHonor.getSelection();
         // Choosing the UTF-8 radio yields fWorkbench false with fSpecified "UTF-8", because check
         // forces the combo text to UTF-8.
         fProps.fWorkbench = fWorkbenchT.getSelection();
         fProps.fSpecified = fSpecified.getText();
         return fProps;
      }
   }
   
   public void resetToInitial()
   {
      fProps = fInitialProps;
      updateControls();
   }
   
   public void resetToDefault()
   {
      fProps = (fDefaultProps == null) ? null : new Props(fDefaultProps);
      if (fProps != null)
         fProps.fKnown = fDefaultProps.fKnown;
      updateControls();
   }
   
   private void check()
   {
      if (fControls == null)
         return;
      
      // Convert starts disabled and is enabled only when the typed name maps to a different
      // standard name.
      fConvert.setEnabled(false);      

      String enc = fSpecified.getText();
      boolean isUtf8 = fUtf8.getSelection();
      // True only in "specified encoding" mode, the one mode where the combo text matters.
      boolean encStatus = (fWorkbenchF.getSelection() && !isUtf8);
      
      if (enc == null || enc.length() == 0)
      {
         // An empty name is an error only in specified mode; passing it as the error argument
         // marks the page invalid.
         if (encStatus)
            fPage.setMessages(Local.getString("Must enter an encoding"), null);
         else
            fPage.setMessages(null, null);
      }
      else
      {
         if (encStatus)
         {
            String equiv = Encoding.getStandardEquivalent(enc);
            if (equiv == null)
            {
               // Unrecognised names produce a warning only, so the page stays valid and the name
               // can still be saved.
               fPage.setMessages(null, "Unknown encoding");
            }
            else if (equiv.equals(enc))
            {
               fPage.setMessages(null, null);
            }
            else
            {
               fPage.setMessages(null, Local.format("{0} recognized as equivalent to {1}", enc, equiv));
               fConvert.setEnabled(true);
            }
         }
         else if (isUtf8)
         {
            // setText fires the modify listener, so check runs once more, but the text then equals
            // UTF-8 and nothing further changes.
            if (!enc.equals("UTF-8"))
               fSpecified.setText("UTF-8");
            fPage.setMessages(null, null);
         }
         else 
            fPage.setMessages(null, null);
      }
      
      fSpecified.setEnabled(encStatus);      
   }  
   
   private void updateControls()
   {
      if (fProps == null || fControls == null)
         return;
      else
      {
         fHonor.setEnabled(fProps.fKnown);
         fHonor.setSelection(fProps.fHonor);
         fWorkbenchT.setEnabled(fProps.fKnown);
         fWorkbenchF.setEnabled(fProps.fKnown);
         // The UTF-8 radio is chosen only when the stored text is exactly "UTF-8"; "utf-8" selects
         // specified mode.
         boolean isUtf8 = fProps.fSpecified.equals("UTF-8");
         
         if (fProps.fWorkbench)
         {
            fWorkbenchT.setSelection(true);
            fWorkbenchF.setSelection(false);
            fUtf8.setSelection(false);
         }
         else if (isUtf8)
         {
            fWorkbenchT.setSelection(false);
            fWorkbenchF.setSelection(false);
            fUtf8.setSelection(true);         
         }
         else
         {
            fWorkbenchT.setSelection(false);
            fWorkbenchF.setSelection(true);
            fUtf8.setSelection(false);
         }
         
         fSpecified.setEnabled(fProps.fKnown && !fProps.fWorkbench && !isUtf8);
         fSpecified.setText(fProps.fSpecified);         
      }
   }
}
