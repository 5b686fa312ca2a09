/*
 * Gives four checkboxes that turn JSON and XML parsing on or off, both in general and inside form
 * fields. createContents loads each box from SystemProperties, and performOk writes all four
 * selections back unconditionally. The page registers itself as a selection listener on every box,
 * but both handlers are empty. Toggling a box therefore has no effect until OK is pressed.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Implements SelectionListener so the page itself can be added to each checkbox.
 */
public class ParsingPreferencePage extends org.eclipse.jface.preference.PreferencePage implements
		IWorkbenchPreferencePage, SelectionListener {
	
	public ParsingPreferencePage() {
		super();
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	private Button _json;
	private Button _json_in_form_fields;
	private Button _xml;
	private Button _xml_in_form_fields;
	

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		Composite comp = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		// TableWrapLayout defaults to a single column, so the four checkboxes stack vertically.
		comp.setLayout(new TableWrapLayout());
		
		_json = new Button(comp, SWT.CHECK);
		_json.setText(TextFactory.getText("ParsingPreferencePage.JSON"));
		// Registers this page, whose selection handlers do nothing.
		_json.addSelectionListener(this);
		_json.setSelection(SystemProperties.getInstance().getShouldParseJSON());
		
		_json_in_form_fields = new Button(comp, SWT.CHECK);
		_json_in_form_fields.setText(TextFactory.getText("ParsingPreferencePage.JSON_in_form_fields"));
		_json_in_form_fields.addSelectionListener(this);
		_json_in_form_fields.setSelection(SystemProperties.getInstance().getShouldParseJSONInFormFields());

		_xml = new Button(comp, SWT.CHECK);
		_xml.setText(TextFactory.getText("ParsingPreferencePage.XML"));
		_xml.addSelectionListener(this);
		_xml.setSelection(SystemProperties.getInstance().getShouldParseXML());
		
		_xml_in_form_fields = new Button(comp, SWT.CHECK);
		_xml_in_form_fields.setText(TextFactory.getText("ParsingPreferencePage.XML_in_form_fields"));
		_xml_in_form_fields.addSelectionListener(this);
		_xml_in_form_fields.setSelection(SystemProperties.getInstance().getShouldParseXMLInFormFields());
		
		return comp;
	}

	/**
	 * Used to store the settings
	 */
	@Override
	public boolean performOk() {
		// Copies every checkbox state without validation and always returns true, so OK is always
		// accepted.
		SystemProperties props = SystemProperties.getInstance();		
		props.setShouldParseJSON(_json.getSelection());
		props.setShouldParseJSONInFormFields(_json_in_form_fields.getSelection());
		props.setShouldParseXML(_xml.getSelection());
		props.setShouldParseXMLInFormFields(_xml_in_form_fields.getSelection());
		return true;
	}

	/**
	 * Empty, so default selection of a checkbox changes nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
		
		
	}

	/**
	 * Empty, so a click only changes the checkbox state until performOk saves it.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		
	}
	
}
