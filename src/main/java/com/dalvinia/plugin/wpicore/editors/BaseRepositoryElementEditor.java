package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncProxy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor base class for viewing specific repository items like test cases, test
 * results, etc, in their own named editor. Implementations should override
 * {@link #createControl} to create a user interface for viewing this repository
 * item.
 * <p>
 * The editor input must be an instance of {@link IRepositoryElementEditorInput};
 * its repository name is used to open the repository.
 */
public abstract class BaseRepositoryElementEditor extends EditorPart
{
    private Composite _parent;

    private Label _message_label;

    private Control _active_control;

    private RepoItemRemovalListener _removal_listener;

    public void doSave(IProgressMonitor monitor) {}

    public void doSaveAs() {}

    public boolean isDirty()
    {
        return false;
    }

    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public void dispose()
    {
        destroyRemovalListener();

        _parent = null;
        _message_label = null;
        _active_control = null;
        super.dispose();
    }

    private void destroyRemovalListener()
    {
        if (_removal_listener != null)
        {
            _removal_listener.destroy();
            _removal_listener = null;
        }
    }


    /**
     * The open listener is wrapped with AsyncProxy against parent before the open starts. Its
     * methods create or replace widgets under parent.
     */
    public void createPartControl(final Composite parent)
    {
        final IRepositoryElementEditorInput input = (IRepositoryElementEditorInput) getEditorInput();

        OpenRepositoryListener repo_listener = AsyncProxy.createUndisposedAsyncProxy(parent,
                new OpenRepositoryListener()
                {
                    public void repositoryOpened(Repository opened_repo)
                    {
                        setActiveControl(createControl(parent, opened_repo));
                    }

                    public void repositoryOpenFailed(String reason, int errno)
                    {
                        setActiveControl(setNoDataMessage(TextFactory.getText(
                                "BaseRepositoryEditor.message.repo_error", new Object[]{reason}))); //$NON-NLS-1$
                    }

                }, OpenRepositoryListener.class);

        // Must be set before setNoDataMessage, which creates the label under _parent.
        _parent = parent;

        String repo_name = input.getRepositoryName();

        // The "opening" label is the active control until the open reports back.
        _active_control = setNoDataMessage(TextFactory.getText(
                "BaseRepositoryEditor.message.opening", new Object[]{repo_name})); //$NON-NLS-1$

        // Started last, so the label and _parent already exist if the listener is called back.
        RepositoryManager.getInstance().openWptRepository(repo_name, repo_listener);
    }

    /**
     * Passing the message label itself keeps it. Any other control, including null, disposes the
     * label. Only a non-null control is given fill layout data and laid out.
     */
    void setActiveControl(Control control)
    {
        _active_control = control;

        if (control == _message_label) {
            // Nothing to do
            return;
        }

        // Otherwise, get rid of the "opening..." label.
        if (_message_label != null)
        {
            _message_label.dispose();
            _message_label = null;
        }

        if (control != null)
        {
            // Fills the cell in both directions under the GridLayout set up along with the message
            // label.
            control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            _parent.layout();
        }
    }

    public void setFocus()
    {
        if (_active_control != null)
        {
            _active_control.setFocus();
        }
    }

    /**
     * Creates the label and switches the parent to a GridLayout only when no label exists. Later
     * calls just change the text. Because setActiveControl disposes and clears the label, a call
     * after that creates a new one.
     */
    protected Control setNoDataMessage(String message)
    {
        if (_message_label == null)
        {
            _message_label = new Label(_parent, SWT.CENTER);
            // Start with a center grid layout for the label
            GridLayout layout = new GridLayout();
            _parent.setLayout(layout);
            _message_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        }

        _message_label.setText(message);

        return _message_label;
    }

    /**
     * Implementation hook to create a user interface to view this repository
     * element.
     * <p>
     * @param parent Parent control where this should be attached.
     * @param repo repository open and ready for use
     * @return user interface for viewing.
     */
    protected abstract Control createControl(Composite parent, Repository repo);

    /**
     * Implementations may call this after the ui is created and they have the
     * underlying element instance that they are viewing. If the element is
     * removed from the repository it is being viewed, then this editor closes
     * itself. If this has already been called, clean up any existing listeners.
     * @param repo Repository that "owns" this element.
     * @param repo_element Form/test case/result instance that this editor is
     *            viewing.
     */
    protected void closeWhenItemRemoved(Repository repo, Object repo_element)
    {
        // Any earlier listener is removed first, so at most one is registered at a time.
        destroyRemovalListener();

        // With a null element, the old listener is still removed and nothing new is added.
        if (repo_element == null) {
            // Nothing to listen for
            return;
        }

        RepoItemRemovalListener listener = new RepoItemRemovalListener(repo, repo_element);
        repo.addRepositoryListener(listener);
        _removal_listener = listener;
    }

    /**
     * Listener that closes the editor when its exact element is removed. It is also the Runnable
     * posted for the close.
     */
    class RepoItemRemovalListener implements RepositoryListener, Runnable
    {

        private final Object _editor_item;

        private final Repository _repo;

        private final Display _display;

        RepoItemRemovalListener(Repository repo, Object editor_item)
        {
            _repo = repo;
            _editor_item = editor_item;
            // Display taken from the workbench once, at construction, and used to post the close.
            _display = getSite().getWorkbenchWindow().getWorkbench().getDisplay();
        }

        public void itemAdded(Repository repository, Object item) {}

        public void itemRemoved(Repository repository, Object item)
        {
            // Compared by identity, so an equal but different object does not close the editor.
            if (item != _editor_item) {
                return;
            }

            // Our item was removed, close the editor.
            _display.asyncExec(this);
        }

        public void run()
        {
            getSite().getPage().closeEditor(BaseRepositoryElementEditor.this, false);
        }

        /**
         * Called from dispose and from closeWhenItemRemoved.
         */
        public void destroy()
        {
            _repo.removeRepositoryListener(this);
        }
    }



}
