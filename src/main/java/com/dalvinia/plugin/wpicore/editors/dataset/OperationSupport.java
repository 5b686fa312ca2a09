package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * Runs undoable operations in the workbench operation history using a
 * private IUndoContext.
 */
public class OperationSupport implements IAdaptable {
    /**
     * @param workbench
     *            the workbench
     */
    public OperationSupport(final IWorkbench workbench) {
        Assert.isNotNull(workbench);
        _workbench = workbench;
    }

    /**
     *
     * @return IOperationHistory the workbench operation history
     */
    private synchronized IOperationHistory getUndoHistory() {
        // The history is fetched on first use. A filter registered before that is attached here,
        // and one registered after is attached in addOperationListener, so the filter is attached
        // once whenever both exist.
        if (_operation_history == null) {
            _operation_history = _workbench.getOperationSupport().getOperationHistory();
            if (_context_filter != null) {
                _operation_history.addOperationHistoryListener(_context_filter);
            }
        }
        return _operation_history;
    }

    protected IShellProvider getShellProvider() {
        return _workbench.getActiveWorkbenchWindow();
    }

    /**
     * Give any subclasses a place to put in an alternate progress monitor
     *
     * @return the progress monitor, or <code>null</code> for none.
     */
    protected IProgressMonitor getProgressMonitor() {
        return null;
    }

    /**
     * Run the operation. Shows an error dialog if execution fails.
     *
     * @param op the operation to be run.
     * @return the resulting status from the operation.
     */
    public IStatus runOperation(final IUndoableOperation op) {
        IStatus status;

        // The private context is what lets the filter, clearHistory and dispose recognize this
        // operation. It must be added before execute.
        op.addContext(_undo_context);
        try {
            // Passing this as the info adaptable lets an operation ask for a Shell through
            // getAdapter.
            status = getUndoHistory().execute(op, getProgressMonitor(), this);
        } catch (ExecutionException e) {
            // Failures are logged, shown in a dialog and returned as an error status rather than
            // thrown, so callers test isOK.
            status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e);
            WpiCore.getDefault().getLog().log(status);
            ErrorDialog.openError(getShell(), null, null, status);
        }

        return status;
    }

    /**
     * Undo the operation
     *
     * @param op the operation to be run.
     * @return the resulting status from the operation.
     */
    public IStatus undoOperation(final IUndoableOperation op) {
        IStatus status;

        try {
            status = getUndoHistory().undoOperation(op, getProgressMonitor(), this);
        } catch (ExecutionException e) {
            status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e);
            WpiCore.getDefault().getLog().log(status);
            ErrorDialog.openError(getShell(), null, null, status);
        }

        return status;
    }

    public IUndoContext getUndoContext() {
        return _undo_context;
    }

    /**
     * Shell requests go to the active workbench window, any type this object already is returns
     * itself, and anything else gives null.
     */
    public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter_type) {
        if (adapter_type == Shell.class) {
            return getShell();
        }
        if (adapter_type.isInstance(this)) {
            return this;
        }
        return null;
    }

    public Shell getShell() {
        return getShellProvider().getShell();
    }

    /**
     * Clears the undo history.
     */
    public void clearHistory() {
        if (_operation_history != null) {
            // Flushes undo and redo for this context but keeps the context itself in the history,
            // unlike dispose.
            _operation_history.dispose(_undo_context, true, true, false);
        }
    }

    public synchronized void dispose() {
        if (_operation_history != null) {
            // Dispose this undo context and associated operations.
            _operation_history.dispose(_undo_context, true, true, true);

            if (_context_filter != null) {
                _operation_history.removeOperationHistoryListener(_context_filter);
                _context_filter = null;
            }
            // Cleared so a later getUndoHistory fetches the history again.
            _operation_history = null;
        }
    }

    public synchronized void addOperationListener(final IOperationHistoryListener listener) {
        Assert.isNotNull(listener);
        // A new array replaces the old one, so a notification already looping over the previous
        // array is not disturbed.
        _listeners = ArrayUtils.addTo(_listeners, listener);
        // A single filter forwards the events of this undo context to the registered listeners.
        if (_context_filter == null) {
            _context_filter = new IOperationHistoryListener() {
                @Override
                public void historyNotification(final OperationHistoryEvent event) {
                    // The workbench history is shared, so events for other contexts are dropped
                    // here.
                    if (!event.getOperation().hasContext(_undo_context)) {
                        return;
                    }
                    for (IOperationHistoryListener l : _listeners) {
                        // A failing listener is logged and skipped so the rest still get the
                        // event.
                        try {
                            l.historyNotification(event);
                        } catch (RuntimeException ex) {
                            Debug.log.out("OperationSupport$ContextFilter - error dispatching listener", ex);
                        }
                    }
                }
            };
            if (_operation_history != null) {
                _operation_history.addOperationHistoryListener(_context_filter);
            }
        }
    }

    public synchronized void removeOperationListener(final IOperationHistoryListener listener) {
        IOperationHistoryListener[] prev = _listeners;

        _listeners = ArrayUtils.removeFrom(prev, listener);

        if (_listeners == prev) { // Didn't find it.
            return;
        }

        // Removing a listener means one was added, and the filter is created with the first one.
        assert _context_filter != null;

        // If we've removed the last listener, get rid of the filter to avoid doing
        // useless work.
        //
        if (_listeners.length == 0) {
            if (_operation_history != null) {
                _operation_history.removeOperationHistoryListener(_context_filter);
            }
            _context_filter = null;
        }
    }

    private IOperationHistoryListener _context_filter = null;

    /**
     * Volatile because the filter reads it outside the lock while add and remove swap in new
     * arrays.
     */
    volatile IOperationHistoryListener[] _listeners = new IOperationHistoryListener[0];
    final IUndoContext _undo_context = new UndoContext();
    private IOperationHistory _operation_history;
    private final IWorkbench _workbench;
}
