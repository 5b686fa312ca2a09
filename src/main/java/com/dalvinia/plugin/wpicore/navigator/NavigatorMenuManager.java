/*
 * Builds and refreshes the right-click context menu of the navigator tree, and sends menu picks on
 * to NavigatorView. The menu is rebuilt from scratch each time it opens. menuShown disposes every
 * item, initMenu recreates the fixed items, and initSelectionMenu adds items that depend on what
 * is selected. menuShown then enables or disables items based on the first selected tree item's
 * data, the repository's write access, the application state and the clipboard. The fields keep
 * the latest widgets so that widgetSelected can find the clicked item by identity. Fields for
 * items that are only sometimes built may be null or point to disposed widgets from an earlier
 * opening.
 */
package com.dalvinia.plugin.wpicore.navigator;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigStatusManager;
import com.dalvinia.plugin.wpicore.navigator.actions.SaveRepoAction;
import com.dalvinia.plugin.wpicore.navigator.view.DatasetElement;
import com.dalvinia.plugin.wpicore.navigator.view.DatasetNode;
import com.dalvinia.plugin.wpicore.navigator.view.LoadProfileElement;
import com.dalvinia.plugin.wpicore.navigator.view.LoadTestNode;
import com.dalvinia.plugin.wpicore.navigator.view.LoadTestResultsElement;
import com.dalvinia.plugin.wpicore.navigator.view.NavContainerElement;
import com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseElement;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseNode;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.asm.OpenAsmWizardAction;
import com.dalvinia.plugin.wpicore.wizards.authentication2.OpenAuthenticationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.validators.OpenValidationWizardAction;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PartInitException;

/**
 * Acts as menu listener, to rebuild on show, and as the shared selection listener for most items;
 * dispatch in widgetSelected compares the event source against the item fields.
 */
public class NavigatorMenuManager implements MenuListener, SelectionListener 
{
	private Tree  _tree;
	private Menu  _menu;
	/**
	 * Owner of the tree, which supplies the current selection and handles every action.
	 */
	final NavigatorView _view;
	
	private MenuItem _openItem;          //Open Repository
	private MenuItem _closeItem;         //Close Repository
	private MenuItem _saveItem;          //Save Repository
	
	private MenuItem _newRepoItem;       //New Repository
	private MenuItem _cutItem;           //Cut
	private MenuItem _renameItem;        //Rename 
	private MenuItem _copyItem;          //Copy item
	private MenuItem _obliterateItem;    //Reset PRO Content
	private MenuItem _propertiesItem;    //Properties
	/**
	 * Cascade item whose submenu holds the three export entries below.
	 */
	private MenuItem _export_menu_item;
	private MenuItem _export_metrics;    //Metrics 
	private MenuItem _export_report;     //Report
	private MenuItem _export_dataset;    //Dataset
	/**
	 * Cascade item whose submenu holds the dataset and server agent log import entries.
	 */
	private MenuItem _import_menu_item;
	private MenuItem _editItem;
	private MenuItem _pasteItem;
	private MenuItem _import_dataset_item;
	private MenuItem _import_server_data_item;

	private MenuItem _toolsItem;
	private MenuItem _cleanupItem;       //Cleanup
	/**
	 * Cascade item whose submenu is filled with one entry per recent repository path, via
	 * addToRecentlyUsed.
	 */
	private MenuItem _recently_used;

	private MenuItem _view_testcase_report_item;
	private MenuItem _newTestcaseItem;           //New Testcase
	private MenuItem _emptyTestcaseItem;
	private MenuItem _reloadDatasetItem;         //Reload Dataset

	private MenuItem _newDatasetItem;            //New Dataset
	/**
	 * Cascade item labelled "Configure", shown only when a testcase is selected; its submenu is
	 * rebuilt by buildTestcaseMenu.
	 */
	private MenuItem _testcase_menu_item;        //Testcase configure submenu
	private MenuItem _newProfileItem;           //New profile
	private MenuItem _runLoadtestItem;          //Run Loadtest.
	private MenuItem _viewResultItem;            //View Result

	private MenuItem _viewBaselineReportItem; //View Baseline Report
	private MenuItem _viewLoadtestReportItem;  //View Loadtest Report
	private MenuItem _sortItem;  //Sort

	/**
	 * False when the selected repository is not write-enabled; recomputed at the start of every
	 * menuShown, before initMenu reads it.
	 */
	private boolean  _modifiable = true;
	/**
	 * Read once when the class loads; turns on the progress trace lines printed by several builder
	 * methods.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState(
												"NavigatorMenuManager.progress");

	/**
	 * Does not build any items; the first build happens when the menu is first shown, through
	 * menuShown.
	 */
	public NavigatorMenuManager(Tree tree, Menu menu, NavigatorView view){
		_tree = tree;
		_menu = menu;
		_view = view;
		// Registering here is what triggers the rebuild in menuShown on every opening of the menu.
		_menu.addMenuListener(this);
	}
	

