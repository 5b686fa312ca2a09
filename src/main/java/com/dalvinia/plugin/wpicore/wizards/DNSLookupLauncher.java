/*
 * Opens one reusable shell where a host name is typed and its resolved addresses are listed. The
 * shell and both text fields are static, so repeated runs reuse the same window until it is
 * disposed, and only then is it rebuilt. A lookup starts on Enter in the name field or on the
 * button, runs synchronously on the UI thread and replaces the result text each time.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DNSLookupLauncher implements IWorkbenchWindowActionDelegate{
	
	/**
	 * Shared by all instances and calls, and null until the first launch.
	 */
	private static Shell 	_window;
	private static Text 	_result_text, _domain_name_text;
	
	@Override
	public void dispose(){
		
	}
	@Override
	public void init(IWorkbenchWindow window){}
	@Override
	public void selectionChanged(IAction action, ISelection selection){}
	
	public void run(IAction action){
		launchDNSResolver();
	}
	
	/**
	 * Builds the widgets only when no live window exists; a shell the user has closed is disposed
	 * and so gets rebuilt.
	 */
	public static void launchDNSResolver(){
		if(_window ==null || _window.isDisposed()){
			// Display.getCurrent() is null off the UI thread, so this must be called from it.
			_window = new Shell(Display.getCurrent());
			_window.setLayout(new FillLayout());
			Composite composite = new Composite(_window,SWT.NULL);
			composite.setLayout(new GridLayout(2,false));
			_domain_name_text = new Text(composite,SWT.BORDER);
			_domain_name_text.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
			Button dns_lookup_button = new Button(composite, SWT.NULL);
			dns_lookup_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false));
			
			dns_lookup_button.setText(TextFactory.getText("DNS_Lookup"));
			_result_text = new Text(composite, SWT.MULTI| SWT.READ_ONLY | SWT.BORDER);
			_result_text.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
			_domain_name_text.addKeyListener(new KeyListener(){
				public void keyPressed(final KeyEvent event){
					if(event.keyCode ==SWT.CR || event.keyCode == SWT.LF)
						doLookup();
				}
				public void keyReleased(final KeyEvent event){
				}
			});
			dns_lookup_button.addSelectionListener(new SelectionListener(){
				@Override
				public void widgetSelected(final SelectionEvent selection){
					doLookup();
				}
				public void widgetDefaultSelected(final SelectionEvent selection){
				}
			});
		}
		// Runs on every call, so a reused window is resized and its previous results are replaced
		// by the instructions.
		_window.setSize(new Point(600,300));
		_window.layout();
		_window.open();
		
		_result_text.setText(TextFactory.getText("DNSLookupLauncher.instructions"));
		
	}
	
	private static void doLookup(){
		_result_text.setText("");
		// Forces the cleared field to repaint before the blocking lookup, so stale addresses don't
		// stay visible while it runs.
		_result_text.update();
		try{
			for(InetAddress resultant_address : LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(_domain_name_text.getText())){
				_result_text.append(resultant_address.getHostAddress()+"\n");
			}
		}catch(UnknownHostException e){
			// An unknown name replaces any partial output with one formatted message naming the
			// typed host.
			_result_text.setText(TextFactory.getText("Unknown_Host",new Object[]{_domain_name_text.getText()}));
		}
	}

}
