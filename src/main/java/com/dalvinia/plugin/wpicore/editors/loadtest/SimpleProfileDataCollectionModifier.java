/*
 * Adds to the inherited data-collection checkboxes two spinners, which hold per-profile limits on
 * recorded error descriptions and error pages. They sit in a two-column titled group inside the
 * inherited control. A modify listener keeps the page spinner's maximum equal to the description
 * spinner's value. setConfiguration, commitChanges and refresh each run the superclass step first
 * and then handle the two spinners. In autocommit mode, listeners that write spinner values into
 * the configuration are attached only on the first setConfiguration call.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DataCollectionConfiguration;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Most of the same as {@link SimpleDataCollectionModifier}, but adds additional UI for
 * display responses collected on error.
 * 
 * Set {@link GridData} after construction.
 * 
 * 
 */
public class SimpleProfileDataCollectionModifier<M extends DataCollectionConfiguration> extends SimpleDataCollectionModifier<M>{

	/**
	 * UI to set how many error descriptions will be recorded per profile
	 */
	protected final Spinner _error_descriptions;
	
	/**
	 * UI to set how many error full pages will be recorded per profile
	 */
	protected final Spinner _error_pages;
	
	public SimpleProfileDataCollectionModifier(Composite composite, boolean autocommit, String title) {

		super(composite, autocommit, title);
		
		Group row = new Group(_control, SWT.NONE);
		row.setText(TextFactory.getText("SimpleDataCollectionModifier.error_title"));
		row.setLayout(new GridLayout(2, false));
		
		GridDataFactory factory = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER);
		
		createLabel(row, "SimpleDataCollectionModifier.error_descriptions", factory);
		_error_descriptions = new Spinner(row, SWT.BORDER);
		// Only the description spinner gets a maximum here. The page spinner's maximum is set by
		// the modify listener below whenever the description value changes.
		_error_descriptions.setMaximum(Integer.MAX_VALUE);
		_error_descriptions.setLayoutData(factory.create());

		createLabel(row, "SimpleDataCollectionModifier.error_pages", factory);
		_error_pages = new Spinner(row, SWT.BORDER);
		_error_pages.setLayoutData(factory.create());
		
		// This keeps the page limit from going above the description limit. Setting descriptions
		// to 5 makes 5 the largest value the page spinner accepts.
		_error_descriptions.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				_error_pages.setMaximum(_error_descriptions.getSelection());
			}
		});
	}
	private static void createLabel(Composite row, String key, GridDataFactory factory) {
		Label error_descriptions = new Label(row, SWT.NONE);
		error_descriptions.setText(TextFactory.getText(key));
		error_descriptions.setLayoutData(factory.create());
	}
	
	public void setConfiguration(M configuration) {
		
		// This must be read before the superclass call, because that call stores the
		// configuration, and shouldAttachCommitListeners then returns false.
		final boolean attach_listeners = shouldAttachCommitListeners(); 
		
		super.setConfiguration(configuration);
		
		if(attach_listeners) {
			_error_descriptions.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					_configuration.setErrorDescriptionRecordingLimit(_error_descriptions.getSelection());
				}
			});
			_error_pages.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					_configuration.setErrorPageRecordingLimit(_error_pages.getSelection());
				}
			});
		}
	}
	
	public void commitChanges() {
		super.commitChanges();
		// The two limits are written after the superclass writes the checkbox states, so one
		// commit copies every control into the configuration.
		_configuration.setErrorDescriptionRecordingLimit(_error_descriptions.getSelection());
		_configuration.setErrorPageRecordingLimit(_error_pages.getSelection());
	}

	public void refresh() {
		super.refresh();
		_error_descriptions.setSelection(_configuration.getErrorDescriptionRecordingLimit());
		_error_pages.setSelection(_configuration.getErrorPageRecordingLimit());
	}
}