	/**
	 * Creates the items in display order: Edit, repository items, Recently Used, items for the
	 * selection, Tools, clipboard items, Import/Export, Reset and Properties, with separators
	 * between groups. Assumes the menu is empty, as menuShown makes it.
	 */
	public void initMenu(){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.initMenu() -");
		}

		WPImageCache imgcache = WPImageCache.getInstance();

		//Edit
		_editItem = addMenuItem(TextFactory.getText("Edit"), true, null);    


		new MenuItem(_menu, SWT.SEPARATOR);

		//Open Repository
		_openItem = addMenuItem(
								TextFactory.getText("Open_Repository"),
								true, 
								imgcache.getImage("repo_open.gif")
								);    

		//Close Repository
		_closeItem = addMenuItem(
								TextFactory.getText("Close_Repository"),
								true, 
								imgcache.getImage("repo_close.gif")
								);    

		//New Repository
		_newRepoItem = addMenuItem( 
								TextFactory.getText("New_Repository..."),
								true, 
								imgcache.getImage("repo_create.gif")
								);    

		//Save Repository
		_saveItem = addMenuItem(
								TextFactory.getText("Save_Repository"),
								true,
								imgcache.getImage("save.gif")
								);


		// Recreates the Recently Used cascade, because menuShown disposed it along with every
		// other top-level item.
		initRecentlyUsedMenu(); 

		new MenuItem(_menu, SWT.SEPARATOR);

		// Items here depend on the selection; which fields end up non-null changes from one
		// opening to the next.
		initSelectionMenu(); //New, Empty, Dataset, sort ...

		initToolsMenu();


		new MenuItem(_menu, SWT.SEPARATOR);

		//Cut
		_cutItem = addMenuItem(
								TextFactory.getText("Cut"),
								true, 
								imgcache.getImage("cut.gif")
								);

		//Copy
		_copyItem = addMenuItem(
							TextFactory.getText("Copy"),
							true, 
							imgcache.getImage("copy.gif")
							);


		//Paste
		_pasteItem = addMenuItem(
							TextFactory.getText("Paste"),
							true,
							imgcache.getImage("paste.gif")
							);


		//Rename
		_renameItem = addMenuItem(
							TextFactory.getText("Rename..."),
							true,
							imgcache.getImage("case_rename.gif")
							);


		//Separator
		new MenuItem(_menu, SWT.SEPARATOR);

		
		//Import
		_import_menu_item = new MenuItem(_menu, SWT.CASCADE);
		_import_menu_item.setText(TextFactory.getText("Import"));
		_import_menu_item.setImage(imgcache.getImage("import.gif"));
		// The submenu is built from the cascade item, so it becomes a drop-down tied to that
		// item's menu.
		Menu import_menu = new Menu(_import_menu_item);

		//Dataset
		_import_dataset_item = this.setupMenuItem(
									import_menu, 
									SWT.NONE, 
									TextFactory.getText("Dataset..."), 
									false,
									imgcache.getImage("dataset.gif"),
									true
									);


		// Created disabled; menuShown enables it only when a LoadTestResultsElement is selected
		// and the repository is modifiable.
		_import_server_data_item = this.setupMenuItem(
										import_menu,
										SWT.NONE,
										TextFactory.getText("Advanced_Server_Agent_Log..."),
										false,
										imgcache.getImage("loadtest.gif"),
										true);


		_import_menu_item.setMenu(import_menu);


		//Export
		_export_menu_item = new MenuItem(_menu, SWT.CASCADE);
		_export_menu_item.setText(TextFactory.getText("Export"));
		_export_menu_item.setImage(imgcache.getImage("export.gif"));
		Menu export_menu = new Menu(_export_menu_item);
		_export_menu_item.setMenu(export_menu);
		

		//Dataset
		_export_dataset = this.setupMenuItem(
									export_menu,
									SWT.NONE,
									TextFactory.getText("Dataset..."), 
									false,
									null,
									true
									);

		//Metrics
		_export_metrics = this.setupMenuItem(
									export_menu,
									SWT.NONE, 
									TextFactory.getText("Metrics..."), 
									false,
									null,
									true
									);


		//Report
		_export_report = this.setupMenuItem(
									export_menu,
									SWT.NONE,
									TextFactory.getText("Report..."), 
									false,
									null,
									true
									);


		new MenuItem(_menu, SWT.SEPARATOR);
		//Reset PRO Content
		_obliterateItem = addMenuItem(
									TextFactory.getText("Reset_PRO_Content..."),
									true,
									null
									);

		new MenuItem(_menu, SWT.SEPARATOR);

