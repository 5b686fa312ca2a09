/*
 * Manages the columns of an SWT Table or Tree on behalf of a ColumnUser: it creates them from
 * ColumnData, sizes them, hides and shows them, stores their widths and marks one column as
 * selected. createColumns must run first, since it builds the column widgets and sets the parent,
 * body, listeners and tooltip controller that later calls use. A user dragging a column reaches
 * resizeOccurred, which saves the encoded widths into dialog settings under the provider's key. A
 * resize of the body's parent triggers redrawSizedComponent, which lays the columns out from
 * character counts and font metrics, but only when no saved sizes exist. The _resizing flag stays
 * set while the manager changes widths itself, so those changes are not saved.
 */
package com.dalvinia.swt;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorColumnListener;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;

public class ColumnManager {
	/**
	 * Both flags are read once when the class loads: _debug_progress logs lifecycle steps and
	 * _debug_size logs the width arithmetic.
	 */
	public static boolean     _debug_progress = DebugProperties.getDebugState("ColumnManager.progress");
	public static boolean     _debug_size     = DebugProperties.getDebugState("ColumnManager.size");
	/**
	 * Dialog settings section holding the encoded widths; when it is null, getColumnSizes returns
	 * _initial_column_sizes instead.
	 */
	private IDialogSettings   _settings;
	private ColumnUser        _prov;
	private  int              _initial_column_sizes[];
	/**
	 * Last width snapshot taken by updateCurrentColumnSizes, one entry per column index.
	 */
	private  int              _current_column_sizes[];
    /**
     * Column count, raised by addTableColumn and lowered by removeTableColumn; array lengths are
     * kept equal to it.
     */
    private int               NUMBER_COLS;
	private Composite          _parent;
	private Composite          _body;
	/**
	 * Holds TableColumn or TreeColumn widgets, matching the parent type, at the same indexes as
	 * _colData.
	 */
	private Object             _columns[];
	/**
	 * Set while the manager changes widths itself, so the column resize events this causes are not
	 * saved.
	 */
	private boolean            _resizing;
    /**
     * Pixel padding added once to each computed column width and subtracted twice from the
     * available width.
     */
    private int                inset = 5;
   	private ColumnData         _colData[];
   	/**
   	 * Only the width of this image is used, as room reserved in each column.
   	 */
   	private Image              fail = WPImageCache.getInstance().getImage("goalfail.gif");
   	  
   /**
    * uses stored column settings
    */
   public ColumnManager(ColumnUser user,int number_of_cols,String col_sizes_key) {
   	  _prov             = user;
   	  // Widths then come only from this settings section; _initial_column_sizes stays null.
   	  _settings         = WpiCore.getDefault().getSettings(col_sizes_key);
   	  NUMBER_COLS       = number_of_cols;
   	  _resizing         = false;
   	  // Placeholder array that createColumns replaces with the caller's ColumnData.
   	  _colData          = new ColumnData[NUMBER_COLS];
   }
   
   /**
    * uses column widths passed in
    */
   public ColumnManager(ColumnUser user,int number_of_cols,int column_sizes[]) {
	    // Passes false, so columns do not forward selection events to a TableManager provider.
	    this(user, number_of_cols, column_sizes, false);
   }
   
   public ColumnManager(ColumnUser user,int number_of_cols,int column_sizes[], boolean notifySelections) {
       _prov             = user;
       NUMBER_COLS       = number_of_cols;
       // Read by createColumns and addTableColumn to decide whether to register the provider as a
       // selection listener.
       _notifySelections = notifySelections;
       _initial_column_sizes  = column_sizes;
       _resizing         = false;
       _colData          = new ColumnData[NUMBER_COLS];	  
   }
   
   public void setSettingsGroup(String col_sizes_key) {
      // Once settings are set, getColumnSizes ignores the initial sizes given to the constructor.
      _settings = WpiCore.getDefault().getSettings(col_sizes_key);	   
   }
   
