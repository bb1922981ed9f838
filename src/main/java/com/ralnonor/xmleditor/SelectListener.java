package com.ralnonor.xmleditor;

/**
 * Listener told when the selection of an editor changes (registered with
 * BaseEditor.addSelectListener).
 */
public interface SelectListener {
    /**
     * @param editor
     *            the editor whose selection changed
     */
    public void selectionChanged(BaseEditor editor);
}
