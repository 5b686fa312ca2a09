/*
 * Eclipse editor for a load profile's configuration. init registers the editor as its site's
 * selection provider. fillUserPanel creates the LoadtestConfigEditPanel, and loadtestAvailable
 * binds the profile, builds a LoadProfileSelection and hands profile and repository to the panel.
 * validToTest, setFocus and updateModifyItems work through the panel, so they expect fillUserPanel
 * to have run first.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Editor used to manage properties of a {@link LoadProfile} (Load Config)
 */
public class LoadtestConfigEditor extends BaseLoadtestEditor {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor";

	private LoadProfileSelection _selection;
	private LoadtestConfigEditPanel _editPanel;

	/**
	 * Initialize the editor
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// The workbench then asks getSelection for this editor's selection, which stays null until
		// loadtestAvailable builds one.
		site.setSelectionProvider(this);
	}

	@Override
	protected void fillUserPanel(Composite parent) {
		parent.setLayout(new FillLayout());
		// The panel receives the loadtest and repository known at this moment; loadtestAvailable
		// later passes it the newly loaded ones.
		_editPanel = new LoadtestConfigEditPanel(parent, SWT.NONE, getLoadtest(), getRepository(), this);
	}

	/**
	 * Get the run button
	 * 
	 * @return the run {@link ToolItem} or null
	 */
	public ToolItem getRunButton() {
		if (_editPanel == null) {
			return null;
		}
		return _editPanel.getRunButton();
	}

	public void refreshValidation() {
		if (_editPanel != null) {
			_editPanel.revalidate();
		}
	}

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.profile_editor";
	}

	public void loadtestAvailable(LoadProfile loadtest, Repository repository) {
		setLoadtest(loadtest);
		// Rebuilt on every call so that getSelection and changed() report the newest profile, not
		// one from an earlier load.
		_selection = new LoadProfileSelection(getLoadtest(), getRepository(), ID);

		setSelection(_selection);
		// If the panel is not built yet or already disposed, only the selection is updated, and
		// showContentPanel still runs below.
		if (_editPanel != null && !_editPanel.isDisposed()) {
			_editPanel.setProfile(loadtest, repository);
		}
		showContentPanel();
	}

	/**
	 * Get the repository associated with this editor
	 * 
	 * @return a {@link Repository} or null
	 */
	public Repository getRepository() {
		// The cast requires the input to be a LoadtestConfigEditorInput, and the repository is
		// looked up by name on each call, so the result follows RepositoryManager's current
		// contents.
		LoadtestConfigEditorInput input = (LoadtestConfigEditorInput) getEditorInput();
		return RepositoryManager.getInstance().getRepository(input.getRepositoryName());
	}

	/**
	 * Determine if the load test is valid to execute
	 * 
	 * @return true if valid
	 */
	public boolean validToTest() {
		return _editPanel.okToRunTest(false);
	}

	public void changed() {
		// Fires the inherited listener with this editor as source and the current selection, which
		// is null if no profile has been loaded yet.
		_listener.selectionChanged(new SelectionChangedEvent(this, _selection));
	}

	@Override
	public ISelection getSelection() {
		return this._selection;
	}

	@Override
	public void setFocus() {
		super.setFocus();

		// Each time the editor gains focus, the panel rechecks whether the test can run and
		// rebuilds its test case list, so repository changes made elsewhere show up.
		this._editPanel.okToRunTest(true);
		this._editPanel.rebuildTestcases();
	}

	@Override
	public void updateModifyItems() {
		if (_isModifiable) {
			// Title icon switches between the normal and read-only images before the panel enables
			// or disables its controls.
			setTitleImage(WPImageCache.getInstance().getImage("loadtest-config.gif"));
		} else {
			setTitleImage(WPImageCache.getInstance().getImage("loadtest-config-readonly.gif"));
		}
		this._editPanel.updateModifyItems(_isModifiable);
	}

	@Override
	public void itemRemoved(Repository repository, Object item) {
		// Matched by identity against the loaded profile; the close is asynchronous, so it happens
		// only after this removal callback has returned.
		if (item == getLoadtest()) {
			asyncClose();
		}

	}
}
