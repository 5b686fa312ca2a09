/*
 * Provides the "Routes" tab, which checks how an HTTP URL can be reached. Pressing Check reads the
 * URL field and starts a RouteFinder over the local interface addresses and the configured proxy
 * list, with this panel as its listener. The finder's callbacks write progress into the read-only
 * text area through AsyncUpdater. started writes a header with the route count and URL, each route
 * adds a "checking" line and then a result block, and finished adds "done.".
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.client.HttpRoute;
import com.dalvinia.net.http.client.RouteFinder;
import com.dalvinia.net.http.client.RouteFinderListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.net.InetAddress;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RouteFinderPanel extends ToolTab implements SelectionListener, RouteFinderListener {

	private Text _text;
	private Button _check_button;
	private Text _url_field;
	/**
	 * Written on each Check press and read later by started when the finder reports its route
	 * count, hence volatile.
	 */
	private volatile String _url;
	
	@Override
	public String getName() {
		return "Routes";
	}

	@Override
	public String getToolTip() {
		return "Detects the route to HTTP servers";
	}

	@Override
	 public Image getImage() {
	    return(WPImageCache.getInstance().getImage("error.gif"));
	 }

	@Override
	public Control createBody(Composite parent) {

		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new BorderLayout());
		
		Composite header = new Composite(root, SWT.NONE);
		header.setLayoutData(BorderLayout.NORTH);
	    header.setLayout(new BorderLayout());
	    Label label = new Label(header, SWT.NONE);
	    label.setLayoutData(BorderLayout.WEST);
	    label.setText("URL:");
	    _url_field = new Text(header, SWT.BORDER);
	    _url_field.setLayoutData(BorderLayout.CENTER);
	    // Pre-filled so Check can be pressed at once without typing a URL.
	    _url_field.setText("http://yahoo.com");
	    _check_button = new Button(header, SWT.PUSH);
	    _check_button.setLayoutData(BorderLayout.EAST);
	    _check_button.setText("Check");
	    // The panel is its own listener, so widgetSelected must check the event source.
	    _check_button.addSelectionListener(this);
	    
		_text = new Text(root, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		_text.setLayoutData(BorderLayout.CENTER);
		_text.setEditable(false);
		
		return(root);
	}

	
	 public List<InetAddress> getAddresses()
	 {
	    return(NetworkAddressFactory.getNetworkInterfaces());
	 }
	 
	 public List<BrowserProxySettings> getProxyConfigs()
	 {
	    return(ProxyConfigurationManager.getInstance().getConfigList());
	 }

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		//ignore
		
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Only the Check button is handled; events from any other source fall through with no
		// effect.
		if(event.getSource() == _check_button){
			_url = _url_field.getText();
			// Addresses and proxy configurations are fetched again on every press, so changes to
			// interfaces or proxies made between presses are used.
			RouteFinder finder = new RouteFinder(_url, getAddresses(), getProxyConfigs(), false);
			// Registering before start lets this panel receive the finder's earliest callbacks,
			// such as started.
			finder.addRouteFinderListener(this);
			finder.start();
		}
		
	}

	@Override
	public void finished() {
		AsyncUpdater.getInstance().updateText(_text, "done.\n", true);
	}

	@Override
	public void finishedRouteCheck(HttpRoute route) {
		// The report is "success" or "failed", then the exception if there is one, then the
		// response only for a failed route, ending in a newline. For example, a failed route with
		// response R and no exception gives "failed\nresponse=R\n".
		StringBuffer buffer = new StringBuffer();
		if(route._successful) {
			buffer.append("success");
		}
		else {
			buffer.append("failed");
		}
		if(route._exception != null) {
			buffer.append("\nexception=");
			buffer.append(route._exception);
		}
		if(!route._successful && route._response != null) {
			buffer.append("\nresponse=");
			buffer.append(route._response.toString());
		}
		buffer.append("\n");		
		AsyncUpdater.getInstance().updateText(_text, buffer.toString(), true);
	}

	@Override
	public void startingRouteCheck(HttpRoute route) {
		// Names the outgoing interface address and the proxy used for this route, so each result
		// block that follows can be matched to its route.
		String message = "checking route from address " + 
				route._outgoing_address + ", using proxy \"" + route._proxy.getName() + "\"\n"; 
		AsyncUpdater.getInstance().updateText(_text, message, true);
	}

	@Override
	public void started(int count) {
		// Unlike the other callbacks, this passes false as the last updateText argument.
		AsyncUpdater.getInstance().updateText(_text, "checking " + count + " routes to " + _url + "\n", false);
	}	
}