   /**
    * Removes listeners that were stored as column data by setSortListener or createColumns. Table
    * columns drop any listener found there, while tree columns drop only WPEditorColumnListener
    * ones. All references are then cleared.
    */
   public void dispose() {
       if (_columns != null) {
           for (int i = 0; i < _columns.length; i++) {
               if (_columns[i] instanceof TableColumn) {
                   TableColumn column = (TableColumn) _columns[i];
                   if (!column.isDisposed()) {
                       Listener lis = (Listener)column.getData();
                       if (lis != null) {
                           column.removeListener(SWT.Selection, lis);
                       }
                       if (lis instanceof WPEditorColumnListener) {
                           ((WPEditorColumnListener) lis).dispose();
                       }
                   }
               }
               else if (_columns[i] instanceof TreeColumn) {
                   TreeColumn column = (TreeColumn)_columns[i];
                   if (!column.isDisposed()) {
                       Object data = column.getData();
                       if (data instanceof WPEditorColumnListener) {
                           WPEditorColumnListener  list = (WPEditorColumnListener)data;
                           column.removeListener(SWT.Selection, list);
                           list.dispose();
                       }
                   }
               }
           }
       }
       // The tooltip controller is disposed only while the parent widget is still alive.
       if (_tooltipController != null && !_parent.isDisposed()) {
           _tooltipController.dispose();
       }
       _tooltipController = null;
       _columns           = null;
       _colData           = null;
       _initial_column_sizes  = null;
       _prov              = null;
       _settings          = null;
   }
   
   /**
    * A saved width is used only when the saved array has as many entries as _colData; for example,
    * 3 saved sizes for 4 columns fall back to the minimum width.
    */
   private TreeColumn createTreeColumn(Tree tree, ColumnData data, int index) {
       TreeColumn column = new TreeColumn(tree, SWT.LEFT);
       column.setText(data.getTitle());
       column.setResizable(true);
       // Settings are decoded again for each column created.
       int[] column_sizes = getColumnSizes();
       if (column_sizes.length > 0 && _colData.length == column_sizes.length) {
           column.setWidth(column_sizes[index]);
       }
       else {
           column.setWidth(data.getMinWidth());
       }
       if (data.isSortable()) {
       	   setSortListener(index, column);
       }
       // Every column shares one resize listener, so a drag on any column reaches resizeOccurred.
       column.addControlListener(_column_resize_listener);	
       if (_debug_progress) {
    	   Debug.log.out("ColumnManager.createTreeColumn() - created column "+ data.getTitle() + " at index " + index);
       }
       return column;
   }
   
   private TooltipController  _tooltipController;
   public Object[]    createColumns(Composite parent, ColumnData columnData[], Composite body) {
       _body  = body;
       _parent = parent;
       _parent.setToolTipText("");
       _colData  = columnData;
       // Sized from NUMBER_COLS, so columnData needs at least that many entries; a parent that is
       // neither Tree nor Table leaves every entry null.
       _columns = new Object[NUMBER_COLS];
       for (int i = 0; i < _columns.length; i++) {        
           if (parent instanceof Tree) {
        	   _columns[i] = createTreeColumn((Tree)parent, columnData[i], i);
           }
           else if (parent instanceof Table) {
        	   _columns[i] = createTableColumn((Table)parent, columnData[i], i);
           }
       }
       // Lets a resize of the body's parent start automatic layout through
       // CompositeResizeListener.
       _body.getParent().addControlListener(new CompositeResizeListener(_body.getParent(),this));
       int width_of_img = 0;
       try {
           width_of_img = fail.getBounds().width;
       }
       catch (Exception e) {
           // If reading the image bounds throws, 20 pixels are assumed.
           width_of_img = 20;
       }
       GC gc = new GC(parent);
       gc.setFont(parent.getFont());
       // Average character width is scaled by 1.2 and truncated; for example, 7 px becomes 8.
       int avg_char_width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
       gc.dispose();
       for (int col=0;col < NUMBER_COLS;col++) {
           // For example, with avg_char_width 8, 10 chars and a 16-pixel image: 8*10 + 16 + 5 = 101.
           _colData[col].setLength(avg_char_width * _colData[col].getNumChars() + width_of_img + inset);
           if (_parent instanceof Tree) {
               ((TreeColumn)_columns[col]).setAlignment(_colData[col].getAlignment());
           }
           else if (_parent instanceof Table) {
               ((TableColumn)_columns[col]).setAlignment(_colData[col].getAlignment());
           }
       }
       // Built after all columns exist, with the column count current at this point.
       this._tooltipController = new TooltipController(_parent, _prov, NUMBER_COLS);
       // The provider becomes the selection listener and also the column data, replacing any sort
       // listener stored there, which is what dispose later finds.
       if (_notifySelections && _parent instanceof Table && _prov instanceof TableManager) {
           for (int col = 0; col < NUMBER_COLS; col++) {
               ((TableColumn)_columns[col]).addListener (SWT.Selection, (TableManager)_prov);
               ((TableColumn)_columns[col]).setData(_prov);
           }
       }
       if (_notifySelections && _parent instanceof Tree && _prov instanceof TableManager) {
           for (int col = 0; col < NUMBER_COLS; col++) {
               ((TreeColumn)_columns[col]).addListener (SWT.Selection, (TableManager)_prov);
               ((TreeColumn)_columns[col]).setData(_prov);
           }
       }
       return _columns;
   }
   
