package com.ralnonor.util.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed parameter file: its {@link Parameter}s in file order (see {@link ParameterParser}).
 * A name that occurs more than once is listed every time, so a reader that applies the entries
 * in order lets the last one win.
 */
public class POMDocument {
	private final List fParameters = new ArrayList();

	public void addParameter(Parameter p) {
		fParameters.add(p);
	}

	/** Iterator over the Parameters in file order. */
	public Iterator getParameters() {
		// The view is read-only, so remove() on the iterator throws. Entries can only come in
		// through addParameter.
		return Collections.unmodifiableList(fParameters).iterator();
	}
}
