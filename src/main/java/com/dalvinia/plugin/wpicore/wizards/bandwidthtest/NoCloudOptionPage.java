/*
 * Wizard page shown for the no-cloud-account case, offering a button that opens the cloud-account
 * preference page and a checkbox that opts out of cloud accounts. Both the plain and the toolkit
 * control paths build the same button and checkbox and attach the same listeners. The page is
 * complete when the account model is non-empty or the checkbox is ticked. When completed with the
 * checkbox ticked, it sets the wizard connectivity to INTERNAL_TEST, and revert restores whatever
 * was passed to setElectedConnectivity.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A view page for configuring existing cloud accounts
 */
class NoCloudOptionPage extends PlainTextWizardPage implements CompletablePage {
	// #region Data
	private Button _disable_cloud_accounts;
	/**
	 * Connectivity handed back to the wizard on revert; it stays null until setElectedConnectivity
	 * is called.
	 */
	private ServerTestConnectivity _elected_connectivity;
	final CloudAccountModel _cloud_accounts;
	// #endregion

	public NoCloudOptionPage(String text_key, CloudAccountModel account_model, FormToolkitCreator cf) {
		super(text_key, cf);
		_cloud_accounts = account_model;
		setParseWizardTextTags(true);
		configureText("BandwidthWizard.nocloud");
		// The checkbox does not exist yet, so at construction only existing accounts can complete
		// the page.
		setPageComplete(!_cloud_accounts.isEmpty());
	}

	@Override
	protected Control createPlainControl(final Composite parent) {
		final Control text_control;
		{
			final Composite buttons = new Composite(parent, SWT.NONE);
			buttons.setLayout(new TableWrapLayout());
			// The text goes into the same single-column TableWrapLayout composite, so the button
			// and checkbox stack below it.
			text_control = super.createPlainControl(buttons);
			createTextWrapData(text_control, _suggested_height);
			final Button button = new Button(buttons, SWT.PUSH);
			{
				button.setText(TextFactory.getText("BandwidthWizard.nocloud.configure"));
				button.addListener(SWT.Selection, createAccountConfigurationListener());
				button.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
			}
			_disable_cloud_accounts = new Button(buttons, SWT.CHECK);
			_disable_cloud_accounts.setText(TextFactory.getText("BandwidthWizard.nocloud.disable"));
			_disable_cloud_accounts.addSelectionListener(createDisableCloudAccountsListener());
			_disable_cloud_accounts.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
			// The whole composite is returned rather than the text control, so the caller
			// positions text, button and checkbox together.
			return buttons;
		}
	}

	@Override
	protected Form createToolkitControl(final Composite parent) {
		final Form form = super.createToolkitControl(parent);
		final Composite body = form.getBody();
		final FormToolkit toolkit = _toolkit_creator.getToolkit();
		{
			final Button button = toolkit.createButton(body, TextFactory.getText("BandwidthWizard.nocloud.configure"), SWT.PUSH);
			button.addListener(SWT.Selection, createAccountConfigurationListener());
			button.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));

			_disable_cloud_accounts = toolkit.createButton(body, TextFactory.getText("BandwidthWizard.nocloud.disable"), SWT.CHECK);
			_disable_cloud_accounts.addSelectionListener(createDisableCloudAccountsListener());
			_disable_cloud_accounts.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
		}
		return form;
	}

	// #region Validation
	void setElectedConnectivity(ServerTestConnectivity connectivity) {
		_elected_connectivity = connectivity;
	}

	void validatePage() {
		// The null check covers validation before either create method has built the checkbox; any
		// loaded account completes the page whatever the checkbox state.
		setPageComplete(_disable_cloud_accounts != null && _disable_cloud_accounts.getSelection() || !_cloud_accounts.isEmpty());
	}

	public void complete() {
		// The wizard connectivity is changed only when the checkbox is ticked; otherwise it is
		// left as it was.
		if (_disable_cloud_accounts.getSelection()) {
			((BandwidthTestWizard) getWizard()).setConnectivity(ServerTestConnectivity.INTERNAL_TEST);
		}
	}

	public void revert() {
		((BandwidthTestWizard) getWizard()).setConnectivity(_elected_connectivity);
	}

	private Listener createAccountConfigurationListener() {
		return new Listener() {

			public void handleEvent(Event event) {
				final String PREFERENCE_ID = "com.dalvinia.plugin.wpicore.prefs.cloudaccount";
				// A JFace dialog opens blocking by default, so the reload below runs after the
				// user closes the preferences.
				PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(((Control) event.widget).getShell(),
						PREFERENCE_ID, null, null);
				pd.open();
				_cloud_accounts.reloadAccounts();
				boolean accounts_restored = !_cloud_accounts.isEmpty();
				// With no accounts after the reload, the page stays put and its completion state
				// is left unchanged.
				if (accounts_restored) {
					setPageComplete(true);
					getContainer().showPage(getNextPage());
				}
			}
		};
	}

	private SelectionListener createDisableCloudAccountsListener() {
		return new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Each toggle re-runs validatePage, so unticking with an empty model makes the
				// page incomplete again.
				validatePage();
			}
		};
	}

	// #endregion
}
