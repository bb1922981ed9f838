/*
 * Switches the current thread's context class loader to the plugin's validator loader. It also
 * points the SAX parser factory property at Xerces, but only when that property was already set.
 * restore puts both back on the thread captured at construction, so callers pair it with
 * construction in a finally block.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLPlugin;

public class ParserContext {
	
	private String      saveParserFactory;
	private ClassLoader saveLoader;
	private Thread      thread;
	
	public ParserContext() {
		
		thread = Thread.currentThread();
		saveLoader = thread.getContextClassLoader();
		
		thread.setContextClassLoader(XMLPlugin.getDefault().getValidatorClassLoader());
		
		saveParserFactory = System.getProperty("javax.xml.parsers.SAXParserFactory");
		
		if (saveParserFactory != null)
			System.setProperty("javax.xml.parsers.SAXParserFactory", 
							   "org.apache.xerces.jaxp.SAXParserFactoryImpl");
	}
	
	public void restore() {
		if (saveParserFactory != null)
			System.setProperty("javax.xml.parsers.SAXParserFactory", saveParserFactory);
		thread.setContextClassLoader(saveLoader);		
	}
}