   /**
    * A null title leaves the column text unset and the tooltip empty; a description takes priority
    * as tooltip.
    */
   public TableColumn createTableColumn(Table table, ColumnData data, int index) {
       TableColumn        column = new TableColumn(table, SWT.LEFT);
       String             title = "";
       if (data.getTitle() != null){
           title = data.getTitle();
           column.setText(title);
       }
       if (data.getDescription() != null) {
           column.setToolTipText(data.getDescription());
       } else {
           column.setToolTipText(title);
       }
       column.setResizable(true);
       int[] column_sizes = getColumnSizes();
       // Unlike the tree case, a negative saved width also falls back to the column minimum.
       if (column_sizes.length > 0 && _colData.length == column_sizes.length && column_sizes[index] >= 0) {
           column.setWidth(column_sizes[index]);
       } else {
           column.setWidth(data.getMinWidth());
       }
       if (data.isSortable()) {
           setSortListener(index, column);
       }
       column.addControlListener(_column_resize_listener);
       if (_debug_progress) {
           Debug.log.out("ColumnManager.createTableColumn() - created column "+ title + " at index " + index);
       }
       return column;
   }
   
   /**
    * The provider supplies a listener per column index, and a null listener adds nothing; storing
    * it as data is what lets dispose remove it.
    */
   private void setSortListener(int index, Widget column) {
       Listener lis = this._prov.getColumnListener(index);
       if (lis != null) {
           column.addListener(SWT.Selection, lis);
           column.setData(lis);
       }
   }
   
   /**
    * Hidden columns get width 0 and lose resizing; contentChanged then reapplies saved sizes or
    * lays out again. Every index in col must be a valid column.
    */
   public void  hideColumns (int[] col) {
       this._resizing = true;
       // Locks the same array as showColumns and redrawSizedComponent, so these column changes do
       // not interleave.
       synchronized(_colData) {
           for (int i = 0; i < col.length; i++) {
               if (_columns[col[i]] instanceof TreeColumn) {
                   TreeColumn column = ((TreeColumn)_columns[col[i]]);
                   column.setWidth(0);
                   column.setResizable(false);
                   _colData[col[i]].setHidden(true);
               }
               else if (_columns[col[i]] instanceof TableColumn) {
                   TableColumn column = ((TableColumn)_columns[col[i]]);
                   column.setWidth(0);
                   column.setResizable(false);
                   _colData[col[i]].setHidden(true);
               }
               if (_debug_progress) {
            	   Debug.log.out("ColumnManager.hideColumns() - column hidden "+col[i]);
               }
           }
           contentChanged();
       }
       _parent.redraw();
       this._resizing = false;
   }
   
   /**
    * Returns quietly after dispose, when _colData is null. Widths are not set here; contentChanged
    * gives shown columns their width back.
    */
   public void  showColumns (int[] col) {
	   if ( _colData == null ) {
		   return;
	   }
	   synchronized(_colData) {
           for (int i = 0; i < col.length; i++) {
               if (_columns[col[i]] instanceof TreeColumn) {
                   ((TreeColumn)_columns[col[i]]).setResizable(true);
                   _colData[col[i]].setHidden(false);
               }
               else if (_columns[col[i]] instanceof TableColumn) {
                   ((TableColumn)_columns[col[i]]).setResizable(true);
                   _colData[col[i]].setHidden(false);
               }
               if (_debug_progress) {
            	   Debug.log.out("ColumnManager.showColumns() - column shown "+col[i]);
               }
           }
           contentChanged();
	   }
       _parent.redraw();
   }
   
