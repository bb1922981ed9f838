package com.ralnonor.xmleditor;

/**
 * Listener told by NotifyingUndoManager when an undo or redo begins and
 * ends.
 */
public interface IUndoManagerListener {
    /**
     * @param kind
     *            one of NotifyingUndoManager.UNDO_BEGIN, REDO_BEGIN,
     *            UNDO_END and REDO_END
     */
    public void undoManagerChanged(int kind);
}