		//properties
		_propertiesItem = addMenuItem(
									TextFactory.getText("Properties..."),
									true,
									imgcache.getImage("case_props.gif")
									);
		
		
		// Applies the read-only state at build time; menuShown applies it again at the end, after
		// its own enabling steps.
		if(!_modifiable){
			_cutItem.setEnabled(false);
			_pasteItem.setEnabled(false);
			_renameItem.setEnabled(false);
			_import_menu_item.setEnabled(false);
			_propertiesItem.setEnabled(false);
		}
	}
	
		
	/**
	 * Adds a top-level item that reports clicks to widgetSelected.
	 */
	private MenuItem addMenuItem(String text, boolean enabled, Image image){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.addMenuItem() -");
		}
		
		return setupMenuItem(_menu, SWT.NONE, text, enabled, image, true);
	}	
	
	
	/**
	 * Adds an item with no image and no listener; callers attach their own listener, or none for
	 * cascade items.
	 */
	private MenuItem setupMenuItem(Menu menu, int style, String label, boolean enabled){
		MenuItem item = new MenuItem(menu, style);
		item.setText(label);
		item.setEnabled(enabled);
		
		return item;
	}
	
	/**
	 * When set_listener is true, clicks go to this class's widgetSelected, which must then have a
	 * branch for the returned item.
	 */
	private MenuItem setupMenuItem(Menu menu, int style, String label, boolean enabled, Image image, boolean set_listener){
		MenuItem item = setupMenuItem(menu, style, label, enabled);
		item.setImage(image);
		if(set_listener){
			item.addSelectionListener(this);
		}
		return item;
	}
	

	/**
	 * Swaps a populated submenu for a new empty one on the same shell; an item with no submenu is
	 * left as it is.
	 */
	private void resetSubMenu(MenuItem menu_item){
		if (menu_item.getMenu() != null) {
			menu_item.getMenu().dispose();
			menu_item.setMenu(new Menu(_menu));
		}
	}


	/**
	 * Empties the recent-repository list so the caller can refill it with addToRecentlyUsed.
	 */
	public void resetRecentlyUsed(){
		resetSubMenu(_recently_used);
	}
	
	/**
	 * Fills the Configure submenu. The Configure for Replay entry is always added, but gets a
	 * listener, together with the separator and the three other entries, only when the selection
	 * is a TestcaseElement in a write-enabled repository. Only that case enables the cascade,
	 * which initTestcaseMenu created disabled. Runs synchronously on the display thread.
	 */
	private void buildTestcaseMenu(){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.buildTestcaseMenu() -");
		}
		
		_view.getSite().getShell().getDisplay().syncExec(new Runnable(){
			public void run(){
				resetSubMenu(_testcase_menu_item);

				//Configure for Replay
				MenuItem config_item = NavigatorMenuManager.this.setupMenuItem(
														_testcase_menu_item.getMenu(),
														SWT.NONE,
														TextFactory.getText("Configure_for_Replay..."),
														true
														);

				// Expects at least one selected tree item; this is reached only when the view
				// reports a selected testcase.
				NavigatorElement elem = (NavigatorElement)_tree.getSelection()[0].getData();
				if(elem instanceof TestcaseElement){

					// In a read-only repository the replay entry stays visible but disabled, and
					// no other configure entries are added.
					if( !((WptRepository)((TestcaseElement)elem).getRepository()).isWriteEnabled() ){
						config_item.setEnabled(false);
					}
					else{
						config_item.addSelectionListener(new SelectionAdapter(){
							public void widgetSelected(SelectionEvent se){
								// The selection is read again when the item is clicked rather than
								// captured here, so the wizard works on whatever is selected at
								// that moment.
								NavigatorElement elem = (NavigatorElement)_tree.getSelection()[0].getData();
								if(!(elem instanceof TestcaseElement)){
									return;
								}

								HTTPTestCase tc = ((TestcaseElement)elem).getTestcase();
								Repository repo = elem.getRepository();

								// The view id string tells the wizard which part the selection
								// came from.
								OpenConfigurationWizardAction.createWizard(
									 new TestcaseSelection(tc, repo, "com.dalvinia.plugin.wpicore.navigator.NavigatorView"),
									 _view.getSite()
									 ).open();
							}
						});

						new MenuItem(_testcase_menu_item.getMenu(), SWT.SEPARATOR);

						//User Identity
						NavigatorMenuManager.this.setupMenuItem(
										 _testcase_menu_item.getMenu(),
										 SWT.NONE,
										 TextFactory.getText("User_Identity..."),
										 true
										 ).addSelectionListener(new SelectionAdapter(){
											 public void widgetSelected(SelectionEvent se){
												NavigatorElement elem = (NavigatorElement)_tree.getSelection()[0].getData();
												if(!(elem instanceof TestcaseElement)){
													return;
												}
												
												HTTPTestCase tc = ((TestcaseElement)elem).getTestcase();
												Repository repo = elem.getRepository();
												
												OpenAuthenticationWizardAction.openWizard(
													 _view.getSite(),
													 repo,
													 tc
													 );
											 }
										 });

						//Application State
						NavigatorMenuManager.this.setupMenuItem(
										 _testcase_menu_item.getMenu(),
										 SWT.NONE,
										 TextFactory.getText("Application_State..."),
										 true
										 ).addSelectionListener(new SelectionAdapter(){
											 public void widgetSelected(SelectionEvent se){
												NavigatorElement elem = (NavigatorElement)_tree.getSelection()[0].getData();
												if(!(elem instanceof TestcaseElement)){
													return;
												}
												
												HTTPTestCase tc = ((TestcaseElement)elem).getTestcase();
												Repository repo = elem.getRepository();
												
												// A new action object is made for each click and
												// given the testcase and repository before run is
												// called; run receives null.
												OpenAsmWizardAction asm_action = new OpenAsmWizardAction(_view);
												asm_action.setTestcaseData(tc, repo);
												asm_action.run(null);
											 }
										 });

						//Validators
						NavigatorMenuManager.this.setupMenuItem(
										 _testcase_menu_item.getMenu(),
										 SWT.NONE,
										 TextFactory.getText("Validators..."),
										 true
										 ).addSelectionListener(new SelectionAdapter(){
											 public void widgetSelected(SelectionEvent se){
												NavigatorElement elem = (NavigatorElement)_tree.getSelection()[0].getData();
												if(!(elem instanceof TestcaseElement)){
													return;
												}
												
												HTTPTestCase tc = ((TestcaseElement)elem).getTestcase();
												// Unlike the other configure entries, the validators
												// wizard needs only the testcase and the tree's
												// shell, not the repository.
												OpenValidationWizardAction.run(_tree.getShell(), tc);
											 }
										 });
						
						_testcase_menu_item.setEnabled(true);
					}
				}
			 }
		});

	}


	/**
	 * Builds the Tools cascade; its Cleanup entry has its own listener and passes the view's
	 * current repository, testcase and site to the cleanup wizard.
	 */
	private void initToolsMenu(){
		_toolsItem = setupMenuItem(_menu, SWT.CASCADE, TextFactory.getText("Tools"), true);
		Menu tools_menu = new Menu(_toolsItem);
		_toolsItem.setMenu(tools_menu);

		_cleanupItem = setupMenuItem(tools_menu, SWT.NONE, TextFactory.getText("Cleanup..."), true);
		_cleanupItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent se){
				CleanupWizardLauncher.launchWizard(
											_view.getSelectedRepo(), 
											_view.getSelectedTC(), 
											_view.getSite());
			}
		});
	}


	/**
	 * Makes sure the Recently Used cascade exists with an empty submenu, then asks the view to
	 * refill it. The cascade is created disabled, and checkRecentlyUsedStatus decides from the
	 * entry count whether to enable it.
	 */
	private void initRecentlyUsedMenu(){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.initRecentlyUsedMenu() -");
		}

		//Recently Used Menu
		if(_recently_used==null || _recently_used.isDisposed()){
			_recently_used = setupMenuItem(_menu, SWT.CASCADE,TextFactory.getText("Recently_Used"), false);
			_recently_used.addSelectionListener(this);
		}
		
		if (_recently_used.getMenu() == null){
			Menu recently_used_menu = new Menu(_menu);
			_recently_used.setMenu(recently_used_menu);
		}
		
		
		// Clears any entries on the display thread before the view rebuilds the list.
		_view.getSite().getShell().getDisplay().syncExec(new Runnable(){
			public void run(){
				resetSubMenu(_recently_used);
			}
		});
		_view.buildRecentlyUsedMenu();
	}


	/**
	 * Chooses the selection-specific items. A selected testcase comes first, then a selected
	 * dataset; otherwise the data of the first selected tree item decides. DatasetNode,
	 * TestcaseNode, LoadTestNode, LoadTestResultsElement and LoadProfileElement each add their own
	 * set. Any other data, or an empty selection, adds nothing.
	 */
	private void initSelectionMenu(){
		//Selection
		if(_view.getSelectedTC() != null){
			initTestcaseItemsMenu();
			initTestcaseMenu();
			new MenuItem(_menu, SWT.SEPARATOR);
		}
		else if(_view.getSelectedDataSet()!=null){
			_newDatasetItem = addMenuItem(
									TextFactory.getText("New_Dataset..."), 
									true,
									WPImageCache.getInstance().getImage("dataset.gif")
									);


			_reloadDatasetItem = addMenuItem(
									TextFactory.getText("Reload"),
									true,
									WPImageCache.getInstance().getImage("refresh.gif")
									);	
			new MenuItem(_menu, SWT.SEPARATOR);
		}	else
		{
			TreeItem[] treeItems = _tree.getSelection();
			if (treeItems.length > 0)
			{
				TreeItem treeItem = treeItems[0];
				if (treeItem.getData() instanceof DatasetNode)
				{
					_newDatasetItem = addMenuItem(
							TextFactory.getText("New_Dataset..."), 
							true,
							WPImageCache.getInstance().getImage("dataset.gif")
							);

					new MenuItem(_menu, SWT.SEPARATOR);
				}
				else if (treeItem.getData() instanceof TestcaseNode)
				{
					// Picking a testcase folder node offers recording, an empty testcase, a new
					// load configuration and sorting of its children.
					_newTestcaseItem = addMenuItem(
							TextFactory.getText("Record_New_Testcase"), 
							true,
							WPImageCache.getInstance().getImage("record.gif")
							);


					_emptyTestcaseItem = addMenuItem(
							TextFactory.getText("Create_Empty_Testcase"), 
							true,
							WPImageCache.getInstance().getImage("testcase-empty.gif")
							);

					_newProfileItem = addMenuItem(
							TextFactory.getText("New_Load_Configuration"),
							true,
							WPImageCache.getInstance().getImage("loadtest-config.gif")
							);

					_sortItem = addMenuItem(
							TextFactory.getText("Sort"),
							true,
							null);

					new MenuItem(_menu, SWT.SEPARATOR);
				}
				else if (treeItem.getData() instanceof LoadTestNode){
					_newProfileItem = addMenuItem(
							TextFactory.getText("New_Load_Configuration"),
							true,
							WPImageCache.getInstance().getImage("loadtest-config.gif")
							);

					new MenuItem(_menu, SWT.SEPARATOR);
				}
				else if (treeItem.getData() instanceof LoadTestResultsElement){
					_newProfileItem = addMenuItem(
							TextFactory.getText("New_Load_Configuration"),
							true,
							WPImageCache.getInstance().getImage("loadtest-config.gif")
							);

					// _viewResultItem and _viewLoadtestReportItem are only ever created together
					// here, which dispose relies on.
					_viewResultItem = addMenuItem(
							TextFactory.getText("Open_Test_Result"),
							true,
							WPImageCache.getInstance().getImage("loadtest.gif")
							);

					_viewLoadtestReportItem = addMenuItem(
							TextFactory.getText("Open_Test_Report"),
							true,
							WPImageCache.getInstance().getImage("report.gif")
							);
					new MenuItem(_menu, SWT.SEPARATOR);
				}
				else if (treeItem.getData() instanceof LoadProfileElement){
					_newProfileItem = addMenuItem(
							TextFactory.getText("New_Load_Configuration"),
							true,
							WPImageCache.getInstance().getImage("loadtest-config.gif")
							);

					_viewBaselineReportItem = addMenuItem(
							TextFactory.getText("Open_Baseline_Report"),
							true,
							WPImageCache.getInstance().getImage("report.gif")
							);

					// Created enabled; menuShown then enables it only when
					// LoadtestConfigStatusManager reports the profile valid to test.
					_runLoadtestItem = addMenuItem(
						TextFactory.getText("Run_Load_Test"),
						true,
						WPImageCache.getInstance().getImage("run_loadtest.gif")
						);

					new MenuItem(_menu, SWT.SEPARATOR);
				}
			}
		}

	}


	/**
	 * Adds the creation and report items offered when a testcase is selected.
	 */
	private void initTestcaseItemsMenu(){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.initChartMenu() -");
		}
		
		_newTestcaseItem = addMenuItem(
					TextFactory.getText("Record_New_Testcase"), 
					true,
					WPImageCache.getInstance().getImage("record.gif")
					);


		_emptyTestcaseItem = addMenuItem(
					TextFactory.getText("Create_Empty_Testcase"), 
					true,
					WPImageCache.getInstance().getImage("testcase-empty.gif")
					);

		_newProfileItem = addMenuItem(
					TextFactory.getText("New_Load_Configuration"), 
					true,
					WPImageCache.getInstance().getImage("loadtest-config.gif")
					);


		_view_testcase_report_item = addMenuItem(
						TextFactory.getText("Open_Testcase_Report"), 
						true,
						WPImageCache.getInstance().getImage("report.gif")
						);


		_viewBaselineReportItem = addMenuItem(
				TextFactory.getText("Open_Baseline_Report"),
				true,
				WPImageCache.getInstance().getImage("report.gif")
				);


		// Only called when a testcase is selected, and assumes the view then also returns a
		// non-null repository.
		if(!_view.getSelectedRepo().isWriteEnabled()){
			_newTestcaseItem.setEnabled(false);
			_emptyTestcaseItem.setEnabled(false);
			_newProfileItem.setEnabled(false);
		}	
	}


	/**
	 * Reuses the Configure cascade if it is still alive and otherwise recreates it disabled,
	 * attaches a submenu if needed, and hands off to buildTestcaseMenu.
	 */
	private void initTestcaseMenu(){
		if(_debug_progress){
			Debug.log.out("NavigatorMenuManager.initTestcaseMenu() -");
		}

		if(_testcase_menu_item==null || _testcase_menu_item.isDisposed()){
			_testcase_menu_item = setupMenuItem(_menu, SWT.CASCADE, TextFactory.getText("Configure"), false,
				WPImageCache.getInstance().getImage("configure.gif"),
				true
				);
		}
			
		if(_testcase_menu_item.getMenu() == null){
			Menu testcase_menu = new Menu(_menu);
			_testcase_menu_item.setMenu(testcase_menu);
		}
		
		buildTestcaseMenu();
	}


	public void menuHidden( MenuEvent e ){		
	}

	
	/**
	 * Runs each time the menu opens. It activates the view and refreshes its selection state,
	 * recomputes _modifiable, disposes every item, and rebuilds through initMenu. It then sets
	 * which items are enabled. Later steps override earlier ones, so the read-only block at the
	 * end has the final say.
	 */
	public void menuShown( MenuEvent e ){
		if( _view.getSite().getPage().getActivePart() != this) {
			_view.getSite().getPage().activate( _view );
			_view.selectionOccurred();
		}
		
		_modifiable = true;
		WptRepository repo = _view.getSelectedRepo();
		// A null repository, such as when nothing is selected, leaves the menu modifiable.
		if(repo!=null && !repo.isWriteEnabled()){
			_modifiable = false;
		}

		// Disposing the top-level items also disposes their submenus and sub-items, leaving the
		// old fields pointing at disposed widgets until initMenu reassigns them.
		MenuItem items[] = _menu.getItems();
		for( int i=0; i<items.length; i++ ) {
			items[i].dispose();
		}

		initMenu();	
		
		_export_dataset.setEnabled(false);
		_export_report.setEnabled(false);
		_export_metrics.setEnabled(false);
		_export_menu_item.setEnabled(false);
		// With no selection only repository-level items such as Open, New and Recently Used stay
		// usable; the method ends here.
		if (_tree.getSelectionCount() == 0) {
			disableFileItems();   //edit cut copy rename
			_pasteItem.setEnabled(false);
			_closeItem.setEnabled(false);
			_saveItem.setEnabled(false);
			_propertiesItem.setEnabled(false);
			_import_menu_item.setEnabled(false);

			if( checkMenuItem(_newDatasetItem) ) {
				disableDatasetItems();
			}
			return;
		}
		_import_menu_item.setEnabled(_modifiable);

		// Closing a repository is only allowed while the application is idle.
		if (AppStateMonitor.getInstance().getState() != AppState.IDLE) {
			_closeItem.setEnabled(false);
		}
		_saveItem.setEnabled(SaveRepoAction.permitSaveNow());

		Object obj = _tree.getSelection()[0].getData();


		// Example: an element nested two levels under a DatasetNode passes
		// isSelectionANodeOrChildOf on its third step up, so dataset import is enabled when the
		// repository is modifiable.
		_import_dataset_item.setEnabled(_modifiable && isSelectionANodeOrChildOf(obj, DatasetNode.class));
		_import_server_data_item.setEnabled(_modifiable && (obj instanceof LoadTestResultsElement) );

		// A testcase cannot be closed or saved as a repository, and the load test items that may
		// linger from earlier openings are switched off.
		if (obj instanceof TestcaseElement) {
			_closeItem.setEnabled(false);
			_saveItem.setEnabled(false);

			if( checkMenuItem(_newDatasetItem) ) {
				disableDatasetItems();
			}

			if (checkMenuItem(_view_testcase_report_item)){
				_view_testcase_report_item.setEnabled(true);
			}
			
			if(checkMenuItem(_newProfileItem)){
				_newProfileItem.setEnabled(true);
			}
			
			if( checkMenuItem(_runLoadtestItem) ){
				_runLoadtestItem.setEnabled(false);
			}

			if( checkMenuItem(_viewResultItem) ){
				_viewResultItem.setEnabled(false);
			}
			
			if( checkMenuItem(_viewLoadtestReportItem) ){
				_viewLoadtestReportItem.setEnabled(false);
			}

			if( checkMenuItem(_viewBaselineReportItem) ){
				_viewBaselineReportItem.setEnabled(_modifiable);
			}

			Recorder rec = Recorder.getInstance();
			// The testcases are compared by identity, so cut, copy and rename are blocked only for
			// the very testcase now being recorded.
			if (rec.getRecording() && rec.getTestcase() == ((TestcaseElement)obj).getTestcase()) {
				_cutItem.setEnabled(false);
				_copyItem.setEnabled(false);
				_renameItem.setEnabled(false);
			}
		} 
		else if ((	obj instanceof DatasetElement)	||
						(	obj instanceof LoadProfileElement) ||
						(	obj instanceof LoadTestResultsElement))
		{
			//Do nothing
		}
		else {
			disableFileItems();
			// Dataset creation stays enabled when the selection is the DatasetNode itself.
			if( checkMenuItem(_newDatasetItem) && !(obj instanceof DatasetNode) ) {
				disableDatasetItems();
			}

			if( checkMenuItem(_newProfileItem) ){
				_newProfileItem.setEnabled(false);
			}
			
			if( checkMenuItem(_runLoadtestItem) ){
				_runLoadtestItem.setEnabled(false);
			}

			if( checkMenuItem(_view_testcase_report_item)){
				_view_testcase_report_item.setEnabled(false);
			}
		}

		// Properties is off for any non-testcase, except results and load profiles, which turn it
		// back on below.
		if (!(obj instanceof TestcaseElement)) {
			_propertiesItem.setEnabled(false);

			if(obj instanceof TestcaseNode){
				_newTestcaseItem.setEnabled(true);
				_emptyTestcaseItem.setEnabled(true);
			}
			else if (	obj instanceof LoadTestResultsElement )
			{
				_copyItem.setEnabled(false);
				_pasteItem.setEnabled(false);
				_editItem.setEnabled(false);

				_export_menu_item.setEnabled(true);
				_export_report.setEnabled(true);
				_export_metrics.setEnabled(true);

				_viewLoadtestReportItem.setEnabled(true);
				_viewResultItem.setEnabled(true);
				_propertiesItem.setEnabled(true);

			}
			else if (obj instanceof LoadProfileElement){
				_pasteItem.setEnabled(false);
				_runLoadtestItem.setEnabled(
							LoadtestConfigStatusManager.validToTest(((LoadProfileElement)obj).getLoadProfile())
							);
				_viewBaselineReportItem.setEnabled(
							true
							);

				_propertiesItem.setEnabled(true);
			}
			else if( obj instanceof LoadTestNode){ 
				_newProfileItem.setEnabled(true);
			}
			else if(obj instanceof DatasetElement){
				_export_dataset.setEnabled(true);
				_export_menu_item.setEnabled(true);
			}
		}

		// Paste needs something on the view's cut/copy clipboard.
		if( _view.getCutCopyObject() == null ) {
			_pasteItem.setEnabled(false);
		}


		// Read-only repositories lose every item that would change content; the checked items may
		// not exist for this selection.
		if(!_modifiable){
			_cutItem.setEnabled(false);
			_renameItem.setEnabled(false);
			_propertiesItem.setEnabled(false);
			_import_menu_item.setEnabled(false);
			_pasteItem.setEnabled(false);
			if(checkMenuItem(_newTestcaseItem)){
				_newTestcaseItem.setEnabled(false);
			}
			
			if(checkMenuItem(_emptyTestcaseItem)){
				_emptyTestcaseItem.setEnabled(false);
			}	
			
			if(checkMenuItem(_reloadDatasetItem)){
				_reloadDatasetItem.setEnabled(false);
			}	

			if(checkMenuItem(_newDatasetItem)){
				_newDatasetItem.setEnabled(false);
			}
			
			if(checkMenuItem(_newProfileItem)){
				_newProfileItem.setEnabled(false);
			}

			if(checkMenuItem(_runLoadtestItem)){
				_runLoadtestItem.setEnabled(false);
			}

		}

	}


	/**
	 * Walks from the element up through getParent until it finds an instance of the class or runs
	 * out of parents; anything that is not a NavigatorElement gives false.
	 */
	private static boolean isSelectionANodeOrChildOf(Object object, Class<? extends NavContainerElement<?>> class_) {
		if (object instanceof NavigatorElement) {
			NavigatorElement elm = (NavigatorElement)object;
			
			do {
				if (class_.isInstance(elm))
					return true;
				
				elm = elm.getParent();
			}
			while (elm != null);
		}
		
		return false;
	}


	/**
	 * True only for an item built during the current opening; null means never built, and disposed
	 * means left over from an earlier opening.
	 */
	private boolean checkMenuItem(MenuItem item){
		return ((item != null) && !item.isDisposed());
	}
	
	
	private void disableFileItems() {
		_editItem.setEnabled(false);
		_cutItem.setEnabled(false);
		_renameItem.setEnabled(false);
		_copyItem.setEnabled(false);
	}
	
	/**
	 * The reload item exists only for a selected dataset, so it is checked before use;
	 * _newDatasetItem is expected to be live already.
	 */
	private void disableDatasetItems(){
		_newDatasetItem.setEnabled(false);
		if( _reloadDatasetItem!=null && !_reloadDatasetItem.isDisposed()){
			_reloadDatasetItem.setEnabled(false);
		}
	}
	


	/**
	 * Dispatches by comparing the source with the item fields. The first group runs even when the
	 * tree is empty. The second group runs only when the tree has items, so repository and
	 * clipboard actions do nothing on an empty tree. Sources that are not plain MenuItem instances
	 * are ignored.
	 */
	public void widgetSelected( SelectionEvent e ) {
		if( e.getSource().getClass() != MenuItem.class ) {
			return;
		}

	
		// Kept as a separate if, so a matching Open click also goes through the remaining checks,
		// which match nothing further.
		if (e.getSource() == _openItem) {
			_view.handleOpen();
		}


		if(e.getSource() == _newRepoItem){
			_view.handleCreateRepo();
		}
		else if(e.getSource() == _export_metrics){
			_view.handleExportMetrics();
		}
		else if (e.getSource() == _export_report) {
			_view.handleExportReport();
		}
		else if (e.getSource() == _export_dataset) {
			_view.handleExportDataset();
		}
		else if(e.getSource()==_import_dataset_item){
			_view.handleImportDataset();
		}
		else if(e.getSource() == _import_server_data_item){
			_view.handleImportServerAgentLog();
		}
		else if(e.getSource() == _propertiesItem) {
			_view.handleProperties();
		}

		else if (e.getSource() == _obliterateItem) {
			_view.handleObliterate();
		}

		else if (e.getSource() == _editItem){
			_view.treeItemSelected();
		}
		else if (e.getSource() ==_sortItem){
			_view.handleSort();
		}

		if (_tree.getItemCount() == 0) {
			return;
		}
	
		else if (e.getSource() == _closeItem) {
			_view.handleClose();
		}
		else if (e.getSource() == _saveItem) {
			_view.handleSave();
		}
		else if (e.getSource() == _copyItem) {
			_view.handleCopy();
		}
		else if (e.getSource() == _renameItem) {
			_view.handleRename();
		}
		else if (e.getSource() == _cutItem) {
			_view.handleCut();
		}
		else if (e.getSource() == _pasteItem) {
			_view.handlePaste();
		}
		else if (e.getSource() == _newDatasetItem ) {
			_view.handleNewDataset();
		}
		else if (e.getSource() == _newProfileItem){
			_view.handleNewProfile();
		} 
		else if (e.getSource() == _view_testcase_report_item ){
			_view.handleViewTestcaseReport();
		}
		else if (e.getSource() == _newTestcaseItem) {
			_view.handleNewTestcase();
		}
		else if (e.getSource() == _emptyTestcaseItem) {
			_view.handleEmptyTestcase();
		} 
		else if (e.getSource() == _reloadDatasetItem) {
			_view.handleReloadDataset();
		} 
		else if (e.getSource() == _runLoadtestItem) {
			_view.handleRunLoadtest();
		}
		else if (e.getSource() == _viewResultItem) {
			// Opening the results editor can fail with PartInitException; the failure is only
			// logged and the menu goes on.
			try{ EditorManager.getInstance().openLoadtestResultsEditor(
										_view.getSelectedRepo(), 
										_view.getSelectedTestResults()
									);
			} catch (PartInitException e1) {
				Debug.log.out(
					"NavigatorMenuManager.handleViewLoadtestReport()",
					e1);
			}
		} 
		else if (e.getSource() == _viewLoadtestReportItem) {
			// The load test report opens through the same path as activating the tree item, not
			// through a dedicated handler.
			_view.treeItemSelected();
		} 
		else if (e.getSource() == _viewBaselineReportItem) {
			_view.handleViewBaselineReport();
		} 
	}

	public void widgetDefaultSelected( SelectionEvent e ) {
	}

	/**
	 * Adds one recent-repository entry; requires the Recently Used cascade and its submenu to
	 * exist. The path is stored as the item's data and read back when the item is clicked, so a
	 * single listener shape serves every entry.
	 */
	public void addToRecentlyUsed(String name, String path){
		MenuItem item = setupMenuItem(
								_recently_used.getMenu(), 
								SWT.NONE,
								name, 
								true);

		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected( SelectionEvent se ){
				MenuItem item = (MenuItem)se.getSource();
				String repo_path = (String)item.getData();
				_view.openRepo(repo_path);
			}
	
			public void widgetDefaultSelected( SelectionEvent se ){
			}
		});
		item.setData(path);
	}


	/**
	 * Enables the cascade only when its submenu has at least one entry; if there is no submenu,
	 * the state is left unchanged.
	 */
	public void checkRecentlyUsedStatus(){
		if(_recently_used.getMenu() !=null){
			if(_recently_used.getMenu().getItemCount()>0){
				_recently_used.setEnabled(true);
			}
			else{
				_recently_used.setEnabled(false);
			}
		}
	}

	/**
	 * Disposes the items that initMenu always builds without a check; items built only for some
	 * selections are disposed only when the field is non-null.
	 */
	public void dispose() {
		_editItem.dispose();
		_openItem.dispose();
		_propertiesItem.dispose();
		_closeItem.dispose();
		_saveItem.dispose();
		_newRepoItem.dispose();
		_cutItem.dispose();
		_renameItem.dispose();
		_copyItem.dispose();
		_pasteItem.dispose();
		_import_dataset_item.dispose();
		_import_server_data_item.dispose();
		_import_menu_item.dispose();
		_export_menu_item.dispose();
		_cleanupItem.dispose();
		_toolsItem.dispose();

		_cleanupItem.dispose();
		_toolsItem.dispose();


		if (_testcase_menu_item != null) {
			_testcase_menu_item.dispose();
		}

		if (_newTestcaseItem != null) {
			_newTestcaseItem.dispose();
		}
		if(_emptyTestcaseItem != null ){
			_emptyTestcaseItem.dispose();
			
		}
		if (_newDatasetItem != null) {
			_newDatasetItem.dispose();
		}
		if (_newProfileItem != null){
			_newProfileItem.dispose();
		}
		// _viewResultItem is disposed under this check because both items are created in the same
		// branch of initSelectionMenu.
		if (_viewLoadtestReportItem != null) 
		{
			_viewLoadtestReportItem.dispose();
			_viewResultItem.dispose();
		}
		if (_viewBaselineReportItem != null) {
			_viewBaselineReportItem.dispose();
		}
		if(_reloadDatasetItem != null){
			_reloadDatasetItem.dispose();
		}
		if(_runLoadtestItem != null){
			_runLoadtestItem.dispose();
		}
	}
	
	/**
	 * Returns null if the Recently Used cascade was never built.
	 */
	public Menu getRecentlyUsed(){
		if(_recently_used != null) 
			return _recently_used.getMenu();
		
		return null;
	}
}
