/*
 * Declares an incremental project builder that does no work: build() ignores the build kind,
 * arguments and monitor and returns null, so it asks for no deltas of other projects.
 */
package com.ralnonor.xmleditor.project;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class XMLProjectBuilder extends IncrementalProjectBuilder {

	public XMLProjectBuilder() {
		super();
	}

	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
		throws CoreException {
		// Nothing is built
		return null;
	}

}
