/*
 * Edits a separate settings object built from the shared server performance checklist settings,
 * using a table on the left and a details pane. The constructor builds _settings from the shared
 * instance. initialize then creates the list, a Delete button and a name/value pane, and fills the
 * table with one ServerCheck per check id. Selecting a row loads its value, apply writes the typed
 * value into _settings, and Delete removes the check from _settings. The shared settings are
 * replaced by _settings only in okPressed. Restoring defaults rebuilds _settings from the defaults
 * and puts the shared instance back as it was.
 */
package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklist;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklistSettings;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ServerChecklistSettingsEditor extends PreferenceWidget
{
	
	/**
	 * The settings object this page edits; okPressed makes it the shared instance.
	 */
	ServerPerformanceChecklistSettings _settings;

	public ServerChecklistSettingsEditor(WPPreferencePage page, Composite parent)
	{
		super(parent);
		_page=page;
		mySubclass=this;
		_table=_page.getTable();
		getSettings();
	}
	
	private void getSettings()
	{
		// This is a new object constructed from the shared instance, and the page edits this one
		// rather than the shared one.
		_settings=new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
	}

	public void addButtons()
	{		
		ArrayList buttons=new ArrayList();
		// Delete is the only button, and DELETE_BUTTON (0) is used to look it up in myButtons.
		buttons.add(new String[]{"Delete"       ,"false"});
		
		addButtons(buttons);
	}

	public void initialize()
	{
		createList();
		addButtons();
			
		Group details=_page.getDetailsArea();
		GridLayout layout = new GridLayout(2, false);
		details.setLayout(layout);
		
		Label name_label=new Label(details, SWT.NONE);
		name_label.setText(TextFactory.getText("Name:"));
		name_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));		
		
		_name=new Text(details,SWT.BORDER);
		GridData grid=new GridData(GridData.FILL_HORIZONTAL);
		_name.setLayoutData(grid);
		// The name is shown for reference only; the user edits just the value.
		_name.setEditable(false);
		
		Label value_label=new Label(details, SWT.NONE);
		value_label.setText(TextFactory.getText("Value"));	
		
		_value_field=new ValidatedText(details,SWT.BORDER);
		_value_field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		// The value field stays disabled until fillDetails enables it for a selected row.
		_value_field.setEnabled(false);
		_value_field.setPreferredWidth(3);
		_value_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_value_field.addModifyListener(this);
		
		// The table is filled only after the detail widgets exist, then the main composite is laid
		// out again.
		fillList();
  	mainComposite.layout();
	}
	
	private void fillList()
	{
		// Redraw is suspended while all rows are removed and rebuilt, then turned back on.
		_table.setRedraw(false);
		_table.removeAll();
		Enumeration enp=_settings.enumerateCheckIds();
		
		ArrayList sorted=new ArrayList();
		while(enp.hasMoreElements())
		{
			String id=(String)enp.nextElement();
			// Each row's data is a ServerCheck built from the id, its value in _settings and the
			// checklist's display name; the row text is that name.
			ServerCheck sc=new ServerCheck(id,_settings.getCheckValue(id),ServerPerformanceChecklist.getName(id));
			sorted.add(sc);
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(sc._description);
			item.setData(sc);
		}
    
		_table.redraw();
		_table.setRedraw(true);
	}	
	
	private void settingsSelectionChanged()
	{
		ServerCheck sc=getSelectedItem();
		if(sc==null)
		{
			disableAll();
			setSelectionButtons(null);
		}
		else
		{
			fillDetails(sc);
			setSelectionButtons(sc);			
		}
	}
	
	/**
	 * Returns the ServerCheck stored on the selected row, or null when the selection index is -1.
	 */
	private ServerCheck getSelectedItem()
	{
		int index=_table.getSelectionIndex();
		if(index==-1) return null;
		TableItem item=_table.getItem(index);
		return (ServerCheck)item.getData();
	}
	
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Both fields are cleared and disabled first, so only the value field is re-enabled; the name
	 * field shows the text but stays disabled.
	 */
	private void fillDetails(ServerCheck sc)
	{
		disableAll();
		_name.setText(sc._description);
		_value_field.setText(Long.toString(sc._value));
		_value_field.setEnabled(true);
		_value_field.forceFocus();
	}
	
	private void disableAll()
	{
		_name.setText("");
		_name.setEnabled(false);
		_value_field.setText("");
		_value_field.setEnabled(false);
	}
	
	private void setSelectionButtons(ServerCheck sc)
	{
		if(sc==null)
		{
			// Delete is enabled only while a row is selected.
			myButtons.get(DELETE_BUTTON).setEnabled(false);
		}
		else
		{
			myButtons.get(DELETE_BUTTON).setEnabled(true);
		}
	}
	
	public void mouseDoubleClick(MouseEvent event)
	{
		int mask=event.stateMask;
		
		// Ctrl+Shift double-click reloads the details of the selection
		if((mask & SWT.CONTROL)!=0 && (mask & SWT.SHIFT)!=0 )
		{
			ServerCheck sc=getSelectedItem();
			if(sc!=null) fillDetails(sc);
		}
			
	}

	public void itemSelected(SelectionEvent event)
	{
		if(event.getSource()==_table)
		{
			settingsSelectionChanged();
		} 
		else if(event.getSource()==myButtons.get(DELETE_BUTTON))
		{
			ServerCheck ct=getSelectedItem();
			// The check is removed from _settings only. Clearing the selection before the rebuild
			// means settingsSelectionChanged then empties the pane and disables Delete.
			_settings.removeCheckValue(ct._id);
			_table.setSelection(-1);
			fillList();
			_table.redraw();
			settingsSelectionChanged();
		}			
		else
		{
			Debug.log.out("ServerChecklistSettingsEditor.itemSelected() - unexpected event");
		}
  }
	
	
	public void applyPressed()
	{
		ServerCheck sc=getSelectedItem();
		// An emptied value field keeps the stored value.
		if(sc==null || _value_field.getText().length()==0) return;
		// The value is written both to the row's ServerCheck and to _settings. For example, typing
		// 500 on a selected row stores 500 for that id. The shared settings do not change until
		// okPressed.
		sc._value=Long.parseLong(_value_field.getText());
		_settings.setCheckValue(sc._id, sc._value);
  }
	
	public void setDefaultData()
	{
		// This snapshots the shared instance before restore() resets it, so the snapshot can be
		// put back below. The defaults then take effect only if OK later installs _settings.
		ServerPerformanceChecklistSettings current=new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
		ServerPerformanceChecklistSettings.restore();
		// _settings stays a separate object built from the defaults; the shared instance is put back.
		_settings=new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
		ServerPerformanceChecklistSettings.setSettings(current);
		fillList();
		settingsSelectionChanged();
	}
	
	public void layoutDetailsArea()
	{
	}
		
	public void mouseClicked(MouseEvent event)
	{
	}
	
	public void widgetEvent(Event event)
	{

	}
	
	public void textModified(ModifyEvent event)
	{
	}
	
	/**
	 * Makes _settings the shared instance. The page's OK calls apply first, so the last typed
	 * value is included.
	 */
	public void okPressed()
	{
		ServerPerformanceChecklistSettings.setSettings(_settings);
	}
	
	private Text _name;
	private ValidatedText _value_field;

	
	/**
	 * The index of Delete in myButtons.
	 */
	private static int DELETE_BUTTON=0;
	
	
}
