package com.ralnonor.xmleditor;

import java.util.ArrayList;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;

/**
 * Undo manager that tells its listeners when an undo or redo of its viewer
 * begins and ends, so the editor can skip the work it does on every
 * document change while the change is being undone.
 * <p>
 * Undo and redo run through the operation history, whether started from
 * this manager or from the workbench's undo/redo handlers, so the history's
 * events are what is reported.
 */
public class NotifyingUndoManager extends TextViewerUndoManager {
    /**
     * Each END code must stay its BEGIN code plus 2, since the history listener derives one from
     * the other.
     */
    public static final int UNDO_BEGIN = 0;
    public static final int REDO_BEGIN = 1;
    public static final int UNDO_END = 2;
    public static final int REDO_END = 3;

    private ArrayList fListeners = new ArrayList();

    /**
     * The begin code of the undo or redo in progress, -1 when none.
     */
    private int fBegun = -1;

    /**
     * Filters the workbench-wide history down to operations that carry this manager's undo
     * context, so undo and redo in other editors are never reported here.
     */
    private IOperationHistoryListener fHistoryListener = new IOperationHistoryListener() {
        public void historyNotification(OperationHistoryEvent event) {
            IUndoContext context = getUndoContext();
            // Without an undo context no operation can be this viewer's, so every event is
            // ignored.
            if (context == null || !event.getOperation().hasContext(context))
                return;
            switch (event.getEventType()) {
                case OperationHistoryEvent.ABOUT_TO_UNDO:
                    fBegun = UNDO_BEGIN;
                    notifyListeners(UNDO_BEGIN);
                    break;
                case OperationHistoryEvent.ABOUT_TO_REDO:
                    fBegun = REDO_BEGIN;
                    notifyListeners(REDO_BEGIN);
                    break;
                case OperationHistoryEvent.UNDONE:
                case OperationHistoryEvent.REDONE:
                case OperationHistoryEvent.OPERATION_NOT_OK:
                    // A failed undo or redo ends it too.
                    if (fBegun >= 0) {
                        // The end code is the begin code plus 2: UNDO_BEGIN 0 gives UNDO_END 2,
                        // and REDO_BEGIN 1 gives REDO_END 3.
                        int kind = fBegun + 2;
                        // Cleared before the listeners run, so a later end event with no new begin
                        // is not reported again.
                        fBegun = -1;
                        notifyListeners(kind);
                    }
                    break;
            }
        }
    };

    /**
     * @param undoLevel
     *            the number of changes that can be undone
     */
    public NotifyingUndoManager(int undoLevel) {
        super(undoLevel);
    }

    /**
     * @param listener
     *            listener told when an undo or redo begins and ends
     */
    public void addUndoManagerListener(IUndoManagerListener listener) {
        // A listener added twice is still told only once.
        if (!fListeners.contains(listener))
            fListeners.add(listener);
    }

    /**
     * @see org.eclipse.jface.text.IUndoManager#connect(ITextViewer)
     */
    public void connect(ITextViewer viewer) {
        super.connect(viewer);
        // Added after super.connect and removed before super.disconnect, so history events reach
        // this manager only while it is connected.
        OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(fHistoryListener);
    }

    /**
     * @see org.eclipse.jface.text.IUndoManager#disconnect()
     */
    public void disconnect() {
        OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(fHistoryListener);
        super.disconnect();
    }

    private void notifyListeners(int kind) {
        // Copied to an array so the loop does not depend on the list changing while a listener
        // runs.
        IUndoManagerListener[] listeners = (IUndoManagerListener[]) fListeners
                .toArray(new IUndoManagerListener[fListeners.size()]);
        for (int i = 0; i < listeners.length; i++)
            listeners[i].undoManagerChanged(kind);
    }
}