   /**
    * With settings, decodes the string stored under the provider's key, or returns an empty array
    * when nothing is saved; without settings, returns the array given to the constructor.
    */
   public int[] getColumnSizes() {
	   if ( _settings != null ) {
		   synchronized(_settings) {
			   String str = _settings.get(_prov.getSettingsKey());
			   if ( str == null ) {
				   if ( _debug_progress) {
					   Debug.log.out("ColumnManager.getColumnSizes() - "+_prov.getSettingsKey() + " no saved column sizes");
				   }
				   return new int[0];
			   } else {
				   return StringUtils.decodeIntegerArray(str);
			   }
		   }
	   } else {
		   return _initial_column_sizes;
	   }
   }
   
   /**
    * Applies sizes by index only up to the shorter of the two lengths; hidden columns are forced
    * to 0 and made non-resizable whatever was saved.
    */
   public void restoreColumnSizes() {
	   this._resizing = true;
	   int[] ia = getColumnSizes();
	   for (int i = 0; i < ia.length;i++) {
		   if ( i < _colData.length ) {
			   if ( !_colData[i].isHidden() ) {
				   if (_columns[i] instanceof TreeColumn) {
					   ((TreeColumn)_columns[i]).setWidth(ia[i]);
				   } else if (_columns[i] instanceof TableColumn) {
					   ((TableColumn)_columns[i]).setWidth(ia[i]);
				   }
			   } else { 
				   if (_columns[i] instanceof TreeColumn) {
					   ((TreeColumn)_columns[i]).setWidth(0);
					   ((TreeColumn)_columns[i]).setResizable(false);
				   } else if (_columns[i] instanceof TableColumn) {
					   ((TableColumn)_columns[i]).setWidth(0);
					   ((TableColumn)_columns[i]).setResizable(false);
				   }
			   }
		   }
	   }
	   _parent.redraw();
	   this._resizing = false;
   }
   
   /**
    * Only ever raises the character count; for example, with 10 stored, a length of 8 changes
    * nothing and 12 replaces it.
    */
   public void addColSize(int col, int length) {
	   if ( _colData[col].getNumChars() < length) {
		   if ( _debug_size) {
			   Debug.log.out("ColumnManager.addColSize() - column "+col + " set to "+length);
		   }
		   _colData[col].setNumChars(length);
	   }
   }
   
   public void updateMinWidth(int col, int length) {
	   // The character count is raised first, so the preferred width in redrawSizedComponent grows
	   // as well.
	   addColSize(col, length);
	   int width = 0;
       GC gc = new GC(_parent);
       gc.setFont(_parent.getFont());
       int avg_char_width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
       gc.dispose();
       // A fixed 20 px stands in for the image width here. For example, avg_char_width 8 and length 12 give
       // 8*12 + 20 + 5 = 121. The minimum width only ever grows.
       width =  avg_char_width * length + 20 + inset;
	   if ( _colData[col].getMinWidth() < width) {
		   if ( _debug_size) {
			   Debug.log.out("ColumnManager.updateMinWidth() - column "+col + " min set to "+width);
		   }
		   _colData[col].setMinWidth(width);
	   }
   }
   
   public int getNumChars(int col) {
	   return _colData[col].getNumChars();
   }
   public void setComposite(Composite comp) {
	   this._body = comp;
   }
   
   /**
    * Produces the string that getColumnSizes later decodes, from a fresh width snapshot.
    */
   public String buildColumnRestoreInfo() {
	   return StringUtils.encodeIntegerArray(this.updateCurrentColumnSizes());
   }
   
