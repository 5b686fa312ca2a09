/*
 * Lists the think time generators held by ThinkTimeGenerator's static registry. The user can add
 * and delete generators, choose the default one, and edit the minimum and maximum percentages of
 * proportional range generators. The editor changes the registry's objects directly: Add, Delete
 * and Make Default act on the registry at once, apply writes the typed range into the selected
 * ProportionalRangeTTG, and okPressed only calls saveList. _selection holds the generator whose
 * details are shown. textModified and selection changes re-run checkValues, which sets the page's
 * valid flag and error message according to whether the minimum is below the maximum.
 */
package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.aldelix.trainer.model.replay.ProportionalRangeTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ThinkTimeGeneratorSettingsEditor extends PreferenceWidget
{

	public ThinkTimeGeneratorSettingsEditor(WPPreferencePage page, Composite parent)
	{
		super(parent);
		_page=page;
		mySubclass=this;
		// defaultImage marks the default generator's row, and every other row gets emptyImage.
		defaultImage=WPImageCache.getInstance().getImage("defaultProxy.gif");
		emptyImage=WPImageCache.getInstance().getImage("empty.gif");
		_table=_page.getTable();
	}

	public void addButtons()
	{		
		ArrayList buttons=new ArrayList();
		// The order here gives the indices ADD_BUTTON 0, DELETE_BUTTON 1 and DEFAULT_BUTTON 2.
		buttons.add(new String[]{"Add"          ,"true"});
		buttons.add(new String[]{"Delete"       ,"false"});
		buttons.add(new String[]{"Make_Default"  ,"false"});

		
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
		_name.setEditable(false);
		
		Label min_label=new Label(details, SWT.NONE);
		min_label.setText(TextFactory.getText("Minimum_%:"));	
		
		_min_pct=new ValidatedText(details,SWT.BORDER);
		_min_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		_min_pct.setEnabled(false);
		_min_pct.setPreferredWidth(3);
		// Both percentage fields use the positive-integer verifier and report changes to
		// textModified.
		_min_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_min_pct.addModifyListener(this);
		
		Label max_label=new Label(details, SWT.NONE);
		max_label.setText(TextFactory.getText("Maximum_%:"));	
		
		_max_pct=new ValidatedText(details,SWT.BORDER);
		_max_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		_max_pct.setEnabled(false);
		_max_pct.setPreferredWidth(3);
		_max_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_max_pct.addModifyListener(this);
		
		fillList();
  	mainComposite.layout();
	}
	
	private void fillList()
	{
		_table.setRedraw(false);
		_table.removeAll();
    List generators = ThinkTimeGenerator.getGenerators();
    ThinkTimeGenerator def_generator=ThinkTimeGenerator.getDefaultGenerator();

    for(Iterator it=generators.iterator(); it.hasNext();){
      ThinkTimeGenerator generator=(ThinkTimeGenerator) it.next();
      String name = generator.toString();
      // A generator whose toString is null or empty gets no row.
      if(name!=null && !name.equals("")){
      	TableItem item = new TableItem(_table, SWT.NONE);
	      item.setText(name);
	      item.setData(generator);
	      Image image=emptyImage;
	      // The default generator's row gets defaultImage, and its name is kept in _defaultConfig
	      // for getDefaultConfig.
	      if(def_generator.equals(generator)){
	      	_defaultConfig=name;
	      	image=defaultImage;
	      }
	      item.setImage(image);
      }
    }

    _table.redraw();
		_table.setRedraw(true);
	}
	
	
	private void settingsSelectionChanged()
	{
    ThinkTimeGenerator tt_ref=getSelectedItem();
		// With no selection, checkValues finds no ProportionalRangeTTG, so it clears any error and
		// marks the page valid.
		if(tt_ref==null){
      _selection=null;
      disableAll();
      setSelectionButtons(null);
      checkValues();
		}
		else{
			fillDetails(tt_ref);
      // _selection is updated after fillDetails but before checkValues, so validation reads the
      // newly shown range.
      _selection=tt_ref;
			setSelectionButtons(tt_ref);
			checkValues();
		}
	}
	
	private ThinkTimeGenerator getSelectedItem()
	{
		int index=_table.getSelectionIndex();
		if(index==-1) return null;
		TableItem item=_table.getItem(index);
		return (ThinkTimeGenerator)item.getData();
	}
	
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	private void fillDetails(ThinkTimeGenerator ttg)
	{
		disableAll();
    // Generators in the default list are shown read-only, with their fields disabled.
    boolean can_edit=!ThinkTimeGenerator.isInDefaultList(ttg);

    // Only ProportionalRangeTTG has details. Any other generator leaves the pane cleared and
    // disabled.
    if(ttg instanceof ProportionalRangeTTG){
      ProportionalRangeTTG prTTG=(ProportionalRangeTTG)ttg;
      _name.setText(prTTG.toString());
      _name.setEnabled(can_edit);
      // The Minimum field shows the negative variation and the Maximum field shows the positive
      // variation.
      _min_pct.setText(Integer.toString(prTTG.getNegativeVariation()));
      _min_pct.setEnabled(can_edit);
      _max_pct.setText(Integer.toString(prTTG.getPositiveVariation()));
      _max_pct.setEnabled(can_edit);
      _min_pct.forceFocus();
    }
	}
	
	private void disableAll()
	{
		_name.setText("");
		_name.setEnabled(false);
		_min_pct.setText("");
		_min_pct.setEnabled(false);
    _max_pct.setText("");
    _max_pct.setEnabled(false);
	}
	
	private void setSelectionButtons(ThinkTimeGenerator tt_ref)
	{
		if(tt_ref==null){
			myButtons.get(DELETE_BUTTON).setEnabled(false);
      myButtons.get(DEFAULT_BUTTON).setEnabled(false);
      return;
		}

    // Delete is disabled for built-in generators and for the current default. Make Default is
    // disabled only for the generator that is already the default.
    if(ThinkTimeGenerator.isInDefaultList(tt_ref) || ThinkTimeGenerator.isDefault(tt_ref)){
			myButtons.get(DELETE_BUTTON).setEnabled(false);
		}
		else{
			myButtons.get(DELETE_BUTTON).setEnabled(true);
		}

    if(ThinkTimeGenerator.isDefault(tt_ref)){
			myButtons.get(DEFAULT_BUTTON).setEnabled(false);
		}
		else{
			myButtons.get(DEFAULT_BUTTON).setEnabled(true);
		}

	}

	public void mouseDoubleClick(MouseEvent event)
	{
		int mask=event.stateMask;
		
		// Ctrl+Shift double-click reloads the details of the selection
		if((mask & SWT.CONTROL)!=0 && (mask & SWT.SHIFT)!=0 )
		{
			ThinkTimeGenerator ttg=getSelectedItem();
			if(ttg!=null) fillDetails(ttg);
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
			ThinkTimeGenerator ref=getSelectedItem();
      // The generator is removed from the registry at once, not at OK. The table is then rebuilt
      // with no selection.
      ThinkTimeGenerator.removeGenerator(ref);
			_table.setSelection(-1);
			fillList();
			_table.redraw();
			settingsSelectionChanged();
		}
    else if(event.getSource()==myButtons.get(ADD_BUTTON))
    {
      // A new generator starts at 99 and 101, which passes checkValues because 99 < 101.
      ProportionalRangeTTG new_ttg=new ProportionalRangeTTG(99,101);
      ThinkTimeGenerator.addGenerator(new_ttg);
      _table.setSelection(-1);
      fillList();
      _table.redraw();
      // _selection is set before the fields are filled, so validation triggered by their changes
      // applies to the new generator.
      _selection=new_ttg;
      // The row is chosen by the generator's position in the registry list, which fillList walks
      // in order.
      int select_index=ThinkTimeGenerator.getGenerators().indexOf(new_ttg);
      _table.select(select_index);
      setSelectionButtons(new_ttg);
      fillDetails(new_ttg);
    }

    else if(event.getSource()==myButtons.get(DEFAULT_BUTTON))
		{
			ThinkTimeGenerator selected=getSelectedItem();
      ThinkTimeGenerator.setDefault(selected);
			
			// Make Default updates the row icons in place instead of rebuilding the table. An
			// image is set only where it differs.
			TableItem[] items=_table.getItems();
			for(int i=0;i<items.length;i++)
			{
				Image image=emptyImage;
				if(items[i].getData().equals(selected))
				{
					image=defaultImage;
				}
				if(items[i].getImage()!=image)
					items[i].setImage(image);
			}
			setSelectionButtons(selected);
			_table.forceFocus();
		}
		else
		{
			Debug.log.out("No handler");
		}
  }
	
	public void applyPressed(){
    if(_selection instanceof ProportionalRangeTTG){
      ProportionalRangeTTG ptg=(ProportionalRangeTTG)_selection;
      // checkValues also leaves the parsed numbers in _min and _max. When it fails, nothing is
      // written.
      if(!checkValues()) return;
      ptg.setNegativeVariation(_min);
      ptg.setPositiveVariation(_max);
      TableItem[] items=_table.getItems();
      for(int i=0;i<items.length;i++)
      {
        // Only the row holding this exact object is relabelled; its text and the name field are
        // refreshed from toString after the range changes.
        if(items[i].getData()==ptg) items[i].setText(ptg.toString());
      }
      _name.setText(ptg.toString());
    }
  }
	
	/**
	 * Reloads the stored range of the shown generator, dropping edits not yet applied; the
	 * registry is not reset.
	 */
	public void setDefaultData()
	{
    if(_selection!=null) fillDetails(_selection);
    else disableAll();
	}
	
	/**
	 * The default generator's name as of the last fillList, or null if no row was the default.
	 */
	public String getDefaultConfig()
	{
		return _defaultConfig;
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
		checkValues();
	}
	
	/**
	 * Writes the registry out. Add, Delete, Make Default and apply have already changed it in
	 * memory.
	 */
	public void okPressed()
	{
		ThinkTimeGenerator.saveList();
	}
	
	/**
	 * Empty or unparsable fields count as 0. So an empty minimum with maximum 5 passes (0 < 5),
	 * while minimum 10 with maximum 10 fails, shows the warning and marks the page invalid. When
	 * no ProportionalRangeTTG is selected, the page is always valid.
	 */
	private boolean checkValues(){
    if(_selection instanceof ProportionalRangeTTG){
      _min=0;
      try{
        _min=Integer.parseInt(_min_pct.getText());
      }
      catch(NumberFormatException e) { }
      _max=0;
      try{
        _max=Integer.parseInt(_max_pct.getText());
      }
      catch(NumberFormatException e) { }

      if(_min>=_max){
        _page.setErrorMessage(TextFactory.getText("ThinkTimeGeneratorSettingsEditor.value_warning"));
        _page.setValid(false);
        return false;
      }
    }

		_page.setErrorMessage(null);
		_page.setValid(true);
		return true;
	}
	
	/**
	 * Validation runs again on each call rather than returning a stored result.
	 */
	public boolean isValid()
	{
		return checkValues();
	}
	
	/**
	 * The generator whose details are shown, or null when nothing is selected.
	 */
	private ThinkTimeGenerator _selection=null;
	private Text _name;
	private ValidatedText _min_pct;
	private ValidatedText _max_pct;
  /**
   * The last values parsed by checkValues, which applyPressed reads.
   */
  private int _min;
  private int _max;

	
	/**
	 * Indices into myButtons, matching the order in addButtons.
	 */
	private static int ADD_BUTTON=0;
	private static int DELETE_BUTTON=1;
	private static int DEFAULT_BUTTON=2;
	
  private String _defaultConfig=null;
	private Image defaultImage;
	private Image emptyImage;
}
