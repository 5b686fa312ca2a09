/*
 * Runs a connection test through each supplied proxy configuration in turn and shows a wait,
 * success or failure panel on a stacked layout. Showing the page resets it and queues startTest on
 * the display thread. startTest takes the test URLs from the intro page and makes one ProxyTester
 * slot per setting. testNextProxy then starts the testers one at a time, and each
 * proxyTestFinished callback moves _current_proxy on. After the last one, finished marks success
 * if any tester succeeded and switches the panel on the display thread; the synchronized methods
 * guard _test_in_progress and _current_proxy, and hiding the page stops the running tester.
 */
package com.dalvinia.plugin.wpicore.wizards.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyTestListener;
import com.dalvinia.net.http.proxy.ProxyTester;
import com.dalvinia.swt.CenterLayout;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * shows testing wait message while test is still in progress
 */
public class TestingPage extends WizardPage implements ProxyTestListener
{
	public TestingPage()
	{
		super("testing");

		setTitle(TextFactory.getText("TestingPage.title"));
		setDescription(TextFactory.getText("TestingPage.description"));

		// Next stays disabled until finished() has evaluated the run.
		setPageComplete(false);
	}

	public void createControl(Composite body_parent)
	{
		// The three panels share this StackLayout; only topControl is shown, and a change to it
		// takes effect after _body.layout().
		_body = new Composite(body_parent,SWT.NONE);

		_stack_layout = new StackLayout();
		_body.setLayout(_stack_layout);

		_wait_panel = new Composite(_body, SWT.NULL);
		CenterLayout wait_layout = new CenterLayout();
		_wait_panel.setLayout(wait_layout);

		Composite wait_message_panel = new Composite(_wait_panel, SWT.NULL);
		FillLayout message_layout = new FillLayout(SWT.VERTICAL);
		wait_message_panel.setLayout(message_layout);

		Label message;

		message = new Label(wait_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.wait_message1"));

		message = new Label(wait_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.wait_message2"));

		message = new Label(wait_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.wait_message3"));


		// The wait panel is on top first; the success and failure panels are built now but brought
		// forward only by finished().
		_stack_layout.topControl = _wait_panel;

		_success_panel = new Composite(_body, SWT.NULL);
		CenterLayout success_layout = new CenterLayout();
		_success_panel.setLayout(success_layout);

		Composite success_message_panel = new Composite(_success_panel, SWT.NULL);
		FillLayout success_message_layout = new FillLayout(SWT.VERTICAL);
		success_message_panel.setLayout(success_message_layout);

		message = new Label(success_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.success_message1"));

		message = new Label(success_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.success_message2"));


		_failure_panel = new Composite(_body, SWT.NULL);
		CenterLayout failure_layout = new CenterLayout();
		_failure_panel.setLayout(failure_layout);

		Composite failure_message_panel = new Composite(_failure_panel, SWT.NULL);
		FillLayout failure_message_layout = new FillLayout(SWT.VERTICAL);
		failure_message_panel.setLayout(failure_message_layout);

		message = new Label(failure_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.failure_message1"));

		message = new Label(failure_message_panel, SWT.CENTER);
		message.setText(TextFactory.getText("TestingPage.failure_message2"));

		// we need to set the control (to avoid NPE's in UI classes)
		setControl(_body);
	}

	/**
	 * Widens WizardPage's protected isCurrentPage to public without changing its behavior.
	 */
	public boolean isCurrentPage()
	{
		return super.isCurrentPage();
	}

	public BrowserProxySettings getSuccessfullProxy()
	{
		// Returns the first setting, in array order, whose tester succeeded, or null if none did;
		// it reads _testers, so a run must have been started.
		for (int p=0; p < _settings.length; p++)
		{
			if (_testers[p].isSuccess())
				return _settings[p];
		}

		return null;
	}

	/**
	 * stores the HTTP URL to test against
	 * 
	 * @param url
	 */
	public void setHttpUrl(String url)
	{
		// startTest overwrites this with the intro page's test URL before any proxy is tested.
		_http_url = url;
	}

	/**
	 * stores the HTTPS URL to test against
	 * 
	 * @param url
	 */
	public void setSslUrl(String url)
	{
		_ssl_url = url;
	}

	/**
	 * sets the proxy configurations to check
	 * 
	 * @param settings
	 */
	public void setProxySettings(BrowserProxySettings[] settings)
	{
		_settings = settings;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	public void setVisible(boolean stop_start_visible)
	{
		super.setVisible(stop_start_visible);

		if (stop_start_visible)
		{
			// Every showing starts over: page incomplete, result cleared, wait panel back on top.
			setPageComplete(false);
			_success = false;

			if (_stack_layout.topControl != _wait_panel)
			{
				_stack_layout.topControl = _wait_panel;
				_body.layout();
			}
			// Started once the intro page, hidden only after this page is shown, has handed over
			// the proxy settings to test.
			getShell().getDisplay().asyncExec(this::startTest);
		}
		else
			performCancel();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
	 */
	public IWizardPage getNextPage()
	{
		// Once finished() has run, Next leads to the wizard's _confirm_page if any proxy worked,
		// otherwise to its _manual_page.
		if (_success)
			return ((FirstRecordingWizard) getWizard())._confirm_page;
		else
			return ((FirstRecordingWizard) getWizard())._manual_page;
	}

	/**
	 * must be called from wizard if a cancel happened or automatically closed
	 */
	public synchronized void performCancel()
	{
		// Only the tester at _current_proxy can be running; its listener is removed and
		// _test_in_progress cleared, so a later callback is dropped by proxyTestFinished's guard.
		if (_test_in_progress)
		{
			_testers[_current_proxy].removeProxyTestListener(this);
			_testers[_current_proxy].stop();
			_test_in_progress = false;
		}
	}

	// ----------------------
	// test proxy section
	// ----------------------

	private synchronized void startTest()
	{
		// Showing the page again while a run is still going does not start a second run.
		if (_test_in_progress)
			return;

		_test_in_progress = true;

		// start background testing thread

		IntroPage intro_page = (IntroPage) getWizard().getPage("intro");

		_http_url = intro_page.getTestUrl();
		_ssl_url = intro_page.getSslTestUrl();
		// Starts at -1 because testNextProxy increments before use; with two settings the index
		// goes 0, then 1, then 2 reaches the end and calls finished().
		_current_proxy = -1;
		// With an empty settings array the first testNextProxy call goes straight to finished(),
		// which finds no success and shows the failure panel.
		_testers = new ProxyTester[_settings.length];

		testNextProxy();
	}

	private void testNextProxy()
	{
		_current_proxy++;
		if (_current_proxy >= _settings.length)
		{
			finished();
			return; // for robustness
		}

		BrowserProxySettings current_settings = _settings[_current_proxy];
		if (current_settings == null)
		{
			Debug.log.out("TestingPage$TestRunner.run() - Why no more settings to test?");
			return;
		}

		_testers[_current_proxy] = new ProxyTester(_http_url, _ssl_url, current_settings);

		_testers[_current_proxy].addProxyTestListener(this);

		// If start() throws, the proxy counts as finished and the next one is tried;
		// proxyTestFinished is synchronized too, but Java monitors are reentrant, so this nested
		// call under the same lock does not block.
		try
		{
			_testers[_current_proxy].start();
		}
		catch (Exception ignore)
		{
			// for robustness
			proxyTestFinished();
		}
	}

	/**
	 * used as one-armed "gateway" for ProxyTestListener
	 * no other object shall add itself as ProxyTestListener!
	 */
	public synchronized void proxyTestFinished()
	{
		// Ignores callbacks that arrive after performCancel or after the run has finished.
		if (!_test_in_progress)
			return;
		// The listener is detached from the finished tester before the next one is created.
		_testers[_current_proxy].removeProxyTestListener(this);
		testNextProxy();
	}

	/**
	 * all testers finished; evaluate test results
	 */
	private void finished()
	{
		_test_in_progress = false;
		_success = false;
		// _success ends up true if at least one tester succeeded.
		for (int s=0; s < _testers.length; s++)
		{
			if (_testers[s].isSuccess())
				_success = true;
		}

		// The widget changes are posted to the display thread with asyncExec, as this can run on
		// whichever thread delivered the last callback.
		getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// force the 'Next' button to appear enabled when we enter the confirmation page
				TestingPage.this.setPageComplete(true);

				if (_success)
				{
					_stack_layout.topControl = _success_panel;
				}
				else
				{
					_stack_layout.topControl = _failure_panel;
				}

				// Re-layout so the newly chosen topControl is actually displayed.
				_body.layout();
			}
		});
	}

	private boolean _test_in_progress = false;
	private boolean _success = false;

	/**
	 * Index into _settings and _testers of the tester now running; -1 before the first one starts.
	 */
	private int _current_proxy;
	private String _http_url;
	private String _ssl_url;
	private BrowserProxySettings[] _settings;

	/**
	 * debug switch for the proxy test
	 */
	public static boolean _debug_proxy_test = DebugProperties.getDebugState("TestingPage.ProxyTest");

	private ProxyTester[] _testers;


	private StackLayout _stack_layout;
	private Composite _wait_panel;
	private Composite _success_panel;
	private Composite _failure_panel;
	private Composite _body;
}
