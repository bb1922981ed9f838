package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.color.AnnotationScanner;
import com.ralnonor.rnceditor.color.AnyScanner;
import com.ralnonor.rnceditor.color.GeneralScanner;
import com.ralnonor.rnceditor.color.NameClassScanner;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.util.XMLColorProvider;

import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * RNC Editor Environment
 *
 */

public class RNCEditorEnvironment extends BaseEditorEnvironment
	{
	private IPreferenceStore fStore;
   private XMLColorProvider colorProvider;
   /**
    * Null until the first getScannerForType call, and reset by clear() so the map is rebuilt on
    * next use.
    */
   private HashMap fScanners=null;
   
   /**
    * Constructor.
    * 
    * @param store Preference Store for this editor
    */

	public RNCEditorEnvironment(IPreferenceStore store)
		{
		fStore=store;
		}
      
   protected void initialize()
      {      
      
      }
   
   // Opposite of initialize
   protected void clear()
      {
      // Precondition: a color has been requested since the last clear(). colorProvider is created
      // lazily and is null otherwise.
      colorProvider.dispose();
      colorProvider=null;
      // Dropping the map makes the next getScannerForType build new scanners instead of reusing
      // those built while the old provider was live.
      fScanners=null;
      }
   
    /**
     * Returns color provider associated with the editor.
     * 
     * @return color provider
     */
   public XMLColorProvider getXMLColorProvider()
       {
       // Created on first use and again after clear().
       if(colorProvider==null)
           {
           colorProvider=new XMLColorProvider();
           }
       return colorProvider;
       }
         
   /**
    * Get a preference color
    * 
    * @param name Name of the preference
    * @return Color for preference
    */
	public Color getPreferenceColor(String name)
		{
		// The RGB is read from the store and mapped to a Color through the shared provider.
		RGB col=PreferenceConverter.getColor(getStore(), name);
       return getXMLColorProvider().getColor(col);
		}

	/**
	 * Gets a preference style
	 * 
	 * @param name Name of the preference
	 * @return Style for preference
	 */
	public int getPreferenceStyle(String name)
		{
		// Boldness is stored as a boolean under the name plus "#bold", for example
		// "com.ralnonor.rnc.comment#bold". A value of true gives SWT.BOLD and false gives
		// SWT.NORMAL.
		return getStore().getBoolean(name+"#bold") ? SWT.BOLD : SWT.NORMAL;
		}      

   /**
   	 * Get a scanner based on its type
   	 *
   	 * @param type Type of scanner to create/return
   	 * @return Scanner for requested editor type
   	 */
	public RuleBasedScanner getScannerForType(String type)
		{
		// Built lazily on first request and not synchronized.
		if(fScanners==null)
			{
  			// 11 is only the initial capacity. The map ends up with 35 entries and grows as
  			// needed.
  			fScanners=new HashMap(11);
         
  			// One instance of each scanner kind is shared by all the types mapped to it.
  			RuleBasedScanner generalScanner=new GeneralScanner(this);
  			RuleBasedScanner nameClassScanner=new NameClassScanner(this);
  			RuleBasedScanner annoScanner=new AnnotationScanner(this);
         
  			// Assign all types to class scanners
  			fScanners.put("com.ralnonor.rnccomment", new AnyScanner(this, "com.ralnonor.rnc.comment"));
  			fScanners.put("com.ralnonor.rncdocumentation", new AnyScanner(this, "com.ralnonor.rnc.documentation"));
  			fScanners.put("com.ralnonor.rncws", generalScanner);
  			fScanners.put("com.ralnonor.rncend", generalScanner);
  			fScanners.put("com.ralnonor.rncempty", generalScanner);
  			fScanners.put("com.ralnonor.rnctext", generalScanner);
  			fScanners.put("com.ralnonor.rncelement", nameClassScanner);
  			fScanners.put("com.ralnonor.rncattribute", nameClassScanner);
  			fScanners.put("com.ralnonor.rnccomma", generalScanner);
  			fScanners.put("com.ralnonor.rncor", generalScanner);
  			fScanners.put("com.ralnonor.rncamp", generalScanner);
  			fScanners.put("com.ralnonor.rncquestion", generalScanner);
  			fScanners.put("com.ralnonor.rncstar", generalScanner);
  			fScanners.put("com.ralnonor.rncplus", generalScanner);
  			fScanners.put("com.ralnonor.rnclist", generalScanner);
  			fScanners.put("com.ralnonor.rncmixed", generalScanner);
  			fScanners.put("com.ralnonor.rncgrammar", generalScanner);
  			fScanners.put("com.ralnonor.rnclparen", generalScanner);
  			fScanners.put("com.ralnonor.rncrparen", generalScanner);
           fScanners.put("com.ralnonor.rncnotallowed", generalScanner);
            
           fScanners.put("com.ralnonor.rncanno", annoScanner);
           fScanners.put("com.ralnonor.rncannoend", annoScanner);
            
           fScanners.put("com.ralnonor.rncdefine", generalScanner);
           fScanners.put("com.ralnonor.rncvalue", generalScanner);
           fScanners.put("com.ralnonor.rncdatatype", nameClassScanner);
           fScanners.put("com.ralnonor.rncref", generalScanner);
           fScanners.put("com.ralnonor.rncstart", generalScanner);
           fScanners.put("com.ralnonor.rncdiv", generalScanner);
           fScanners.put("com.ralnonor.rncinclude", generalScanner);
           fScanners.put("com.ralnonor.rncnamespace", generalScanner);
           fScanners.put("com.ralnonor.rncdefault", generalScanner);
           fScanners.put("com.ralnonor.rncdatatypes", generalScanner);
            
           fScanners.put("com.ralnonor.rncexternal", generalScanner);
           fScanners.put("com.ralnonor.rncbad", generalScanner);
           fScanners.put("com.ralnonor.rncexcept", generalScanner);
			}
		// A type with no entry here returns null, so callers must handle null.
		return (RuleBasedScanner)fScanners.get(type);
		}
   
	/**
	 * Returns the store.
	 * 
	 * @return the preference store
	 */
	public IPreferenceStore getStore()
		{
		return fStore;
		}
            
     /**
     * Get a color from the color provider.
     * 
     * @param r Red
     * @param g Green
     * @param b Blue
     * @return Color
     */
   public Color getColor(int r, int g, int b)
      {
      return getColor(new RGB(r,g,b));
      }

     /**
     * Get a color from the color provider.
     * 
     * @param col RGB
     * @return Color
     */
   public Color getColor(RGB col)
      {
      return getXMLColorProvider().getColor(col);
      }
     
     /**
     * Nothing to dispose here; the color provider is released in clear().
     */
   public void dispose()
       {
       }
	}
