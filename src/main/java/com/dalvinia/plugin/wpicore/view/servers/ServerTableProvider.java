/*
 * Supplies ServerTable with its rows, text, tooltips, enabled state and chart activity ids,
 * through abstract methods that subclasses implement. The base class handles the check-box
 * listener: attachTo registers a CheckListener on the table's viewer, and detachFrom removes it.
 * ServerTable calls completeDetachment on the old provider only after the new provider is
 * attached. Checks the user makes on grayed rows are undone; all other check changes are passed to
 * processEnableChangeRequest, which by default ignores them.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.ui.IEditorInput;

abstract class ServerTableProvider {
    final LoadtestResult _result;
    private ICheckStateListener _check_listener;

    ServerTableProvider(LoadtestResult result) {
        // A null result fails at construction rather than later, when a subclass reads _result.
        if (result == null)
            throw new NullPointerException();

        _result = result;
    }

    /**
     * Returns null for a null value instead of the text "null".
     */
    protected static String toOptionalString(Object value) {
        String str_value = null;
        if (value != null)
            str_value = value.toString();

        return str_value;
    }

    // does nothing by default; subclasses that allow enabling/disabling override this
    protected void processEnableChangeRequest(ServerTable server_table, Object element, boolean checked) {
    }

    public void attachTo(ServerTable table) {
        _check_listener = new CheckListener(table);

        CheckboxTableViewer viewer = table.getViewer();
        viewer.addCheckStateListener(_check_listener);
    }

    /**
     * Removes the listener stored by the most recent attachTo, so it must follow an attachTo on
     * the same table's viewer.
     */
    public void detachFrom(ServerTable table) {
        CheckboxTableViewer viewer = table.getViewer();
        viewer.removeCheckStateListener(_check_listener);
    }

    /**
     * Returns null by default; ServerTable passes the result straight to setCellModifier.
     */
    public ICellModifier getCellModifier(ServerTable table) {
        return null;
    }

    /**
     * An empty array by default, so no column gets a cell editor unless a subclass overrides this.
     */
    public CellEditor[] getCellEditors(ServerTable table) {
        return new CellEditor[0];
    }

    public abstract Object[] getElements();
    public abstract boolean isModifiable();
    public abstract int lookupActivityId(Object element);
    public abstract String getText(Object element, int column_index);
    public abstract boolean isElementEnabled(Object element);
    public abstract String getTooltip(Object element, int column_index);
    public abstract boolean areStatisticsVisible();
    public abstract MetricSetMap getMetricSetMap();

    public void completeDetachment() {
    }

    private class CheckListener implements ICheckStateListener {
        private final ServerTable _table;

        CheckListener(ServerTable table) {
            _table = table;
        }

        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            Object element = event.getElement();
            // The cast goes through Object because getCheckable is typed as ICheckable; it holds
            // because attachTo only registers this listener on a CheckboxTableViewer.
            CheckboxTableViewer viewer = (CheckboxTableViewer)(Object) event.getCheckable();
            // ServerTable grays rows when the provider is not modifiable. Such a click is undone
            // by restoring the check state from isElementEnabled.
            if (viewer.getGrayed(element)) {
                // don't allow the user to manipulate this element
                viewer.setChecked(element, isElementEnabled(element));
                return;
            }
            processEnableChangeRequest(_table, element, event.getChecked());
        }
    }

    public abstract IEditorInput getDiagnosticLog(Object element);
}
