package com.ralnonor.xmleditor;

/**
 * Listener told about caret activity in an XMLEditor (registered with
 * XMLEditor.addCursorListener).
 */
public interface ICursorListener {
    /**
     * Called after the editor's document has changed.
     */
    public void modified();

    /**
     * Called when a mouse button is released over, or a key is released in,
     * the editor's text widget.
     */
    public void mouseUp();
}
