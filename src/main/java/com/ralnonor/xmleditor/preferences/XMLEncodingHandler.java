/*
 * Works out which character encoding an editor input should be opened with, and reads and writes
 * the settings behind that choice. getEncoding branches on the kind of input. A workspace file
 * checks its own persistent properties first and falls back to the plugin preference store.
 * Storage and file-system inputs use only the preference store. An encoding found in the XML
 * prolog takes precedence; for workspace files and storage it is used only when honoring is on.
 * The prolog comes from the given document, or is detected from the raw bytes when no document is
 * passed. The getters and setters below hold every preference key and file property the lookup
 * uses.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.RewindableInputStream;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;

public class XMLEncodingHandler 
{
   public XMLEncodingHandler() {}
  
   /**
    * input is used to determine where the encoding settings are read from.
    * document is optional but, if provided, will be taken as the source of
    * content when doing the encoding detection.
    */
   public String getEncoding(Object input, IDocument document)
   {
      /**
       * Where input is an IFile, encoding settings are governed by file-specific
       * properties, falling back to the preferences.
       */
      if (input instanceof IFileEditorInput) 
      {
         IFile iFile = ((IFileEditorInput)input).getFile();
         String enc = null;
         // A per-file HONOR property overrides the global preference, and null means the file has
         // none. The preference is turned into "true"/"false" so one string test covers both
         // sources. honorXmlDecl(IFile) returns "true" when the property can't be read, so a
         // failed read behaves as honoring.
         String honor = honorXmlDecl(iFile), strHonor = (honor != null) ? honor : (honorXmlDecl() ? "true" : "false");
         if (strHonor.equals("true")) 
         {
            if (document != null)
            {
               enc = getDocumentEncoding(document);  // enc may still be null here
            }   
            else  /* no document: detect from the file contents */
            {
               // Only a detection the Encoding object reports as reliable is accepted; otherwise
               // enc stays null and the settings below decide.
               Encoding encoding = new Encoding();
               try
               {
                  InputStream iStream = iFile.getContents();
                  try
                  {
                     encoding.autoDetect(new RewindableInputStream(iStream));
                     if (encoding.isReliableDetection())
                        enc = encoding.getJavaEncoding();
                        
                  }
                  catch (IOException ioe) { XMLPlugin.log(ioe); }
                  finally
                  {
                     // Closing in finally releases the stream even when detection fails; an
                     // IOException from close itself is caught by the outer handler and logged.
                     iStream.close();
                  }
               }
               catch (CoreException ce) { XMLPlugin.log(ce); }
               catch (IOException ioe) { XMLPlugin.log(ioe); }
            }               
         }            

         if (enc != null)  // we honor encoding settings on the document, this takes precedence.
            return enc;
         
         // Same override pattern as honor: a per-file workbench property, when present, replaces
         // the global preference.
         String workbench = useWorkbenchDefault(iFile);
         boolean useWorkbench = useWorkbenchDefault();
         String strWorkbench = (workbench != null) ? workbench : (useWorkbench ? "true" : "false");
         if (strWorkbench.equals("true"))  // get workbench encoding
            return ResourcesPlugin.getEncoding();   
            
         // if there's an existing non-null property, use this.
         String encKey = getEncodingProperty(iFile);        
         // If the file's workbench property is "false" but the workbench preference is true, this
         // falls to UTF-8, not the stored preference. Example: property "false", no encoding
         // property, preference true gives "UTF-8".
         String enc2 = getEncodingPreference();
         if (encKey != null)
            return encKey;
         else if (enc2 == null || useWorkbench)
            return "UTF-8";
         else
            return enc2;  // the user specified the encoding in the preferences.
      }
      else if (input instanceof IStorageEditorInput)
      {
         IStorage storage = null;
         // If the storage can't be obtained, storage stays null and control drops to the
         // preference lookup at the end of the method.
         try { storage = ((IStorageEditorInput)input).getStorage(); } catch (CoreException ce) { XMLPlugin.log(ce); }
         
         if (storage != null)
         {
            String enc = null;
            // Storage inputs carry no per-file properties, so only the global honor preference is
            // consulted.
            if (honorXmlDecl())
            {
               if (document != null)
               {
                  enc = getDocumentEncoding(document);  // enc may still be null here
               }   
               else  /* no document: detect from the storage contents */
               {
                  Encoding encoding = new Encoding();
                  try
                  {
                     InputStream iStream = storage.getContents();
                     try
                     {
                        encoding.autoDetect(new RewindableInputStream(iStream));
                        if (encoding.isReliableDetection())
                           enc = encoding.getJavaEncoding();                                 
                     }
                     catch (IOException ioe) { XMLPlugin.log(ioe); }
                     finally
                     {
                        iStream.close();
                     }
                  }
                  catch (CoreException ce) { XMLPlugin.log(ce); }
                  catch (IOException ioe) { XMLPlugin.log(ioe); }
               }               
            }            

            if (enc != null)  // we honor encoding settings on the document, this takes precedence.
               return enc;
            else
               return getEncodingPreference(enc);          
         }      
      }
      else if (input instanceof ILocationProvider)
      {
         // File-system locations use the prolog encoding without consulting the honor preference.
         IPath path = ((ILocationProvider)input).getPath(input);
         File file = path.toFile();
         String enc = null;
         if (document != null)
         {
            enc = getDocumentEncoding(document);  // enc may still be null here
         }   
         else  /* no document: detect from the file contents */
         {
            Encoding encoding = new Encoding();
            try
            {
               // A missing file throws FileNotFoundException, an IOException, which the outer
               // catch logs; enc then stays null.
               InputStream iStream = new FileInputStream(file);
               try
               {
                  encoding.autoDetect(new RewindableInputStream(iStream));
                  if (encoding.isReliableDetection())
                     enc = encoding.getJavaEncoding();                                 
               }
               catch (IOException ioe) { XMLPlugin.log(ioe); }
               finally
               {
                  iStream.close();
               }
            }            
            catch (IOException ioe) { XMLPlugin.log(ioe); }
         }               
         
         if (enc != null)  // we honor encoding settings on the document, this takes precedence.
            return enc;
         else
            return getEncodingPreference(enc);          
      }
      
      // Reached for any other input kind and for storage that could not be obtained. Unlike
      // getEncodingPreference(String), the stored string is returned as is, with no UTF-8
      // fallback.
      if (useWorkbenchDefault())
      {
         return ResourcesPlugin.getEncoding();          
      }
      else
      {
         return getEncodingPreference();         
      }
   }
   
   /**
    * This is used with cases in which we were unable to get an IFile for any reason.
    */
   private String getEncodingPreference(String enc)
   {
      // The workbench preference wins; otherwise the stored encoding is used, or UTF-8 when that
      // is null.
      if (useWorkbenchDefault())
      {
         return ResourcesPlugin.getEncoding();          
      }
      else
      {
         String enc2 = getEncodingPreference();
         if (enc2 != null)
            return enc2;
         else
            return "UTF-8";         
      }
   }

   /**
    * Reads the encoding pseudo-attribute from the partition at offset 0 only, so the rest of the
    * document is never scanned. It returns null when there is no partition or it is not an XML
    * declaration, and also when the value is unquoted, empty or unterminated.
    */
   private String getDocumentEncoding(IDocument document)
   {
      ITypedRegion partition;
      try
      {
         partition = PartitionUtils.getPartition(document, "com.ralnonor.xmlpartitioner", 0, false);
         if (partition != null) // the prolog, if any, is the partition at offset 0
         {
            String doc = document.get(partition.getOffset(), partition.getLength());  // better to operate at the prolog level to avoid scanning the entire document
            int length = doc.length();
            /*
             * Check to see if the partition that is offset=0 is the prolog, use the 
             * simple heuristic of testing for an opening '<?xml' tag: document is still
             * potentially invalid.
             */
            int index;
            // The first occurrence of the substring "encoding" anywhere in the partition is taken
            // as the attribute name.
            if (doc.startsWith("<?xml") && ((index = doc.indexOf("encoding")) > 0))
            {            
               index += "encoding".length();
               // Whitespace is allowed between the name and '=' and again after it, as in encoding
               // = 'x'.
               for ( ; index < length && XMLCharacter.isWhitespace(doc.charAt(index)) ; index++) ;            
               if (index < length && doc.charAt(index) == '=')
               {
                  for (index++ ; index < length && XMLCharacter.isWhitespace(doc.charAt(index)) ; index++) ;
                  char c;
                  if (index < length && ((c = doc.charAt(index)) == '\'' || c == '"'))
                  {
                     char match = c;
                     index++;
                     StringBuffer buffer = new StringBuffer();
                     // Copies characters up to the matching quote. Example: <?xml version="1.0"
                     // encoding = 'ISO-8859-1'?> skips the spaces, finds '=', opens on ' and
                     // collects ISO-8859-1.
                     while (index < length && (c = doc.charAt(index)) != match)
                     {
                        index++;
                        buffer.append(c);
                     }
                     // index < length means the closing quote was found; an unterminated value or
                     // encoding="" yields null.
                     if (index < length && buffer.length() > 0)
                     {
                        return buffer.toString();
                     }
                  }
               }
            }
         }
      }
      catch (BadLocationException ble)
      {
         XMLPlugin.log(ble);
      }
      return null;
   }
   
   /**
    * The three preference getters read the same keys that the setters further down write.
    */
   public boolean useWorkbenchDefault()
   {
      return XMLPlugin.getDefault().getPreferenceStore().getBoolean("com.ralnonor.xmleditor.workbench");      
   } 

   public boolean honorXmlDecl()
   {
      return XMLPlugin.getDefault().getPreferenceStore().getBoolean("com.ralnonor.xmleditor.honor");            
   }

   public String getEncodingPreference()
   {
      return XMLPlugin.getDefault().getPreferenceStore().getString("com.ralnonor.xmleditor.encoding");
   }
   
   /**
    * Returns null when the file has no such property, which getEncoding treats as "use the
    * preference"; read failures are logged and also give null.
    */
   public String useWorkbenchDefault(IFile file)
   {
      try
      {
         return file.getPersistentProperty(XMLConstants.WORKBENCH);
      }
      catch (CoreException ce)
      {
         XMLPlugin.log(ce);
         return null;
      }              
   }
   
   /**
    * Unlike the other property getters, a read failure is not logged and yields "true", so
    * honoring stays on.
    */
   public String honorXmlDecl(IFile file)
   {
      try
      {
         return file.getPersistentProperty(XMLConstants.HONOR);
      }
      catch (CoreException ce)
      {
         return "true";         
      }              
   }
   
   public String getEncodingProperty(IFile file)
   {
      try
      {
         return file.getPersistentProperty(XMLConstants.ENCODING);
      }
      catch (CoreException ce)
      {
         XMLPlugin.log(ce);
         return null;
      }              
   }

   public void setUseWorkBenchDefault(boolean value)
   {
      XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.workbench", value);         
   }
   
   public void setHonorXmlDecl(boolean value)
   {
      XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.honor", value);            
   }
   
   public void setEncodingPreference(String enc)
   {
      XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.encoding", enc);
   }
   
   /**
    * Values are stored as strings; getEncoding treats only "true" as on. Passing null removes the
    * property, restoring the fallback to the preference.
    */
   public void setUseWorkbenchDefault(IFile file, String value)
   {
      try
      {
         file.setPersistentProperty(XMLConstants.WORKBENCH, value);
      }
      catch (CoreException ce)
      {
         XMLPlugin.log(ce);
      }              
   }
   
   public void setHonorXmlDecl(IFile file, String value)
   {
      try
      {
         file.setPersistentProperty(XMLConstants.HONOR, value);
      }
      catch (CoreException ce)
      {
         XMLPlugin.log(ce);
      }              
   }
   
   public void setEncodingProperty(IFile file, String value)
   {
      try
      {
         file.setPersistentProperty(XMLConstants.ENCODING, value);
      }
      catch (CoreException ce)
      {
         XMLPlugin.log(ce);
      }              
   }
}
