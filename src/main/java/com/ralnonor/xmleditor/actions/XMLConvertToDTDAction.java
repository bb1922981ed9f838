package com.ralnonor.xmleditor.actions;

/**
 * IEditorActionDelegate for converting a schema into a DTD.
 */
public class XMLConvertToDTDAction extends XMLConvertToAction {
    
    /**
     * Targets schema kind 1.
     */
    public XMLConvertToDTDAction() {
        super(1);
    }

}
