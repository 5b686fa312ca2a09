/*
 * A modal dialog that either creates a new dataset from a name and a list of field names, or
 * rewrites the field list of an existing dataset. Field rows live in _fields as TableElement
 * objects, which the TableManager reads through this class's listener callbacks. Add, remove and
 * cell edits update that list and then revalidate. Validation sets four flags that setWarning
 * turns into the red warning text and the OK button's state, so okButton, stored by createButton,
 * must exist before any validation runs. On OK a new dataset is added to the repository and opened
 * in an editor, while an existing one has its values remapped to the new field list in place.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPModalDialog;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

/**
 * The dialog is its own selection listener for the buttons, key listener for the name field, and
 * TableManagerListener supplying the table's rows, text and edit callbacks.
 */
public class DatasetEditDialog extends WPModalDialog implements KeyListener, SelectionListener, TableManagerListener, Listener {

	private Repository _repository;
	private DataSet _dataset = null;
	private Button _addButton, _removeButton, okButton;
	private ValidatedText _name;
	/**
	 * Rows of the field table as TableElement objects, in display order; row indices passed in by
	 * TableManager callbacks index into this list, and it may hold blank rows.
	 */
	private ArrayList _fields;
	private TableManager _tableManager;
	private Label _warningLabel;
	/**
	 * True unless the edit constructor ran; it selects create or update behaviour in getTitle,
	 * createDialogArea and okPressed.
	 */
	private boolean _newDataset = true;
	private DatasetEditor _editor = null;
	/**
	 * Validation state read by setWarning: _duplicateName picks the duplicate-name message over
	 * enter_name, and _emptyFields picks enter_field over duplicate_field.
	 */
	private boolean _validName = false, _validFields = false, _duplicateName = false, _emptyFields = false;


	public DatasetEditDialog(Shell parent, Repository repository) {
		super(parent);
		_repository = repository;
		_fields = new ArrayList();
	}

	/**
	 * Edit mode: the name becomes read-only, and the editor, when not null, is refreshed after the
	 * fields are saved.
	 */
	public DatasetEditDialog(Shell parent, Repository repository, DataSet dataset, DatasetEditor editor) {

		this(parent, repository);

		_dataset = dataset;
		_editor = editor;
		_newDataset = false;
	}

	protected void configureShell(Shell shell){

		super.configureShell(shell);

		shell.setSize(400,450);
	}

	public String getTitle(){

		if(_newDataset)
			return TextFactory.getText("DatasetEditDialog.newTitle");
		else {
			return TextFactory.getText("DatasetEditDialog.title");
		}

	}

	protected Control createDialogArea(Composite parent){

		Composite mainPanel = (Composite)super.createDialogArea(parent);
		mainPanel.setLayout(new BorderLayout());

		Composite namePanel = new Composite(mainPanel,SWT.NONE);
		namePanel.setLayoutData(BorderLayout.NORTH);
		namePanel.setLayout(new GridLayout(2,false));
		Label nameLabel = new Label(namePanel, SWT.NONE);
		nameLabel.setText(TextFactory.getText("Name:"));
		nameLabel.setLayoutData( new GridData(SWT.BEGINNING,GridData.CENTER,false,false,1,1));

		_name = new ValidatedText(namePanel,SWT.BORDER);
		_name.setLayoutData( new GridData(SWT.FILL,GridData.CENTER,true,false,1,1));

		Label fieldsLabel = new Label(namePanel, SWT.NONE);
		fieldsLabel.setText(TextFactory.getText("Fields"));
		fieldsLabel.setLayoutData( new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));

		Composite tablePanel = new Composite(mainPanel, SWT.NONE);
		tablePanel.setLayoutData(BorderLayout.CENTER);
		tablePanel.setLayout(new GridLayout(2,false));

