package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

/**
 * Interface to validator
 */
public interface SchemaValidator {
    /**
     * Validates an xml file against a schema.
     */
    public IWalker validate(String contents, Reader systemId, String[] schemaUris, 
        String startComponent, ErrorCallback badResources, boolean includeCurrent, 
        ResourceWatcherCallback watchManager);
    
    /**
    * Validates a schema.
    */
    public IWalker validateSchema(String contents, Reader systemId, String[] schemaUris,
        String startComponent, ErrorCallback badResources, ResourceWatcherCallback watchManager);
}
