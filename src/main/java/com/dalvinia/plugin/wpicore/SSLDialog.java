/*
 * Shows an informational message dialog while the server certificate manager reports progress.
 * setWorkbench must be called first: it builds an SSLKeyListener on the active window's shell with
 * localized title and message, then registers it with the manager. The listener opens the dialog
 * at 0 percent and closes it at 100 percent, both through the display's asyncExec, so the dialog
 * is only touched on the UI thread.
 */
package com.dalvinia.plugin.wpicore;

import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * Displays an informational dialog while the server certificate
 * manager reports SSL activity.
 */
public class SSLDialog {

	public static SSLDialog getInstance() {
		// Created lazily on first use and then reused.
		if (_instance == null) {
			_instance = new SSLDialog();
		}
		return _instance;
	}
	
	public void setWorkbench(IWorkbench w) {
		_workbench = w;
		_listener = new SSLKeyListener(
				_workbench.getActiveWorkbenchWindow().getShell(),
				TextFactory.getText("SSLDialog.ssltitle"),
				TextFactory.getText("SSLDialog.sslmsg"));
		ServerCertificateManager.getInstance().addListener(_listener);
	}	

	
	/**
	 * SSLKeyListener opens an informational message dialog
	 * when the certificate manager starts and closes it
	 * when the certificate manager finishes.
	 */
	class SSLKeyListener implements iProcessListener {
		
		private Shell _shell;
        private String _msg;
        private String _title;
        /**
         * Shared by the open and close runnables; null means no dialog is currently held.
         */
        private MessageDialog _ssl_message_dialog = null;
        
        SSLKeyListener(Shell shell, String title, String msg) {
        	_shell = shell;
            _title = title;
            _msg = msg;        	
        }
		/**
		 * At 0 percent the message dialog is opened.
		 * 
		 * At 100 percent the message dialog is closed.
		 */
		public void update(ProcessEvent pe) {
			// Percentages other than 0 and 100 are ignored.
			if (pe.getPercentFinished() == 0) {
				_shell.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // A dialog left from an earlier 0 percent event is reopened rather than a
                        // second one created.
                        if (_ssl_message_dialog == null) {
                            _ssl_message_dialog = new MessageDialog(_shell,
                                    _title,
                                    null,
                                    _msg, 
                                    MessageDialog.INFORMATION,
                                    new String[] {IDialogConstants.OK_LABEL},0);
                        }
                            _ssl_message_dialog.open();
                	}
				});
			}
			else if (pe.getPercentFinished() == 100) {
				Display d = _shell.getDisplay();
				// No close is queued once the display is disposed.
				if (! d.isDisposed()) {
					d.asyncExec(new Runnable() {
                	public void run() {
                		_ssl_message_dialog.close();
                        // Cleared so the next 0 percent event builds a fresh dialog.
                        _ssl_message_dialog = null;
                		}
                	});
				}
			}
		}
	}
	
	private static SSLDialog _instance = null;
	private SSLKeyListener _listener;
	private IWorkbench _workbench;	

}
