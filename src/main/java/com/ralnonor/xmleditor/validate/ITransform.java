/*
 * Contract for the transformer that BuiltinTransformerShell loads by name. One form takes only the
 * stylesheet URL, used when the editor holds the stylesheet; the other takes document and
 * stylesheet URLs.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

public interface ITransform {
	public ITransformResult[] transform(String xsltUrl,
				 				 		TransformArguments arguments,
				 				 		ErrorCallback      error,
				 				 		ResourceWatcherCallback rwCallback);
	public ITransformResult[] transform(String xmlUrl,
						 				String xsltUrl,
						 				TransformArguments arguments,
						 				ErrorCallback      error,
						 				ResourceWatcherCallback rwCallback);
}
