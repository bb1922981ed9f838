/*
 * Loads the schema translator class by name through the plugin and passes all arguments to its
 * translate method unchanged. A ParserContext is created before the call and restored in a finally
 * block, even when translate throws.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.Reader;

public class SchemaTranslatorShell {
    
    private static final String TRANG_TRANSLATOR = "com.ralnonor.xmleditor.xerces.TrangTranslator";

    public boolean translate(Reader from, String inSyn, int inType, String to, int outType, ErrorCollector errors, MemFiles files) {
        SchemaTranslator tr = (SchemaTranslator) XMLPlugin.getDefault().loadInternalClass(TRANG_TRANSLATOR);
        ParserContext pc = new ParserContext();
        try {
            return tr.translate(from, inSyn, inType, to, outType, errors, files);
        } finally {
            pc.restore();
        }
    }
}
