/*
 * Shows grouped general options: test case editor, replay, schedule resolution, number display and
 * networking. createContents takes each control's starting state from SystemProperties, the plugin
 * preferences, SelectTimeDialog, VmProperties and JVM system properties. performOk writes the
 * values back to those stores and then saves the VM properties, showing an error dialog if that
 * fails. A hidden label appears when a setting that needs a restart changes, with separate wording
 * for the TLS options. The help context is attached only if init ran first, because createContents
 * needs the workbench for it.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.playback.SelectTimeDialog;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.vm.VmProperties;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage
{
	private Button _show_content_view_button;
	private Button _show_error_view_button;
	private Button _replay_removeErrors_button;
	private Button _replay_allow_no_config_button;
	private Button _enable_percentage_button;
	/**
	 * Ticked maps to VU parallel mode 1 and unticked to 2.
	 */
	private Button _user_parallel_mode_button;
	private Button _use_recorded_cookie_order;
	private Button _show_leading_zeroes_button;
	private Button _convert_byte_to_bits_button;
	private Button _strict_ssl_button;
	/**
	 * Ticked means SNI is disabled, the inverse of VmProperties.isSNIEnabled and of the
	 * jsse.enableSNIExtension value written in performOk.
	 */
	private Button _disable_tls_sni_button;
	/**
	 * Index 0 is strict, 1 is interop and 2 is insecure. performOk turns the index into two JVM
	 * TLS properties.
	 */
	private Combo _tls_security;
	private Button _dns_load_balance_button;
	/**
	 * Index 0 is automatic (null), 1 filters IPv6 (TRUE) and 2 allows it (FALSE), as mapped by
	 * getIp6FilterSelectionIndex and getIp6FilterSelection.
	 */
	private Combo _ip6_filter;
	/**
	 * Shared by both restart listeners. The TLS listener also changes its text.
	 */
	Label _restart_required_label;
	/**
	 * Limited to digits by its verifier, but it can still be empty, which performOk treats as no
	 * change.
	 */
	private ValidatedText _schedule_resolution;
	/**
	 * Stays null if createContents runs before init, and then no help context is attached.
	 */
	private IWorkbench _workbench;

	public static final String ID = "com.dalvinia.plugin.wpicore.prefs";

	public PreferencePage()
	{
		setPreferenceStore (WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor (WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents (Composite parent)
	{
		Composite composite = new Composite (parent, SWT.NONE);
		RowLayout layout = new RowLayout (SWT.VERTICAL);
		layout.fill = true;
		composite.setLayout (layout);
		// The help context can only be set once init has supplied the workbench.
		if (_workbench != null)
			_workbench.getHelpSystem().setHelp (composite, "com.dalvinia.analyzer.help.general_prefs_help");

		SystemProperties systemProperties = SystemProperties.getInstance();

		Group testcaseEditorGroup = new Group (composite, SWT.BEGINNING);
		testcaseEditorGroup.setText (TextFactory.getText("PreferencePage.testcase_editor"));
		testcaseEditorGroup.setLayout (new RowLayout (SWT.VERTICAL));

		_enable_percentage_button = new Button (testcaseEditorGroup, SWT.CHECK);
		_enable_percentage_button.setText (TextFactory.getText("PreferencePage.percentages"));
		_enable_percentage_button.setToolTipText (TextFactory.getText("PreferencePage.percentages"));
		// This option lives in the plugin preferences under "global_comparison_setting", not in
		// SystemProperties.
		_enable_percentage_button.setSelection (WpiCore.getDefault().getPluginPreferences().getBoolean ("global_comparison_setting"));

		Group playbackGroup = new Group (composite, SWT.BEGINNING);
		playbackGroup.setLayout (new RowLayout (SWT.VERTICAL));
		playbackGroup.setText (TextFactory.getText("Replay"));

		_replay_removeErrors_button = new Button (playbackGroup, SWT.CHECK);
		_replay_removeErrors_button.setText (TextFactory.getText("PreferencePage.replay.remove_artifacts"));
		_replay_removeErrors_button.setSelection (systemProperties.isRemoveNetworkErrors());

		_use_recorded_cookie_order = new Button (playbackGroup, SWT.CHECK);
		_use_recorded_cookie_order.setText (TextFactory.getText("PreferencePage.replay.recorded_cookie_order"));
		_use_recorded_cookie_order.setToolTipText (TextFactory.getText("PreferencePage.replay.recorded_cookie_order.tip"));
		_use_recorded_cookie_order.setSelection (systemProperties.useRecordedCookieOrder());

		_replay_allow_no_config_button = new Button (playbackGroup, SWT.CHECK);
		_replay_allow_no_config_button.setText (TextFactory.getText("PreferencePage.replay.allow_no_config"));
		_replay_allow_no_config_button.setSelection (systemProperties.isAllowNoAuthConfig());

		_show_content_view_button = new Button (playbackGroup, SWT.CHECK);
		_show_content_view_button.setText (TextFactory.getText("PreferencePage.replay.show_content"));
		_show_content_view_button.setSelection (systemProperties.showContentViewDuringReplay());

		_show_error_view_button = new Button (playbackGroup, SWT.CHECK);
		_show_error_view_button.setText (TextFactory.getText("PreferencePage.replay.show_errors"));
		_show_error_view_button.setSelection (systemProperties.showErrorViewAfterReplay());

		_user_parallel_mode_button = new Button (playbackGroup, SWT.CHECK);
		_user_parallel_mode_button.setText (TextFactory.getText("PreferencePage.replay.parallel"));
		// Only mode 1 ticks the box. Any other stored mode shows it unticked, and saving writes 2.
		_user_parallel_mode_button.setSelection (systemProperties.getVUParallelMode() == 1);

		Group plannerGroup = new Group (composite, SWT.BEGINNING);
		plannerGroup.setText (TextFactory.getText("PreferencePage.scheduled"));
		plannerGroup.setLayout (new GridLayout (2, false));

		_schedule_resolution = new ValidatedText (plannerGroup, SWT.BORDER);
		// The verifier filters typed characters. An empty field is still possible and is handled
		// in performOk.
		_schedule_resolution.addVerifyListener (CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_schedule_resolution.setPreferredWidth (3);

		Label resolutionLabel = new Label (plannerGroup, SWT.NONE);
		resolutionLabel.setText (TextFactory.getText("PreferencePage.schedule.resolution"));

		// Read through SelectTimeDialog but written in performOk to the "resolution" key of the
		// "dialogs.SelectTimeDialog" settings.
		_schedule_resolution.setText (Integer.toString (SelectTimeDialog.getScheduleResolution()));

		Group numbersGroup = new Group (composite, SWT.BEGINNING);
		numbersGroup.setText (TextFactory.getText("PreferencePage.numbers"));
		numbersGroup.setLayout (new RowLayout (SWT.VERTICAL));

		_show_leading_zeroes_button = new Button (numbersGroup, SWT.CHECK);
		_show_leading_zeroes_button.setText (TextFactory.getText("PreferencePage.numbers.showLeadingZeroes"));
		_show_leading_zeroes_button.setSelection (systemProperties.isShowLeadingZeroesEnabled());

		_convert_byte_to_bits_button = new Button (numbersGroup, SWT.CHECK);
		_convert_byte_to_bits_button.setText (TextFactory.getText("PreferencePage.numbers.convertBandwidthByteToBits"));
		_convert_byte_to_bits_button.setSelection (systemProperties.isConvertBandwidthBytesToBitsEnabled());

		Group netOptionsGroup = new Group (composite, SWT.BEGINNING);
		netOptionsGroup.setText (TextFactory.getText("Networking"));
		netOptionsGroup.setLayout (new GridLayout (2, false));

		_strict_ssl_button = new Button (netOptionsGroup, SWT.CHECK);
		_strict_ssl_button.setText (TextFactory.getText("PreferencePage.strictssl"));
		_strict_ssl_button.setSelection (systemProperties.willUseStrictSslSecurityChecks());
		_strict_ssl_button.setLayoutData (new GridData (SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

		_disable_tls_sni_button = new Button (netOptionsGroup, SWT.CHECK);
		_disable_tls_sni_button.setText (TextFactory.getText("PreferencePage.disablesni"));
		// Where the VM does not support SNI, the box is greyed out, but performOk still writes its
		// current state.
		_disable_tls_sni_button.setSelection (! VmProperties.isSNIEnabled());
		_disable_tls_sni_button.setEnabled (VmProperties.isSNISupported());
		_disable_tls_sni_button.setLayoutData (new GridData (SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

		Label tlsReNegoLabel = new Label (netOptionsGroup, SWT.NONE);
		tlsReNegoLabel.setText (TextFactory.getText("PreferencePage.tlsrenego"));
		tlsReNegoLabel.setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));

		_tls_security = new Combo (netOptionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The item order must match the index mapping in getTlsRenegotationSecuritySelectionIndex
		// and in performOk.
		_tls_security.setItems (TextFactory.getTextForAll (new String[] {"PreferencePage.tlsrenego.strict", "PreferencePage.tlsrenego.interop", "PreferencePage.tlsrenego.insecure"}));
		_tls_security.select (getTlsRenegotationSecuritySelectionIndex());
		_tls_security.setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));

		_dns_load_balance_button = new Button (netOptionsGroup, SWT.CHECK);
		_dns_load_balance_button.setText (TextFactory.getText("PreferencePage.dnsloadbalancing"));
		_dns_load_balance_button.setSelection (systemProperties.getHostnameLoadBalancing());
		_dns_load_balance_button.setLayoutData (new GridData (SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

		Label ip6HostsLabel = new Label (netOptionsGroup, SWT.NONE);
		ip6HostsLabel.setText (TextFactory.getText("PreferencePage.ip6hosts"));
		ip6HostsLabel.setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));

		_ip6_filter = new Combo (netOptionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The item order must match getIp6FilterSelectionIndex and getIp6FilterSelection.
		_ip6_filter.setItems (TextFactory.getTextForAll (new String[] {"Automatic", "PreferencePage.ip6hosts.filter", "PreferencePage.ip6hosts.allow"}));
		_ip6_filter.select (getIp6FilterSelectionIndex (systemProperties));
		_ip6_filter.setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));

		_restart_required_label = new Label(composite, SWT.WRAP);
		_restart_required_label.setText (TextFactory.getText("WindowsPreferencesPage.restart_required"));
		// Stays hidden until one of the listeners below reveals it.
		_restart_required_label.setVisible (false);

		// Changing the byte-to-bits setting shows the restart notice.
		SingleChangeControlVisibilitySynchronizer rrlSynch = new SingleChangeControlVisibilitySynchronizer (_restart_required_label, true);
		_convert_byte_to_bits_button.addListener (SWT.Selection, rrlSynch);

		// TLS settings require restarting both the application and the engines.
		SingleChangeControlVisibilitySynchronizer engineRestartSynch = new SingleChangeControlVisibilitySynchronizer (_restart_required_label, true)
		{
			@Override
			public void handleEvent (Event event )
			{
				// The base class updates visibility first. Then the wording switches to the
				// app-and-engines notice, and the parent is laid out again so the new text fits.
				// Nothing resets the text, so after a TLS change the label keeps this wording even
				// if the bits option changes afterwards.
				super.handleEvent (event);

				_restart_required_label.setText (TextFactory.getText("PreferencePage.restart_app_and_engines"));
				_restart_required_label.getParent().layout();
			}
		};
		_tls_security.addListener (SWT.Selection, engineRestartSynch);
		// One listener instance serves both TLS controls.
		_disable_tls_sni_button.addListener (SWT.Selection, engineRestartSynch);

		return composite;
	}

	/**
	 * Maps the tri-state setting to a combo index: null gives 0, TRUE gives 1 and FALSE gives 2.
	 */
	private static int getIp6FilterSelectionIndex (SystemProperties systemProperties)
	{
		Boolean filterIp6Addresses = systemProperties.getFilterIp6Addresses();
		if (filterIp6Addresses == null)
			return 0;
		if (filterIp6Addresses)
			return 1;

		return 2;
	}

	/**
	 * Derives the combo index from two JVM properties, using defaults when they are unset.
	 * unsafe=false with legacy=false gives 0, and unsafe=false with legacy=true gives 1, which is
	 * the result when neither property is set. unsafe=true with legacy=true gives 2. unsafe=true
	 * with legacy=false gives -1, a state no item shows, so nothing is selected and performOk
	 * leaves both properties unchanged.
	 */
	private static int getTlsRenegotationSecuritySelectionIndex()
	{
		boolean allowUnsafeTlsRenegotations = Boolean.parseBoolean (System.getProperty ("sun.security.ssl.allowUnsafeRenegotiation", "false"));
		boolean allowLegacyHelloMessages = Boolean.parseBoolean (System.getProperty("sun.security.ssl.allowLegacyHelloMessages", "true"));

		if (allowUnsafeTlsRenegotations)
			return allowLegacyHelloMessages ? 2 : -1;

		return allowLegacyHelloMessages ? 1 : 0;
	}

	/**
	 * The inverse of getIp6FilterSelectionIndex. No selection (-1) falls to default and gives
	 * null, the automatic setting.
	 */
	private Boolean getIp6FilterSelection()
	{
		switch (_ip6_filter.getSelectionIndex())
		{
			case 1:
				return Boolean.TRUE;
			case 2:
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	@Override
	public boolean performOk()
	{
		SystemProperties systemProperties = SystemProperties.getInstance();
		// Each checkbox is written straight to its SystemProperties setter.
		systemProperties.setRemoveNetworkErrors (_replay_removeErrors_button.getSelection());
		systemProperties.setUseRecordedCookieOrder (_use_recorded_cookie_order.getSelection());
		systemProperties.setAllowNoAuthConfig (_replay_allow_no_config_button.getSelection());
		systemProperties.setShowContentViewDuringReplay (_show_content_view_button.getSelection());
		systemProperties.setShowErrorViewAfterReplay (_show_error_view_button.getSelection());
		systemProperties.setShowLeadingZeroesEnabled (_show_leading_zeroes_button.getSelection());
		systemProperties.setConvertBandwidthBytesToBitsEnabled (_convert_byte_to_bits_button.getSelection());
		systemProperties.setStrictSslSecurityChecks (_strict_ssl_button.getSelection());
		systemProperties.setHostnameLoadBalancing (_dns_load_balance_button.getSelection());
		systemProperties.setFilterIp6Addresses (getIp6FilterSelection());

		// Unticked stores mode 2, not 0.
		int mode = _user_parallel_mode_button.getSelection() ? 1 : 2;
		systemProperties.setVUParallelMode (mode);
		// Stored in the plugin preferences, matching where createContents read it.
		WpiCore.getDefault().getPluginPreferences().setValue ("global_comparison_setting", _enable_percentage_button.getSelection());
		// An empty field leaves the stored resolution unchanged.
		if (_schedule_resolution.getText().length() > 0)
			WpiCore.getDefault().getSettings ("dialogs.SelectTimeDialog").put ("resolution", Integer.parseInt (_schedule_resolution.getText()));

		//-- Vm-related properties.
		//
		VmProperties vmProperties = VmProperties.getInstance();
		// Inverted: a ticked "disable SNI" box stores false for jsse.enableSNIExtension.
		vmProperties.setProperty ("jsse.enableSNIExtension", ! _disable_tls_sni_button.getSelection());

		// Index 0 sets both properties false, and 1 allows legacy hello messages only. 2 allows
		// legacy hello messages and unsafe renegotiation. -1, no selection, leaves both untouched.
		int selectionIndex = _tls_security.getSelectionIndex();
		if (selectionIndex >= 0)
		{
			vmProperties.setProperty ("sun.security.ssl.allowLegacyHelloMessages", selectionIndex >= 1);
			vmProperties.setProperty ("sun.security.ssl.allowUnsafeRenegotiation", selectionIndex >= 2);
		}

		try
		{
			// The VM properties are saved only after all values are set, so every change goes out
			// in one save.
			vmProperties.saveCustomProperties();
		}
		catch (IOException e)
		{
			Debug.log.out ("PreferencePage.performOK() - unable to save VM startup properties", e);
			// A failed save is logged and shown to the user, but the method still returns true and
			// the page closes.
			ErrorDialog.openError (getShell(), null, TextFactory.getText("PreferencePage.saveerror"), new Status (IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser (e), e));
		}

		return true;
	}

	@Override
	public void init (IWorkbench workbench)
	{
		// Kept so that createContents can attach the help context.
		_workbench = workbench;
	}

}
