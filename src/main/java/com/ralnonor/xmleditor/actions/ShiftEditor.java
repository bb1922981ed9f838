/*
 * Contract for editors that can shift left and right and expose their source viewer.
 */
package com.ralnonor.xmleditor.actions;

import org.eclipse.jface.text.source.ISourceViewer;

public interface ShiftEditor {
	public void shiftLeft();
	public void shiftRight();
	public ISourceViewer getViewer();

}
