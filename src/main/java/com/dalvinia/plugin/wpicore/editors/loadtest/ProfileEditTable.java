/*
 * Shows the entries of a load profile as rows of an editable nine-column table and writes cell
 * edits back into those entries. The constructor builds the columns and gives a
 * ProfileTableProvider to a TableManager, which asks the provider for row text, images, pulldown
 * choices and editability, and reports edits through textModified. setProfile must be called
 * before the table is used, because the provider reads the profile and repository it stores.
 * setTableInput then copies the profile's entries into _input, the list the provider serves as
 * rows. Adding or removing an entry changes the profile first and then rebuilds that list, and
 * edits that change an entry notify the EditPanelUser with a code for the column.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;
import com.dalvinia.swt.text.NumberFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PartInitException;

public class ProfileEditTable extends Composite
{
	private Repository _repository;
	private LoadProfile _profile;
	private TableViewer _viewer;
	private TableManager _table_manager;
	private ProfileTableProvider _provider;
	private Composite _parent;
	private EditPanelUser _user;

	public ProfileEditTable(Composite parent, EditPanelUser user)
	{
		super(parent,SWT.NONE);
		_parent = parent;
		_user = user;

		setLayout(new FillLayout());

		GC gc = new GC(this);
		gc.setFont(this.getFont());
		// All column widths are multiples of this unit, 1.2 times the average character width,
		// truncated to an int. With an average of 7 pixels the unit is 8, so the weight column
		// starts at 64 pixels.
		int width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
		gc.dispose();

		// Each column is stored at the index of its COLUMN_ constant, so these constants name both
		// the array slot and the table column. The redirect column is created like the others, but
		// setProfile decides whether it is visible.
		ColumnData[] columns = new ColumnData[9];
		columns[COLUMN_CASE] = new ColumnData(TextFactory.getText("Testcase"), false, width * 30, false, false, true, SWT.LEFT, false, width * 30);
		columns[COLUMN_WEIGHT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.weight"), false, width * 8, false, false, true, SWT.RIGHT, true, width * 10); 
		columns[COLUMN_PERCENT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.percent"), false, width * 6, false, false, true, SWT.RIGHT, false, width * 5);
		columns[COLUMN_SPEED] = new ColumnData(TextFactory.getText("ProfileEditTable.column.speed"), false, width * 8, false, false, true, SWT.RIGHT, true, width * 8);
		columns[COLUMN_PACING] = new ColumnData(TextFactory.getText("ProfileEditTable.column.pacing"), false, width * 10, false, false, true, SWT.CENTER, true, width * 10);
		columns[COLUMN_RANDOM] = new ColumnData(TextFactory.getText("ProfileEditTable.column.random"), false, width * 10, false, false, true, SWT.CENTER, true, width * 10);
		columns[COLUMN_DELAY] = new ColumnData(TextFactory.getText("ProfileEditTable.column.delay"), false, width * 7, false, false, true, SWT.RIGHT, true, width * 10, false, true); 
		columns[COLUMN_REPEATS] = new ColumnData(TextFactory.getText("ProfileEditTable.column.repeats"), false, width * 9, false, false, true, SWT.RIGHT, true,width * 10, false, true);
		//hostname redirect
		columns[COLUMN_REDIRECT] = new ColumnData(TextFactory.getText("ProfileEditTable.column.redirect"), true, width * 10, false, false, true, SWT.LEFT, true, width * 10);
		
		_provider = new ProfileTableProvider();
		_table_manager = new TableManager(_provider);
		// These three columns are edited through pulldowns, and they are the only columns whose
		// choices getComboItems supplies.
		_table_manager.setPulldownColumns(new int[]{COLUMN_SPEED, COLUMN_PACING, COLUMN_RANDOM});
		_table_manager.setSettingsKey("ProfileEditTable.SETTINGS");
		_table_manager.createTable(this,columns,SWT.FULL_SELECTION,false);
		_table_manager.redrawSizedComponent();
		_viewer = (TableViewer)_table_manager.getViewer();
		_viewer.getTable().setLinesVisible(true);
		_viewer.getTable().setHeaderVisible(true);

		_viewer.getTable().addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				handleTableSelection();
			}
		});
		
		_viewer.getTable().addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event event) 
			{
				tableItemSelected(event);
			}
		});
	}

	public void setProfile(LoadProfile profile, Repository repository)
	{
		_profile = profile;
		_repository = repository;

		// Column visibility is set for each profile before the rows are loaded, so a profile
		// without legacy hostname redirect never shows the redirect column.
		if (_user.hasLegacyHostnameRedirect())
		{
			_table_manager.getColumnManager().showColumns(new int[]{COLUMN_REDIRECT});
		}
		else
		{
			_table_manager.getColumnManager().hideColumns(new int[]{COLUMN_REDIRECT});
		}
		setTableInput();
		_table_manager.redrawSizedComponent();
	}

	private void setTableInput()
	{		
		// The entries are copied one by one into a new list, so the rows are a separate list from
		// the profile's. Later add and remove steps change the profile first and then rebuild this
		// copy.
		ListIterator li = _profile.getEntries().listIterator();
		_input = new ArrayList();
		while (li.hasNext())
		{
			_input.add(li.next());
		}
		// The provider's setData stores the same list back into _input, so the outer class and the
		// provider serve one list of rows.
		this._provider.setData(_input);
		_table_manager.setInput(_input.toArray());
	}

	public HTTPTestCase getSelection()
	{
		return _provider.getSelectedTestcase();
	}

	public void addItem(HTTPTestCase c)
	{
		// Redraw stays off while the rows are cleared, the entry is added and the input is
		// rebuilt, so the emptied table is never painted.
		_viewer.getTable().setRedraw(false);
		_viewer.getTable().removeAll();

		LoadProfileEntry lpe = new LoadProfileEntry(c);

		_profile.add(lpe);
		setTableInput();
		_viewer.refresh(true);

		_viewer.getTable().setRedraw(true);
	}

	public void removeSelectedItem()
	{
		// The entry is the data object of the first selected row. The same object is removed from
		// the displayed list and from the profile before the rows are rebuilt.
		LoadProfileEntry lpe = _provider.getSelectedEntry();
		_input.remove(lpe);
		_profile.remove(lpe);

		_viewer.getTable().setRedraw(false);
		_viewer.getTable().removeAll();

		setTableInput();
		_viewer.refresh(true);

		_viewer.getTable().setRedraw(true);

	}

	private void handleTableSelection()
	{
		// The selection is passed on only when the table sits directly in a ProfileEditPanel, and
		// with any other parent it is ignored.
		if (_parent instanceof ProfileEditPanel)
		{
			((ProfileEditPanel)_parent).handleTableSelection();
		}
	}

	public void refreshTable()
	{
		_viewer.refresh();
	}


	/* When people double-click on the testcase column of the table, open the
	 * testcase in the associated editor.  This is similar to opening a testcase
	 * from the navigation menu.
	 */
	private void tableItemSelected(Event event)
	{
		TableItem[] items = _viewer.getTable().getSelection();
		if (items.length == 0)
			return;
		TableItem item = items[0];
		if (item.isDisposed())
			return;
		Point p = new Point(event.x,event.y);
		// A double-click opens an editor only when the click falls inside the test case cell of
		// the first selected row. The name is read from the cell text, which getText extends with
		// the deleted marker when the repository no longer holds the same test case object.
		Rectangle r = item.getBounds(ProfileEditTable.COLUMN_CASE);
		if (r.contains(p))
		{
			String name = item.getText(ProfileEditTable.COLUMN_CASE);
			HTTPTestCase tc = _repository.getTestCase(name);
			try
			{
				// No test case by that name means nothing is opened.
				if (tc!=null)
					(EditorManager.getInstance()).openWPEditor(_repository,tc);				
			}	
			catch (PartInitException pie)
			{
				// A failure to open the editor is only logged, and the table stays as it was.
				Debug.log.out("ProfileEditTable.tableItemSelected() - failed to open editor for testcase "+name);
			}
		}
	}

	/**
	 * Rows currently shown, in profile order. setTableInput replaces the list each time it runs,
	 * and the provider's getElements reads it.
	 */
	private ArrayList _input = new ArrayList();
	
	/**
	 * Answers every TableManager callback for this table: the text, image, tooltip and colour of
	 * each cell, pulldown choices, editability, and writing edited values into the
	 * LoadProfileEntry of the row.
	 */
	class ProfileTableProvider implements TableManagerListener
	{
		public void setData(ArrayList data){
			_input = data;
		}
		
		public HTTPTestCase getSelectedTestcase()
		{
			// Only the first selected row is used, and with no selection or non-entry data the
			// result is null.
			TableItem[] items = _viewer.getTable().getSelection();
			if (items.length == 0)
				return null;
			TableItem item = items[0];
			Object obj = item.getData();
			if (obj instanceof LoadProfileEntry)
				return ((LoadProfileEntry)obj).getTestcase();
			return null;
		}

		public LoadProfileEntry getSelectedEntry()
		{
			TableItem[] items = _viewer.getTable().getSelection();
			if (items.length == 0)
				return null;
			TableItem item = items[0];
			Object obj = item.getData();
			if (obj instanceof LoadProfileEntry)
				return (LoadProfileEntry)obj;
			return null;
		}

		public void columnSelected(int col) {}

		public String getTooltip(Object element, int column)
		{
			switch(column)
			{
			case COLUMN_CASE:
				return TextFactory.getText("ProfileEditTable.case_tooltip");
			case COLUMN_WEIGHT:
				return TextFactory.getText("ProfileEditTable.weight_tooltip");
			case COLUMN_PERCENT:
				return TextFactory.getText("ProfileEditTable.percent_tooltip");
			case COLUMN_SPEED:
				return TextFactory.getText("ProfileEditTable.speed_tooltip");
			case COLUMN_PACING:
				return TextFactory.getText("ProfileEditTable.pacing_tooltip");
			case COLUMN_RANDOM:
				return TextFactory.getText("ProfileEditTable.start_tooltip");
			case COLUMN_DELAY:
				return TextFactory.getText("ProfileEditTable.delay_tooltip");
			case COLUMN_REPEATS:
				return TextFactory.getText("ProfileEditTable.repeats_tooltip");
			case COLUMN_REDIRECT:
				return TextFactory.getText("ProfileEditTable.redirect_tooltip");
			default:
				return "";
			}
		}

		public Image getImage(Object element, int column)
		{
			// Only the test case column has an icon, and which icon it gets depends on whether the
			// test case supports dynamic content.
			if (column != ProfileEditTable.COLUMN_CASE) return null;
			if (!(element instanceof LoadProfileEntry)) return null;
			LoadProfileEntry lpe = (LoadProfileEntry)element;
			HTTPTestCase c = lpe.getTestcase();
			boolean is_pro = c.getDynamicContentSupport();
			if (is_pro) return WPImageCache.getInstance().getImage("ProIcon-25x16.png");
			return WPImageCache.getInstance().getImage("LiteIcon-25x16.png");
		}

		public String getText(Object element, int column)
		{
			if (!(element instanceof LoadProfileEntry)) return "";
			LoadProfileEntry lpe = (LoadProfileEntry)element;

			switch(column)
			{
			case COLUMN_CASE:
			{
				String s = lpe.getTestcase().getName();
				HTTPTestCase spooled_testcase = _repository.getTestCase(s);
				// The entry's test case is compared by identity with what the repository currently
				// holds under that name. A different object or no test case means it counts as
				// deleted, and the marker is appended.
				if (spooled_testcase != lpe.getTestcase())
				{
					s += " " + TextFactory.getText("ProfileEditTable.deleted"); //deleted
				}	
				return s;
			}
			case COLUMN_WEIGHT:
			{	
				String s = String.valueOf(lpe.getWeight());
				if (s == null) return "";
				return  s;
			}
			case COLUMN_PERCENT:
			{
				// The percentage is this entry's weight over the sum of all weights in the
				// profile, using integer division. For weights 1 and 3 the total is 4, and the
				// second entry shows 300/4 = 75. Three entries of weight 1 show 33 each, which
				// adds up to 99. A total of 0 shows 0.
				List tmp_ll = _profile.getEntries();
				int total_weight = 0;
				ListIterator li = tmp_ll.listIterator();
				while (li.hasNext())
				{
					LoadProfileEntry tmp = (LoadProfileEntry)li.next();
					total_weight += tmp.getWeight();
				}
				int int_percent = total_weight == 0 ? 0 : lpe.getWeight() * 100 / total_weight;
				String s = NumberFormatter.formatAsPercentage(String.valueOf(int_percent));
				if (s == null) return "";
				return  s;
			}
			case COLUMN_SPEED:
			{
				String s = lpe.getSpeed().getName();
				if (s == null) return "";
				return s;
			}
			case COLUMN_PACING:
			{
				String s = lpe.getThinkTimeGenerator().toString();
				if (s == null) return "";
				return s;
			}	
			case COLUMN_RANDOM:
			{
				String s = lpe.getStartMode().toString();
				if (s == null) return "";
				return s;
			}
			case COLUMN_DELAY:
			{
				// The delay is stored in milliseconds and shown in whole seconds, truncated, so
				// 2500 ms shows as "2".
				return String.valueOf((lpe.getIterationDelayMs()/1000));
			}
			case COLUMN_REPEATS:
			{
				// Under a fixed-duration test the repeat count does not apply. The cell shows n/a,
				// and isEditable refuses to edit it.
				if (_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
					return TextFactory.getText("n/a");
				else
					return Integer.toString(lpe.getMaximumRepeats());
			}
			case COLUMN_REDIRECT:
			{
				if (lpe.getRedirectHost() == null)
				{
					return "";
				}
				return lpe.getRedirectHost();
			}
			default:
				return "";
			}
		}

		public Object[] getElements()
		{
			return _input.toArray();
		}
		public void handleEvent(Event e) {}

		public void textModified(Object element, int row, int column, String value)
		{
			if (!(element instanceof LoadProfileEntry)) return;
			LoadProfileEntry lpe = (LoadProfileEntry)element;

			switch (column)
			{
			case COLUMN_CASE:
				return;			
			case COLUMN_WEIGHT:
				// Only digits and ISO control characters are kept, so "12a3" becomes "123" and
				// "abc" becomes empty.
				char[] temp_c_array = value.toCharArray();
				String temp_str = "";
				for (int i=0; i<temp_c_array.length; i++)
				{
					if (Character.isISOControl(temp_c_array[i]))
					{
						//Notice CR is OK 
						temp_str += temp_c_array[i];
					}
					else if (Character.isDigit(temp_c_array[i]))
					{
						temp_str += temp_c_array[i];
					}
				}
				// If no digits or control characters survive, the weight stays as it was and the
				// table is not refreshed.
				if (!temp_str.equals(""))
				{
					// The kept control characters are left out of the number itself. A weight of 0,
					// which the entry refuses, or a number too large for an int leaves the weight
					// unchanged, and the cell shows it again.
					try
					{
						lpe.setWeight(Integer.parseInt(temp_str.replaceAll("[\\p{Cntrl}\\u0080-\\u009F]", "")));
					}
					catch (IllegalArgumentException iae)
					{
						_viewer.refresh();
						return;
					}
					// The whole table is refreshed, not just this row, because a new weight
					// changes the percentage of every row.
					_viewer.refresh();
					// The second argument tells the user which field changed: 0 weight, 1 speed, 2
					// pacing, 3 start mode, 4 delay, 5 redirect, 7 repeats.
					_user.handleEvent("ProfileEditPanel", 0);
				}
				return;
			case COLUMN_PERCENT:
				return;			
			case COLUMN_SPEED:
				NetworkSpeedSettingManager man = NetworkSpeedSettingManager.getInstance();
				// The chosen pulldown text is a setting name, so the manager looks the setting up
				// by that name.
				NetworkSpeedSetting nw = man.getSettingForName(value);
				lpe.setSpeed(nw); 
				_viewer.refresh(lpe);
				_user.handleEvent("ProfileEditPanel", 1);
				return;
			case COLUMN_PACING:
				List my_list = ThinkTimeGenerator.getGenerators();

				// The pacing text is matched against each generator's toString, and the first
				// match is stored. With no match the entry stays unchanged and no event is sent.
				// Unlike the other pulldown columns, this branch does not refresh the viewer.
				for (int i=0; i<my_list.size(); i++)
				{
					if (value.equals(((ThinkTimeGenerator)my_list.get(i)).toString()))
					{
						lpe.setThinkTimeGenerator(((ThinkTimeGenerator)my_list.get(i)));
						_user.handleEvent("ProfileEditPanel", 2);
						return;
					}
				}

				return;
			case COLUMN_RANDOM:
				// Start modes are matched by their toString in the same way, and text that matches
				// no mode changes nothing.
				LoadProfileEntry.StartMode[] mode_array = LoadProfileEntry.StartMode.values();

				for (int i=0; i<mode_array.length; i++)
				{
					if (value.equals(mode_array[i].toString()))
					{
						lpe.setStartMode(mode_array[i]);
						_user.handleEvent("ProfileEditPanel", 3);
						return;
					}
				}
				return;
			case COLUMN_DELAY:
				// Expects whole seconds: "3" is stored as 3000 ms. An empty value keeps the old delay,
				// as for repeats.
				if (value.length() > 0)
				{
					lpe.setDelayMs(Integer.parseInt(value)*1000);
					_user.handleEvent("ProfileEditPanel", 4);
				}
				_viewer.refresh(lpe);
				return;
			case COLUMN_REPEATS:
				if (value.length() > 0)
				{
					// Repeats can only be edited when the test is not fixed-duration, as
					// isEditable checks the same duration configuration.
					int repeats = Integer.parseInt(value);
					lpe.setMaximumRepeats(repeats);
					_user.handleEvent("ProfileEditPanel", 7);
				}
				_viewer.refresh(lpe);
				return;
			case COLUMN_REDIRECT:
				// The host is stored exactly as typed, including an empty string. getText shows an
				// empty cell both for that and for null.
				lpe.setRedirectHost(value);
				_viewer.refresh(lpe);
				_user.handleEvent("ProfileEditPanel", 5);
				return;
			default:
			}
		}

		/**
		 * The test case and percent columns are never editable, because their values come from the
		 * test case and from all the weights. The remaining columns follow _user.isModifiable(),
		 * and repeats are also locked under a fixed-duration test.
		 */
		public boolean isEditable(Object element, int column)
		{
			switch(column)
			{
			case COLUMN_CASE:
			case COLUMN_PERCENT:
				return false;
			case COLUMN_DELAY:
			case COLUMN_WEIGHT:
			case COLUMN_SPEED:
			case COLUMN_PACING:
			case COLUMN_RANDOM:
			case COLUMN_REDIRECT:
				return _user.isModifiable();
			case COLUMN_REPEATS:
				if (_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
					return false;
				else
					return _user.isModifiable();
			default:
			}
			return false;
		}

		public Object getEmptyRowItem() 
		{
			return null;
		}

		public void keyPressed(KeyEvent e, int element_index, int column_index, String contents){}

		public void keyReleased(KeyEvent e, int element_index, int column_index, String contents){}

		public Listener getColumnListener(int column) {return null;}
		public void columnModified(String name, Object element, int value){}
		public void editCompleted(){}
		public void editStarted() {}

		/**
		 * The row is an index into the table's items, and the item's data is cast to
		 * LoadProfileEntry without a check.
		 */
		private LoadProfileEntry getItemForRow(int row)
		{
			TableItem item = _viewer.getTable().getItem(row);
			LoadProfileEntry lpe = (LoadProfileEntry)item.getData();
			return lpe;
		}

		public void initializeItem(Object item){	}
		/* (non-Javadoc)
		 * @see com.dalvinia.swt.table.TableManagerListener#getForeground(java.lang.Object, int)
		 */
		public RGB getForeground( Object element, int column )
		{
			switch ( column )
			{
			case COLUMN_REDIRECT:
				// Only the redirect column gets its own text colour, and null leaves every other
				// column with the table's default.
				return REDIRECT_COLUMN_FOREGROUND;
			}
			return null;
		}
		/* (non-Javadoc)
		 * @see com.dalvinia.swt.table.TableManagerListener#getBackground(java.lang.Object, int)
		 */
		public RGB getBackground( Object element, int column )
		{
			return null;
		}

		/* (non-Javadoc)
		 * @see com.dalvinia.swt.table.TableManagerListener#validToSave()
		 */
		public boolean validToSave()
		{
			return false;		
		}

		public ComboData getComboItems(int column, int row)
		{
			switch (column)
			{
			case COLUMN_SPEED:
			{
				// The speed pulldown lists the name of every setting in the manager, in iteration
				// order, and preselects the name of the row's current setting.
				Collection settings = NetworkSpeedSettingManager.getInstance().getSettings();
				String[] data = new String[settings.size()];
				int index = 0;
				for (Iterator it = settings.iterator(); it.hasNext();)
					data[index++] = ((NetworkSpeedSetting) it.next()).getName();
				LoadProfileEntry en = getItemForRow(row);
				NetworkSpeedSetting selected_setting = en.getSpeed();
				String selected_name = selected_setting.getName();
				return new ComboData(data, selected_name);
			}
			case COLUMN_PACING:
			{
				List all_gen = ThinkTimeGenerator.getGenerators();
				String[] data = new String[all_gen.size()];
				for (int i=0; i<all_gen.size(); i++)
				{
					data[i] = ((ThinkTimeGenerator)all_gen.get(i)).toString();
				}
				LoadProfileEntry en = getItemForRow(row);
				ThinkTimeGenerator selected_think_time_generator = en.getThinkTimeGenerator();
				String selected = selected_think_time_generator.toString();
				return new ComboData(data, selected);
			}
			case COLUMN_RANDOM:
			{
				String[] data = new String[LoadProfileEntry.StartMode.values().length];
				int i = 0;
				for(LoadProfileEntry.StartMode mode: LoadProfileEntry.StartMode.values()){
					data[i++] = mode.toString();
				}
				LoadProfileEntry en = getItemForRow(row);
				LoadProfileEntry.StartMode selected_start_mode = en.getStartMode();
				String selected = selected_start_mode.toString();
				return new ComboData(data, selected);
			}
		
			default:
				{
					// Only the speed, pacing and start mode columns have pulldowns, so any other
					// column is logged and gets null.
					Debug.log.out("ProfileEditTable.getComboItems() - invalid column");
					return null;
				}				
			}
		}
	}
	
	
	
	/**
	 * Column indexes, used both as slots in the constructor's column array and as the column
	 * argument in every provider callback.
	 */
	public static final int COLUMN_CASE = 0;
	public static final int COLUMN_WEIGHT = 1;
	public static final int COLUMN_PERCENT = 2;
	public static final int COLUMN_SPEED = 3;
	public static final int COLUMN_PACING = 4;
	public static final int COLUMN_RANDOM = 5;
	public static final int COLUMN_DELAY = 6;
	public static final int COLUMN_REPEATS = 7;
	public static final int COLUMN_REDIRECT = 8;

	/**
	 * Red text colour for the redirect column, returned by getForeground.
	 */
	static final RGB REDIRECT_COLUMN_FOREGROUND = new RGB( 200, 0, 0 );
}
