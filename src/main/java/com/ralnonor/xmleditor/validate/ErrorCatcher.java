/*
 * Gathers javax.xml.transform errors and warnings as Eclipse Status objects and tracks the worst
 * severity seen. It later builds a MultiStatus and a summary line for an error dialog.
 * JavaxTransformerShell registers it as the listener on both the factory and the transformer, and
 * adds its own failures through addStatus. getStatus builds the MultiStatus once and caches it, so
 * statuses added after the first call do not appear in it.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;

import java.util.LinkedList;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class ErrorCatcher implements ErrorListener {
	/**
	 * Created on the first addStatus. While it is null nothing was reported, and getStatus returns
	 * null.
	 */
	private LinkedList    list;
	private int           maxSeverity = IStatus.OK;
	private MultiStatus   multi;
	private String        summary;
	
	public int getSeverity() {
		return maxSeverity;
	}

	/**
	 * First sets the no-problem text when no summary exists yet, then lets getStatus replace it
	 * with severity-specific wording.
	 */
	public String getSummaryMessage() {
		if (summary == null)
			summary = Local.getString("No errors or warnings");
		getStatus();
		return summary;
	}
	
	public MultiStatus getStatus() {
		if (list != null && multi == null) {
			int    length = list.size();
			String detail = Local.getString("See details");
			
		// One status gives singular wording and any other count plural; for example, two warnings
		// give "Transform warnings". A severity other than WARNING or ERROR leaves summary
		// unchanged.
		switch (length) {
			case 1:
				switch (maxSeverity) {
				case IStatus.WARNING:
					summary = Local.getString("Transform warning");
					break;
				case IStatus.ERROR:
					summary = Local.getString("Transform error");
					break;
				}
				break;
				
			default:
				switch (maxSeverity) {
				case IStatus.WARNING:
					summary = Local.getString("Transform warnings");
					break;
				case IStatus.ERROR:
					summary = Local.getString("Transform errors");
					break;
				}
			}
			IStatus[] array = new IStatus[list.size()];
			array = (IStatus[]) list.toArray(array);
			multi = new MultiStatus("com.ralnonor.xmleditor", 
									IStatus.OK, array, detail, null);
		}
		return multi;
	}
	
	public void addStatus(int level, String message, Throwable exception) {
		if (maxSeverity < level)
			maxSeverity = level;
		IStatus status = new Status(level, "com.ralnonor.xmleditor", IStatus.OK, 
									message, exception);
		if (list == null)
			list = new LinkedList();
		list.add(status);;
	}
	
	//---- javax.xml.transform.ErrorListener methods
	
	public void error(TransformerException exception) throws TransformerException {
		addStatus(IStatus.ERROR, exception.getMessageAndLocation(), 
						exception.getException());
	}
	
	/**
	 * Fatal errors are recorded like ordinary errors and are not rethrown.
	 */
	public void fatalError(TransformerException exception) throws TransformerException {
		addStatus(IStatus.ERROR, exception.getMessageAndLocation(), 
						exception.getException());
	}
	
	public void warning(TransformerException exception) throws TransformerException {
		addStatus(IStatus.WARNING, exception.getMessageAndLocation(), 
						exception.getException());
	}
}
