package com.ralnonor.xmleditor.actions;

/**
 * IEditorActionDelegate for converting a schema into RELAX NG Compact Syntax.
 */
public class XMLConvertToRncAction extends XMLConvertToAction {

    /**
     * Targets schema kind 3.
     */
    public XMLConvertToRncAction() {
        super(3);
    }

}
