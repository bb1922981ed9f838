/*
 * Runs an XSLT transform with the JAXP TransformerFactory, writes the output into memory and
 * returns it as a single TransformResult. The stylesheet and the source document are read through
 * the nested Resolver, which fetches their text via ExternalEntity and registers each URL with the
 * resource watcher. The same resolver serves URIs that the factory and the transformer resolve. An
 * ErrorCatcher is the error listener for both, and any problem above OK is shown in an error
 * dialog after the run.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.xml.sax.InputSource;

public class JavaxTransformerShell implements TransformerShell {
	
	public ITransformResult[] transform(XMLEditor editor,
				 						TransformArguments arguments,
				 				 		ResourceWatcherCallback rwCallback) {
		String 	  		docUrl = editor.getUrl();	// stylesheet or xml doc
		ITransformResult[]		results = null;
		ErrorCatcher            catcher = new ErrorCatcher();
		String					xmlDocSysid = null;
		String 					xsltStylesheetSysid = null;
		
		// kind 6: the editor holds the stylesheet itself
		if (editor.getEditorKind() == 6) {
			// In kind 6 the editor's URL is the stylesheet and arguments.inputUri is the document;
			// otherwise the two roles swap.
			xsltStylesheetSysid = docUrl;
			xmlDocSysid = arguments.inputUri;
		}
		else {
			xsltStylesheetSysid = arguments.inputUri;
			xmlDocSysid = docUrl;
		}
		
		TransformerFactory factory = TransformerFactory.newInstance();
		
		// Both features are needed because the sources are SAXSources and the output is a
		// StreamResult. Without them only an error status is recorded, and null is returned.
		if (!factory.getFeature(SAXSource.FEATURE) 
										|| !factory.getFeature(StreamResult.FEATURE)) {
			catcher.addStatus(
				IStatus.ERROR,
				Local.getString("javax TransformerFactory does not support SAXSource/StreamResult"), 
				null);
		}
		else {
			factory.setErrorListener(catcher);
			Resolver        resolver = new Resolver(rwCallback);
			
			factory.setURIResolver(resolver);
			
			//---- create a transformer for the stylesheet
			
			CharArrayWriter writer = new CharArrayWriter();
			StreamResult    result = new StreamResult(writer);
			try {
				// Both sources are resolved against the editor's URL as base.
				Source    styleSrc    = resolver.resolve(xsltStylesheetSysid, docUrl);
				Transformer transformer = factory.newTransformer(styleSrc);
				setParams(transformer, arguments);
				
				// Compile problems reach the catcher through the factory's listener, and the
				// transform runs only if nothing worse than a warning was reported.
				if (catcher.getSeverity() <= IStatus.WARNING) {
				    transformer.setErrorListener(catcher);
				    transformer.setURIResolver(resolver);
				    transformer.transform(
								resolver.resolve(xmlDocSysid, docUrl), 
								result);
				}
			} catch (TransformerConfigurationException e) {
				catcher.addStatus(IStatus.ERROR, e.getMessageAndLocation(), null);
			} catch (TransformerException e) {
				catcher.addStatus(IStatus.ERROR, e.getMessageAndLocation(), null);
			}
			char[] contents = writer.toCharArray();
			
			// A result is returned when no problem occurred, or when output exists despite
			// problems. For example, a warning with 120 output characters still yields a result,
			// while an error with empty output yields null.
			if (catcher.getSeverity() == IStatus.OK 
							|| (contents != null && contents.length > 0)) {
				results    = new ITransformResult[1];
				results[0] = new TransformResult(contents, result.getSystemId());
			}
		}
		if (catcher.getSeverity() > IStatus.OK)
			ErrorDialog.openError(editor.getViewer().getTextWidget().getShell(), 
								  Local.getString("Transform problems"),
								  catcher.getSummaryMessage(), catcher.getStatus());
		return results;
	}
	
	/**
	 * Copies each name and value pair from arguments.params onto the transformer; null params
	 * means there is nothing to set.
	 */
	private void setParams(Transformer transformer, TransformArguments arguments) {
		ArrayList params = arguments.params;
		
		if (params != null) {
			for (int i=0, ni=params.size(); i<ni; ++i) {
				TransformArguments.Param param = (TransformArguments.Param) params.get(i);
				
				transformer.setParameter(param.name, param.value);
			}
		}
	}
	
	private static class Resolver implements URIResolver {
		
		private ResourceWatcherCallback            rwCallback;
		
		public Resolver(ResourceWatcherCallback rwCallback) {
			super();
			this.rwCallback = rwCallback;
		}
		
		public Source resolve(String href, String base)
				throws TransformerException {
			// With a null base, href is used as it is.
			String url = (base != null) ? Misc.getAbsUrl(base, href) : href;
			try {
				Reader reader = internalResolve(null, url);
				
				// A null reader, from a failed read already logged by internalResolve, makes this
				// return null.
				if (reader != null) {
					if (rwCallback != null)
						rwCallback.watchResource(url); 
					InputSource insrc = new InputSource(reader);
					insrc.setSystemId(url);
					return new SAXSource(insrc);
				}
			} catch (IOException e) {
				throw new TransformerException(e);
			}
			return null;
		}
		
		/**
		 * Reads the whole entity into a buffer through ExternalEntity, using the plugin's reader
		 * factory. An IOException from getContents is logged and gives null instead of
		 * propagating.
		 */
		protected Reader internalResolve(String pubid, String url)
				throws IOException {
			DocumentCache.getCache();				
			StringBuffer       buff   = new StringBuffer();
			IDocumentReaderFactory freader = 
					PluginFactoryExtension.getFactory();
			ExternalEntity     ext = new ExternalEntity(null, pubid, url, 
														freader);
			
			try {
				ext.getContents(buff);
				return new StringReader(buff.toString());
			}
			catch (IOException e) {
				XMLPlugin.log(e);
				return null;
			}
		}
	}
}
