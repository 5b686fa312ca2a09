package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.LPLONG;
import com.dalvinia.com.OLECmds;
import com.dalvinia.com.server.DocHostShowUI;
import com.dalvinia.com.server.DocHostShowUIAdapter;
import com.dalvinia.com.server.InternetProtocol;
import com.dalvinia.com.server.OleCommandTarget;
import com.dalvinia.com.server.OleCommandTargetAdapter;
import com.dalvinia.com.server.PUnknown;
import com.dalvinia.com.server.ProtectFocus;
import com.dalvinia.com.server.Unknown;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.coreole.controls.BrowserControl;
import com.dalvinia.plugin.wpicore.content.InstanceContentRequestIntercept;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.util.ClassUtils;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

/**
 * Browser control extensions to support loading content through a custom protocol
 *
 */
public class OleContentControl
	extends BrowserControl
	implements DocHostShowUI, OleCommandTarget
{
	/**
	 * @param parent
	 * @param style
	 * @param intercept
	 */
	public OleContentControl(Composite parent, int style, InstanceContentRequestIntercept intercept)
	{
		// The base constructor runs before this class's field initializers, so _event_blocker is
		// still null during it, and _content_intercept is null until the end of this constructor.
		super(parent, style);

		final Preferences preferences = CoreOlePlugin.getInstance().getPluginPreferences();

		// Initialize for preference values, starting from the base download control flags
		int download_control = 1073751344;
		// A preference that reads false ORs its flag into the base value, and one that reads true
		// leaves the base value alone. For example, AllowActiveX false and AllowScripts true gives
		// 1073751344 | 512.
		for (Map.Entry<String, Integer> entry : SITE_PROP_SETTINGS.entrySet())
		{
			// Set value to prevent active content based on preference
			if (!preferences.getBoolean(entry.getKey()))
			{
				download_control |= entry.getValue().intValue();
			}
		}

		// -5512 is DISPID_AMBIENT_DLCONTROL
		setSiteProperty(-5512, new Variant(download_control));

		// Watch for changes in the download settings
		new DownloadControlChangeListener(preferences).activate();
		setSilent(true);

		// -5 is OLEIVERB_INPLACEACTIVATE
		int status = doVerb(-5);
		// The activation status is only logged. A failed in-place activation does not stop
		// construction.
		if (DEBUG_EVENTS)
		{
			Debug.log.out("OleContentControl.<init> INPLACEACTIVATE completed with result "
				+ CoreOlePlugin.lookupComError(status));
		}
		_event_blocker.registerForEventsFrom(this);
		// Until this assignment QueryService sees a null intercept and never offers a
		// TransactionProtocol.
		_content_intercept = intercept;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.coreole.controls.BrowserControl#createCOMInterfaces()
	 */
	@Override
	protected void createCOMInterfaces()
	{
		super.createCOMInterfaces();
		// Expose the additional COM interfaces on this site
		new DocHostShowUIAdapter<DocHostShowUI>(DocHostShowUI.DEFINITION, this);
		// The adapters register this object as the implementation of the extra interfaces, next to
		// those the base class creates.
		new OleCommandTargetAdapter<OleCommandTarget>(OleCommandTarget.DEFINITION, this);
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.coreole.controls.BrowserControl#setUrl(org.eclipse.swt.ole.win32.OleAutomation, java.lang.String)
	 */
	@Override
	protected void setUrl(OleAutomation automation, String url)
	{
		// This must precede super.setUrl so that the navigation the call starts is let through.
		_event_blocker.allowNextNavigation();
		// 21 is FEATURE_DISABLE_NAVIGATION_SOUNDS, 2 is SET_FEATURE_ON_PROCESS; S_OK (0) means it is on
		boolean navigation_sounds_disabled = OS.CoInternetIsFeatureEnabled(21, 2) == 0;
		// The process-wide feature is only switched on if it was off. The finally block turns it
		// back off even when navigation throws, so the setting never stays changed.
		if (!navigation_sounds_disabled)
		{
			// Temporarily turn the process wide feature on while navigating
			OS.CoInternetSetFeatureEnabled(21, 2, true);
		}
		try
		{
			super.setUrl(automation, url);
		}
		finally
		{
			if (!navigation_sounds_disabled)
			{
				// restore previous state
				OS.CoInternetSetFeatureEnabled(21, 2, false);
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.DocHostShowUI#ShowMessage(int, java.lang.String, java.lang.String, int, java.lang.String, int, com.dalvinia.com.LPLONG)
	 */
	@Override
	public int ShowMessage(int dwID, final String msg, final String title,
		int style, final String text, final int dwHelpContext,
		LPLONG lResult)
	{
		if (DEBUG_EVENTS)
		{
			Debug.log.out("OleContentControl.ShowMessage");
		}
		// Returning S_OK tells the host the message was handled, so no message box appears.
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.DocHostShowUI#ShowHelp(int, java.lang.String, int, int, org.eclipse.swt.internal.win32.POINT, com.dalvinia.com.server.PUnknown)
	 */
	@Override
	public int ShowHelp(int dwID, String text, int nSomething, int dwSomething,
		POINT point, PUnknown object)
	{
		if (DEBUG_EVENTS)
		{
			Debug.log.out("OleContentControl.ShowHelp");
		}
		// Returning S_OK reports help as handled, so the browser shows no help window.
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.OleCommandTarget#QueryStatus(org.eclipse.swt.internal.ole.win32.GUID)
	 */
	@Override
	public int QueryStatus(GUID guidCmdGroup)
	{
		if (DEBUG_COMMANDS)
		{
			Debug.log.out("OleContentControl.QueryStatus(guidCmdGroup=" + OleTools.lookupRIID(guidCmdGroup) + ")");
		}
		// Simply no support (OLECMDERR_E_NOTSUPPORTED)
		return -2147221248;
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.com.server.OleCommandTarget#Exec(org.eclipse.swt.internal.ole.win32.GUID, int, int, org.eclipse.swt.ole.win32.Variant, org.eclipse.swt.ole.win32.Variant)
	 */
	@Override
	public int Exec(GUID guidCmdGroup, int nCmdID, int nCmdExecOpt,
		Variant variant, Variant variant2)
	{
		if (DEBUG_COMMANDS)
		{
			Debug.log.out("OleContentControl.Exec(guidCmdGroup=" + OleTools.lookupRIID(guidCmdGroup)
				+ ", nCmdID=" + ClassUtils.findConstant(OLECmds.class, "OLECMDID_", nCmdID)
				+ ", nCmdExecOpt=" + ClassUtils.findConstant(OleCommandTarget.class, "OLECMDEXECOPT_", nCmdExecOpt)
				+ ")");
		}

		// A null group means the standard command set and falls through to the command switch.
		if (guidCmdGroup != null && !COM.IsEqualGUID(guidCmdGroup, COM.CGID_DocHostCommandHandler))
		{
			// Only the document host command group is handled (OLECMDERR_E_UNKNOWNGROUP)
			return -2147221244;
		}
		if (nCmdExecOpt == OLECMDEXECOPT_SHOWHELP)
		{
			// Help display requests are not supported (OLECMDERR_E_NOHELP)
			return -2147221246;
		}

		// Any command not listed returns NOTSUPPORTED, leaving the browser to its default
		// handling.
		switch (nCmdID)
		{
			case 6:		// OLECMDID_PRINT
			case 7:		// OLECMDID_PRINTPREVIEW
			case 23:	// OLECMDID_STOP
			case 40:	// OLECMDID_SHOWSCRIPTERROR
			case 41:	// OLECMDID_SHOWMESSAGE
			case 43:	// OLECMDID_SHOWPAGESETUP
			case 44:	// OLECMDID_SHOWPRINT
			case 45:	// OLECMDID_CLOSE
			case 49:	// OLECMDID_PRINT2
			case 50:	// OLECMDID_PRINTPREVIEW2
				// Report these as handled so the browser shows no UI for them
				return COM.S_OK;
		}
		// OLECMDERR_E_NOTSUPPORTED
		return -2147221248;
	}
	/**
	 * This is set only after the base constructor returns, so methods that the base constructor
	 * calls cannot use it.
	 */
	private final EventBlocker		_event_blocker = new EventBlocker(true);

	static final Map<String, Integer> SITE_PROP_SETTINGS;

	static
	{
		// Keys are preference names and values are the download control flags set when that
		// preference is false. The constructor and the listener both rely on this mapping.
		SITE_PROP_SETTINGS = new TreeMap<String, Integer>();
		// DLCTL_NO_RUNACTIVEXCTLS
		SITE_PROP_SETTINGS.put("ContentViewer.AllowActiveX", 512);
		// DLCTL_NO_SCRIPTS
		SITE_PROP_SETTINGS.put("ContentViewer.AllowScripts", 128);
	}

	/**
	 * Listens for changes in the download conditions to apply to the browser
	 */
	class DownloadControlChangeListener
		implements Preferences.IPropertyChangeListener, DisposeListener
	{
		private final Preferences	_preferences;

		/**
		 * @param preferences The plugin preferences to report changes for
		 */
		DownloadControlChangeListener(Preferences preferences)
		{
			_preferences = preferences;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.Preferences.IPropertyChangeListener#propertyChange(org.eclipse.core.runtime.Preferences.PropertyChangeEvent)
		 */
		@Override
		public void	propertyChange(final Preferences.PropertyChangeEvent evt)
		{
			// Translate single property to flag
			final Integer	defined_flag = SITE_PROP_SETTINGS.get(evt.getProperty());
			// Every other preference change is ignored.
			if (defined_flag == null)
			{
				// Not one we care about
				return;
			}

			// Determine new setting of the property
			final Object new_value = evt.getNewValue();
			boolean enabled;
			// The new value may arrive as a Boolean or a String. Anything else, including null,
			// falls back to the stored preference.
			if (new_value instanceof Boolean)
			{
				enabled = ((Boolean)new_value).booleanValue();
			}
			else if (new_value instanceof String)
			{
				enabled = Boolean.parseBoolean((String)new_value);
			}
			else
			{
				// Fall back to the stored preference value
				enabled = _preferences.getBoolean(evt.getProperty());
			}

			// Update the full property value based on current value (DISPID_AMBIENT_DLCONTROL)
			final int current_flags = getSiteProperty(-5512).getInt();
			// This reads and modifies the current site flags, so all other bits are kept. For
			// example, flags containing 512 with AllowActiveX turned on become flags & ~512.
			int new_flags;
			if (enabled)
			{
				// Clear the flag
				new_flags = current_flags & ~defined_flag.intValue(); 
			}
			else
			{
				// Set the flag
				new_flags = current_flags | defined_flag.intValue(); 
			}
			setSiteProperty(-5512, new Variant(new_flags));
		}
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
		 */
		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			// Release reference to preferences
			_preferences.removePropertyChangeListener(this);
		}
		/**
		 * Activates the listener
		 */
		void activate()
		{
			// Register with preferences
			_preferences.addPropertyChangeListener(this);
			// Watch for control being disposed
			OleContentControl.this.addDisposeListener(this);
		}
	}
	/**
	 * @return new focus guard for this control
	 */
	protected ProtectFocus	createProtectFocus()
	{
		// Subclasses may override this to supply a different focus guard.
		return new FocusGuard();
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.coreole.controls.BrowserControl#QueryService(org.eclipse.swt.internal.ole.win32.GUID)
	 */
	@Override
	public Unknown	QueryService(GUID service_id)
	{
		Unknown	result = super.QueryService(service_id);
		// Only services the base class does not supply are answered here. Each protocol request
		// gets a new TransactionProtocol.
		if (result == null && service_id != null)
		{
			if (COM.IsEqualGUID(service_id, ProtectFocus.SID_SProtectFocus))
			{
				// The guard is created once, on first request, and held with an extra reference.
				// Later requests return the same object until releaseObjectInterfaces.
				if (_protect_focus == null)
				{
					_protect_focus = createProtectFocus();
					_protect_focus.getUnknownTarget().AddRef();
				}
				result = _protect_focus;
			}
			else if (COM.IsEqualGUID(service_id, InternetProtocol.DEFINITION._riid) && _content_intercept != null)
			{
				// Our own custom protocol intercept
				result = new TransactionProtocol(_content_intercept);
			}
		}
		return result;
	}
	/**
	 * Deletes the browser object from the control
	 */
	protected void	releaseObjectInterfaces()
	{
	    // Release all the references we have
	    if (_protect_focus != null)
	    {
	        // This balances the AddRef in QueryService. Clearing the field lets a later request
	        // create a fresh guard.
	        _protect_focus.getUnknownTarget().Release();
	        _protect_focus = null;
	    }
		super.releaseObjectInterfaces();
	}
    private ProtectFocus _protect_focus = null;

	/**
	 * @param transaction_selection Transaction for this control to render
	 * @param view true to set the view, false to set the source
	 */
	public void	display(iTransactionSelection transaction_selection, boolean view)
	{
		// Only the rendered view is supported
		if (!view)
		{
			// Calling display with view false always throws.
			throw new UnsupportedOperationException();
		}

		if (DEBUG_EVENTS)
		{
			Debug.log.out("OleContentControl.display - displaying content for " + transaction_selection);
		}
		// Set an URL that will force the display
		setUrl(transaction_selection.getRequest().getFullURL(transaction_selection.getTransaction().isSecure()));
	}
	/**
	 * Content to proxy if available
	 */
	private final InstanceContentRequestIntercept	_content_intercept;

	/** true to debug dispatch events */
	public static boolean	DEBUG_EVENTS = DEBUG_BROWSER_EVENTS || DebugProperties.getDebugState("OleContentControl.Debug_Events");
}
