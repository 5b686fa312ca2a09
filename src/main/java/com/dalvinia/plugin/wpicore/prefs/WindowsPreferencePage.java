package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.browser.IEStubProxifier;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;

import java.util.ArrayList;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Windows browser options page. The settings are written to SystemProperties and the plugin
 * preferences on OK, and a notice tells the user a restart is required.
 */
public class WindowsPreferencePage 
extends PreferencePage
implements IWorkbenchPreferencePage
{
	// User Controls
	private RenderingModeOption _content_view_renderer;
	private RenderingModeOption _report_renderer;
	private Button _inet_auto;
	private Button _inet_always;
	private Button _inet_never;
	private Button _pmapi_auto;
	private Button _pmapi_yes;
	private Button _pmapi_no;
	private IWorkbench _workbench;
	Button _stub_embedded;
	Button _stub_launched;

	private SingleChangeControlVisibilitySynchronizer _restart_notice_listener;
	
	private static final String TEXT_KEY_PREFIX = "WindowsPreferencesPage.";
	
	
	public WindowsPreferencePage() 
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// OK is the only way to save; there is no restore-defaults path.
		noDefaultAndApplyButton();
	}

	/**
	 * Called when this is initialized by the preference framework
	 * 
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 * {inheritDoc}
	 * @param workbench is a link to the base of the GUI
	 */
	public void init(IWorkbench workbench) 
	{
		_workbench = workbench;
	}

	/**
	 * Creates all controls and sets their initial values.
	 * 
	 * @see PreferencePage#createContents(Composite)
	 * {inheritDoc}
	 * @param parent is the parent widget that receives the newly created controls
	 */
	@Override
	protected Control createContents(Composite parent) 
	{
		Composite composite = new Composite(parent, SWT.NONE );
		{
			GridLayout layout = new GridLayout( 1, false );
			layout.verticalSpacing = 10;
			composite.setLayout(layout);
		}

		// Must exist before the sections are built, because every restart-sensitive control
		// registers this same listener.
		_restart_notice_listener = new SingleChangeControlVisibilitySynchronizer( null, true );
		createViewRendererSection( composite );
		// Must run before createWinInetSection, whose stub listener reads the two stub checkboxes.
		createStubSection( composite );

		createProtectedModeOption( composite );
		createWinInetSection( composite );

		// Runs after the sections so the notice sits at the bottom. It is also the last call that
		// needs the listener.
		configureRestartLabel( composite );
		// Controls keep their own reference. Creating a restart-sensitive control after this point
		// would register null.
		_restart_notice_listener = null;	// no longer need the restart notice listener.

		// Relies on init having supplied the workbench before the contents are created.
		_workbench.getHelpSystem().setHelp(composite, "com.dalvinia.analyzer.help.browser_windows_prefs");
		
		return composite;
	}

	private void
	attachExclusiveStubListener( final Control inetctrl )
	{
		// Without stub support the WinInet group is never tied to the checkboxes and stays
		// enabled.
		if ( !IEStubProxifier.isSupported() )	// no stub -> no exclusive stub
			return;

		SelectionListener lsnr = new SelectionAdapter() {

			public void widgetSelected( SelectionEvent e )
			{
				// The WinInet group is disabled only while both the embedded and launched stub
				// boxes are checked.
				SwtUtils.setEnabledRecursive
				(
					inetctrl, 
					!_stub_embedded.getSelection() || !_stub_launched.getSelection()
				);
			}
		};
		// Applies the initial state once, with no event, so the handler must not touch its
		// argument.
		lsnr.widgetSelected( null );
		_stub_embedded.addSelectionListener( lsnr );
		_stub_launched.addSelectionListener( lsnr );
	}


	private void 
	configureRestartLabel( Composite composite )
	{
		Label label = new Label( composite, SWT.NONE );
		label.setText( TextFactory.getText(  TEXT_KEY_PREFIX + "restart_required") );
		// Takes the spare vertical space and aligns to its bottom edge.
		label.setLayoutData( new GridData(SWT.BEGINNING, SWT.END, false, true) );
		// Starts hidden and is handed to the shared listener below.
		label.setVisible( false );

		_restart_notice_listener.setControl( label );
	}

	private void 
	createViewRendererSection( Composite parent )
	{
		Group group = new Group( parent, SWT.NONE );
		group.setLayout(new GridLayout(2, false));
		group.setText(TextFactory.getText( TEXT_KEY_PREFIX + "rendermode_title"));

		_content_view_renderer = new RenderingModeOption( group, "renderingContentViewer", _restart_notice_listener );
		_report_renderer = new RenderingModeOption( group, "reportViewer", _restart_notice_listener );
	}

	private void
	createWinInetSection( Composite composite )
	{
		Group group = createButtonGroup( composite, "inet_title", "inet_description" );

		// Three-way value: null selects automatic, TRUE always, FALSE never. Exactly one radio
		// starts selected.
		Boolean oldvalue = SystemProperties.getInstance().willUseWinInetExtensions();
		_inet_auto   = createButtonWithRestartNotice( group, SWT.RADIO, null == oldvalue, "auto" );
		_inet_always = createButtonWithRestartNotice( group, SWT.RADIO, Boolean.TRUE.equals(oldvalue), "always" );
		_inet_never  = createButtonWithRestartNotice( group, SWT.RADIO, Boolean.FALSE.equals(oldvalue), "never" );

		attachExclusiveStubListener( group );
	}

	private Button 
	createButtonWithRestartNotice( Composite parent, int _flags, boolean selected, String text_key )
	{
		Button newbie = new Button(parent, _flags );
		newbie.setText( TextFactory.getText( TEXT_KEY_PREFIX + text_key ) );
		newbie.setSelection( selected );
		newbie.addListener(SWT.Selection, _restart_notice_listener);

		return newbie;
	}
	
	private void
	createProtectedModeOption( Composite parent )
	{
		final Group group = createButtonGroup( parent, "use_ie_pm_apis", null );

		Boolean prevSelection = SystemProperties.getInstance().willUseIePmApis();
		_pmapi_auto = new Button( group, SWT.RADIO );
		// These keys are looked up without TEXT_KEY_PREFIX.
		_pmapi_auto.setText( TextFactory.getText( "Automatic" ) );
		_pmapi_auto.setSelection( null==prevSelection );

		_pmapi_yes = new Button( group, SWT.RADIO );
		_pmapi_yes.setText( TextFactory.getText( "Yes" ) );
		_pmapi_yes.setSelection( Boolean.TRUE.equals(prevSelection) );

		_pmapi_no = new Button( group, SWT.RADIO );
		_pmapi_no.setText( TextFactory.getText( "No" ) );
		_pmapi_no.setSelection( Boolean.FALSE.equals(prevSelection) );


		// Disabled on non-Vista systems, yet performOk still saves whatever these buttons show.
		if ( !(SystemFactory.getInstance().getSystem() instanceof VistaSystem) ) 
		{
			// when not on vista -> disable 
			SwtUtils.setEnabledRecursive( group, false );
		}
	}

	/**
	 * Creates the section that deals with the IE Stub
	 * 
	 * @param parent
	 */
	private void
	createStubSection( Composite parent )
	{
		Group group = createButtonGroup( parent, "stub_title", "stub_description" );

		SystemProperties sysprops = SystemProperties.getInstance();

		_stub_embedded = createButtonWithRestartNotice(
				group, 
				SWT.CHECK, 
				sysprops.useProxyStubsForEmbeddedBrowsers(), 
				"stub_embedded" 
		);

		_stub_launched = createButtonWithRestartNotice(
				group, 
				SWT.CHECK, 
				sysprops.useProxyStubsForLaunchedBrowsers(), 
				"stub_launched" 
		);

		if ( !IEStubProxifier.isSupported() ) 
		{
			/* The stub is not supported
			 * --> disable the checkboxes
			 */
			Composite kids = group;
			// The disabled checkboxes keep their loaded values, and performOk still writes them
			// back.
			SwtUtils.setEnabledRecursive( kids, false );
		}
	}

	private Group
	createButtonGroup( Composite composite, String title_key, String prolog_msg_key )
	{
		Group group = new Group(composite, SWT.NONE );

		group.setLayout(new RowLayout(SWT.VERTICAL));
		group.setText(TextFactory.getText( TEXT_KEY_PREFIX + title_key  ));

		if ( null != prolog_msg_key )
		{
			// display extra prolog message
			Label prolog = new Label( group, SWT.NONE );
			prolog.setText( TextFactory.getText( TEXT_KEY_PREFIX + prolog_msg_key ) );
		}

		group.setLayoutData( 
			new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false )
		);

		return group;
	}

	/**
	 * Gets the selection from the settings group.
	 * 
	 * @return an instance of Boolean<br>
	 * null when automatic is selected<br>
	 * Boolean.TRUE when 'always' is selected<br>
	 * Boolean.FALSE when 'never' is selected<br>
	 */
	private Boolean
	getWinInetSelection()
	{
		// Falls back to null (automatic) when neither always nor never is selected.
		Boolean newvalue = null;
		if ( _inet_always.getSelection() ) newvalue = Boolean.TRUE;
		else if ( _inet_never.getSelection() ) newvalue = Boolean.FALSE;

		return newvalue;
	}
	
	private Boolean 
	getPmApiSelection()
	{
		Boolean selection = null;
		if ( _pmapi_yes.getSelection() ) selection = Boolean.TRUE;
		else if ( _pmapi_no.getSelection() ) selection = Boolean.FALSE;
		
		return selection;
	}

	/**
	 * Called when the user presses the Ok button
	 * 
	 * saves the selected settings.
	 * 
	 * @see PreferencePage#performOk()
	 * @return true when the ok can be handled
	 */
	@Override
	public boolean performOk() 
	{
		// save system property selections
		SystemProperties sysprops = SystemProperties.getInstance();
		// Every option is written on OK, changed or not.
		sysprops.setUseWinInetExtensions( getWinInetSelection() );
		sysprops.setUseProxyStubsForEmbeddedBrowsers( _stub_embedded.getSelection() );
		sysprops.setUseProxyStubsForLaunchedBrowsers( _stub_launched.getSelection() );
		sysprops.setUseIePmApis( getPmApiSelection() );

		// save user selections from Renderers
		_content_view_renderer.saveSelection();
		_report_renderer.saveSelection();

		return super.performOk();
	}

	//-----------------------------------------------------------------------------------------
	//
	// Internal Controls
	//
	//-----------------------------------------------------------------------------------------

	/**
	 * Represents a pair label - dropdown list, and stores the selected option upon request
	 */
	static class RenderingModeOption
	{
		private final Combo _user_selection;
		/**
		 * Parallel to the combo items: item i of the combo has id i in this list.
		 */
		private final ArrayList<String> _available_ids;
		private final String _extension_point_name;

		RenderingModeOption( Composite parent, String extension_point_name, Listener lsnr )
		{
			_extension_point_name = extension_point_name;

			// Create the key label
			Label label = new Label( parent, SWT.NONE );
			label.setText( TextFactory.getText( TEXT_KEY_PREFIX + "rendermode_" + extension_point_name) );
			label.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );

			// Create the user selection UI
			_user_selection = new Combo( parent, SWT.DROP_DOWN | SWT.READ_ONLY );

			// Fill it up with options
			IExtensionPoint extension_point = 
				Platform.getExtensionRegistry().getExtensionPoint( "com.dalvinia.wpicore", extension_point_name ); 
			// The extension point must be declared under com.dalvinia.wpicore;
			// getExtensionPoint yields null for an undeclared one.
			IExtension[] extensions = extension_point.getExtensions();

			_available_ids = new ArrayList<String>( extensions.length );

			for ( IExtension ext : extensions )
			{
				_user_selection.add( ext.getLabel() );
				_available_ids.add( ext.getUniqueIdentifier() );
			}

			// Set previous selection
			String prevSel = WpiCore.getDefault().getPluginPreferences().getString( extension_point_name );
			// A saved id that is empty or no longer offered by any extension leaves the combo with
			// no selection.
			int index = _available_ids.indexOf( prevSel );
			if ( index >= 0 ) 
				_user_selection.select( index );

			// register listener to correctly show the restart notice
			_user_selection.addListener( SWT.Selection, lsnr );
		}

		/**
		 * Record the selection in the Eclipse Plugin store
		 */
		public void
		saveSelection()
		{
			// Stored as-is when nothing is selected. A stale saved id that left the combo blank is
			// therefore overwritten with "" on OK.
			String userSelectedExtnUid = "";
			// try to get the selected id from the dropdown list
			int selectionIndex = _user_selection.getSelectionIndex();
			if ( selectionIndex >= 0 ) 
			{
				userSelectedExtnUid = _available_ids.get( selectionIndex );
			}

			// Store Uid of the selected extension to the preference store
			WpiCore.getDefault().getPluginPreferences().setValue( _extension_point_name, userSelectedExtnUid );
		}
	}
}
