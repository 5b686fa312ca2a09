package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This is a preference page for determining which dialogs should still be
 * displayed, despite the fact that you told Trainer "You can ask that later"
 * or "Remember choice", that sort of thing.
 * 
 *
 */
public class SuppressedDialogsPreferencePage
	extends org.eclipse.jface.preference.PreferencePage
	implements IWorkbenchPreferencePage, SelectionListener
{
	/**
	 * Constructor for a new SuppressedDialogsPreferencePage
	 */
	public SuppressedDialogsPreferencePage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	public void init(IWorkbench workbench)
	{
	}

	/**
	 * Creates the contents of the page.
	 */
	protected Control createContents(Composite parent)
	{
		// Must run before the checkboxes are built, because _checkboxes and _dialogs are matched
		// by index.
		readDialogConfiguration();
		Composite top = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		top.setLayout(new BorderLayout());
		Label heading = new Label (top, SWT.NONE);

		if (_dialogs.size() > 0) {
		    heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading"));
		    /*
		     * Add checkboxes for each dialog configured to be suppressed
		     */
		    Composite checkboxPanel = new Composite (top, SWT.NONE);
		    checkboxPanel.setLayoutData(BorderLayout.CENTER);
		    checkboxPanel.setLayout(new GridLayout(1, true));
		    // Created only when there are entries. With none it stays null, and performOk checks
		    // for that.
		    _checkboxes = new ArrayList<Button>();
		    for (SuppressedDialog dialog : _dialogs) {
		    	Button dialogButton = new Button (checkboxPanel, SWT.CHECK);
		    	dialogButton.setText(dialog._description);
		    	// Every listed dialog starts checked. Unchecking it re-enables the dialog when OK
		    	// is pressed.
		    	dialogButton.setSelection(true);
		    	_checkboxes.add(dialogButton);
		    }
		    Button allDialogs = new Button (checkboxPanel, SWT.PUSH); 
		    allDialogs.setText(TextFactory.getText("SuppressedDialogsPrefPage.uncheck_all"));
		    allDialogs.addSelectionListener(this);
		}
		else {
		    heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading.empty"));		
		}
		  
		/*
		 * Add heading
		 */
		heading.setLayoutData(BorderLayout.NORTH);

		return top;
	}

	private void readDialogConfiguration ()
    {
        IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog");
        _dialogs = new ArrayList<SuppressedDialog>();
        int index = 0;
        String key;
        String value;
        // Scans Remembered0, Remembered1 and so on until a key is absent. An empty value is
        // skipped and does not end the scan. A stored value has the form "name|description".
        do {
        	key = "Remembered" + index;
        	value = settings.get(key);
        	if (value != null && value.length() > 0) {
        		StringTokenizer tokenizer = new StringTokenizer (value, "|");
        		String name = tokenizer.nextToken();
        		String description = tokenizer.nextToken();
        		_dialogs.add(new SuppressedDialog(name, description, key));
        	}
        	index++;
        } while (value != null);
    }

    @Override
	public boolean performOk()
	{
		// No entries were shown, so the settings are left untouched.
		if (_checkboxes == null) return true;
		/*
		 * Get rid of all configuration entries in preferences and write out what is
		 * checked.  Some entries were bumped from the original configuration, so they
		 * must be re-added.
		 */
        IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog");
        // Clears every RememberedN entry that was read, before the checked ones are rewritten
        // below.
        for (SuppressedDialog dialog : _dialogs) {
        	settings.put(dialog._key, (String)null);
        }
        for (int i = 0; i < _checkboxes.size(); i++) {
        	if (!_checkboxes.get(i).getSelection()) {
        		// Also clears the entry stored under the dialog's own name, so its remembered
        		// choice is forgotten.
        		settings.put(_dialogs.get(i)._name, (String)null);
        	}
        }
        
        // Checked entries are renumbered without gaps from Remembered0, because the reader stops
        // at the first missing key. For example, with three entries and the middle one unchecked,
        // entries 0 and 2 become Remembered0 and Remembered1.
        int index = 0;
        for (int i = 0; i < _checkboxes.size(); i++) {
        	if (_checkboxes.get(i).getSelection()) {
        		SuppressedDialog dialog = _dialogs.get(i);
        		String key = "Remembered" + index;
        		String value = dialog._name + "|" + dialog._description;
        		settings.put(key, value);
        		index++;
        	}
        }
		return true;
	}


	/**
	 * Empty method
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Handling the case where a button is selected
	 */
	public void widgetSelected(SelectionEvent e)
	{
		/*
		 * Uncheck all
		 */
		for (Button button : _checkboxes) {
			// Only the checkboxes change. Nothing is saved until OK. This button is the only
			// control registered with this listener, so the source is not checked.
			button.setSelection(false);
		}
	}

	private ArrayList <SuppressedDialog> _dialogs;
	private ArrayList <Button> _checkboxes;
}
