package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.content.ContentView;
import com.dalvinia.plugin.wpicore.content.ContentViewer;
import com.dalvinia.plugin.wpicore.content.InstanceContentRequestIntercept;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.util.threads.DeferredTask;

import java.util.concurrent.Future;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * OLE browser based viewer to show HTML content for HTTP Responses.
 *
 */
public class OleContentViewer
	extends ContentViewer
{
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.content.ContentViewer#createControl(org.eclipse.swt.widgets.Composite, com.dalvinia.plugin.wpicore.content.ContentView)
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public Control	createControl(Composite parent, ContentView content_view)
	{
		Control	control = super.createControl(parent, content_view);

		// Disable if the selection cannot be viewed
		final iTransactionSelection	transaction_details = _intercept.getSelection();
		// With no selection the viewer is disabled.
		setEnabled(transaction_details != null && isViewable(transaction_details));

		return control;
	}

	/**
	 * Clears the content and stops any further processing
	 */
	public void	clearViewer()
	{
		// Ensure content does not appear
		_intercept.setSelection(null);
		// The selection is cleared first so the intercept has nothing left to serve. This works
		// even when no control exists.
		if (_control != null)
		{
			// Unload items on the page
			_control.setUrl("about:blank");
		}
	}

	/**
	 * Creates the browser control inside a new OLE frame
	 */
	protected Control createContent(Composite parent, ContentView content_view)
	{
		// A viewer holds at most one control. A second call before the control is disposed throws.
		if (_control != null)
		{
			throw new IllegalStateException();
		}
		final OleFrame	frame = new OleFrame(parent, 0);
		frame.setLayout(new FillLayout());
		// This registration is paired with the removal in the dispose listener below.
		ContentProtocolInterceptRegistry.registerIntercept(_intercept);
		TransactionProtocol.resetStatusCodeMasking();
		_control = new OleContentControl(frame, 0, _intercept);
		_control.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				// Clearing the field turns loadCurrentIntercept, setZoom, showContent and
				// clearViewer into no-ops after disposal.
				_control = null;
				ContentProtocolInterceptRegistry.removeIntercept(_intercept);
			}
		});
		// This needs _control assigned, because it adds a dispose listener to it.
		synchronizeShowHiddenResourceState(content_view);
		registerClickToConfigureIntercept();
		try
		{
			// A failure to load the initial selection is logged, and the frame is still returned.
			scheduleReload();
		}
		catch (RuntimeException ex)
		{
			Debug.log.out("OleContentViewer - unable to initialize selection", ex);
		}
		return frame;
	}

	/**
	 * Connects the show hidden resource action to the page content
	 * @param content_view Content view to find the action on
	 */
	private void synchronizeShowHiddenResourceState(ContentView content_view)
	{
		// Without a view or an action, the intercept keeps its own hidden-resource setting.
		if (content_view == null)
		{
			return;
		}
		final IAction show_hidden_resource_action = content_view.getShowHiddenResourcesAction();
		if (show_hidden_resource_action == null)
		{
			return;
		}
		ShowHiddenResourceListener show_hidden_resource_listener = new ShowHiddenResourceListener(show_hidden_resource_action);
		show_hidden_resource_action.addPropertyChangeListener(show_hidden_resource_listener);
		// The current checked state is copied now so the intercept matches before the first change
		// event.
		_intercept.setShowHiddenResources(show_hidden_resource_action.isChecked());
		// The listener detaches from the action when the control is disposed.
		_control.addDisposeListener(show_hidden_resource_listener);
	}

	/**
	 * Listener for changes in the show hidden resource state
	 *
	 */
	class ShowHiddenResourceListener
		implements IPropertyChangeListener, DisposeListener
	{
		ShowHiddenResourceListener(IAction action)
		{
			_action = action;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			// Only changes to the checked state trigger a refresh.
			if (!IAction.CHECKED.equals(event.getProperty()))
			{
				return;
			}
			_intercept.setShowHiddenResources(_action.isChecked());
			_control.refresh();
		}
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
		 */
		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			_action.removePropertyChangeListener(this);
		}
		private final IAction	_action;
	}

	/**
	 * Creates an intercept on the input tag selection to enable address selection on 
	 * the selected address.
	 */
	@SuppressWarnings("synthetic-access")
	private void registerClickToConfigureIntercept()
	{
		// The flag is read when content is created, so calling setClickToConfigure later does not
		// affect an existing control.
		if (!_click_to_configure)
		{
			return;
		}
		final InputTagSelectionListener input_tag_listener = new InputTagSelectionListener(_control.getShell(), _intercept);
		// HTMLDocumentEvents2 interface, -605 is DISPID_MOUSEDOWN
		final DocumentEventRegistrar event_listener = new DocumentEventRegistrar(_control,
			"{3050f613-98b5-11cf-bb82-00aa00bdce0b}", -605, input_tag_listener);
		// 252 is DISPID_NAVIGATECOMPLETE2
		_control.addEventListener(252, event_listener);
	}

	/**
	 * @param click_to_configure true to enable click to configure on input tags
	 */
	public void	setClickToConfigure(boolean click_to_configure)
	{
		_click_to_configure = click_to_configure;
	}

	/**
	 * @param transaction_details Transaction to examine
	 * @return true if this viewer is preferred for the transaction
	 */
	public boolean	isPreferred(iTransactionSelection transaction_details)
	{
		return _show_response && isResponsePreferred(transaction_details);
	}

	/**
	 * @param transaction_details Transaction to examine
	 * @return true if this viewer should be preferred for the transaction, false to utilize another viewer
	 */
	public static boolean	isResponsePreferred(iTransactionSelection transaction_details)
	{
		// Prefer HTML and application content
		final HttpResponse	response = transaction_details.getResponse();
		if (response == null)
		{
			return false;
		}
		// The preferred test is stricter than the viewable one. A missing content type, text/plain
		// or application/json is viewable but not preferred.
		final HeaderValueAttributesMap	header = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (header == null)
		{
			return false;
		}
		final String	content_type = header.getBaseValue();
		if (content_type == null)
		{
			return false;
		}
		// Style sheets, scripts and JSON are left to other viewers
		if (content_type.indexOf("css") >= 0)
		{
			// Matching is by substring, so any type containing "css" is rejected.
			return false;
		}
		if (content_type.indexOf("javascript") >= 0)
		{
			return false;
		}
		if (content_type.indexOf("json") >= 0)
		{
			return false;
		}
		return content_type.startsWith("application")
			|| content_type.indexOf("html") >= 0;
	}

	/**
	 * @param transaction_details Transaction to examine
	 * @return true if the transaction can be shown by this viewer
	 */
	public boolean	isViewable(iTransactionSelection transaction_details)
	{
		return _show_response && isResponseViewable(transaction_details);
	}

	/**
	 * @param transaction_details Transaction to examine
	 * @return true if the response can be shown by this viewer, false to utilize another viewer
	 */
	public static boolean	isResponseViewable(iTransactionSelection transaction_details)
	{
		// Style sheets, scripts and binary content are not shown
		final HttpMessage	response = transaction_details.getResponse();
		if (response == null)
		{
			return false;
		}
		final HeaderValueAttributesMap	header = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (header == null)
		{
			// No content type header, assume viewable
			return true;
		}
		final String	content_type = header.getBaseValue();
		if (content_type == null)
		{
			// A header without a base value is treated like a missing header.
			return true;
		}
		if (content_type.indexOf("css") >= 0)
		{
			// Matching is by substring. The octet-stream check below is an exact, case-sensitive
			// comparison.
			return false;
		}
		if (content_type.indexOf("javascript") >= 0)
		{
			return false;
		}
		// Avoid displaying octet stream content
		return !"application/octet-stream".equals(content_type);
	}

	/**
	 * Saves the displayed content using the browser save dialog
	 */
	protected void	exportContent(Shell shell, iTransactionSelection transaction_details)
	{
		// 4 is OLECMDID_SAVEAS, 0 is OLECMDEXECOPT_DODEFAULT
		_control.exec(4, 0, null, null);
	}

	/**
	 * @return true to create the control on selection
	 */
	public boolean	createOnSelect()
	{
		return true;
	}

	/**
	 * Sets zoom of the control
	 * @param zoom 1.0 for 100%
	 */
	public void	setZoom(float zoom)
	{
		if (_control == null)
		{
			return;	// No control to zoom
		}
		// The zoom factor is scaled to a percentage, for example 1.25 becomes 125. The Variant is
		// disposed even if exec throws.
		final Variant	arg = new Variant(Math.round(100F * zoom));
		try
		{
			// 63 is OLECMDID_OPTICAL_ZOOM, 2 is OLECMDEXECOPT_DONTPROMPTUSER
			_control.exec(63, 2, arg, null);
		}
		finally
		{
			arg.dispose();
		}
	}

	public void	showContent(iTransactionSelection transaction_selection)
	{
		_intercept.setSelection(transaction_selection);
		// The selection is stored even without a control, so createContent later loads it through
		// scheduleReload.
		if (_control != null)
		{
			scheduleReload();
		}
	}

	/**
	 * Reloads the response in the control
	 */
	@SuppressWarnings("synthetic-access")
	private void	scheduleReload()
	{
		// Only load if the protocol intercept has been processed
		boolean initialized = ContentProtocolInterceptRegistry.isInitialized();
		// At most one deferred reload is pending. Requests made meanwhile are dropped, and the
		// pending task reads the latest selection when it runs.
		synchronized (this)
		{
			if (_reload_task != null && !_reload_task.isDone())
			{
				// Wait for the pending task to finish
				return;
			}
			// The initialized state is sampled before taking the lock.
			if (!initialized)
			{
				_reload_task = BaseProtocol.submitProtocolTask(new DeferredTask(CoreThreadUtils.DISPLAY_ASYNC_EXECUTOR,
					new Runnable()
					{
						@Override
						public void run()
						{
							loadCurrentIntercept();
						}
					}));
				return;
			}
		}
		// When already initialized, the load runs directly on the calling thread, outside the
		// lock.
		loadCurrentIntercept();
	}
	private Future<?>	_reload_task = null;

	/**
	 * Loads the current registered intercept into the control
	 */
	@SuppressWarnings("synthetic-access")
	void	loadCurrentIntercept()
	{
		if (_control == null)
		{
			// Control has been disposed or not yet created
			return;
		}
		// This viewer's intercept is prioritized before any navigation it starts.
		ContentProtocolInterceptRegistry.prioritizeIntercept(_intercept);
		final iTransactionSelection	selection = _intercept.getSelection();
		if (selection != null)
		{
			// If _show_response is false, display throws UnsupportedOperationException.
			_control.display(selection, _show_response);
		}
		else
		{
			// With no selection the page is blanked rather than left showing old content.
			_control.setUrl("about:blank");
		}
	}
	/**
	 * @return the browser control, null if not created
	 */
	public OleContentControl getBrowserControl()
	{
	    return _control;
	}
	
	/** Control used for rendering content */
	OleContentControl	_control;
	/** Information for content display */
	final InstanceContentRequestIntercept	_intercept = new InstanceContentRequestIntercept();

	/** true to enable click to configure on input tag, initialized from the plugin preferences */
	private boolean		_click_to_configure =
		CoreOlePlugin.getInstance().getPluginPreferences().getBoolean("ContentViewer.ClickToConfigure");
}
