/*
 * Text attribute that reads its foreground color and style from the editor environment's
 * preferences on every call, so preference changes apply without rebuilding it. Its background is
 * always null.
 */
package com.ralnonor.xmleditor.util;

import com.ralnonor.xmleditor.IEditorEnvironment;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.graphics.Color;

public class DeferredTextAttribute extends TextAttribute {

	private IEditorEnvironment fEnv;
	private String             fId;
	
	public DeferredTextAttribute(IEditorEnvironment env, String id) {
		// The superclass is seeded with the color current at construction, but getForeground never
		// returns that stored value.
		super(getColor(env, id)); 
		fEnv = env;
		fId  = id;	
	}
	
	public Color getForeground() {
		return fEnv.getPreferenceColor(fId); 
	}
	
	public Color getBackground() {
		return null; 
	}
	
	public int getStyle() {
		return fEnv.getPreferenceStyle(fId);
	}
	
	public static Color getColor(IEditorEnvironment env, String id) {
		return env.getPreferenceColor(id);
	}
}
