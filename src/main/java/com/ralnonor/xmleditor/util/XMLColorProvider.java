package com.ralnonor.xmleditor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Hands out one shared Color per RGB. The provider owns the colors: callers must not dispose them,
 * and dispose() frees them all.
 */
public class XMLColorProvider {

	/**
	 * Keyed by RGB, which compares by value, so equal colors share one Color.
	 */
	protected Map fColorTable = new HashMap(10);

	/**
	 * Returns the Color for rgb, creating it on the current display the first time.
	 */
	public Color getColor(RGB rgb) {
		Color color = (Color) fColorTable.get(rgb);
		if (color == null) {
			// Display.getCurrent() is null off the UI thread, so this must be called from the UI
			// thread.
			color = new Color(Display.getCurrent(), rgb);
			fColorTable.put(rgb, color);
		}
		return color;
	}

	/**
	 * Disposes every color handed out so far.
	 */
	public void dispose() {
		Iterator e = fColorTable.values().iterator();
		while (e.hasNext())
			((Color) e.next()).dispose();
		// Clearing lets the provider be used again after dispose, with new colors created on
		// demand.
		fColorTable.clear();
	}
}
