/*
 * Lets a wizard user pick a WPT repository from a combo box of registered and recently used paths,
 * or type the path of a new one. Each text change or drop-down pick resolves the path through
 * RepositoryManager into _repository and re-checks whether the page is complete. When the dialog
 * moves on to the next page, loadSelectedRepository loads an unregistered file that exists or
 * creates a missing one, and it holds the page change if that fails. A file created here is marked
 * by _remove_repo_on_change and deleted when the selection moves away or the page is disposed,
 * unless checkRepositoryRegistered adds it to the manager's list first.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.repository.SingleRepositoryLoader;
import com.dalvinia.plugin.wpicore.repository.SingleRepositorySaver;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

// Choose an existing WPT repository or provide a name for a new one.
public class RepositorySelectionPage extends FileSelectionPage
{
	public RepositorySelectionPage( String pageName, FormToolkitCreator toolkitCreator )
	{
		super( pageName, toolkitCreator );

		setFileNameLabel( TextFactory.getText( "Repository:" ) );
		setDefaultFileExtension( ".wpt" );
	}

	@Override
	protected void addFileNameChangeListener( Listener listener )
	{
		super.addFileNameChangeListener( listener );
		// Picking an entry from the drop-down list raises SWT.Selection, so the listener is
		// registered for that event as well as for whatever the superclass registers.
		_file_name.addListener( SWT.Selection, listener );
	}

	@Override
	protected void removeFileNameChangeListener( Listener listener )
	{
		// Removal mirrors addFileNameChangeListener in reverse order, so both registrations of the
		// listener are undone.
		_file_name.removeListener( SWT.Selection, listener );
		super.removeFileNameChangeListener( listener );
	}

	@Override
	public void createControl( Composite parent )
	{
		super.createControl( parent );

		IWizardContainer container = getContainer();

		// If user presses the Next button, we need to eagerly create the
		// repository for the next wizard page(s) to use.
		if( container instanceof WizardDialog )
		{
			( (WizardDialog)container ).addPageChangingListener(
					new IPageChangingListener()
					{
						@Override
						public void handlePageChanging( PageChangingEvent event )
						{
							// Only a forward move from this page to its own next page loads the
							// repository, and going back skips it. Setting doit to false cancels
							// the page change, which keeps the user here with the error message
							// that the load set.
							if( event.getCurrentPage() == RepositorySelectionPage.this &&
								event.getTargetPage() == getNextPage() )
								event.doit = loadSelectedRepository();
						}
					} );
		}
	}

	private void initializeFileNameControlElements()
	{
		// Fill the combo box with the known repositories, then select the
		// current one.
		populateRepositoryList();

		// This runs after the list is filled, so the current repository's path can be found in it
		// or inserted at the top.
		showSelectedRepository();
	}

	@Override
	protected void createFileNameControl( Composite fileGroup )
	{
		Combo combo = new Combo( fileGroup, SWT.BORDER | SWT.DROP_DOWN );
		// The field is assigned before initialisation because the helpers act only when _file_name
		// is a Combo.
		_file_name = combo;

		initializeFileNameControlElements();
	}

	@Override
	protected void createFileNameControl( Composite parent, FormToolkit toolkit )
	{
		createFileNameControl( parent );
		// The arguments are trackFocus true and trackKeyboard false.
		toolkit.adapt( _file_name, true, false );
	}

	@Override
	protected void setSelectedFileName( String fileName )
	{
		// If _file_name is some other control, the superclass handles it.
		if( _file_name instanceof Combo )
			( (Combo)_file_name ).setText( fileName );
		else
			super.setSelectedFileName( fileName );
	}

	@Override
	public String getFileName()
	{
		return _file_name instanceof Combo
			   ? ( (Combo)_file_name ).getText()
			   : super.getFileName();
	}

	private void populateRepositoryList()
	{
		if( _file_name instanceof Combo )
		{
			// Keep insertion order and drop duplicates.
			Set<String> files = new LinkedHashSet<String>();
			RepositoryManager repoMgr = RepositoryManager.getInstance();

			for( Repository repo : (List<Repository>) repoMgr.getRepositoryList() )
			{
				// When a writable repository is required, read-only registered ones are left out,
				// but recently used paths are added whatever their state.
				if( !_need_writable_repo || repo.isWriteEnabled() )
					files.add( repo.getFilePath() );
			}

			// Add the recently used repositories as well.
			Collections.addAll(
					files,
					NavigatorManager.getRecentlyUsedRepositories() );

			// For example, with no usable registered repositories and no recent ones, the list
			// holds only the default repository name.
			if( files.isEmpty() )
			{
				// No repositories found, so offer the default one.
				files.add( repoMgr.getDefaultRepositoryName() );
			}

			Combo combo = (Combo)_file_name;
			combo.setItems( files.toArray( StringUtils.EMPTY_STRING_ARRAY ) );
		}
	}

	private void showSelectedRepository()
	{
		if( _repository == null )
			return;

		String filePath = _repository.getFilePath();

		if( _file_name instanceof Combo )
		{
			Combo combo = (Combo)_file_name;
			// A path missing from the list, such as a read-only repository that was filtered out,
			// is inserted as the first item and selected.
			int index = combo.indexOf( filePath );

			if( index < 0 )
			{
				combo.add( filePath, 0 );
				index = 0;
			}

			combo.select( index );
		}
		else
			setSelectedFileName( _repository.getFilePath() );
	}

	public void setSelectedRepository( Repository repository )
	{
		// Setting the same object again does nothing, so a file this page created for it is not
		// deleted.
		if( repository == _repository )
			return;

		// A file this page created for the old selection is deleted before the reference is
		// replaced.
		removeUnusedRepository();

		_repository = repository;

		// Before the controls exist, only the path is stored, and it is shown once the combo is
		// created.
		if( _file_name != null )
			showSelectedRepository();
		else
			setFileName( repository != null ? repository.getFilePath() : "" );
	}

	void repositorySelectionChanged()
	{
		String repoPath = getFileName();

		// An unchanged path keeps the current repository, so an event that repeats the same text
		// does not delete a file created for it.
		if( _repository != null &&
			repoPath.equals( _repository.getFilePath() ) )
			return;

		removeUnusedRepository();
		// The lookup covers only repositories the manager knows and gives null for a new path. A
		// null repository passes inspectPageComplete, so the file itself is checked only when the
		// page is left.
		_repository = RepositoryManager.getInstance().getRepository( repoPath );

		// Make sure the page's "complete" status gets updated.
		setErrorMessage( null );
		updatePageComplete();
	}

	public Repository getRepository()
	{
		return _repository;
	}

	private void removeUnusedRepository()
	{
		// The flag is set only after this page has created a WptRepository file, which is what
		// makes the cast hold. Clearing the flag and the reference means the file is deleted at
		// most once.
		if( _remove_repo_on_change )
		{
			WptRepository wptRepository = ( (WptRepository)_repository );
			File file = wptRepository.getFile();

			file.delete();
			_remove_repo_on_change = false;
			_repository = null;
		}
	}

	// Remove any repository that was superseded by the user's interaction
	// with this page.
	@Override
	public void dispose()
	{
		super.dispose();
		removeUnusedRepository();
	}

	public void checkRepositoryRegistered()
	{
		if( _repository == null )
			return; // nothing to do

		List<Repository> repos = RepositoryManager.getInstance().getRepositoryList();

		// Once the repository is in the manager's list, the flag is cleared, so neither dispose
		// nor a later selection change deletes its file.
		if( !repos.contains( _repository ) )
		{
			// Add the new repository and mark it as one we do not intend to
			// remove later.
			repos.add( _repository );
			_remove_repo_on_change = false;
		}
	}

	protected boolean validateRepository( Repository repo )
	{
		// The error message is set as a side effect, so callers only need the returned value.
		if( _need_writable_repo && !repo.isWriteEnabled() )
		{
			setErrorMessage( TextFactory.getText(
					"RepositorySelectionPage.needWritableRepo" ) );
			return false;
		}

		return true;
	}

	@Override
	protected boolean inspectPageComplete()
	{
		// A null repository does not block completion. For example, typing an unknown path leaves
		// the page complete if the superclass agrees.
		return super.inspectPageComplete() &&
			   ( _repository == null || validateRepository( _repository ) );
	}

	@Override
	protected void initFileNameListener()
	{
		super.initFileNameListener();

		addFileNameChangeListener(
				new Listener()
				{
					@Override
					public void handleEvent( Event event )
					{
						// Every text change or drop-down pick re-resolves the repository.
						repositorySelectionChanged();
					}
				} );
	}

	public void setNeedWritableRepository( boolean writable )
	{
		_need_writable_repo = writable;
		// Completeness is re-checked at once, because the current repository may no longer pass.
		updatePageComplete();
	}

	/**
	 * Returns true if the page may be left. An unchanged path succeeds at once, a registered
	 * repository is only validated, an existing file is loaded and a missing file is created.
	 */
	boolean loadSelectedRepository()
	{
		String repoPath = getFileName();

		if( _repository != null &&
			repoPath.equals( _repository.getFilePath() ) )
			return true;

		removeUnusedRepository();
		_repository = RepositoryManager.getInstance().getRepository( repoPath );

		if( _repository != null )
			return validateRepository( _repository );

		try
		{
			File repositoryFile = new File( repoPath );
			WptRepository loadedRepo = new WptRepository( repositoryFile );
			IWizardContainer container = getContainer();

			if( repositoryFile.exists() )
			{
				// Writability is checked on the file itself before any loading starts.
				if( _need_writable_repo && !repositoryFile.canWrite() )
				{
					setErrorMessage( TextFactory.getText(
							"RepositorySelectionPage.needWritableRepo" ) );
					return false;
				}

				// The loader runs forked and can be cancelled, and any exception it throws comes
				// back wrapped in InvocationTargetException.
				container.run( true, true, new SingleRepositoryLoader( loadedRepo ) );
			} else
			{
				// When isFileReadOnly reports true, a missing file is reported as nonexistent
				// instead of being created.
				if( isFileReadOnly() )
				{
					setErrorMessage( TextFactory.getText(
							"RepositorySelectionPage.repoDoesNotExist" ) );
					return false;
				}

				// The file does not exist yet, so create it; it is removed
				// again if the selection changes.
				IShellProvider shellProvider =
						container instanceof IShellProvider
				                ? (IShellProvider)container
				                : new SameShellProvider( container.getShell() );

				container.run( true, false,
						new SingleRepositorySaver( loadedRepo, shellProvider ) );
				// The file is marked for deletion only after the saver has returned without an
				// exception.
				_remove_repo_on_change = true;
			}

			_repository = loadedRepo;

			boolean valid = validateRepository( _repository );
			// The created file is deleted if validation fails. A file that already existed and was
			// only loaded stays, because the flag was never set for it.
			if( !valid )
				removeUnusedRepository();
			return valid;
		} catch( InterruptedException e )
		{
			// Not much to do when interrupted.
		} catch( InvocationTargetException e )
		{
			// The failure's message is shown as the page error, and false is returned below.
			setErrorMessage( ExceptionUtils.getMessageForUser( e ) );
		}

		return false;
	}

	/**
	 * Set through setNeedWritableRepository. It filters the combo list and makes validation fail
	 * for repositories that cannot be written.
	 */
	private boolean _need_writable_repo = false;
	private Repository _repository = null;
	/**
	 * True only while _repository points at a file this page created and has not registered.
	 */
	private boolean _remove_repo_on_change = false;
}
