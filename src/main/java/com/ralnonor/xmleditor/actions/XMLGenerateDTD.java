/*
 * Generates DTD text from the XML tree of an editor without opening anything. The last generator
 * error is kept in a static slot that callers read through getError.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.eclipse.jface.text.IDocument;

public class XMLGenerateDTD {

    private static class ErrorHandler implements IErrorHandler {
    	
    	private String fError[];
    	
    	public ErrorHandler(String[] error) {
    		this.fError = error;
    	}
    	
		public boolean error(String message) {
			fError[0] = message;
			return false;
		}	    
    }
    
    /**
     * One-element slot shared by every call, so getError reports the outcome of the latest
     * generate only.
     */
    private static String fError[] = new String[1];
    
	public static char[] generate(XMLEditor editor, IDocument document) {
		char[] dtd = null;
        XMLDTDGenerator generator = new XMLDTDGenerator(new ErrorHandler(fError));
    	// Cleared just before run so that a message from an earlier call is not taken for this
    	// one.
    	fError[0] = null;
    	generator.run(editor.getXMLTree().getHead(), XMLPlugin.getLogger());
    	// Any reported error gives null. So do a false result from printDTD and an IOException,
    	// though those leave no message.
    	if (fError[0] == null) {
    		CharArrayWriter writer = new CharArrayWriter();
    	    String[] delimiters = document.getLegalLineDelimiters();
    	    // The document's last legal delimiter separates lines, and one is written first so the
    	    // text starts on a new line.
    	    String lineDelimiter = delimiters[delimiters.length-1];
    	    try {
    		    writer.write(lineDelimiter);
                if (generator.printDTD(writer, lineDelimiter)) {
               	    writer.close();
                    dtd = writer.toCharArray();
                }
    	    }
    	    catch (IOException x) {
    		    XMLPlugin.log(x);
    	    }
        }
        return dtd;
	}
	
	public static String getError() {
		return fError[0];
	}
	
}
