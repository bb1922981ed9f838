/*
 * Implements ErrorCallback by storing each reported message as an ErrorTuple in arrival order and
 * tracking the highest severity. It also turns the schema errors held by an IWalker into callback
 * errors. It can pass on all of them with their positions, or only the single worst one as a
 * schema summary. BuiltinTransformerShell reads the list and the maximum afterwards.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xml.schema.impl.SchemaError;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ErrorCollector implements ErrorCallback {
	private LinkedList fErrors = new LinkedList();
	/**
	 * Stays -1 until the first error, so getMaxSeverity shows whether anything was reported.
	 */
	private int        fMaxSeverity = -1;
	
	// These can be indexed by schema error levels.
	//
	private static final int[] fSchemaToCallback = {
		1, 
		2,
		3, 
	};
	
	//**** ErrorCallback *****************************************************************
	
	public void error(int severity, String message, LocatorInfo info) {
		
		fErrors.add(new ErrorTuple(severity, message, info));
		if (fMaxSeverity < severity)
			fMaxSeverity = severity;
	}
	
	public LinkedList getErrors() {
		return fErrors;
	}
	
	public int getMaxSeverity() {
		return fMaxSeverity;
	}
	
	public boolean hasSchemaErrors(IWalker walker, String systemId) {
		List schemaErrors = walker.getErrors();
		
		if (schemaErrors == null || schemaErrors.size() <= 0)
			return false;
			
		LocatorInfo info = new DefaultLocatorInfo(null, systemId, 0, 0);
		int         worstlevel = -1;
		String      worstmessage = null;
		
		for (Iterator iter = schemaErrors.iterator(); iter.hasNext(); ) {
			SchemaError error = (SchemaError) iter.next();
			int         slevel = error.getSeverity();
			// Schema levels 0, 1 and 2 map through the table, and any level outside it becomes 0;
			// for example, schema level 2 becomes callback level 3.
			int         level = (slevel >= 0 && slevel < fSchemaToCallback.length) ?
												fSchemaToCallback[slevel] : 
												0;
			
			// The strict comparison keeps the first error found at the worst level.
			if (worstlevel < level) {
				worstlevel = level;
				worstmessage = error.getMessage();
			}
		}
		error(worstlevel, Local.format("Error in schema: {0}", worstmessage), info);
		return true;
	}
	
	public void addWalkerErrors(IWalker walker, String systemId) {
		List schemaErrors = walker.getErrors();
		
		if (schemaErrors == null || schemaErrors.size() <= 0)
			return;
			
		// One locator is reused for every error. ErrorTuple copies its fields, so earlier tuples
		// keep their own positions.
		DefaultLocatorInfo info = new DefaultLocatorInfo(0, 0);
		
		for (Iterator iter = schemaErrors.iterator(); iter.hasNext(); ) {
			SchemaError error = (SchemaError) iter.next();
			int         slevel = error.getSeverity();
			int         level = (slevel >= 0 && slevel < fSchemaToCallback.length) ?
												fSchemaToCallback[slevel] : 
												0;
			
			info.setInfo(null, systemId, error.getLineNumber(), error.getLineOffset());
			error(level, error.getMessage(), info);
		}
	}
}
