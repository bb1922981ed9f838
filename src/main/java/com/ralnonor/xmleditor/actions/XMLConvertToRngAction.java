package com.ralnonor.xmleditor.actions;

/**
 * IEditorActionDelegate for converting a schema into RELAX NG format.
 */
public class XMLConvertToRngAction extends XMLConvertToAction {

    /**
     * Targets schema kind 2.
     */
    public XMLConvertToRngAction() {
        super(2);
    }

}
