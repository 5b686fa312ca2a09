package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.aldelix.util.TextFactory;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.plugin.wpicore.dialogs.DialogUtils;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Displays a checkable list of mergable and non-mergable
 * agent logs.  Mergable logs are those associated with
 * results that can receive them.
 * <p>
 * The checked elements are then used by the wizard to merge
 * the agent log files into the results; selected logs can
 * also be discarded.
 */
class LogSelectionPage extends WizardPage
{
	CheckboxTableViewer _viewer;
	Text _status_block;
	
	public LogSelectionPage()
	{
		super("LogSelection", TextFactory.getText("LogSelectionPage.title"), null);
	}
	
	@Override
	public void createControl(final Composite parent)
	{
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		createTableControl(container);
		configureStatusBlock(container);		
		setControl(container);
		setMessage(TextFactory.getText("LogSelectionPage.message"));
	}
	
	/* sets up a status display text control on the parent control that is updated
	 * with the selection of data in the check viewer */
	private void configureStatusBlock(final Composite parent)
	{
		// The text is read-only in both its style bit and its editable flag. It only shows details
		// for the current selection.
		_status_block = new Text(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		_status_block.setEditable(false);
		
		_viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				final IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				String status_msg = "";
				// Details are shown only for exactly one selected log. No selection or several
				// selected logs clear the text and disable it. The cast holds because the viewer
				// input is _logs.
				if (selection.size() == 1) status_msg = ((MergableLog)selection.getFirstElement()).getDescriptiveMessage(_status_block.getLineDelimiter());
				_status_block.setText(status_msg);
				_status_block.setEnabled(!"".equals(status_msg));
			}
		});
		
		final GridData layout_data = new GridData(SWT.FILL, SWT.FILL, true, true);
		layout_data.verticalIndent = 5;
		_status_block.setLayoutData(layout_data);
	}
	
	/* configures the checkable table view to know how to display and fill
	 * the data when control is given (or already given!) by the wizard.
	 * additionally, attaches the check listener that makes sure not-mergeable
	 * items remain unchecked
	 * @param container - control where the check table is filled above
	 */
	private void createTableControl(final Composite container)
	{
		/* annotative control */
		final Label tests_caption = new Label(container, SWT.NONE);
		tests_caption.setText(TextFactory.getText("LogSelectionPage.tests_label"));
		tests_caption.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		
		/* viewer */
		_viewer = CheckboxTableViewer.newCheckList(
			container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);

		_viewer.setContentProvider(new ArrayContentProvider());
		_viewer.setLabelProvider(new LabelProvider());
		_viewer.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				MergableLog log = (MergableLog)event.getElement();
				// Unmergable logs are forced back to unchecked and grayed. This keeps
				// getLogsToMerge() from returning a log whose merge() would throw
				// UnsupportedOperationException.
				if (!log.isMergable())
				{
					_viewer.setChecked(log, false);
					_viewer.setGrayed(log, true);
				}
			}			
		});
		
		// setSources() may be called before or after this control exists. This line covers the
		// case where the sources arrived first, and setSources() covers the other.
		if (!_logs.isEmpty()) configureInputToViewer();
		_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/* discard button */
		Button discard = new Button(container, SWT.PUSH);
		discard.setText(TextFactory.getText("LogSelectionPage.discard_button"));
		discard.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent pE)
			{
				final Shell shell = ((Control)pE.widget).getShell();
				if (!DialogUtils.openWarningQuestion(
					shell,
					TextFactory.getText("LogSelectionPage.discard_title"),
					TextFactory.getText("LogSelectionPage.discard_message")))
					return;
				
				/* remove the elements.*/
				final Object[] ignored = ((IStructuredSelection)_viewer.getSelection()).toArray();
				// Discarded logs leave both the viewer and _logs, so they can no longer be checked
				// or merged in this wizard.
				_viewer.remove(ignored);
				_logs.removeAll(Arrays.asList(ignored));
				
				/* relay the elements for future remote clearing to the wizard */
				final LogMergeWizard wiz = (LogMergeWizard)getWizard();
				MergableLog log;
				Set<IFilePath> queue;
				for (int i=0; i < ignored.length; i++)
				{
					log = (MergableLog)ignored[i];
					for (Iterator<AgentLogFileSource> iter = log._sources.iterator(); iter.hasNext();)
					{
						final AgentLogFileSource source = iter.next();
						// Paths are grouped per agent configuration so that each agent gets one
						// deleteFiles() call. The HashSet also drops a path queued twice.
						queue = wiz._logs_to_remove.get(source._configuration);
						if (queue == null)
						{
							queue = new HashSet<IFilePath>();
							wiz._logs_to_remove.put(source._configuration, queue);
						}
						queue.add(source._description.getRemoteFileLocation());
					}
				}
			}
		});
		discard.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		
		ControlSelectionEnabler.enableOnSelection(_viewer, discard);
	}
	
	/**
	 * Sets the logs shown on this page, both those that can be merged into
	 * results and those that can't.
	 * @param logs the logs available to the user
	 */
	void setSources(Collection<MergableLog> logs)
	{
		_logs = logs;
		// _viewer stays null until createControl() runs. Its input is then set from _logs there.
		if (_viewer != null) configureInputToViewer();
	}
	
	/**
	 * Gathers the subset of MergableLog items that were checked in the
	 * check box viewer.  Is used by the implementing {@link LogMergeWizard}.
	 * @return the checked logs, or all logs if the viewer hasn't been created
	 */
	public Collection<MergableLog> getLogsToMerge()
	{
		Collection<MergableLog> checked_objects = _logs;
		if (_viewer != null)
		{
			final Object checked[] = _viewer.getCheckedElements();
			final MergableLog[] to_process = new MergableLog[checked.length]; 
			// Copying into a MergableLog[] makes the returned list typed. Every checked element
			// comes from _logs.
			System.arraycopy(checked, 0, to_process, 0, checked.length);
			checked_objects = Arrays.asList(to_process);
		}
		return checked_objects;
	}
	
	/* helper method splitting the input into mergeable
	 * and non-mergable collections and then identifies these
	 * conditions to the check box of the table viewer. */
	private void configureInputToViewer()
	{
		// The input is set first because check and gray states only apply to elements already in
		// the viewer.
		_viewer.setInput(_logs);
		Collection<MergableLog> mergable = new ArrayList<MergableLog>(_logs.size());
		Collection<MergableLog> unmergable = new ArrayList<MergableLog>(_logs.size());
		for (MergableLog log : _logs)
		{
			if (log.isMergable())
			{
				mergable.add(log);
			}
			else
			{
				unmergable.add(log);
			}
		}
		_viewer.setCheckedElements(mergable.toArray());
		_viewer.setGrayedElements(unmergable.toArray());
	}
	
	/**
	 * An empty default lets createTableControl() and getLogsToMerge() run before setSources() is
	 * called.
	 */
	Collection<MergableLog> _logs = Collections.emptySet();
	
}
