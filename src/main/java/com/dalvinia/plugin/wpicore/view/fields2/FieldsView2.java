/*
 * Shows the fields of whatever transaction, web page, testcase or playback/replay error is
 * selected, through a FieldViewer placed under a title row. The title row holds a title label, a
 * read-only marker, a toolbar for expand/collapse and tree structure, and a combo of
 * customizations. A shown selection only sets a placeholder title, and the real title and
 * read-only marker are applied when the viewer reports displayComplete. The view listens to the
 * viewer's customization changes to keep the combo and radio buttons in sync, and it stores the
 * current customization name on dispose so that createView can restore it.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.util.PropertiesStore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A view to display headers, parameters, header fields, cookies, etc...
 * The data being displayed depends upon the current selection in the
 * testcase tree view.
 */
public class FieldsView2 extends TestcaseSelectionView implements CustomizeManagerListener, FieldViewerListener, CustomizationChangeListener{

	/**
	 * @return the message that will be shown if there is no current selection.
	 */
	public String getNoDisplayMessage(){
		return _no_show_message;
	}
	
	public String getToolTipForTitle() {
		return TextFactory.getText("FieldsView.tooltip");
	}
	
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.fields_view";
	}

	public Control createView(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(1, false));
				
		// Four grid columns: title, read-only marker (which takes the spare width), toolbar and
		// customization combo.
		_title_area = new Composite(c, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		layout.marginTop = 0;
		layout.marginBottom = 0;
		
		_title_area.setLayout(layout);
		_title_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		_title = new Label(_title_area, SWT.NONE);
		_title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		_readonly = new Label(_title_area, SWT.NONE);
		_readonly.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_readonly.setForeground(ColorCache.RED);
		_readonly.setText(TextFactory.getText("read_only"));
		
		final ToolBar toolbar = new ToolBar(_title_area, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		ToolItem itemExpand = new ToolItem (toolbar, SWT.PUSH);
		itemExpand.setImage(WPImageCache.getInstance().getImage("tree_expand.gif"));
		itemExpand.setToolTipText(TextFactory.getText("Expand_all_Fields"));
		itemExpand.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {_viewer.expandAll();}
			
		});
		
		ToolItem itemCollapse = new ToolItem (toolbar, SWT.PUSH);
		itemCollapse.setImage(WPImageCache.getInstance().getImage("tree_collapse.gif"));
		itemCollapse.setToolTipText(TextFactory.getText("Collapse_all_Fields"));
		itemCollapse.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {_viewer.collapseAll();}
			
		});
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		
		// Radio tool items send selection events when they are cleared as well as when they are
		// set, so each handler acts only when its own button is now selected.
		_flat_button = new ToolItem(toolbar, SWT.RADIO );
		_flat_button.setImage(WPImageCache.getInstance().getImage("tree_flat.gif"));
		_flat_button.setToolTipText(TextFactory.getText("Flat"));
		_flat_button.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				if (_flat_button.getSelection()){
					FieldViewerCustomizeData custdata = 
						_viewer.getFieldCustomizeMgr().getCurrentCustData();
					custdata.getFieldData().setStructure(FieldViewerData.FieldStructure.FLAT);
					_viewer.setCustomization(custdata);
				}
			}
			
		});
		
		_abbreviated_button = new ToolItem(toolbar, SWT.RADIO );
		_abbreviated_button.setImage(WPImageCache.getInstance().getImage("tree_abbreviated.gif"));
		_abbreviated_button.setToolTipText(TextFactory.getText("Abbreviated_Hierarchy"));
		_abbreviated_button.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				if (_abbreviated_button.getSelection()){
					FieldViewerCustomizeData custdata = 
						_viewer.getFieldCustomizeMgr().getCurrentCustData();
					custdata.getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
					_viewer.setCustomization(custdata);
				}
			}
			
		});
		
		_full_button = new ToolItem(toolbar, SWT.RADIO );
		_full_button.setImage(WPImageCache.getInstance().getImage("tree_full.gif"));
		_full_button.setToolTipText(TextFactory.getText("Full_Hierarchy"));
		_full_button.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				if (_full_button.getSelection()){
					FieldViewerCustomizeData custdata = 
						_viewer.getFieldCustomizeMgr().getCurrentCustData();
					custdata.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
					_viewer.setCustomization(custdata);
				}
			}
			
		});
		
		// Combo entries are the customizations in _customizations order, then a separator, then
		// "Customize...". With n customizations, index n is the separator and index n + 1 opens
		// the dialog.
		_style_chooser = new Combo(_title_area, SWT.READ_ONLY);
		_style_chooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		_style_chooser.setToolTipText(TextFactory.getText("FieldsView.customization_chooser_tip"));
		_style_chooser.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				int index = _style_chooser.getSelectionIndex();
				// Choosing the separator (index equal to the list size) matches neither branch and
				// does nothing.
				if(index >= (_customizations.size() + 1)) {
					_viewer.launchCustomizeDialog();
					_viewer.getControl().setFocus();
				} else if (index >= 0 && index < _customizations.size()) {
					_viewer.setCustomization(_customizations.get(index));
					_viewer.refresh();
					_viewer.getControl().setFocus();
				}
			}
			
		});
				
		// Hides the author, timestamp, page title and URL columns and enables the show-in-editor
		// menu.
		FieldViewerContext context = new FieldViewerContext(true);
		context.showAllFieldTypes(true);
		context.setColumnVisible("author", false);
		context.setColumnVisible("timestamp", false);
		context.setColumnVisible("pagetitle", false);
		context.setColumnVisible("url", false);
		context.setShowInEditorMenuEnabled(true);
		_viewer = new FieldViewer(c, context, "FieldsView");
		_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		_viewer.addCustomizeManagerListener(this);
		_viewer.getFieldCustomizeMgr().addCustomizationChangeListener(this);
		_viewer.addFieldViewerListener(this);
		
		// The chooser must be filled before loadLastUsedCustomization, which searches
		// _customizations by name.
		populateCustomizationChooser();
		_viewer.getControl().setFocus();
		
		loadLastUsedCustomization();
				
		return c;
	}
	
	private void loadLastUsedCustomization(){
		// Reads the name written by dispose under the same settings group and key.
		PropertiesStore store = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));
		String name = store.getStringProperty(SETTING_CUSTOMIZATION, null);
		if (name == null){
			// With no stored name, the default customization at index 0 is selected. A stored name
			// that matches no customization leaves the combo unchanged.
			_style_chooser.select(0);
			return;
		}
		try{
			for (int i=0; i<_customizations.size(); i++){
				CustomizeData data = _customizations.get(i);
				if (data.getName().equals(name)){
					_viewer.setCustomization(data);
					_style_chooser.select(i);
					break;
				}
			}
		}catch(Exception e){
			Debug.log.out("FieldsView2.loadLastUsedCustomization()", e);
		}
	}
	
	/**
	 * Gets all the customizations available and fills the style chooser combo box.
	 */
	private void populateCustomizationChooser(){
		try{
			// The combo and the list are rebuilt together, so combo indexes keep matching list
			// indexes.
			_style_chooser.removeAll();
			_customizations = new ArrayList<CustomizeData>();
			// The table default comes first, so it is always index 0.
			_customizations.add(_viewer.getTableDefaultCustomization());
			_customizations.addAll(_viewer.getCustomizations());
			for (CustomizeData cust : _customizations)
				_style_chooser.add(cust.getName());
			_style_chooser.add("------------");
			_style_chooser.add(TextFactory.getText("Customize..."));
		}catch(Exception e){
			Debug.log.out("FieldsView2.createView()", e);
		}
	}

	/**
	 * @param selection the ISelection to check if show
	 * @return true if the input param should be shown into the view
	 */
	protected boolean showSelection(Object selection) {
		// Selections whose source is this view's own ID are accepted without being shown again.
		if (selection instanceof iTestcaseSelection){
			if (((iTestcaseSelection)selection).getSource().equals(ID))
				return true;
		}
		// Reselecting the last shown selection is accepted without reloading the viewer.
		if (_last_selection != null){
			if (_last_selection.equals(selection))
				return true;
		}
		
		String title = null;
		if (selection instanceof TransactionSelection){
			TransactionSelection tsn_selection = (TransactionSelection)selection;
			_viewer.show(tsn_selection);
			// Editing is allowed only when the repository is write-enabled and the selection
			// belongs to the root testcase itself.
			_selection_editable = tsn_selection.getRepository().isWriteEnabled() && tsn_selection.getTestcase() == tsn_selection.getRootTestcase();
			title = TextFactory.getText("FieldsView.txn", new Object[]{tsn_selection.getTestcase().getTitle(tsn_selection.getTransaction())});
		}else if (selection instanceof WebPageSelection){
			WebPageSelection webpage_selection = (WebPageSelection)selection;
			_viewer.show(webpage_selection);
			_selection_editable = webpage_selection.getRepository().isWriteEnabled() && webpage_selection.getTestcase() == webpage_selection.getRootTestcase();
			title = TextFactory.getText("FieldsView.webpage", new Object[]{webpage_selection.getTestcase().getTitle(webpage_selection.getWebPage())});
		}else if (selection instanceof TestcaseSelection){
			TestcaseSelection testcase_selection = (TestcaseSelection)selection;
			_viewer.show(testcase_selection);
			_selection_editable = testcase_selection.getRepository().isWriteEnabled() && testcase_selection.getTestcase() == testcase_selection.getRootTestcase();
			title = TextFactory.getText("FieldsView.testcase", new Object[]{testcase_selection.getTestcase().getName()});
		}else if (selection instanceof PlaybackErrorSelection){
			PlaybackErrorSelection err_selection = (PlaybackErrorSelection)selection;
			// An error without detailed page information is rejected, so the previous content
			// stays.
			if (!err_selection._error.hasDetailedPageInformation())
				return false;
			_viewer.show(err_selection);
			_selection_editable = false;
			title = TextFactory.getText("FieldsView.error_txn", new Object[]{err_selection.getTestcase().getTitle(err_selection.getTransaction())});
		}else if (selection instanceof ReplayErrorSelection){
			ReplayErrorSelection err_selection = (ReplayErrorSelection)selection;
			_viewer.show(err_selection);
			_selection_editable = false;
			title = TextFactory.getText("FieldsView.error_txn", new Object[]{err_selection.getTestcase().getTitle(err_selection.getTransaction())});
		}else
			return false;
		
		_last_selection = (ISelection)selection;
		_viewer.setReadOnly(!_selection_editable);
		// Until the viewer finishes, the title shows the no-selection text and the read-only
		// marker is hidden; displayComplete then applies _title_string.
		AsyncUpdater.getInstance().updateLabel(_title, TextFactory.getText("(no_selection)"));
		AsyncUpdater.getInstance().updateVisibility(_readonly, false);
		_title_string = title;
		return true;
	}
		
	/**
	 * Labels are changed through AsyncUpdater and the title area is laid out again, because the
	 * new text can change its width.
	 */
	private void updateLabels(String title){
		AsyncUpdater.getInstance().updateLabel(_title, title);
		AsyncUpdater.getInstance().updateVisibility(_readonly, !_selection_editable);
		AsyncUpdater.getInstance().layout(_title_area);
	}

	/**
	 * A saved or removed customization changes the set of entries, so the chooser is rebuilt.
	 */
	public void customizationSaved(CustomizeData data) {
		populateCustomizationChooser();
	}

	public void customizationRemoved(CustomizeData data) {
		populateCustomizationChooser();
	}

	public void setFocus() {
		_viewer.getControl().setFocus();
	}

	/**
	 * Stores the name of the current customization so it can be restored next time.
	 */
	public void dispose(){
		// Saves the current customization's name so that loadLastUsedCustomization can select it
		// in the next session.
		super.dispose();
		PropertiesStore store = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));
		store.setStringProperty(SETTING_CUSTOMIZATION, _viewer.getCustomizeMgr().getCurrentCustomization().getName());
	}
	
	public void clearSel(){
		super.clearSel();
		// Clearing _last_selection makes a later reselection of the same item load again.
		_last_selection = null;
		_viewer.clear();
		AsyncUpdater.getInstance().updateLabel(_title, "");
	}

	public void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase tc) {}

	public void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase tc) {}

	public void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase tc) {
		// Assumes the first selected element is a FieldElement. The transaction is taken from the
		// field's request and opened with this view's ID as the source.
		FieldElement element = (FieldElement)selection.getFirstElement();
		HttpTransaction txn = FieldFacades.getRequest(element.getField()).getTransaction();
		EditorManager.getInstance().showTxnInTestcaseEditor(txn, repository, tc, ID);
	}	
	
	public void displayComplete() {
		updateLabels(_title_string);
	}
	
	/**
	 * Sets exactly one structure radio button to match the customization.
	 */
	public void customizationChanged(FieldViewerCustomizeData data) {
		FieldViewerData.FieldStructure struct = data.getFieldData().getStructure();
		_flat_button.setSelection(struct == FieldViewerData.FieldStructure.FLAT);
		_abbreviated_button.setSelection(struct == FieldViewerData.FieldStructure.SHORT_HIERARCHY);
		_full_button.setSelection(struct == FieldViewerData.FieldStructure.HIERARCHICAL);
		// indexOf compares with equals; a customization not in the list selects the last entry,
		// "Customize...".
		int index = _customizations.indexOf(data);
		if(index >= 0)
			_style_chooser.select(index);
		else
			_style_chooser.select(_style_chooser.getItemCount() - 1);
	}
	
	private String _no_show_message = TextFactory.getText("FieldsView.noselection");
	private FieldViewer _viewer;
	private String _title_string;
	private Label _title;
	private Label _readonly;
	private Combo _style_chooser;
	/**
	 * Holds the customizations in the same order as the first combo entries.
	 */
	private List<CustomizeData> _customizations;
	
	/**
	 * Set by showSelection and read by updateLabels to show or hide the read-only marker.
	 */
	private boolean _selection_editable;
	/**
	 * The selection currently displayed; null after clearSel.
	 */
	private ISelection _last_selection;
	
	/**
	 * The settings group and key under which the customization name is stored and read back.
	 */
	public static final String SETTINGS_GROUP = "view.FieldsView";
	public static final String SETTING_CUSTOMIZATION = "customization_name";
	
	public static final String ID = "com.dalvinia.plugin.wpicore.view.fields.FieldsView";
	
	private Composite _title_area;
	private ToolItem _flat_button;
	private ToolItem _abbreviated_button;
	private ToolItem _full_button;
}
