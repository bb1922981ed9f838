/*
 * Prepares DTD text from an editor and hands it to a DTD reader class loaded by name; it also
 * passes walkers to a flattener loaded the same way. For a DTD editor, parse uses text that
 * DTDDecl.getFakeDocument builds from the editor's URL. For a document with an internal subset, it
 * uses the editor text with its DOCTYPE replaced by a generated one, or with one inserted before
 * the root. For other external-DTD cases it uses the whole editor text. When none of these yields
 * text, an empty DTDDecl is returned and no reader is loaded.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.StringReader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class Flattener {

	private final static String XERCES_DECL_READER =  
								"com.ralnonor.xmleditor.xerces.XercesDTDDeclReader";
	private final static String JING_FLATTENER = 
								"com.ralnonor.xmleditor.xerces.JingFlattener";
	
	public IWalker flatten(IWalker walker) {
		
		IFlattener flattener = (IFlattener) XMLPlugin.getDefault().loadInternalClass(
														JING_FLATTENER);		
		return flattener.flatten(walker);
	}
	
	public DTDDecl parse(boolean dellast, XMLEditor editor, ErrorCallback errorCb) {
		StringReader reader   = null;
		String systemID = null;
		String publicID = null;
		String url      = null;
		String encoding = editor.getEncoding();
		
		// kind 1: the editor holds a DTD
		if (editor.getEditorKind() == 1) {
			systemID        = editor.getUrl();
			String contents = DTDDecl.getFakeDocument("", systemID);

			publicID = null;
			reader   = new StringReader(contents);
		}
		else {
			DTDParams dtdParams = editor.getDTDParams();
			
			url = editor.getUrl();
			
			if (dtdParams.tdtd) {					// internal DTD
				XMLTree   xmlTree  = editor.getXMLTree();
				XMLNode   domRoot  = xmlTree.getRoot();
				XMLNode   domDtd   = xmlTree.getDoctype();
				
				publicID = dtdParams.pub;
				systemID = dtdParams.sys;
				// With a DOCTYPE node, its whole span from its offset to offset plus length is
				// replaced. Without one, the generated DOCTYPE is inserted at the root's offset,
				// replacing nothing because off equals end.
				if (domDtd != null) {
					String root = getRootName(domDtd, domRoot);
					if (root != null) {
						int off  = domDtd.getOffset();
						int end  = off + domDtd.getLength();
						String text = replaceDoctype(editor, root, publicID,
																   systemID, off, end);
						
						if (text != null)
							reader   = new StringReader(text);
					}
				}
				else if (domRoot != null) {
					int off = domRoot.getOffset();
					String text = replaceDoctype(editor, 
															  domRoot.getQName(), 
															  publicID, systemID, 
															  off, off);
					
					if (text != null)
						reader  = new StringReader(text);
				}
			}
			else if (dtdParams.epub != null || dtdParams.esys != null
					 							|| dtdParams.beg != dtdParams.end) { 
				// partially delimited external DTD
				//
				publicID = dtdParams.epub;
				systemID = dtdParams.esys;
				IDocument doc = editor.getDocument();
				reader = new StringReader(doc.get());
			}
		}
		// Also reached when replaceDoctype failed or no root name was found.
		if (reader == null)
			return new DTDDecl();
		else {
			DTDDeclReader factory = (DTDDeclReader) XMLPlugin.getDefault().loadInternalClass(
														XERCES_DECL_READER);
			
			return factory.parse(dellast, reader, url, publicID, systemID, 
								 													errorCb, encoding);
		}
	}
	
	
	/**
	 * Returns the document with the range from off to end replaced by the generated doctype. For
	 * example, off 10 and end 50 on a 200-character document keep characters 0 to 9 and 50 to 199
	 * around it. A BadLocationException is logged and gives null.
	 */
	private String replaceDoctype(XMLEditor editor, String root, String pub, String sys,
											int off, int end) {
		try {
			IDocument  document = editor.getDocument();
			StringBuffer       buff = new StringBuffer();
			
			buff.append(document.get(0, off));
			buff.append(DTDDecl.getFakeDoctype(root, pub, sys));
			buff.append(document.get(end, document.getLength() - end));
			return buff.toString();
		} catch (BadLocationException e) {
			XMLPlugin.log(e);
			return null;
		}
	}
	
	private String getRootName(XMLNode domDtd, XMLNode domRoot) {
		
		if (domRoot != null)
			return domRoot.getQName();
		if (domDtd != null) {
			// Try to determine root element name from DOCTYPE declaration.
			String contents = domDtd.getContents();
			// The name is read right after the fixed "<!DOCTYPE " prefix; for example, "<!DOCTYPE
			// html SYSTEM" yields "html". If no ID-part character follows, null is returned.
			int    beg      = "<!DOCTYPE ".length();
			
			int	   n   = contents.length();
			int    i;
			
			for (i = beg; i < n && XMLCharacter.isIDPart(contents.charAt(i)); ++i) 
				;
			if (i > beg)
				return contents.substring(beg, i);
		}
		return null;
	}
}
