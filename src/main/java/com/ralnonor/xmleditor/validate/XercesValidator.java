/*
 * Adds three validation entry points over a Reader to the Validator severity constants, each
 * taking an ErrorCallback and a ResourceWatcherCallback. One validates a schema given its document
 * element and IDs, one validates a document with a schema type and namespace, and one takes only
 * the data.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * interface to Xerces-based validation
 */
public interface XercesValidator extends Validator {
    public void validateSchema(Reader reader, ErrorCallback errors, 
        String docElement, 
        String systemId,
        String publicId,
        String baseId, 
        ResourceWatcherCallback watcher);
    public void validate(Reader reader, ErrorCallback errors, 
        String docElement, 
        String systemId,
        String publicId,
        String schemaType,
        String xsNamespaceUri,
        boolean warnNotImported, ResourceWatcherCallback watcher);
    
    public void validate(Reader data, ErrorCallback errors, 
        ResourceWatcherCallback watcher);
}
