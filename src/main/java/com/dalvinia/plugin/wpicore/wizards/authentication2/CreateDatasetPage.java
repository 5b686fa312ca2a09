/*
 * Builds a new dataset of user identities with username, password and optional domain columns,
 * lets the user edit or import it in a dataset editor, and adds it to the repository at finish.
 * The constructor creates an empty dataset. fillDataset replaces its content with sniffed
 * identities, and editor operations reported through the history listener revalidate the page.
 * createIdentity returns a SimpleIdentity whose parts are parameter sources bound to the dataset's
 * columns. The page is complete only while the dataset has at least one field and one row.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorPane;
import com.dalvinia.plugin.wpicore.editors.dataset.OperationSupport;
import com.dalvinia.plugin.wpicore.editors.dataset.ReloadDatasetOperation;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class CreateDatasetPage extends WizardPage implements IdentityPage, FinishablePage {
	public CreateDatasetPage(final String name, final Repository repo, final HTTPTestCase testcase, final ProRequirementSynchronizer requires_pro) {
		super(name);
		Assert.isNotNull(repo);
		_repo = repo;
		_testcase = testcase;
		_requires_pro = requires_pro;
		createDataset();
		setDescription(TextFactory.getText("AuthenticationWizard.createds.description")); //$NON-NLS-1$
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("ProBanner-54x44.png")); //$NON-NLS-1$
	}

	/**
	 * The name comes from NameManager, based on the User_Identities text and the repository's
	 * current dataset list. new byte[2][0][] gives the two default fields and no rows. The dataset
	 * has lifespan 0, is reusable and is not sharable.
	 */
	private void createDataset() {
		String dsname = NameManager.getInstance().getNewItemNameForInsertionInto(TextFactory.getText("User_Identities"),  //$NON-NLS-1$
				                                                                                                  _repo.getDatasetList());
		String[] initial_fields = getDefaultFieldNames();
		_dataset = new DataSet(dsname, initial_fields, new byte[initial_fields.length][0][]);
		_dataset.setLifespan(0);
		_dataset.setReusable(true);
		_dataset.setSharable(false);
	}

	/**
	 * For an empty list the page switches to domain mode with three empty columns, so the user
	 * starts with username, password and domain. Otherwise a domain column is added only if some
	 * identity has a domain. Example: (a,p,null) and (b,q,"D") give usernames [a,b], passwords
	 * [p,q], domains ["","D"], and _using_domains is true.
	 */
	public void fillDataset(final List<FixedIdentity> identities) {
		String[][] cols;
		if (identities.isEmpty()) {
			_using_domains = true;
			cols = new String[3][];
			Arrays.fill(cols, StringUtils.EMPTY_STRING_ARRAY);
		} else {
			ArrayList<String> usernames  = new ArrayList<String>(identities.size());
			ArrayList<String> passwords  = new ArrayList<String>(identities.size());
			ArrayList<String> domains    = new ArrayList<String>(identities.size());
			_using_domains = false;
			for (FixedIdentity id: identities) {
				add(id.getUsername(), usernames);
				add(id.getPassword(), passwords);
				// Uses |= so a single non-null domain is enough to keep the domain column.
				_using_domains |= add(id.getDomain(),   domains);
			}
			cols = new String[][]{
					                 usernames.toArray(StringUtils.EMPTY_STRING_ARRAY),
					                 passwords.toArray(StringUtils.EMPTY_STRING_ARRAY),
			                     };
			if (_using_domains)
				cols = ArrayUtils.addTo(cols, domains.toArray(StringUtils.EMPTY_STRING_ARRAY));
		}
		String[] fields = getDefaultFieldNames();
		if (_using_domains)
			fields = ArrayUtils.addToStringArray(fields, TextFactory.getText("Domain")); //$NON-NLS-1$
		_dataset.setContent(fields, cols);
		// The editor exists only after createControl. Resetting it and reapplying the constraints
		// also clears _dataset_imported.
		if (_dataset_editor != null) {
			_dataset_editor.reset();
			initializeEditorContraints();
		}
		validateDataset();
	}

	private static String[] getDefaultFieldNames() {
		return new String[]{TextFactory.getText("Username"), //$NON-NLS-1$
				            TextFactory.getText("Password"), //$NON-NLS-1$
		                    };
	}

	/**
	 * Returns false only for null, which is stored as "" so that all columns keep the same row
	 * count.
	 */
	private static boolean add(String value, final ArrayList<String> list) {
		boolean result = true;
		if (value == null) {
			value = ""; //$NON-NLS-1$
			result = false;
		}
		list.add(value);
		return result;
	}
	
	@Override
	public void createControl(final Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		_dataset_operation_support = new OperationSupport(PlatformUI.getWorkbench()) {
			@Override
			protected IShellProvider getShellProvider() {
				// Assumes the wizard container implements IShellProvider.
				return (IShellProvider)getContainer();
			}
		};
		_dataset_editor = new DatasetEditorPane(_dataset_operation_support, container, _repo, _dataset);
		_dataset_editor.setLifespanVisible(false);
		Control control = _dataset_editor.getControl();
		// Watches the editor's operations so the page revalidates, and detects imports.
		_dataset_operation_support.addOperationListener(new DatasetImportListener(control));
		initializeEditorContraints();
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Control chart = _requires_pro.createCompatibilityChart(container).getControl();
		chart.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
		setControl(container);
	}
	
	/**
	 * With domains the first removable field is 3, protecting columns 0 to 2. Without domains it
	 * is 2, protecting username and password.
	 */
	private void initializeEditorContraints() {
		int minfields = 2;
		if (!_using_domains)
			minfields--;
		_dataset_editor.setFirstRemovableField(minfields+1);
		_dataset_imported = false;
	}
	
	@Override
	public void dispose() {
		if (_dataset_operation_support != null) {
			_dataset_operation_support.dispose();
			_dataset_operation_support = null;
		}
		super.dispose();
	}

	/**
	 * Opens the password cell of the first row that has an empty password. If no row has one,
	 * including when there are no rows, runs the editor's add-row action instead.
	 */
	public void activateEditor() {
		int size = _dataset.getNumberRows();
		for (int i=0; i<size; i++) {
			byte[] value = _dataset.getByteValue(COLUMN_PASSWORD, i);
			if (value.length == 0) {
				DatasetEditorPane.DatasetEditingSupport support = _dataset_editor.getEditingSupport();
				support.setEditFieldsFirst(true);
				support.activateEditor(COLUMN_PASSWORD, i);
				return;
			}
		}
		// All rows have passwords, so add a row.
		_dataset_editor._add_row.run();
	}
	
	/**
	 * Returns null when the dataset has fewer fields than the index, for example when there is no
	 * domain column or an import removed fields.
	 */
	private DatasetParameterSource getFieldSource(final DataSourceInitializer init, final int field_index) {
		if (field_index >= _dataset.getNumberFields())
			return null;
		return new DatasetParameterSource(init, new ParamID(_dataset.getName(), _dataset.getField(field_index)));
	}

	@Override
	public Identity createIdentity() {
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.AuthenticationWizard);
		DatasetParameterSource  domain = null;
		DatasetParameterSource username = getFieldSource(init, COLUMN_USERNAME);
		DatasetParameterSource password = getFieldSource(init, COLUMN_PASSWORD);
		if (_using_domains)
			domain = getFieldSource(init, COLUMN_DOMAIN);
		return new SimpleIdentity(username, password, domain, null);
	}
	
	public DataSet getDataset() {
		return _dataset;
	}

	@Override
	public void finish() {
		_repo.addDataset(_dataset);
	}

	/**
	 * True from construction until the constraints are first set, and again after a reload
	 * operation.
	 */
	public boolean needsUserToAssociateFields() {
		return _dataset_imported;
	}
	
	class DatasetImportListener implements IOperationHistoryListener {
		public DatasetImportListener(final Control control) {
			Assert.isNotNull(control);
			_control = control;
		}

		@Override
		public void historyNotification(final OperationHistoryEvent o) {
			// Acts only on DONE, REDONE and UNDONE events. A ReloadDatasetOperation marks the data
			// as imported and makes every field removable. Other operations only revalidate. The
			// work is posted through AsyncUpdater against the editor control.
			switch (o.getEventType()) {
				case OperationHistoryEvent.DONE:
				case OperationHistoryEvent.REDONE:
				case OperationHistoryEvent.UNDONE:
					if (o.getOperation() instanceof ReloadDatasetOperation) {
						AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
							@Override
							public void run() {
								_dataset_imported = true;
								_dataset_editor.setFirstRemovableField(0);
								validateDataset();
							}
						});
					} else {
						AsyncUpdater.asyncIfNotDisposed(_control, new Runnable() {
							@Override
							public void run() {
								validateDataset();
							}
						});
					}
				break;
			}
		}
		private final Control _control;
	}
	
	void validateDataset() {
		setPageComplete(_dataset.getNumberFields() > 0 && _dataset.getNumberRows() > 0);
	}

	/**
	 * Starts true. createControl, and fillDataset once the editor exists, clear it through
	 * initializeEditorContraints.
	 */
	boolean                 _dataset_imported = true;
	private DataSet         _dataset;
	private HTTPTestCase    _testcase;
	private boolean         _using_domains;
	private final Repository _repo;
	DatasetEditorPane       _dataset_editor;
	OperationSupport        _dataset_operation_support;
	private final ProRequirementSynchronizer _requires_pro;
	
	/**
	 * Column indices match getDefaultFieldNames, with the domain column in third place when it is
	 * present.
	 */
	private static final int COLUMN_USERNAME =    0;
	private static final int COLUMN_PASSWORD =    1;
	private static final int COLUMN_DOMAIN =      2;
}
