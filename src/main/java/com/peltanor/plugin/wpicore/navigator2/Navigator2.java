/*
 * Shows the open repositories as a tree view with a context menu of repository actions, and keeps
 * the tree current as repositories and their contents change. createPartControl builds the viewer
 * from the content, label and sorter classes of this package, then registers a single
 * RefreshObserver with both the repository list and the RefreshManager. Every observer callback
 * funnels into refresh(), which collapses bursts of change notifications into at most one pending
 * viewer refresh on the UI thread. The context menu is rebuilt each time it is shown, so each
 * action is created with the selection current at that moment.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.CleanupRepositoryAction;
import com.peltanor.plugin.wpicore.navigator2.actions.CloseRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.ConfigureTestcaseAction;
import com.peltanor.plugin.wpicore.navigator2.actions.DelegatedActions;
import com.peltanor.plugin.wpicore.navigator2.actions.ImportServerMonitorLogsAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorCopyAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorDeleteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorEditAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorPasteAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorRenameAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewDataSetAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewEmptyTestcaseAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewLoadConfigurationAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRecordingAction;
import com.peltanor.plugin.wpicore.navigator2.actions.NewRepositoryTestcaseAction;
import com.peltanor.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction;
import com.peltanor.plugin.wpicore.navigator2.actions.PropertiesAction;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.plugin.wpicore.navigator2.actions.ResetProContentAction;
import com.peltanor.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

public class Navigator2 extends ViewPart {

	@Override
	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several elements to be selected at once, so the actions and open()
		// receive a TreeSelection that may hold more than one element.
		_viewer = new TreeViewer( parent, SWT.MULTI );
		_viewer.setContentProvider(new NavigatorContentProvider());
		_viewer.setLabelProvider(new NavigatorLabelProvider());
		
		_viewer.setSorter(new NavigatorSorter());
		// The input is a root element with a null parent; NavigatorContentProvider turns it into
		// one child per entry in the repository list.
		_viewer.setInput(new NavigatorTreeElement(null, NavigatorTreeElement.Type.ROOT));
		
		_viewer.addOpenListener(createOpenListener());
		
		MenuManager manager = new MenuManager();
		// With remove-all-when-shown, the menu is emptied before each showing and fillContextMenu
		// repopulates it, so actions never keep a stale selection.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(createMenuListener());
		
		Menu menu = manager.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu( menu );
		
		// Both registrations use the one lazily created observer, which lets dispose() later
		// remove that same instance from the repository list.
		RepositoryManager.getInstance().getRepositoryList().addObserver(getRefreshObserver());
		RefreshManager.getInstance().addRefreshable(getRefreshObserver());
	}

	private IMenuListener createMenuListener() {
		return new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu( manager );
			}			
		};
	}

	private MenuManager createNewMenu() {
		MenuManager result = new MenuManager( TextFactory.getText( "New" ) );
		
		// Each action gets the shell and the selection as it stands when the menu opens; the cast
		// assumes the viewer always reports a TreeSelection.
		result.add(new NewRepositoryTestcaseAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		result.add( new Separator() );
		result.add(new NewRecordingAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		result.add(new NewEmptyTestcaseAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		result.add(new NewDataSetAction((TreeSelection) this._viewer.getSelection()));
		result.add(new NewLoadConfigurationAction((TreeSelection) this._viewer.getSelection()));

		return result;
	}
	
	private MenuManager createImportMenu() {
		MenuManager result = new MenuManager( TextFactory.getText( "Import" ) );
		
		result.add(DelegatedActions.importDatasetAction(this.getSite().getWorkbenchWindow(), (TreeSelection) this._viewer.getSelection()));		
		result.add(new ImportServerMonitorLogsAction(_viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));

		return result;
	}
	
	private MenuManager createExportMenu() {
		MenuManager result = new MenuManager( TextFactory.getText( "Export" ) );
		
		return result;
	}
	
	private void fillContextMenu( IMenuManager manager ) {
		manager.add( createNewMenu() );
		manager.add( new Separator() );
		
		manager.add(new NavigatorEditAction((TreeSelection) this._viewer.getSelection()));
		
		manager.add( new Separator() );
		
		// The observer is handed over instead of a selection, presumably so that opening a file
		// feeds repositoryOpened, which registers the new repository and refreshes the tree.
		manager.add(new OpenRepositoryFileAction(_viewer.getTree().getShell(), getRefreshObserver()));
		manager.add(new CloseRepositoryFileAction(_viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		manager.add(new SaveRepositoryFileAction(_viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection(), false));
		manager.add(new SaveRepositoryFileAction(_viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection(), true));
		// The recently used submenu gets the same observer; registerWith is the step that adds
		// entries to that list as repositories appear.
		manager.add(RecentlyUsedSupport.buildRecentlyUsedMenu(_viewer.getTree().getShell(), getRefreshObserver()));
		
		manager.add( new Separator() );
		
		manager.add(new NavigatorCopyAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		manager.add(new NavigatorPasteAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		manager.add(new NavigatorDeleteAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		
		manager.add( new Separator() );
		
		manager.add(new NavigatorRenameAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		
		manager.add( new Separator() );
		
		manager.add(new ConfigureTestcaseAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		manager.add(new CleanupRepositoryAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		manager.add(new ResetProContentAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
		
		manager.add( new Separator() );
		
		manager.add( createImportMenu() );
		manager.add( createExportMenu() );
		
		manager.add( new Separator() );
		
		manager.add(new PropertiesAction(this._viewer.getTree().getShell(), (TreeSelection) this._viewer.getSelection()));
	}

	/**
	 * True while a refresh is queued on the display thread and has not started yet; it keeps
	 * repeated change events from queuing duplicate refreshes.
	 */
	private final AtomicBoolean _refresh_flag = new AtomicBoolean(false);

	public void refresh() {
		// Listeners can still fire after the view is closed, so a disposed tree is ignored before
		// the display is touched.
		if ( this._viewer.getTree().isDisposed() ) {
			return;
		}
		
		// Only the caller that flips the flag from false to true queues work. For example, five
		// change events before the UI thread runs give one asyncExec and one viewer refresh.
		if ( this._refresh_flag.compareAndSet( false, true ) ) {
			this._viewer.getTree().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before refreshing, so a change that arrives while the
					// viewer refreshes queues another pass instead of being lost.
					Navigator2.this._refresh_flag.set(false);
					
					// The tree may have been disposed between queuing and running, so the check is
					// repeated here.
					if ( Navigator2.this._viewer.getTree().isDisposed() ) {
						return;
					}
					
					Navigator2.this._viewer.refresh();
				}
			});
		}
	}
	
	/**
	 * Lazy single instance: every add and remove call refers to the same object, which matters
	 * because listener removal matches by instance.
	 */
	private RefreshObserver getRefreshObserver() {
		if ( this._refresh_observer == null ) {
			_refresh_observer = new RefreshObserver();
		}
		
		return this._refresh_observer;
	}
	
	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Detaches the observer from the repository list and from each repository it may have been
		// attached to through registerWith, before the part itself is disposed.
		RepositoryManager.getInstance().getRepositoryList().removeObserver(getRefreshObserver());
		for ( Object obj : RepositoryManager.getInstance().getRepositoryList() ) {
			if ( obj instanceof Repository ) {
				((Repository) obj).removeRepositoryListener(getRefreshObserver());
			}
		}
		super.dispose();
	}

	/**
	 * Every selected element must be a NavigatorTreeElement; each one's resource is opened with a
	 * null shell, and for elements without a concrete resource getResource returns a DudResource.
	 */
	public static void open(TreeSelection incoming) {
		Object [] elements = incoming.toArray();
		
		for ( Object element : elements ) {
			((NavigatorTreeElement) element).getResource().open( null );
		}
	}
	
	private IOpenListener createOpenListener() {
		return new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				Navigator2.open( (TreeSelection) event.getSelection() );
			}
		};
	}
	
	private TreeViewer _viewer = null;
	
	private RefreshObserver _refresh_observer = null;
	
	class RefreshObserver implements ListObserver, RepositoryListener, OpenRepositoryListener, RefreshManager.Refreshable {

		/**
		 * Attaches this observer to a newly seen repository so item changes trigger refreshes, and
		 * records its file path in the recently used list.
		 */
		private void registerWith( Object element ) {
			if ( element instanceof Repository ) {
				((Repository) element).addRepositoryListener(this);
				RecentlyUsedSupport.addRecentlyUsed(((Repository) element).getFilePath());
			}
		}
		
		@Override
		public void elementsAdded(List list, int index, int count) {
			// Walks the added block by offset. For example, index 2 and count 3 register the
			// elements at positions 2, 3 and 4.
			for ( int i = 0; i < count; i++ ) {
				registerWith(list.get(index+i));
			}
			
			refresh();
		}

		@Override
		public void elementRemoved(List list, Object element, int index) {
			refresh();
		}

		@Override
		public void elementsRemoved( List list ) {
			refresh();
		}

		@Override
		public void elementsRemoved( List list, Collection elements ) {
			refresh();
		}

		@Override
		public void elementsRetained( List list, Collection elements ) {
			refresh();
		}
		
		@Override
		public void elementReplaced(List list, int index) {
			refresh();
		}

		@Override
		public void error(List list, String message, int code) {
			refresh();
		}

		@Override
		public void itemAdded(Repository repository, Object item) {
			refresh();
		}

		@Override
		public void itemRemoved(Repository repository, Object item) {
			refresh();
		}

		@Override
		public void repositoryOpened(Repository repository) {
			// Registration happens before the refresh, so later item events from this repository
			// are already observed when the tree redraws.
			registerWith(repository);
			refresh();
		}

		@Override
		public void repositoryOpenFailed(String message, int code) {
			refresh();
		}

		@Override
		public void refreshNow() {
			refresh();
		}
	}
}