   /**
    * Hidden columns record their minimum width rather than the widget's 0, so a saved layout never
    * stores them as zero.
    */
   public int[] updateCurrentColumnSizes() {
       _current_column_sizes = new int[NUMBER_COLS];
       for (int i = 0; i < NUMBER_COLS; i++) {
           if (_colData[i].isHidden()) {
               _current_column_sizes[i] = _colData[i].getMinWidth();
           }
           else {
               if (_parent instanceof Tree ) {
                   _current_column_sizes[i] = ((TreeColumn)_columns[i]).getWidth();
               }
               else if (_parent instanceof Table ) {
                   _current_column_sizes[i] = ((TableColumn)_columns[i]).getWidth();
               }
           }
           if ( _debug_progress) {
        	   Debug.log.out("ColumnManager.updateCurrentColumnSizes() - column "+i+" width: "+_current_column_sizes[i]);
           }
       }
       return _current_column_sizes;
   }
   /**
    * Order of preference: last snapshot, then constructor sizes, then a new snapshot read from the
    * widgets.
    */
   public int[] getCurrentColumnSizes() {
	   if ( _current_column_sizes != null ) {
		   return _current_column_sizes;
	   } else if ( _initial_column_sizes != null) {
		   return _initial_column_sizes;
	   } else {
		   return updateCurrentColumnSizes();
	   }
   }
   
   /**
    * Events are ignored while the manager is resizing; otherwise widths are saved only if the
    * provider allows it, else just snapshotted.
    */
   public void resizeOccurred() {
	   if (this._resizing) return;
	   if ( _prov.validToSave()) {
		   _settings.put(_prov.getSettingsKey(), buildColumnRestoreInfo());
	   } else {
           updateCurrentColumnSizes();
	   }
   }
   
