package com.ralnonor.rnceditor;

import com.ralnonor.xmleditor.BaseContentOutlinePage;

import java.util.HashSet;

import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
* RNC Outline Tree
*
*/

public class RNCContentOutlinePage extends BaseContentOutlinePage
		{
   
      /**
       * Shared by every outline page and filled once by the static block below. This initializer
       * runs first because static initializers run in textual order, so the block can add to it.
       * Changing a set changes it for all pages.
       */
      protected static HashSet fFilterSet = new HashSet();
      protected static HashSet fEndFilterSet;
      protected static String[] fRelUrls;
		
		/**
		 * Constructor
		 */
		public RNCContentOutlinePage(IDocumentProvider prov, ITextEditor edt)
         {
  			super(prov, edt);
         }
     
      /**
       * Determines what RNC elements to show in the outline tree
       *
       * @return Set of element types shown in the outline tree
       */
      
      protected HashSet getFilterSet()
         {
         return fFilterSet;
         }
         
      /**
       * Element types whose nodes are shown in the outline tree
       * but whose children are not analyzed.
       *
       * @return Set of element types not analyzed for children
       */
      
      protected HashSet getEndFilterSet()
         {
         return fEndFilterSet;
         }
         
      /**
       * The array is flat, with each element type followed by its relative icon path. Even indexes
       * hold types and odd indexes hold paths, so the length must stay even.
       */
      protected String[] getIconUrls()
         {
         return fRelUrls;
         }
         
	   // Initialize lists, static
      static
         {
         // List of RNC elements to show a corresponding node in
         // the outline tree.
         
         fFilterSet.add("com.ralnonor.rncempty");
         fFilterSet.add("com.ralnonor.rnctext");
         fFilterSet.add("com.ralnonor.rncelement");
         fFilterSet.add("com.ralnonor.rncattribute");
         fFilterSet.add("com.ralnonor.rnclist");
         fFilterSet.add("com.ralnonor.rncmixed");
         fFilterSet.add("com.ralnonor.rncgrammar");
         fFilterSet.add("com.ralnonor.rncnotallowed");
         fFilterSet.add("com.ralnonor.rncanno");
         fFilterSet.add("com.ralnonor.rncdefine");
         fFilterSet.add("com.ralnonor.rncvalue");
         fFilterSet.add("com.ralnonor.rncdatatype");
         fFilterSet.add("com.ralnonor.rncref");
         fFilterSet.add("com.ralnonor.rncstart");
         fFilterSet.add("com.ralnonor.rncdiv");
         fFilterSet.add("com.ralnonor.rncinclude");
         fFilterSet.add("com.ralnonor.rncnamespace");
         fFilterSet.add("com.ralnonor.rncdefault");
         fFilterSet.add("com.ralnonor.rncdatatypes");
        
         // List of RNC elements to show the corresponding node
         // in the outline tree but not analyze the node's children
         
         fEndFilterSet = new HashSet();
         // Only "com.ralnonor.rncend" is listed here, and it is not in fFilterSet.
         fEndFilterSet.add("com.ralnonor.rncend");              
         
         // Pairs of element type and icon URL for the images in the outline tree
         
         String iconURLs[]=
            {
            "com.ralnonor.rncempty", "icons/basic/obj16/rncempty.gif",
            "com.ralnonor.rnctext", "icons/basic/obj16/rnctext.gif",
            "com.ralnonor.rncelement", "icons/basic/obj16/rncelement.gif",
            "com.ralnonor.rncattribute", "icons/basic/obj16/rncattribute.gif",
            "com.ralnonor.rnclist", "icons/basic/obj16/rnclist.gif",
            "com.ralnonor.rncmixed", "icons/basic/obj16/rncmixed.gif",
            "com.ralnonor.rncgrammar", "icons/basic/obj16/rncgrammar.gif",
            "com.ralnonor.rncnotallowed", "icons/basic/obj16/rncnotallowed.gif",
            "com.ralnonor.rncanno", "icons/basic/obj16/rncannotation.gif",
            "com.ralnonor.rncdefine", "icons/basic/obj16/rncdefine.gif",
            "com.ralnonor.rncvalue", "icons/basic/obj16/rncvalue.gif",
            "com.ralnonor.rncdatatype", "icons/basic/obj16/rncdatatype.gif",
            "com.ralnonor.rncref", "icons/basic/obj16/rncref.gif",
            "com.ralnonor.rncstart", "icons/basic/obj16/rncstart.gif",
            "com.ralnonor.rncdiv", "icons/basic/obj16/rncdiv.gif",
            "com.ralnonor.rncinclude", "icons/basic/obj16/rncinclude.gif",
            "com.ralnonor.rncnamespace", "icons/basic/obj16/rncns.gif",
            "com.ralnonor.rncdefault", "icons/basic/obj16/rncdefaultns.gif",
            "com.ralnonor.rncdatatypes", "icons/basic/obj16/rncdatatypes.gif",
            };
            
         // Every type in fFilterSet has an icon entry here. Icon file names do not always follow
         // the type name, for example rncanno uses rncannotation.gif.
         fRelUrls = iconURLs;
         }              
	}
