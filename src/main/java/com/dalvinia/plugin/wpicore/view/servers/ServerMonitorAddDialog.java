/*
 * Runs a dialog that adds a server monitor of one of four kinds: agent, Windows, an HTTP monitor
 * at a fixed path, or a custom HTTP URL. The type chosen decides which modify listeners tie the
 * host, port and URL fields together, and whether those fields are filled from the URL or the URL
 * from them. OK validates the input, disables the controls and passes a BackgroundAddRequest to
 * BackgroundConfigurationEnabler. The request reports back through monitorEnabled, which closes
 * the dialog, or through monitorEnableFailed. On a MonitorValidationException it keeps the
 * configuration and stores itself in _added_request; a second OK then accepts it, while Cancel or
 * any revalidation removes it.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.MonitorValidationException;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.WindowsServerMonitorConfiguration;
import com.dalvinia.swt.text.CharacterVerifier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class ServerMonitorAddDialog extends WpiTitleAreaDialog {

	ServerMonitorAddDialog(final Shell parentShell, final ServerTable table) {
		super(parentShell);
		_table = table;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setHelpAvailable(true);
	}

	/**
	 * Returns -1 and sets the error message for any invalid text. A parse failure also gives -1,
	 * so it falls into the 1..65535 range check: "" and "70000" both fail, "8080" is returned.
	 */
	private int getPort(final String port_text) {
		int port;
		try {
			port = Integer.parseInt(port_text);
		} catch (final NumberFormatException e) {
			port = -1;
		}
		if (1 > port || port > 0xffff) {
			setErrorMessage(TextFactory.getText("ServerMonitor.invalid_port"));
			port = -1;
		}
		return port;
	}

	/**
	 * Sets the validation state for the dialog based on the current page
	 * values, including the default message
	 */
	void validate() {
		// Any revalidation after the added-but-not-enabled warning drops the kept configuration.
		// It then restores the default message so the warning goes away.
		if (cancelAddedConfiguration()) {
			// this clears an optional hint
			restoreDefaultMessage();
		}
		String error_message = null;
		if (_http_selected) {
			if (null == _url) {
				error_message = TextFactory.getText("ServerMonitor.invalid_url");
			} else if (!"http".equals(_url.getProtocol())) {
				error_message = TextFactory.getText("ServerMonitor.http_only");
			} else {
				final String portstring = _url.getPort();
				// getPort has already set its own error, so this returns early; reaching the last
				// line would clear that error with null. A null port means the URL uses the
				// default port and is not checked.
				if (null != portstring && getPort(portstring) < 0) {
					return;
				}
			}
		} else if (_agent_selected && getPort(_port_text.getText()) < 0) {
			return;
		}

		setErrorMessage(error_message);
	}

	@Override
	protected void handleDialogCancelled() {
		cancelAddedConfiguration();
	}

	@Override
	protected void okPressed() {
		// A pending request means the last attempt added the configuration but could not enable
		// it. Pressing OK again accepts it as it is and closes the dialog.
		if (_added_request != null) {
			finishAdd();
		} else {
			validate();
			// A type must be selected, because both the URL and the port choice depend on it.
			if (null != getErrorMessage() || !(_windows_selected || _agent_selected || _http_selected)) {
				return;
			}

			final String hostname = _host_text.getText();
			if (1 > hostname.length()) {
				setErrorMessage(TextFactory.getText("ServerMonitor.host_required"));
				// The host field has no validating listener outside this case, so a one-shot
				// listener clears this error on the user's next edit.
				_host_text.addModifyListener(new SingleUseRevalidator());
				return;
			}

			// -1 stays for Windows and HTTP. BackgroundAddRequest uses a null URL with port -1 to
			// choose a Windows configuration.
			int port = -1;
			if (_agent_selected) {
				port = getPort(_port_text.getText());
				if (port < 0) {
					return;
				}
			}

			// Controls stay disabled while the background work runs. This finally block re-enables
			// them only if starting it throws; otherwise monitorEnableFailed re-enables them or
			// finishAdd closes the dialog.
			setModifiable(false);

			boolean success = false;
			try {
				setMessage(TextFactory.getText("ServerMonitor.adding"), IMessageProvider.INFORMATION);
				BackgroundConfigurationEnabler.backgroundEnableConfiguration(
						this.getShell(),
						new BackgroundAddRequest(_table.getMonitorManager(), _url, hostname, port));
				success = true;
			} finally {
				if (!success) {
					setModifiable(true);
				}
			}
		}
	}

	/**
	 * Returns true when a configuration was pending, which validate uses to restore the default
	 * message.
	 */
	private boolean cancelAddedConfiguration() {
		final boolean pending_add_found = _added_request != null;
		if (pending_add_found) {
			_added_request.cancelAddConfiguration();
			_added_request = null;
		}
		return pending_add_found;
	}

	/**
	 * @param enabled True if user should be able to edit dialog controls
	 */
	void setModifiable(final boolean enabled) {
		getDialogArea().setEnabled(enabled);
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(enabled);
		getButtonBar().setEnabled(enabled);
	}

	void finishAdd() {
		super.okPressed();
	}

	private static Button typeButton(final Composite parent, final String name) {
		final Button result = new Button(parent, SWT.RADIO);
		result.setText(TextFactory.getText("ServerMonitor." + name));
		return result;
	}

	/**
	 * A right-aligned label followed by a single-line text field that spans span grid columns and
	 * grows horizontally when fill is true.
	 */
	static class FormField {

		FormField(
				final Composite parent,
				final String label,
				final boolean fill,
				final int span) {
			_label = new Label(parent, SWT.RIGHT);
			_label.setText(TextFactory.getText(label));
			_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			_text = new Text(parent, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
			_text.setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, fill, false, span, 1));
		}

		public void setVisible(boolean visible) {
			_label.setVisible(visible);
			_text.setVisible(visible);
		}

		final Label _label;
		final Text _text;
	}

	@Override
	protected Control createDialogAreaControl(final Composite parent) {
		final Composite area = new Composite(parent, SWT.NONE);
		_table._view.getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(area, CONTEXT_HELP_ID);

		// Four columns: the type group spans all 4, hostname and port each take a label and a text
		// (2 + 2), and the URL row is a label plus a text spanning 3.
		area.setLayout(new GridLayout(4, false));
		final Group types = new Group(area, SWT.NONE);
		types.setLayout(new FillLayout(SWT.VERTICAL));
		types.setText(TextFactory.getText("ServerMonitor.types"));
			final Button agentmon = typeButton(types, "agent");
			final Button windowsmon = typeButton(types, "windows");
			final Button wpijavamon = typeButton(types, "wpijava");
			final Button custommon = typeButton(types, "custom");
			// The Windows monitor can be chosen only when the local system is Windows.
			windowsmon.setEnabled(SystemFactory.getInstance().getSystem().isWindows());

		types.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

		final FormField host = new FormField(area, "Hostname:", true, 1);
		final FormField port = new FormField(area, "Port:", false, 1);
		final FormField url = new FormField(area, "URL:", true, 3);
		_host_text = host._text;
		_port_text = port._text;
		_port_text.setText(DEFAULT_HTTP_PORT_STRING);
		((GridData)_port_text.getLayoutData()).widthHint = convertWidthInCharsToPixels(5) + 10;
		url._text.setText("http://");

		host._text.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
		_port_text.setTextLimit(5);
		_port_text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);

		final ModifyListener url_updater = new ModifyListener() {

			public void modifyText(final ModifyEvent e) {
				final StringBuilder urlstring_builder = new StringBuilder(80);
				urlstring_builder.append("http://");
				urlstring_builder.append(host._text.getText());

				final String port_string = port._text.getText();
				if (!DEFAULT_HTTP_PORT_STRING.equals(port_string)) {
					urlstring_builder.append(':').append(port_string);
				}

				urlstring_builder.append(DEFAULT_WPI_MONITOR_PATH);
				final String urlstring = urlstring_builder.toString();
				_url = new HttpUrl(urlstring);
				url._text.setText(urlstring);

				validate();
				}

			};

		// Attached only for the custom type, where host and port are disabled and url_updater is
		// detached, so writing them back does not loop. An unparsable URL leaves _url null, and
		// validate then reports an invalid URL. The finally block makes validate run on both
		// paths.
		final ModifyListener host_port_updater = new ModifyListener() {

			public void modifyText(final ModifyEvent e) {
				final String hostname;
				final String portstring;
				try {
					_url = new HttpUrl(url._text.getText());

					hostname = _url.getHost();
					portstring = _url.getPort();
				} catch (final RuntimeException ex) {
					_url = null;
					Debug.log.out("Error parsing url: " + url._text.getText(), ex);
					return;
				} finally {
					validate();
				}
				if (null != hostname) {
					_host_text.setText(hostname);
				}
				// A URL without a port shows the HTTP default, 80.
				_port_text.setText(null == portstring ? DEFAULT_HTTP_PORT_STRING : portstring);
			}

		};

		final GenericValidator generic_validator = new GenericValidator();

		// Each selection first detaches every mode-specific listener and then attaches only those
		// for the new type. This keeps old listeners from firing and stops the same listener from
		// being added twice.
		final SelectionAdapter sfl = new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				host._text.removeModifyListener(url_updater);
				port._text.removeModifyListener(url_updater);
				port._text.removeModifyListener(generic_validator);
				url._text.removeModifyListener(host_port_updater);

				_windows_selected = e.widget == windowsmon;
				_agent_selected = e.widget == agentmon;
				_http_selected = (e.widget == wpijavamon) | (e.widget == custommon);

				if (!_http_selected) {
					// A null _url makes BackgroundAddRequest build a Windows or agent
					// configuration instead of an HTTP one.
					_url = null;
				}

				host._text.setEnabled(e.widget != custommon);
				port._text.setEnabled(e.widget != custommon);
				port.setVisible(!_windows_selected);
				if (port._text.isVisible() && port._text.isEnabled()) {
					final String portstring = port._text.getText();
					// The port is replaced only when it is empty or still holds a default, so a
					// value the user typed survives a type change. Switching from agent to HTTP
					// turns "1099" into "80" but keeps "8080".
					if (0 == portstring.length() || DEFAULT_AGENT_PORT_STRING.equals(portstring) || DEFAULT_HTTP_PORT_STRING.equals(portstring)) {
						port._text.setText(_agent_selected ? DEFAULT_AGENT_PORT_STRING : DEFAULT_HTTP_PORT_STRING);
					}
				}

				url.setVisible(_http_selected);
				url._text.setEnabled(e.widget == custommon);

				if (e.widget == wpijavamon) {
					host._text.addModifyListener(url_updater);
					port._text.addModifyListener(url_updater);
					// Calling the listener directly syncs the fields at once. Neither listener
					// reads its event, so null is safe to pass.
					url_updater.modifyText(null);
				} else if (e.widget == custommon) {
					url._text.addModifyListener(host_port_updater);
					host_port_updater.modifyText(null);
				} else {
					if (e.widget == agentmon) {
						// For agent monitors, every port edit is revalidated; the host is checked
						// only on OK.
						port._text.addModifyListener(generic_validator);
					}
					validate();
				}
			}

		};
		agentmon.addSelectionListener(sfl);
		windowsmon.addSelectionListener(sfl);
		wpijavamon.addSelectionListener(sfl);
		custommon.addSelectionListener(sfl);

		return area;
	}

	public static final String DEFAULT_HTTP_PORT_STRING = Integer.toString(80);
	public static final String DEFAULT_AGENT_PORT_STRING = Integer.toString(1099);
	public static final String DEFAULT_WPI_MONITOR_PATH = "/WPIMonitor/monitor";

	/**
	 * Null when a non-HTTP type is selected or when the custom URL fails to parse; validate tells
	 * these apart using _http_selected.
	 */
	HttpUrl _url = null;
	boolean _windows_selected = false;
	boolean _agent_selected = false;
	boolean _http_selected = false;
	Text _host_text;
	Text _port_text;
	/**
	 * Non-null only after a MonitorValidationException left a configuration added but not enabled.
	 */
	BackgroundAddRequest _added_request = null;
	final ServerTable _table;

	static final String CONTEXT_HELP_ID = WpiCore.WPI_HELP_PLUGIN_ID + ".servers_add_dialog";

	class GenericValidator implements ModifyListener {
		public void modifyText(final ModifyEvent e) {
			validate();
		}
	}

	/**
	 * Clears or re-checks the error on the first edit and then removes itself. The cast assumes it
	 * was attached to a Text widget.
	 */
	class SingleUseRevalidator extends GenericValidator {
		@Override
		public void modifyText(final ModifyEvent e) {
			super.modifyText(e);
			((Text)e.widget).removeModifyListener(this);
		}
	}

	class BackgroundAddRequest implements BackgroundMonitorEnableRequest {

		BackgroundAddRequest(
				final ServerMonitorConfigurationManager manager,
				final HttpUrl url,
				final String host,
				final int port) {
			_manager = manager;
			_url = url;
			_host = host;
			_port = port;
		}

		/**
		 * Only an exception of exactly MonitorValidationException, not a subclass, keeps the
		 * configuration and shows a warning. Any other failure removes it. With no configuration,
		 * for example when the host lookup failed, only the error is shown.
		 */
		public void monitorEnableFailed(
				final String message,
				final Exception ex) {
			int type = IMessageProvider.ERROR;
			String user_message = message;
			final ServerMonitorConfiguration config = _configuration;
			if (null != config) {
				if (ex != null && ex.getClass() == MonitorValidationException.class) {
					type = IMessageProvider.WARNING;
					user_message = TextFactory.getText("ServerMonitor.added_but_not_enabled", new Object[] {message});
					attachCancellationListener();
				} else {
					_manager.removeConfiguration(config);
					_configuration = null;
				}
			}
			if (type == IMessageProvider.ERROR) {
				restoreDefaultMessage();
				setErrorMessage(user_message);
			} else {
				setMessage(user_message, type);
			}
			setModifiable(true);
		}

		public void monitorEnabled() {
			finishAdd();
		}

		/**
		 * Creates and registers the configuration once, then returns the same one on later calls.
		 * A URL gives an HTTP configuration; otherwise port -1 gives Windows and any other port
		 * gives agent. An UnknownHostException leaves the configuration null.
		 */
		public ServerMonitorConfiguration getConfiguration() throws UnknownHostException {
			if (null == _configuration) {
				if (null != _url) {
					_configuration = new HttpServerMonitorConfiguration(_url);
				} else {
					final InetAddress addr = InetAddress.getByName(_host);
					if (_port < 0) {
						_configuration = new WindowsServerMonitorConfiguration(addr);
					} else {
						_configuration = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress(addr, _port));
					}
				}
				try {
					_manager.addConfiguration(_configuration);
				} catch (final RuntimeException ex) {
					// failed
					// leave empty and try again later
					_configuration = null;
					throw ex;
				}
			}
			return _configuration;
		}

		private void attachCancellationListener() {
			_host_text.addModifyListener(new SingleUseRevalidator());
			// Registering the request lets a second OK finish, and lets Cancel or the next host
			// edit, through validate, remove the configuration.
			_added_request = this;
		}

		void cancelAddConfiguration() {
			_manager.removeConfiguration(_configuration);
			_configuration = null;
		}

		private final ServerMonitorConfigurationManager _manager;
		private final String _host;
		private final int _port;
		private final HttpUrl _url;
		/**
		 * Volatile so that a write from one thread is seen by a read on another.
		 */
		private volatile ServerMonitorConfiguration _configuration = null;
	}

}
