/*
 * Shows a preference page where the user turns usage logging on or off and inspects the current
 * session log. The constructor binds the page to the plugin's preference store. createContents
 * builds an enable checkbox, a read-only log view and a raw-view checkbox, and the page itself
 * listens to both checkboxes. fillContent renders the session log either as its report or as its
 * raw string form. performOk writes the logging choice to a settings group.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.privilege.PrivilegeDeniedError;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class UsagePreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener {

	public static final String SETTINGS_GROUP = "preference.UsagePreferencePage";
	public static final String USAGE_LOGGING_DISABLED = "logging_disabled";

	private Text 		  _description;
	private Button		  _raw_button;
	private Button        _enable_button;

	public UsagePreferencePage() {
		super();
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Only OK and Cancel remain, so performOk is the one place the choice is saved.
		noDefaultAndApplyButton();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench
	 * )
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite container = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);

		container.setLayout(new TableWrapLayout());

		_enable_button = new Button( container, SWT.CHECK );
		_enable_button.setText(TextFactory.getText("UsagePreferencePage.label.enable_logging"));
		_enable_button.addSelectionListener(this);
		String label_text = "label.enable";
		String tooltip_text = label_text + ".tooltip";
		_enable_button.setToolTipText(TextFactory.getText(tooltip_text));
		// The stored key records the disabled state, so the checkbox shows its negation: a stored
		// true leaves the box unchecked.
		_enable_button.setSelection(!WpiCore.getDefault().getSettings(SETTINGS_GROUP).getBoolean(USAGE_LOGGING_DISABLED));

		Label banner = new Label(container, SWT.WRAP);
		banner.setText(TextFactory.getText("UsagePreferencePage.banner.text"));

		_description = new Text(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		_description.setEditable(false);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		// Caps the log view at 300 pixels high, so longer logs scroll inside it.
		td.maxHeight = 300;
		_description.setLayoutData(td);

		_raw_button = new Button(container, SWT.CHECK);
		_raw_button.setText(TextFactory.getText("UsagePreferencePage.label.show_raw"));
		_raw_button.setSelection(false);
		_raw_button.addSelectionListener(this);

		// Runs last because fillContent reads _raw_button and writes _description, and both must
		// exist by now.
		fillContent();

		return container;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.
	 * eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse
	 * .swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == _raw_button) {
			fillContent();
		} else if (e.getSource() == _enable_button) {
			// check the current privilege
			PrivilegeManager pm = PrivilegeManager.getInstance();
			// When the license summary type is 0 the click is refused. An error dialog describing
			// the required privilege is handed to AsyncUpdater, and the box is forced back to
			// checked so logging stays enabled.
			if (pm.getLicenseSummaryType() == 0)
			{
				PrivilegeDeniedError err = new PrivilegeDeniedError(7, pm.getPrivilegeDescription("dislog"));
				DetailedErrorDialog dialog = new DetailedErrorDialog(getShell(), err);
				AsyncUpdater.getInstance().openDialog(dialog);
				_enable_button.setSelection(true);
			}
		}
	}

	private void fillContent() {
		// Raw mode shows the session log's toString output; otherwise the view shows its getReport
		// text.
		if (_raw_button.getSelection()) {
			_description.setText(UsageLoggingManager.getInstance().getSessionLog().toString());
		} else {
			_description.setText(UsageLoggingManager.getInstance().getSessionLog().getReport());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {
		boolean disabled = !_enable_button.getSelection();
		WpiCore.getDefault().getSettings(SETTINGS_GROUP).put(USAGE_LOGGING_DISABLED, disabled);

		// The feature counter is bumped on every OK while logging is off, not only when the state
		// changes.
		if (disabled) {
            SessionLog log = UsageLoggingManager.getInstance().getSessionLog();
            log.incrementFeatureCount(SessionLog.FEATURE_DISABLE_LOGGING);
        }
		// Always true, so this page never blocks closing.
		return true;
	}

}
