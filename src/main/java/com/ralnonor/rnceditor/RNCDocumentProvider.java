/*
 * Builds documents for the RNC editor and attaches an RNC partitioner to each one. Both
 * createDocument and createXMLDocument go through setPartitioner. That method gets a new
 * partitioner from createRNCPartitioner, and every partitioner made this way shares one scanner,
 * created lazily and kept in a static field. When content is loaded, an IReaderStorage input has
 * its characters read straight into the document, and any other input is handed to the base
 * provider.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RNCPartitionScanner;
import com.ralnonor.rnceditor.partition.RNCPartitioner;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.BaseDocumentProvider;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.IReaderStorage;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.ui.IEditorInput;

/**
 * RNC Document Provider
 *
 */

public class RNCDocumentProvider
   extends BaseDocumentProvider
	{
   // Shared scanner used in document partitioner
   private static RNCPartitionScanner fScanner;
   
	/**
  	 * Constructor
	 */
	public RNCDocumentProvider()
      {
      super();
      }

	/**
 	 * Creates a new document object and sets its content.
    *
    * @param obj Editor Input
    * @return The new document
    * @exception CoreException
	 */
	protected IDocument createDocument(Object obj)
		throws CoreException
      {
      IDocument doc=super.createDocument(obj);
      // Throwables from partitioner setup are logged first. CoreException and Error are rethrown,
      // but any other throwable, such as a RuntimeException, is only logged, and the document is
      // returned as it stands.
      try
         {
         setPartitioner(doc);    
         }
      catch(Throwable t)
         {
         XMLPlugin.log(t);
            
         if(t instanceof CoreException)
            {
            throw (CoreException)t;
            }
         else if(t instanceof Error)
            {
            throw (Error)t;
            }
         }
      return doc;
      }

   // Create an RNC doc
   public static IDocument createXMLDocument(String strText)
      {
      IDocument doc=new Document(strText);
      // setPartitioner declares no checked exceptions, so only an Error escapes here and anything
      // else is just logged.
      try
         {
         setPartitioner(doc);    
         }
      catch(Throwable t)
         {
         XMLPlugin.log(t);
            
         if(t instanceof Error)
            {
            throw (Error)t;
            }
         }
      return doc;
      }

   private static void setPartitioner(IDocument doc)
      {
      // A null document is skipped, so a null from the base provider passes straight back to the
      // caller.
      if(doc!=null)
         {
         IDocumentPartitioner part=createRNCPartitioner();
         // The partitioner is connected before it is registered under the
         // "com.ralnonor.rncpartitioner" partitioning name.
         part.connect(doc);
         // A document that does not implement IDocumentExtension3 stays connected to the
         // partitioner but is not registered under the partitioning name.
         if(doc instanceof IDocumentExtension3)
            {
            ((IDocumentExtension3)doc).
               setDocumentPartitioner("com.ralnonor.rncpartitioner", part);
            }
         }
      }

   public static IDocumentPartitioner createRNCPartitioner()
      {
      return new RNCPartitioner(getRNCPartitionScanner(), RNCConstants.TYPES);
      }
      
   public static RNCPartitionScanner getRNCPartitionScanner()
      {
      // The scanner is created on the first call and then returned to every later partitioner.
      if(fScanner==null)
         {
         fScanner=new RNCPartitionScanner();
         }
      return fScanner;
      }

	/*
	 * @see AbstractDocumentProvider#setDocumentContent(IDocument, IEditorInput, String)
	 */
	protected boolean setDocumentContent(IDocument document, IEditorInput input, String encoding)
		throws CoreException
      {
      boolean fnd=false;
		// For reader-backed input the encoding argument is ignored, because characters are read
		// directly rather than decoded from bytes.
		if(input instanceof IReaderStorage)
         {
         fnd=setDocumentContent(document, ((IReaderStorage)input).getCharContents());
         }
      else
         {
         fnd=super.setDocumentContent(document, input, encoding);
         }
      return fnd;
      }

	/*
	 * @see AbstractDocumentProvider#setDocumentContent(IDocument, IEditorInput)
	 */
	protected boolean setDocumentContent(IDocument document, IEditorInput input)
		throws CoreException
      {
      boolean fnd=false;
      if(input instanceof IReaderStorage)
         {
         fnd=setDocumentContent(document, ((IReaderStorage)input).getCharContents());
         }
      else
         {
         fnd=super.setDocumentContent(document, input);
         }
      return fnd;
      }

   protected String getPersistedEncoding(Object obj)
      {
      return super.getPersistedEncoding(obj);
      }

	/**
	 * Sets document's content using a reader
	 *
	 */
	protected boolean setDocumentContent(IDocument document, Reader rdr)
      {
      boolean fnd=true;
      try
         {
         // The whole reader text replaces the document content. If reading throws an IOException,
         // set is never called, the document is left unchanged, and false is returned.
         String str=Misc.read(rdr);
         document.set(str);
         }
      catch(IOException e)
         {
         XMLPlugin.log(e);
         fnd=false;
         }
      return fnd;
      }

   protected BaseEditorEnvironment getEditorEnvironment()
      {
      return XMLPlugin.getDefault().getRNCEditorEnvironment();
      }
		
}