   /**
    * Lays columns out to fill the available width: visible columns get max(character width,
    * minimum). Any space left over is split among visible fill columns. If the preferred widths do
    * not fit, only show-max and fill columns keep them and the others drop to their minimum.
    */
   public void redrawSizedComponent() {
	   if ( _debug_progress ) {
		   Debug.log.out("ColumnManager.redrawSizedComponent() -");
	   }
	   if ( _colData == null ) return;
	   synchronized(_colData) {
		   int       twidth        = 0;
		   this._resizing = true;
		   _body.setRedraw(false);
		   Composite tmp = _body.getParent();
		   // the first ancestor with a non-zero width determines the available table width
		   while ( tmp != null  ) {
			   if ( twidth == 0 && tmp.getSize().x != 0) {
				   // For example, an ancestor 600 px wide gives 600 - 5 - 5 = 590.
				   twidth  =  tmp.getSize().x - this.inset  - this.inset;
			   }
			   if ( _debug_size) {
				   Debug.log.out("width: "+twidth+ " composite: " + tmp.toString());
			   }
			   tmp     = tmp.getParent();
		   }
		   if ( twidth == 0) {
			   // No ancestor had a width yet, so 500 px is assumed.
			   twidth = 500;
		   }
		   if ( _debug_size) {
			   Debug.log.out("ColumnManager.redrawSizedComponent() - table width: "+twidth);
		   }
		   int avg_char_width = 0;
		   GC gc = new GC(_parent);
		   gc.setFont(_parent.getFont());
		   avg_char_width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
		   gc.dispose();
		   int img_width = fail.getBounds().width;
		   int col_width[] = new int[NUMBER_COLS];
           for (int col=0;col < NUMBER_COLS;col++) {
        	   // Preferred width from the longest content in characters, plus image room and
        	   // inset.
        	   col_width[col] = avg_char_width * getNumChars(col) + img_width + inset;
           }
           int pref_width[] = new int[NUMBER_COLS];
           for (int col=0;col < NUMBER_COLS;col++) {
        	   // The larger of the content width and the column minimum.
        	   pref_width[col] = col_width[col] > _colData[col].getMinWidth() ? col_width[col] : _colData[col].getMinWidth();
           }
           int totw = 0;
           int num_hidden_cols = 0;
           for (int col=0;col < NUMBER_COLS;col++) {
               if ( !_colData[col].isHidden() ) {
            	   totw += pref_width[col];
                   setWidth(col, pref_width[col]);
               } else {
            	   num_hidden_cols++;
               }
           }
           int tab_grid_line = 0;
           if (_parent instanceof Tree ) {
               tab_grid_line = ((Tree)_parent).getGridLineWidth();
           }
           else if (_parent instanceof Table ) {
               tab_grid_line = ((Table)_parent).getGridLineWidth();
           }
           // Grid lines sit between visible columns only; for example, 5 columns with 1 hidden and
           // a 1 px line add 3 px.
           int total_table_grid_width = totw + tab_grid_line * (NUMBER_COLS - num_hidden_cols -1);
           int var_cols = 0;
           for (int col=0;col<NUMBER_COLS;col++) {
               if ( _colData[col].shouldFillRemainingSpace() && !_colData[col].isHidden()) {
        	       var_cols++;
               }
           }
           // For example, 590 px available and 500 px needed leaves 90, so 2 fill columns get 45
           // each.
           int core_space = twidth - total_table_grid_width;
           if  ( core_space >= 0) {
        	   if ( _debug_size) {
        		   Debug.log.out("ColumnManager.redrawSizedComponent() - max size all columns ");
        	   }
               // width is enough for preferred widths plus grid lines, so add the rest to just variable size columns
               if (var_cols > 0 ) {
            	   // Integer division drops the remainder; 91 px over 2 columns gives 45 each and
            	   // leaves 1 px unused.
            	   int ave_width = core_space / var_cols;
            	   if ( _debug_size) {
            		   Debug.log.out("   - adding extra space to var cols: "+ave_width);
            	   }
            	   this.divideVariableSpace(ave_width,pref_width);
               }
           } else {
        	   // available width can't fit preferred, so try preferred for the
        	   // ones that need them and min for rest.
        	   int fix_width = 0;
        	   // Show-max and fill columns keep their preferred width, and the rest shrink to
        	   // their minimum.
        	   for (int col=0;col<NUMBER_COLS;col++) {
        		   if ( !_colData[col].isHidden() ) {
        			   if ( _colData[col].isShowMax() ) {
        				   fix_width += pref_width[col];
        				   setWidth(col, pref_width[col]);
        			   } else if ( _colData[col].shouldFillRemainingSpace() ) {
                           fix_width += pref_width[col];
        				   setWidth(col, pref_width[col]);
        			   } else {
        				   fix_width += _colData[col].getMinWidth();
        				   setWidth(col, _colData[col].getMinWidth());
        			   }
        		   }
        	   }
        	   total_table_grid_width = fix_width + tab_grid_line * (NUMBER_COLS - num_hidden_cols -1);
        	   core_space = twidth - total_table_grid_width;
        	   if  ( core_space >= 0) {
        		   if ( _debug_size) {
        			   Debug.log.out("ColumnManager.redrawSizedComponent() - min var columns ");
        		   }
        		   // width is enough for column min plus grid lines, so try adding to just variable size columns
        		   if (var_cols > 0 ) {
        			   int ave_width = core_space / var_cols;
        			   if ( _debug_size) {
        				   Debug.log.out("   - adding extra space to var cols: "+ave_width);
        			   }
        			   // The base widths are the ones just set above, read back from the widgets;
        			   // if space is still short, the columns keep those widths.
        			   this.divideVariableSpace(ave_width,this.updateCurrentColumnSizes());
        		   }
        	   }
           }
		   // Redraw is turned back on and the flag cleared only after all widths are set.
		   _body.setRedraw(true);
		   this._resizing = false;
	   }
   }
   /**
    * Adds the same extra amount to every visible fill column on top of its base width.
    */
   private void divideVariableSpace(int ave_width,int col_width[]) {
	   for (int col=0;col < NUMBER_COLS;col++) {
		   if ( _colData[col].shouldFillRemainingSpace() &&!_colData[col].isHidden() ) {
			   setWidth(col, col_width[col] + ave_width);
		   }
	   }
   }
   /**
    * Setting a width also makes the column resizable again, which undoes hideColumns for that
    * column.
    */
   private void setWidth(int col,int width) {
       if (_parent instanceof Tree ) {
    	   ((TreeColumn)_columns[col]).setWidth(width);
    	   ((TreeColumn)_columns[col]).setResizable(true);
           if ( _debug_size) {
               Debug.log.out("ColumnManager.setWidth() - column: "+col+" width: "+width);
           }
       }
       else if (_parent instanceof Table ) {
           ((TableColumn)_columns[col]).setWidth(width);
		   ((TableColumn)_columns[col]).setResizable(true);
           if ( _debug_size) {
               Debug.log.out("ColumnManager.setWidth() - column: "+col+" width: "+width);
           }
       }
   }
   public boolean isResizing() {
	   return this._resizing;
   }

