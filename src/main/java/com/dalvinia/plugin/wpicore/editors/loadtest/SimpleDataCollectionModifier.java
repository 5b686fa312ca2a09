package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DataCollectionConfiguration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * UI display to modify whether detailed page durations or URL metrics are
 * reported.
 * 
 * Controls display correctly after new objects are set by {@link #setConfiguration(DataCollectionConfiguration)}.
 * Changes after construction must call {@link #setConfiguration(DataCollectionConfiguration)}
 * 
 * It may be desirable to instantiate this class multiple times across the same
 * container, inside a GridLayout.  If a title is specified with one instance,
 * it is suggested to specify the same title with all instances.  In this case,
 * a Group container is used to house the controls.
 * 
 * 
 * 
 */
public class SimpleDataCollectionModifier<M extends DataCollectionConfiguration> {

	/**
	 * root UI that houses all other UI
	 */
	protected final Composite _control;
	
	/**
	 * UI to turn on or off URL metrics
	 */
	protected final Button _url_metrics; 
	
	/**
	 * UI to turn on or off detailed page durations
	 */
	protected final Button _detailed_durations;
	
	/**
	 * representation of settings, that we are currently displaying
	 */
	protected M _configuration;
	
	/**
	 * Whether or not to commit changes immediately.
	 * If true, user should never call commitChanges()
	 * explicitly.
	 */
	protected final boolean _autocommit;
	
	
	/**
	 * With a null title the controls sit in a plain Composite; otherwise a Group captioned with
	 * the title holds them.
	 */
	public SimpleDataCollectionModifier(Composite parent, boolean auto, String title) {
		if (title == null) {
			_control = new Composite(parent, SWT.NONE);
		} else {
			Group group = new Group(parent, SWT.NONE);
			group.setText(title);
			_control = group;
		}
		_control.setLayout(new RowLayout(SWT.VERTICAL));
		_autocommit = auto;
		_detailed_durations = createButton("Detailed_Page_Durations");		
		_url_metrics = createButton("Individual_URL_Metrics");
	}
	
	protected Button createButton(String value) {

		Button button = new Button(_control, SWT.CHECK);
		button.setText(TextFactory.getText(value));
		
		return button;
	}
	
	/**
	 * @return true if currently an autocommit control, and this is the first time
	 * that setConfiguration has been called.
	 */
	protected boolean shouldAttachCommitListeners() {
		// Listeners are attached only once, on the first setConfiguration in autocommit mode. They
		// read _configuration when they fire, so later calls just redirect writes to the newest
		// configuration.
		return _autocommit && _configuration == null;
	}
	
	/**
	 * Updates UI to show the data from the configuration.
	 * Calling multiple times is okay, the UI will update each time
	 * @param configuration
	 */
	@SuppressWarnings("unchecked")
	public void setConfiguration(M configuration) {
		
		// Must be read before _configuration is assigned; afterwards it is non-null and this would
		// always be false.
		final boolean attach_listeners = shouldAttachCommitListeners(); 
		_configuration = configuration;
		
		// The checkboxes are filled from the configuration before any commit listener exists.
		refresh();
		
		//if autocommit mode, then fire commits when buttons change
		if(attach_listeners) {
			_detailed_durations.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					_configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
				}
			});
			_url_metrics.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					_configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
				}
			});
		}
	}

	/**
	 * For non-autocommit use: copies both checkbox states into the current configuration.
	 */
	public void commitChanges() {
		_configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
		_configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
	}

	public Control getControl() {
		return _control;
	}

	/**
	 * setConfiguration must have been called first; this reads _configuration without a check.
	 */
	public void refresh() {
		_url_metrics.setSelection(_configuration.isAllTransactionMetricsEnabled());
		_detailed_durations.setSelection(_configuration.isDetailedPageDurationsEnabled());
	}
}
