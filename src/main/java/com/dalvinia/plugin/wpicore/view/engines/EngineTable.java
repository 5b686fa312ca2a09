/*
 * Wraps a checkbox TableManager that lists engine configurations for an EnginesView. Checking or
 * unchecking a row enables or disables that engine on a new thread, and the row is greyed while
 * the call runs. Afterwards the UI thread updates the grey state and the view's selection buttons.
 * A display timer refreshes the viewer four seconds after creation, then every ten seconds until
 * the table control is disposed. Cell content comes from the EngineTableProvider in _provider,
 * which passes the calls to its current EngineDataProvider.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.AsychronousShutdownException;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.util.DetailedError;

import java.util.Iterator;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

public class EngineTable {
	
	/**
	 * The _provider field initializer runs before this constructor body, so _provider already
	 * exists when it is passed to TableManager.
	 */
	EngineTable(EnginesView engines_view) {
		_view = engines_view;
		_table_manager = new TableManager(_provider);
		_table_manager.excludeBaseStyle(SWT.VIRTUAL);
		_table_manager.setCheckboxStyle(true);
		_table_manager.setSettingsKey("EnginesView.SETTINGS");

	}
	public Table createTable(final Composite parent) {
		Table table = _table_manager.createTable(parent,
				EngineTableProvider.createColumnData(parent), SWT.MULTI, false);
		final CheckboxTableViewer viewer = getViewer();
		viewer.setColumnProperties(EngineTableProvider.COLUMN_PROPERTIES);
		viewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				final Object ce = event.getElement();
				final CheckboxTableViewer cv = getViewer();
				// A greyed row is either waiting for an earlier change or locked during a test.
				// The click is undone by setting the box back to the engine's real enabled state.
				if (cv.getGrayed(ce)) {
					cv.setChecked(ce, _provider.getDataProvider().isEngineEnabled(ce));
					return;
				}
				final EngineConfiguration config = (EngineConfiguration) ce;
				final boolean enable = event.getChecked();
				// The row is greyed before the thread starts, so further clicks on it are reverted
				// by the check above until the thread finishes.
				cv.setGrayed(config, true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							if (enable)
								config.enable();
							else
								config.disable();
							// Auto-enable is recorded only when enable or disable did not throw.
							config.setAutoEnable(enable);
						} catch (final Exception e) {
						    Debug.log.out("EngineTable.checkStateChanged()$run()", e);
							getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									// On failure the box is reset to the engine's real state,
									// and the error is reported.
									getViewer().setChecked(config, _provider.getDataProvider().isEngineEnabled(config));
									DetailedError detailedError = EnginesView.connectionError(e, config.getEngineName());
									EnginesView.submitError(getViewer().getControl().getShell(), detailedError);
								}

							});
						}
						// Runs after both success and failure. The row stays greyed, and so
						// locked, while the playback manager reports a test running. Otherwise it
						// is released, and the view then recomputes its button states.
						getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								getViewer().setGrayed(config, EngineConfigurationManager.INSTANCE.getPlaybackManager().isTesting());
								_view.updateSelectionModifiers();

							}

						});
					}

				}).start();

			}
		});
		
		// first refresh after a short delay, then periodically
		parent.getDisplay().timerExec(4000, new Runnable() {

			@Override
			public void run() {
				// exit from loop if dispose is called
				if (_table_manager.getViewer().getControl().isDisposed())
					return;
				// refresh, then reschedule
				_table_manager.getViewer().refresh();
				// The runnable reschedules itself, so refreshes happen at about 4 s, 14 s, 24 s
				// and so on. It stops at the first run after the control is disposed.
				parent.getDisplay().timerExec(10000, this);
			}
			
		});
		
		return table;
	}

	CheckboxTableViewer getViewer() {
		return (CheckboxTableViewer) _table_manager.getViewer();
	}
	
	Display getDisplay() {
		return _table_manager.getViewer().getControl().getDisplay();
	}

	void removeSelectedEngines() {
		// Each selected configuration is removed in turn. An AsychronousShutdownException for one
		// engine does not stop the others from being removed.
		for (Iterator<?> selected_engine = ((StructuredSelection) _table_manager.getViewer().getSelection()).iterator(); selected_engine.hasNext();) {
			final EngineConfiguration config = (EngineConfiguration) selected_engine.next();
			try {
				EngineConfigurationManager.INSTANCE.removeConfiguration(config);
			} catch (AsychronousShutdownException e1) {
				//do nothing
			}
		}
		
	}
	
	final EngineTableProvider _provider = new EngineTableProvider(this);
	protected TableManager _table_manager;
	final EnginesView _view;
}
