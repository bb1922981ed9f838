/*
 * Contract for reading a schema into an IWalker, either from a URL and a reader or from in-memory
 * content. Problems go to the ErrorCallback, and a resource watcher callback is passed along.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

public interface ISchemaReader {
	public IWalker    read(String url, Reader inputStream, String encoding,
								int schemaKind, IWalker xsdSchema,
								ErrorCallback error,
								ResourceWatcherCallback rwCallback);
	public IWalker    read(char[] ctxUrlContent, String dtdPubID, char[] xsdContent, 
			   					String xsdContentEncoding, String xsdExternalSystemID,
			   					ErrorCallback error,
			   					ResourceWatcherCallback rwCallback);
}
