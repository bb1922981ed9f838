package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A ValidatingPreferencePage provides validation services. The page
 * delegates to {@link #validate()} which must be defined.
 *
 * Validation is triggered by the listeners returned from
 * {@link #getModifyListener} and {@link #getMultiplexListener}.
 */
public abstract class ValidatingPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
			
	/**
	 * Both listeners are created lazily and cached, so repeated calls return the same instance and
	 * one listener can be attached to several widgets.
	 */
	private ValidateModifyListener fModifyListener;
	private ValidateMultiplexListener fMultiplexListener;
	
	/**
	 * Default constructor.
	 */
	public ValidatingPreferencePage() {
	}
	
	/**
	 * @param title The page title.
	 */
	public ValidatingPreferencePage(String title) {
		super(title);
	}
	
	/**
	 * @param title The page title.
	 * @param image The image descriptor.
	 */
	public ValidatingPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}
	
	/**
	 * Set error and informational messages on the page. The page
	 * is valid only if <code>errorMessage</code> is
	 * <code>null</code>.
	 *
	 * @param errorMessage The error message.
	 * @param message        The informational message.
	 */
	protected void setMessages(String errorMessage, String message) {
		setErrorMessage(errorMessage);
		setMessage(message);
		// Page validity depends only on the error message; an informational message alone never
		// makes the page invalid.
		setValid(errorMessage == null);
	}

	/**
	 * Validate the contents of the page. Concrete classes must define
	 * this method.
	 */
	protected abstract void validate();
	
	/**
	 * @return A listener which invokes {@link #validate} whenever text
	 *	modified events occur.
	 */
	protected ValidateModifyListener getModifyListener() {
		if (fModifyListener == null)
			fModifyListener = new ValidateModifyListener();
		return fModifyListener;
	}
	
	/**
	 * @return A listener (see {@link MultiplexListener})
	 *	which invokes {@link #validate} whenever multiplex events
	 *	occur.
	 */
	protected ValidateMultiplexListener getMultiplexListener() {
		if (fMultiplexListener == null)
			fMultiplexListener = new ValidateMultiplexListener();
		return fMultiplexListener;
	}
	
	/**
	 * Predicate to determine if string is a string representation of
	 * digits.
	 *
	 * @param str The string to test.
	 * @return true if the string is digits.
	 */
	protected boolean isDigits(String str) {
		// An empty string has no non-digit characters and so returns true. Only ASCII '0' to '9'
		// count, so a sign or a space fails.
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char chr = str.charAt(i);
			if (chr < '0' || chr > '9')
				return false;
		}
		return true;
	}
	
	/**
	 * @param str The string value to convert.
	 * @return The int value of <code>str</code> or -1 on
	 *	{@link NumberFormatException}.
	 */
	protected int getInt(String str) {
		try {
			// A literal "-1" also yields -1, so callers cannot tell it apart from unparsable input
			// such as "abc" or "99999999999", which overflows int.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		
		return -1;
	}
	
	/**
	 * Uses the plugin's preference store for this preference page.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * Utility to insert a spacer label to <code>parent</code>.
	 */
	public static void insertSpacer(Composite parent, int span) {
		// The label is invisible but still takes span cells in a GridLayout, so it adds an empty
		// row and the next control starts on a fresh row.
		Label label = new Label(parent, SWT.LEFT);
		{
			GridData data = new GridData();
			data.horizontalSpan = span;
			label.setLayoutData(data);
		}
		label.setText(" ");
		label.setVisible(false);
	}
	
	/**
	 * Runs the enclosing page's validate() on each multiplex event.
	 */
	protected class ValidateMultiplexListener extends MultiplexListener {
		protected void action() {
			validate();
		}
	}
	
	protected class ValidateModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent event) {
			validate();
		}
	}
}
