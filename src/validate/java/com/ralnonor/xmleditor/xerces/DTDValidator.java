package com.ralnonor.xmleditor.xerces;

/**
 * The validator of the validation shell, for documents and DTDs: a document is checked for
 * well-formedness and against its DTD (the one its DOCTYPE names, or the one the shell passes
 * when it names none); the XML Schemas named by xsi attributes are used only when the shell asks
 * for them.
 */
public class DTDValidator extends XercesValidator {

    public DTDValidator() {
    }

    /**
     * XML Schemas named by xsi attributes are used only when exsd is true.
     */
    protected boolean useSchema(boolean exsd) {
        return exsd;
    }
}
