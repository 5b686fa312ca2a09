/*
 * Provides the wizard's first page, where the user enters an HTTP and/or HTTPS test URL that
 * TestingPage later uses against candidate proxies. Each edit runs modifyText, which validates
 * both fields. It enables Next only when at least one field holds a well-formed URL and neither is
 * malformed. Showing the page restores the last URLs from the wizard's dialog settings. Hiding it
 * saves them and hands the URLs, plus every proxy configuration in ProxyConfigurationManager, to
 * TestingPage. getTestUrl and getSslTestUrl read the live fields and normalize their text.
 */
package com.dalvinia.plugin.wpicore.wizards.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class IntroPage extends WizardPage implements ModifyListener {
	public static final String NAME = "intro";
	
	public IntroPage() {
		super(NAME);
		setTitle(TextFactory.getText("IntroPage.title"));
		setDescription(TextFactory.getText("IntroPage.description"));
		
		// Starts incomplete so Next stays disabled until modifyText accepts a URL.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
		FormToolkit toolkit = w.getFormToolkit();

		toolkit.setBackground(parent.getBackground());
		
		Form f = toolkit.createForm(parent);
		f.setText(TextFactory.getText("IntroPage.prompt"));
		setControl(f);
		
		Composite body = f.getBody();
		TableWrapLayout layout = new TableWrapLayout();
		// Each row has two columns, a label and its text field; the description labels span both.
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		layout.topMargin = layout.bottomMargin = layout.leftMargin = layout.rightMargin = 10;
		body.setLayout(layout);
		
		//
		// add our description
		//
		
		Label l = toolkit.createLabel(body, TextFactory.getText("IntroPage.line1"), SWT.WRAP);
		TableWrapData td = createWrappedLabelLayoutData();
		l.setLayoutData(td);

		l = toolkit.createLabel(body, TextFactory.getText("IntroPage.line2"), SWT.WRAP);
		td = createWrappedLabelLayoutData();
		l.setLayoutData(td);
		
		//
		// HTTP test field
		//
		l = toolkit.createLabel(body, TextFactory.getText("IntroPage.field.url"), SWT.RIGHT);
		l.setLayoutData(new TableWrapData(128));
		
		_http_field = new Text(body, SWT.BORDER);
		_http_field.setLayoutData(new TableWrapData(128, 32, 1,1));
		// The page listens to both fields itself, so an edit in either one revalidates the whole
		// page.
		_http_field.addModifyListener(this);

		//
		// SSL test field
		//
		l = toolkit.createLabel(body, TextFactory.getText("IntroPage.field.ssl"), SWT.RIGHT);
		l.setLayoutData(new TableWrapData(128));

		_ssl_field = new Text(body, SWT.BORDER);
		_ssl_field.setLayoutData(new TableWrapData(128, 32, 1,1));
		_ssl_field.addModifyListener(this);
	}
	
	private static TableWrapData createWrappedLabelLayoutData() {
		// The arguments are alignment, vertical alignment, row span 1 and column span 2, so each
		// description fills a full row. maxWidth 450 makes SWT.WRAP break long text.
		TableWrapData td = new TableWrapData(128, 32, 1, 2);
		td.maxWidth = 450;
		return td;
	}

	public void modifyText(ModifyEvent e) {
		boolean errors = false;
		boolean found_a_test = false;
		
		//
		// validate HTTP field
		//
		String str = _http_field.getText();
		if (str != null && str.length() > 0 && ! str.trim().equals("http://")) {
			HttpUrl url = new HttpUrl(str);

			String protocol = url.getProtocol();
			String host = url.getHost();
			if (protocol == null || ! protocol.equals("http")) {
				errors = true;
			} else if (host == null || host.length() <= 1) {
				errors = true;
			} else {
                found_a_test = true;
            }
		}
		
		//
		// validate SSL field
		//
		str = _ssl_field.getText();
		if (str != null && str.length() > 0 && ! str.trim().equals("https://")) {
			HttpUrl url = new HttpUrl(str);

			String protocol = url.getProtocol();
			String host = url.getHost();
			if (protocol == null || ! protocol.equals("https")) {
				errors = true;
			} else if (host == null || host.length() <= 1) {
				errors = true;
			} else {
                found_a_test = true;
            }
		}

		// At least one usable URL is required, so leaving both fields unused is reported with the
		// same invalid-URL message.
		if (! found_a_test) {
			errors = true;
		}
		
		//
		// track error messages
		//
		
		if (errors) {
			String msg = TextFactory.getText("IntroPage.invalid_url");
			setErrorMessage(msg);
		} else {
			setErrorMessage(null);
		}
		
		if (! errors && found_a_test) {
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
	}
	
	public String getTestUrl() {
		String str = _http_field.getText().trim();
		if (str.equals("http://")) return null;
		int soi = str.indexOf("//");
		if (soi != -1) {
			int path = str.indexOf('/', soi + 2);
			if (path == -1) {
				str = str + "/";
			}
		}
		
		return str;
	}
	
	public String getSslTestUrl() {
		String str = _ssl_field.getText().trim();
		if (str.equals("https://")) return null;
		int soi = str.indexOf("//");
		if (soi != -1) {
			int path = str.indexOf('/', soi + 2);
			if (path == -1) {
				str = str + "/";
			}
		}
		
		return str;
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if (visible) {
			// Filling the fields fires modifyText, so page completeness is recalculated from the
			// restored values.
			initFields();
			
			Shell shell = getShell();
			Display display = shell.getDisplay();
			// Queued through asyncExec, so it runs after the current UI work. The page is first
			// shown with no error message, even if the modifyText run triggered by initFields set
			// one. Page completeness is left as modifyText set it.
			display.asyncExec(new Runnable() {
				public void run() {
					setErrorMessage("  ");
					setErrorMessage(null);
				}
			});

		} else {
			// Saving must come first, because sendSettingsToTestPage reads _http_url and _ssl_url,
			// which saveFields sets. This runs each time the page is hidden, whether the user
			// moves forward or back.
			saveFields();
			
			sendSettingsToTestPage();
		}
	}
	
	private void sendSettingsToTestPage() {
		FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
		TestingPage testingPage = w._testing_page;
		
		testingPage.setHttpUrl(_http_url);
		testingPage.setSslUrl(_ssl_url);
		
		ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
		List config_list = pcm.getConfigList();
		// Every configured proxy is handed over as a candidate for TestingPage to try.
		BrowserProxySettings[] bps = (BrowserProxySettings[]) config_list.toArray(
		        new BrowserProxySettings[config_list.size()]);
		testingPage.setProxySettings(bps);
	}
	
	private void saveFields() {
		FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
		IDialogSettings settings = w.getSettings();
		
		String str = _http_field.getText();
		// An unused field is stored as "" and passed on as null, so TestingPage gets null for a
		// URL the user left out.
		if (str != null && str.length() > 0 && ! str.trim().equals("http://")) {
			settings.put(HTTP_SETTING_NAME, str);
			_http_url = str;
		} else {
			settings.put(HTTP_SETTING_NAME, "");
			_http_url = null;
		}
		
		str = _ssl_field.getText();
		if (str != null && str.length() > 0 && ! str.trim().equals("https://")) {
			settings.put(SSL_SETTING_NAME, str);
			_ssl_url = str;
		} else {
			settings.put(SSL_SETTING_NAME, "");
			_ssl_url = null;
		}
	}
	
	private void initFields() {
		FirstRecordingWizard w = (FirstRecordingWizard) super.getWizard();
		IDialogSettings settings = w.getSettings();
		
		String str = settings.get(HTTP_SETTING_NAME);
		// A saved URL is shown fully selected so typing replaces it. Otherwise the scheme prefix
		// is prefilled with the caret placed after it.
		if (str != null && str.length() > 0) {
			_http_field.setText(str);
			_http_field.setSelection(0, str.length());
		} else {
			String http = "http://";
			_http_field.setText(http);
			_http_field.setSelection(http.length(), http.length());
		}
		
		str = settings.get(SSL_SETTING_NAME);
		if (str != null && str.length() > 0) {
			_ssl_field.setText(str);
			_ssl_field.setSelection(0, str.length());
		} else {
			String https = "https://";
			_ssl_field.setText(https);
			_ssl_field.setSelection(https.length(), https.length());
		}
	}
	
	private Text _http_field;
	private Text _ssl_field;
	
	private String _http_url;
	private String _ssl_url;
	
	/**
	 * The keys become "intro.http_url" and "intro.ssl_url" within the wizard's settings group.
	 */
	public static final String HTTP_SETTING_NAME = NAME + ".http_url";
	public static final String SSL_SETTING_NAME = NAME + ".ssl_url";
}
