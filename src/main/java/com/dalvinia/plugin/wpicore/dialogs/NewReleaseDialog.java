/*
 * Announces a newer release described by a version PropertyMap with latest_version, release_date
 * and release_name keys, and links to web pages about it. The static shouldShow gate decides
 * whether to show the dialog at all. The constructor runs checkVersions, which uses the user's
 * privilege sets to choose the message, the second button's text and URL, and the icon.
 * createDialogAreaControl builds two arrow buttons whose clicks reach widgetSelected and open
 * links in the external browser. createButtonBar adds a reminder checkbox and a day count.
 * okPressed writes the reminder state to SystemProperties, which is where shouldShow reads it on
 * the next check.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.Privilege;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.PropertyMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class NewReleaseDialog extends WpiTitleAreaDialog implements SelectionListener
{
	private PropertyMap _version_file;
	/**
	 * _button_2_text, _button_2_url and _show_warning_icon are set only by checkVersions. The
	 * constructor runs it before any widget is built, so createDialogAreaControl and
	 * getDefaultMessageType can read them.
	 */
	private String _button_2_text;
	private String _button_2_url;
	private boolean _show_warning_icon;

	private Button _features;
	private Button _button_2;
	private Button _remind;
	private ValidatedText _reminder_period;
	
	public static final String LATEST_VERSION = "latest_version";
	public static final String RELEASE_DATE = "release_date";
	public static final String RELEASE_NAME = "release_name";

	public NewReleaseDialog(Shell shell, PropertyMap version_file)
	{
		super(shell, "c.w.p.w.SupportExpiringDialog");
		_version_file = version_file;

		checkVersions();
		// The form title is built from release_name with a fixed English suffix.
		setDefaultFormTitle(_version_file.getString(RELEASE_NAME) + " is now available!");
		setDefaultWindowTitle("");
	}

	private void checkVersions()
	{
		int latest_version = _version_file.getInt(LATEST_VERSION);

		// See if we have access to a download that exceeds the latest version

		int best_available = 0;
		Date support_expiration = null;
		PrivilegeManager pm = PrivilegeManager.getInstance();
		for(PrivilegeSet ps : (Collection<PrivilegeSet>)(Collection)pm.getPrivilegeSets())
		{
			// Demo, expired, obsolete and deactivated sets are skipped and cannot raise the best
			// version.
			if(ps.isDemo() || ps.isExpired() || ps.isObsolete() || ps.isDeactivated())
				continue;
			Privilege p1 = ps.getPrivilege("loadtest");
			// The test is strictly greater, so when two sets have the same version the first one
			// found keeps its support expiration.
			if(p1 != null && p1.getVersion() > best_available)
			{
				best_available = p1.getVersion();
				support_expiration = ps.getSupportExpiration();
			}
		}

		// Example with latest_version 7: a best of 7 or more picks the "ready" texts with no
		// warning. A best of 6 with support expiring after release_date picks the "get_key" texts.
		// Anything else, including no usable set, picks the "upgrade" texts. Both of the last two
		// cases show a warning icon.
		if(best_available >= latest_version)
		{
			setDefaultMessage(TextFactory.getText("NewReleaseDialog.message.ready"));
			_button_2_url = SystemProperties.getInstance().getPermlink("HowToUpgradeSoftware");
			_button_2_text = TextFactory.getText("NewReleaseDialog.button2.ready");
			_show_warning_icon = false;
		}
		else if(support_expiration != null && support_expiration.compareTo(_version_file.getDate(RELEASE_DATE, null)) > 0)
		{
			setDefaultMessage(TextFactory.getText("NewReleaseDialog.message.get_key"));
			_button_2_url = SystemProperties.getInstance().getPermlink("FindLicenseKey");
			_button_2_text = TextFactory.getText("NewReleaseDialog.button2.get_key");
			_show_warning_icon = true;
		}
		else
		{
			setDefaultMessage(TextFactory.getText("NewReleaseDialog.message.upgrade"));
			_button_2_url = SystemProperties.getInstance().getPermlink("HowToUpgradeLicense");
			_button_2_text = TextFactory.getText("NewReleaseDialog.button2.upgrade");
			_show_warning_icon = true;
		}
	}

	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		// Two columns, so each arrow button sits beside the label that describes it.
		body.setLayout(new GridLayout(2, false));

		// Always opens the LatestFeatures link, whichever case checkVersions chose.
		_features = new Button(body, SWT.PUSH);
		_features.setImage(WPImageCache.getInstance().getImage("FatGreenArrow.gif"));
		GridData gd0 = new GridData(GridData.FILL, GridData.FILL, false, false);
		gd0.horizontalIndent = 30;
		gd0.verticalIndent = 10;
		_features.setLayoutData(gd0);
		_features.addSelectionListener(this);

		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("NewReleaseDialog.button1", new Object[] {_version_file.getString(RELEASE_NAME)}));

		_button_2 = new Button(body, SWT.PUSH);
		_button_2.setImage(WPImageCache.getInstance().getImage("FatGreenArrow.gif"));
		GridData gd1 = new GridData(GridData.FILL, GridData.FILL, false, false);
		gd1.horizontalIndent = 30;
		gd1.verticalIndent = 10;
		_button_2.setLayoutData(gd1);
		_button_2.addSelectionListener(this);

		label = new Label(body, SWT.NONE);
		// This text matches the URL chosen for _button_2 in checkVersions.
		label.setText(_button_2_text);
		
		return body;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Composite button_bar = new Composite(parent, SWT.NONE);
		button_bar.setLayoutData(new GridData(GridData.FILL, GridData.END, false, false));
		// Four columns hold the checkbox, the day field, the "days" label and the standard JFace
		// buttons.
		GridLayout gl = new GridLayout(4, false);
		gl.marginBottom = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		button_bar.setLayout(gl);

		_remind = new Button(button_bar, SWT.CHECK);
		_remind.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		_remind.setText(TextFactory.getText("NewReleaseDialog.remind_me"));
		// The reminder is on by default, so pressing OK without changing anything keeps it
		// enabled.
		_remind.setSelection(true);

		_reminder_period = new ValidatedText(button_bar, SWT.BORDER);
		_reminder_period.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		// Starts with the stored period, in days.
		_reminder_period.setText(Integer.toString(SystemProperties.getInstance().getNewVersionReminderPeriod()));
		_reminder_period.setPreferredWidth(3);
		// The verifier limits typing to positive integers. The field can still be left empty, and
		// okPressed handles that case.
		_reminder_period.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);

		Label days = new Label(button_bar, SWT.NONE);
		days.setText(TextFactory.getText("days"));
		days.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		// The standard OK/Cancel bar goes in the fourth cell and takes the remaining width.
		Control button_control = super.createButtonBar(button_bar);
		button_control.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		return button_bar;
	}

	@Override
	protected int getDefaultMessageType()
	{
		// Read through getDefaultMessageType, so the icon follows the case chosen in
		// checkVersions.
		return _show_warning_icon ? IMessageProvider.WARNING : IMessageProvider.INFORMATION;
	}

	@Override
	protected void okPressed()
	{
		// Record the fact that we've reminded about this specific release

		SystemProperties.getInstance().setLastVersionReminded(_version_file.getInt(LATEST_VERSION));

		// Parse and record the reminder period

		int period;
		// The latest version is recorded before the period is parsed, so shouldShow depends only
		// on the reminder settings for this release from now on. Cancel records nothing, so the
		// dialog keeps qualifying.
		try
		{
			// An empty field throws NumberFormatException here, and the stored period is kept.
			period = Integer.parseInt(_reminder_period.getText());
		}
		catch(NumberFormatException e)
		{
			period = SystemProperties.getInstance().getNewVersionReminderPeriod();
		}
		SystemProperties.getInstance().setNewVersionReminderPeriod(period);
		// The long literal makes the product long. Example: 7 days is 7 × 86400000 = 604800000 ms
		// after now. An int product would overflow after 24 days.
		SystemProperties.getInstance().setNewVersionReminderDate(new Date(System.currentTimeMillis() + (period * 86400000L)));
		SystemProperties.getInstance().setNewVersionReminderEnabled(_remind.getSelection());

		// super.okPressed closes the dialog with OK, after the settings are written.
		super.okPressed();
	}

	public void widgetDefaultSelected(SelectionEvent event){}
	
	public void widgetSelected(SelectionEvent event)
	{
		Object source = event.getSource();
		// Events from other widgets are ignored.
		if(source != _features && source != _button_2)
			return;
		String url;
		if(source == _features)
			url = SystemProperties.getInstance().getPermlink("LatestFeatures");
		else
			url = _button_2_url;
		try
		{
			// A bad URL or a browser that cannot open is only logged, and the dialog stays open.
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
		}
		catch(PartInitException e)
		{
			Debug.log.out("NewVersionDialog.widgetSelected()", e);
		}
		catch(MalformedURLException e)
		{
			Debug.log.out("NewVersionDialog.widgetSelected()", e);
		}
	}
	
	/**
	 * Example with installed version 5 and latest 6: if the last reminded version is below 6,
	 * returns true. If it is 6 and reminders are off, returns false. If reminders are on, returns
	 * true when no reminder date is stored or the date has passed.
	 */
	public static boolean shouldShow(PropertyMap version_file)
	{
		int latest_version = version_file.getInt(LATEST_VERSION);
		if(latest_version <= SystemProperties.getVersion())
			return false;
		if(SystemProperties.getInstance().getLastVersionReminded() < latest_version)
			return true;
		if(!SystemProperties.getInstance().isNewVersionReminderEnabled())
			return false;
		Date specific_reminder_date = SystemProperties.getInstance().getNewVersionReminderDate();
		if(specific_reminder_date == null || specific_reminder_date.compareTo(new Date(System.currentTimeMillis())) < 0)
			return true;
		return false;
	}
}