   public boolean isShowingColumn(int col) {
	   return !_colData[col].isHidden();
   }

   /**
    * Saved sizes take precedence; automatic layout runs only when none exist.
    */
   public void contentChanged() {
	   if ( this.getColumnSizes().length > 0 ) {
		   this.restoreColumnSizes();
	   } else {
		   this.redrawSizedComponent();
	   }
   }
   /**
    * Reacts only to resizes of the composite it was given, and skips disposed widgets.
    */
   private class CompositeResizeListener extends ControlAdapter {
	   private Composite    _body;
	   private ColumnManager _mgr;
	   
	   CompositeResizeListener(Composite body,ColumnManager mgr) {
		   _body     = body;
		   _mgr      = mgr;
	   }
	   
      public void controlResized(ControlEvent e) {
          if ( e.getSource() == _body) {
        	  if ( !_body.isDisposed() ) {
        		  // Saved column sizes take precedence.
        		  if ( this._mgr.getColumnSizes() == null || this._mgr.getColumnSizes().length == 0) {
        			  this._mgr.redrawSizedComponent();
        		  }
        	  }
          }
      }
    }
    
    /**
     * One instance is attached to every column created.
     */
    private final ResizeListener _column_resize_listener  = new ResizeListener();
    class ResizeListener extends ControlAdapter {
      public void controlResized(ControlEvent e) {
    	  // Only column items forward the event, and a disposed column is ignored.
    	  if ( e.getSource() instanceof Item) {
    		  Item itm = (Item)e.getSource();
    		  if ( !itm.isDisposed() ) {
                  ColumnManager.this.resizeOccurred();
    		  }
    	  }
      }
    }
    
    public int getNumberColumns() {
        return _colData.length;
    }
    
    /**
     * Works only for a Table parent and needs _initial_column_sizes to hold at least the old
     * column count. Every array grows by one, and the new column goes last.
     */
    public void addTableColumn(ColumnData data) {
        NUMBER_COLS++;
        ColumnData newColDataArray[] = new ColumnData[NUMBER_COLS];
        int[]      newInitialColSizeArray = new int[NUMBER_COLS];
        Object[]   newColumnsArray = new Object[NUMBER_COLS];
        for (int i = 0; i < NUMBER_COLS - 1; i++) {
            newColDataArray[i] = _colData[i];
            newInitialColSizeArray[i] = _initial_column_sizes[i];
            newColumnsArray[i] = _columns[i];
        }
        newColDataArray[NUMBER_COLS - 1] = data;
        // The initial size for the new column comes from its ColumnData.
        newInitialColSizeArray[NUMBER_COLS - 1] = data.getInitialSize();
        _colData = newColDataArray;
        _initial_column_sizes = newInitialColSizeArray;
        _columns = newColumnsArray;
        _columns[NUMBER_COLS - 1] = createTableColumn((Table) _parent, _colData[NUMBER_COLS - 1], NUMBER_COLS - 1);
        int width_of_img = fail.getBounds().width;
        GC gc = new GC(_parent);
        gc.setFont(_parent.getFont());
        int avg_char_width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
        gc.dispose();
        _colData[NUMBER_COLS - 1].setLength(avg_char_width * _colData[NUMBER_COLS - 1].getNumChars() + width_of_img + inset);
        // Refreshes the snapshot so it covers the new column.
        updateCurrentColumnSizes();
        ((TableColumn)_columns[NUMBER_COLS - 1]).setAlignment(_colData[NUMBER_COLS - 1].getAlignment());
        // The controller is rebuilt because it was created for the old column count.
        if (this._tooltipController != null ) {
        	this._tooltipController.dispose();
        }
        this._tooltipController = new TooltipController(_parent, _prov, NUMBER_COLS);
        // Only the new column is registered, since earlier ones were handled when created.
        if (_notifySelections && _parent instanceof Table && _prov instanceof TableManager) {
            ((TableColumn)_columns[NUMBER_COLS - 1]).addListener (SWT.Selection, (TableManager)_prov);
            ((TableColumn)_columns[NUMBER_COLS - 1]).setData(_prov);
        }
    }