		_tableManager = new TableManager(this);
		_tableManager.excludeBaseStyle(SWT.VIRTUAL);
		ColumnData[] colData = new ColumnData[1];
		// Column width is 40 scaled average characters, truncated before multiplying; for example,
		// an average width of 6.5 px gives 7.8, then 7, so the column is 280 px wide.
		GC gc = new GC(fieldsLabel);
		gc.setFont(fieldsLabel.getFont());
		double charWidth = gc.getFontMetrics().getAverageCharWidth();
		charWidth = 1.2 * charWidth;
		gc.dispose();
		colData[0] = new ColumnData(null,false,40*(int)charWidth,false,false,true,SWT.LEFT,true, 40*(int)charWidth );
		_tableManager.createTable(tablePanel, colData, SWT.BORDER | SWT.V_SCROLL, false, true);
		Table table = ((TableViewer)_tableManager.getViewer()).getTable();
		table.setHeaderVisible(false);
		// The table takes one column and spans seven grid rows, leaving the second column for the
		// button panel beside it.
		GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 7 );
		table.setLayoutData(gridData);
		table.setLayout(new GridLayout());

		Composite buttonPanel = new Composite(tablePanel, SWT.NONE);
		buttonPanel.setLayoutData(new GridData(GridData.END,SWT.BEGINNING,false,false,1,1));
		RowLayout rl = new RowLayout(SWT.VERTICAL);
		rl.fill = true;
		buttonPanel.setLayout(rl);

		_addButton = new Button(buttonPanel,SWT.NONE);
		_addButton.setText(TextFactory.getText("Add"));
		_addButton.addSelectionListener(this);
		_addButton.forceFocus();

		_removeButton = new Button(buttonPanel,SWT.NONE);
		_removeButton.setText(TextFactory.getText("Remove"));

		_removeButton.addSelectionListener(this);

		_warningLabel = new Label(tablePanel, SWT.NONE);
		_warningLabel.setForeground(ColorCache.RED);
		_warningLabel.setLayoutData( new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));
		_warningLabel.setText(TextFactory.getText("DatasetEditDialog.enter_name"));

		// New mode starts with every flag failing; createButton reads _validName, so OK starts
		// disabled until a valid, unused name is typed.
		if(_newDataset){
			_name.forceFocus();
			_name.addKeyListener(this);
			_validFields = false;
			_validName = false;
			_emptyFields = true;
		}
		else{
			// Edit mode fills the table from the dataset and marks both flags valid, so OK starts
			// enabled.
			fillDataSet();
			_name.setEditable(false);
			_warningLabel.setText("");
			_name.setText(_dataset.getName());
			_validName = true;
			_validFields=true;
		}

		return mainPanel;

	}

	/**
	 * Adds one TableElement per dataset field in index order, then sets the whole list as the
	 * table input.
	 */
	private void fillDataSet(){

		for(int i=0; i<_dataset.getNumberFields(); i++){

			_fields.add(new TableElement(_dataset.getField(i)));
	    }
		_tableManager.setInput(_fields.toArray());

	}

	/**
	 * In new mode a blank name or one already in the repository makes this return without calling
	 * super.okPressed, so the dialog stays open.
	 */
	protected void okPressed(){

		if( _newDataset ){

			String name = _name.getText().trim();
			if( name == null || name.equals("") ){
				return;
			}
			// check duplicate
			List<DataSet> datasets = _repository.getDatasetList();
			// The duplicate check is an exact, case-sensitive comparison against every repository
			// dataset name.
			for( DataSet dataSet : datasets ){
				if( dataSet.getName().equals(name) )
					return;
			}
			DataSet datasetResult = createDataSet( name );
	        _repository.addDataset(datasetResult);
			try{
                // Opens the new dataset under the same editor ID as DatasetEditor.ID; a
                // PartInitException is only logged and the dialog still closes.
                IWorkbenchPage page = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
                page.openEditor( new DatasetEditorInput(_repository.getFilePath(), datasetResult.getName()),
                        "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
            }
            catch(PartInitException e){
                Debug.log.out("DatasetEditDialog.okPressed() - part init exception caught when creating new editor" , e ) ;
            }
		}
		else{
			//update dataset fields
			ArrayList fieldNames = new ArrayList();
			// Collects trimmed, non-blank field names from the table, keeping the first of any
			// duplicates and the table order.
			TableItem[] items = ((TableViewer)_tableManager.getViewer()).getTable().getItems();
			for(int i=0; i<items.length; i++){
				String field = items[i].getText().trim();
				if(field != null && !field.equals("") && !fieldNames.contains(field) )
					fieldNames.add(field);
			}

			String newName[] = new String[fieldNames.size()];
			boolean found = false;
			int index = -1;
			String[] origNames = _dataset.getFieldNames();
			// The row count comes from the first original field's value array; a dataset with no
			// fields gives zero rows.
			int len = origNames.length > 0 ? _dataset.getValues(origNames[0]).length : 0;
			String[][] newValues = new String[fieldNames.size()][len];
			for(int i=0; i<fieldNames.size(); i++){
				newName[i] = (String)fieldNames.get(i);
				found = false;
				index = 0;
				// Linear search for the original field that has this name; index ends at
				// origNames.length when none matches.
				while(!found && index < origNames.length){
					if(origNames[index].equals(newName[i]))
						found = true;
					else
						index ++;
				}

				// For example, original fields [a, b] with 3 rows and new list [b, c]: b keeps its
				// 3 values, c gets three empty strings, and a is dropped.
				if(found){// copy orig values to new table
					String[] temp = _dataset.getValues(origNames[index]);
					System.arraycopy(temp, 0, newValues[i], 0, temp.length);
				}
				else // fill new data with empty string
					for(int j=0; j<len; j++){
						newValues[i][j] = "";
					}
			}
			//create new dataset
			DataSet newDataset = new DataSet(_dataset.getName(), newName, newValues);
			// The rebuilt dataset is imported into the existing _dataset object instead of being
			// added to the repository as a new one.
			_dataset.importData(newDataset);
			if(_editor != null)
				_editor.refresh();
		}

		super.okPressed();
	}

	/**
	 * Builds the field list the same way okPressed does and gives each field one row of localized
	 * sample text; for example, rows " x ", "x" and "" give fields [x] with values [[sample]].
	 */
	private DataSet createDataSet( String name ){

		//fill data set parameters
		ArrayList fieldNames = new ArrayList();
		TableItem[] items = ((TableViewer)_tableManager.getViewer()).getTable().getItems();
		for(int i=0; i<items.length; i++){
			String field = items[i].getText().trim();
			if(field != null && !field.equals("") && !fieldNames.contains(field) )
				fieldNames.add(field);
		}

		String[][] values = new String[fieldNames.size()][1];
		String[] fields = new String[fieldNames.size()];
		for(int i=0; i<fieldNames.size(); i++){
			values[i][0] = TextFactory.getText("DatasetEditDialog.sample");
			fields[i] = (String)fieldNames.get(i);
		}
		return new DataSet( name, fields, values);
	}

	public DataSet getDataset(){
		return _dataset;
	}

	/**
	 * Add appends a space-padded element to both _fields and the table. Remove takes only the
	 * first selected row, removes it from _fields by identity and resets the whole input. With no
	 * selection, Remove returns before validation.
	 */
	public void widgetSelected(SelectionEvent event){

		if( event.widget == _addButton ){
			// The padding trims to empty, so a new row counts as blank until text is typed.
			TableElement item = new TableElement("                                               ");
			_fields.add(item);
			_tableManager.addItem(item);
		}
		else if( event.widget == _removeButton ){
			TableItem[] items = ((TableViewer)_tableManager.getViewer()).getTable().getSelection();
			if(items.length <= 0)
				return;
			Object obj = items[0].getData();
			_fields.remove(obj);
			_tableManager.setInput(_fields.toArray());
		}
		validateFields();

	}

	public void widgetDefaultSelected(SelectionEvent event){
		//do nothing
	}

	/**
	 * A TableItem yields its data's toString; any other source yields its own toString, which for
	 * a TableElement is its text.
	 */
	public String getTooltip(Object source, int column){

		if(source instanceof TableItem)
			return ((TableItem)source).getData().toString();
		else
			return source.toString();
	}

	public ComboData getComboItems(int column, int row){ return null; }

	public Image getImage(Object source, int column){ return null; }

	public String getText(Object source, int column){ 

		if(source instanceof TableItem)
			return ((TableItem)source).getData().toString();
		else
			return source.toString(); 
	}

	public Object[] getElements(){ return _fields.toArray(); }

	public void handleEvent(Event event){

		if( event.type == SWT.Selection)
		{
		}
	}


	/**
	 * The edit is applied only when the element at row in _fields is the same object as item;
	 * otherwise it is ignored and no validation runs.
	 */
	public void textModified(Object item, int row, int column, String newValue){
		//set table elements
		if(_fields.get(row) == item){
			((TableElement)_fields.get(row)).setText(newValue);
			validateFields();
		}
	}

	/**
	 * The new row is appended to _fields so that list positions keep matching table rows.
	 */
	public Object getEmptyRowItem(){
		TableElement element = new TableElement("                                        ");
		_fields.add(element);
		return element;
	}

	public boolean isEditable(Object item, int column){ return true; }

	public void columnSelected(int column){ return; }

	public void columnModified(String newValue, Object item, int column){
		return;
	}

	public void editStarted(){ return; }

	public void editCompleted(){ return; }

	public void initializeItem(Object item){ return; }

	public RGB getBackground( Object source, int column){ return null; }

	public RGB getForeground(Object source, int column){ return null; }

	public Listener getColumnListener(int column){ return null; }

	public boolean validToSave(){ return false; }

	public void keyPressed(KeyEvent event){ return; }

	public void keyPressed(KeyEvent event, int row, int column, String value){ return; }

	/**
	 * Only key releases from the name's text widget trigger name validation.
	 */
	public void keyReleased(KeyEvent event){
		if(event.getSource() == _name.getTextWidget())
			validateName();
	}

	/**
	 * Validates while a cell is being edited, using value for the edited row because its element
	 * is not updated yet. The first pass looks for duplicates among the other rows, the second
	 * checks that at least one row is non-blank counting value, and the last compares value with
	 * every other row. For example, with rows ["a", "b"], typing "a" into row 1 shows
	 * duplicate_field and disables OK.
	 */
	public void keyReleased(KeyEvent event, int row, int column, String value){

		boolean duplicate = false;
		for(int i=0; !duplicate && i<_fields.size(); i++){
			String temp = "";
			if(i != row){
				temp = _fields.get(i).toString().trim();
				for(int k=i+1; k<_fields.size(); k++){
					if(k != row && _fields.get(k).toString().equals(temp) && !temp.equals("")){
						_validFields = false;
						setWarning();
						duplicate = true;
					}
				}
			}
		}

		if(!duplicate){
			boolean nonBlank = !value.trim().equals("");
			for(int i=0; !nonBlank && i<_fields.size(); i++)
				nonBlank = i != row && !_fields.get(i).toString().trim().equals("");
			_validFields = nonBlank;
			_emptyFields = !nonBlank;
			setWarning();
		}

		value = value.trim();
		for(int i=0; i<_fields.size(); i++){
			if(i != row && _fields.get(i).toString().equals(value) && !value.equals("")){
				_validFields = false;
				_warningLabel.setText(TextFactory.getText("DatasetEditDialog.duplicate_field"));
				okButton.setEnabled(false);
				return;
			}
		}
		setWarning();
	}

	/**
	 * A null or blank trimmed name is invalid. A name matching an existing dataset shows
	 * duplicate_name and disables OK, returning before setWarning so that message stays.
	 */
	private void validateName(){

		String name = _name.getText();
		_duplicateName = false;
		if(name == null )
		{
			_validName = false;
			setWarning();
			return;
		}

		name = name.trim();
		if(!name.equals("")){
			boolean valid = true;
			List datasets = _repository.getDatasetList();
			Iterator it = datasets.iterator();
			while(valid && it.hasNext()){
				DataSet dataset = (DataSet)it.next();
				if(dataset.getName().equals(name)){
					_validName =false;
					valid = false;
					okButton.setEnabled(false);
					_warningLabel.setText(TextFactory.getText("DatasetEditDialog.duplicate_name"));
					_duplicateName = true;
					return;
				}

			}
			_validName = true;
		}
		else
			_validName = false;
		setWarning();
	}

	/**
	 * Keeps the OK button so the validators can enable or disable it; its first state follows
	 * _validName.
	 */
	protected Button createButton(Composite parent, int id, String buttonText, boolean defaultButton) {

		Button b = super.createButton(parent, id, buttonText, defaultButton);

		if(id == OK){
			b.setEnabled(_validName);
			okButton = b;
		}
		return b;
	}

	/**
	 * Starts by enabling OK and clearing the label, then applies the first failing check. Name
	 * problems take precedence over field problems, so only one message shows at a time.
	 */
	private void setWarning(){

		if(!_validName && !_validFields){

			okButton.setEnabled(false);
		}

		okButton.setEnabled(true);
		_warningLabel.setText("");
		if(!_validName){
			if(_duplicateName)
				_warningLabel.setText(TextFactory.getText("DatasetEditDialog.duplicate_name"));
			else
				_warningLabel.setText(TextFactory.getText("DatasetEditDialog.enter_name"));
			okButton.setEnabled(false);
		}
		else if(!_validFields){
			if(_emptyFields)
				_warningLabel.setText(TextFactory.getText("DatasetEditDialog.enter_field"));
			else
				_warningLabel.setText(TextFactory.getText("DatasetEditDialog.duplicate_field"));
			okButton.setEnabled(false);
		}
	}

	/**
	 * An empty list is invalid with _emptyFields set, which shows enter_field. Two rows with the
	 * same non-blank text, such as ["x", "x"], are flagged as duplicates. Otherwise at least one
	 * non-blank row makes the fields valid, and all-blank rows leave them invalid.
	 */
	private void validateFields(){

		_emptyFields = true;
		if(_fields.size() == 0){
			_validFields = false;
			setWarning();
			return;
		}
		for(int i=0; i<_fields.size(); i++){
			String temp = _fields.get(i).toString().trim();
			for(int k=i+1; k<_fields.size(); k++){ // verify that no two fields have the same name
				if(_fields.get(k).toString().equals(temp) && !temp.equals("")){ // if two fields have same name, warn user
					_validFields = false;
					_emptyFields = false;
					setWarning();
					return;
				}
			}
		}
		// verify that at least one field is not empty
		for(int i=0; i<_fields.size(); i++){
			if(!_fields.get(i).toString().trim().equals("")){
				_validFields = true;
				_emptyFields = false;
				setWarning();
				return;
			}
		}
		_validFields = false;
		setWarning();
	}


	/**
	 * Mutable holder for one row's text. toString returns the text that the table and the
	 * validators read, and equality is by identity, which remove and textModified rely on.
	 */
	private class TableElement{

		public String _text;

		public TableElement(String text){
			_text = text;
		}

		public String toString(){
			return _text;
		}

		public void setText(String text){
			_text = text;
		}


	}

}
