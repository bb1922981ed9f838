package com.ralnonor.xmleditor.actions;

/**
 * IEditorActionDelegate for converting a schema into XML Schema.
 */
public class XMLConvertToXsdAction extends XMLConvertToAction {
    
    /**
     * Targets schema kind 4.
     */
    public XMLConvertToXsdAction() {
        super(4);
    }

}