    /**
     * col is a one-based position: col 3 removes index 2, and a selected index 4 becomes 3. A
     * width snapshot must already exist.
     */
    public void removeTableColumn(int col) {
        ColumnData newColDataArray[] = new ColumnData[NUMBER_COLS - 1];
        int[]      newInitialColSizeArray = new int[NUMBER_COLS - 1];
        int[]      newCurrentColSizeArray = new int[NUMBER_COLS - 1];
        Object[]   newColumnsArray = new Object[NUMBER_COLS - 1];
        // Removing the selected column restores its title without the marker and tells a
        // TableManager provider about the deselection.
        if (col - 1 == this._selectedColumn) {
            this._selectedColumn = -1;
            ((TableColumn)_columns[col-1]).setText(this._colData[col-1].getTitle());
            if (this._prov instanceof TableManager) {
                ((TableManager)this._prov).columnDeselected();
            }
        } else if (col - 1 < this._selectedColumn) {
            this._selectedColumn--;
        }
        // Loops over the old count, since NUMBER_COLS is lowered only at the end.
        for (int i = 0; i < NUMBER_COLS; i++) {
            if (i < col - 1) {
                newColDataArray[i] = _colData[i];
                newInitialColSizeArray[i] = _initial_column_sizes[i];
                newCurrentColSizeArray[i] = _current_column_sizes[i];
                newColumnsArray[i] = _columns[i];
            } else if (i > col - 1) {
                newColDataArray[i - 1] = _colData[i];
                newInitialColSizeArray[i - 1] = _initial_column_sizes[i];
                newCurrentColSizeArray[i - 1] = _current_column_sizes[i];
                newColumnsArray[i - 1] = _columns[i];
            }
        }
        _colData = newColDataArray;
        _initial_column_sizes = newInitialColSizeArray;
        _current_column_sizes = newCurrentColSizeArray;
        ((TableColumn) _columns[col-1]).dispose();
        if (this._tooltipController != null ) {
        	this._tooltipController.dispose();
        }
        _columns = newColumnsArray;
        this._tooltipController = new TooltipController(_parent, _prov, (NUMBER_COLS - 1));
        NUMBER_COLS--;
    }
	
    private boolean _notifySelections = false;
    /**
     * Index of the column whose title carries the "* " marker, or -1 for none.
     */
    private int _selectedColumn = -1;
    
    /**
     * Restores the previous title, then prefixes the new one. An out-of-range col removes the
     * marker but leaves _selectedColumn at the old index.
     */
    public void setColumnSelected(int col) {
        if (_debug_progress) {
            Debug.log.out("ColumnManager.setColumnSelected() - " + col);
        }
        if (_parent instanceof Table ) {
            if (this._selectedColumn >= 0 && _selectedColumn < this._columns.length) {
                ((TableColumn)_columns[_selectedColumn]).setText(this._colData[_selectedColumn].getTitle());
            }
            if (col >= 0 && col < this._columns.length) {
                ((TableColumn)_columns[col]).setText("* " + this._colData[col].getTitle());
                _selectedColumn = col;
            }
		}
        else if (_parent instanceof Tree ) {
            if (this._selectedColumn >= 0 && _selectedColumn < this._columns.length) {
                ((TreeColumn)_columns[_selectedColumn]).setText(this._colData[_selectedColumn].getTitle());
            }
            if (col >= 0 && col < this._columns.length) {
                ((TreeColumn)_columns[col]).setText("* " + this._colData[col].getTitle());
                _selectedColumn = col;
            }
        }
    }
    
    /**
     * Compares by identity and returns -1 when the widget is not one of these columns.
     */
    public int getColumn(Widget w) {
        for (int i = 0; i < _columns.length; i++) {
            if (_columns[i] == w) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Updates both model and widget and ignores out-of-range indexes; a selected column's marker
     * is not added again.
     */
    public void setColumnTitle(int col, String title) {
        if (col >= 0 && col < this._columns.length) {
            this._colData[col].setTitle(title);
            if (_parent instanceof Tree ) {
                ((TreeColumn)_columns[col]).setText(title);
            }
		    else if (_parent instanceof Table ) {
                ((TableColumn)_columns[col]).setText(title);
		    }
        }
    }
}
