/*
 * Walks every transaction of one test case and removes those judged to be artifacts, optionally
 * asking the user once before the first removal. Declining throws ReplayValidationFailure, which
 * ends the walk; accepting lets all later artifacts go without asking. A progress monitor, if
 * given, counts one unit per transaction and can cancel between them.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.ReplayWarningDialog;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;

/**
 * <p>
 * Iterates over the {@linkplain TransactionIterator transactions} of a single {@link HTTPTestCase} 
 * and removes artifacts. The removal is silent unless an advisory shell is set, in which case the user
 * is warned once and may accept the removal or abort.
 * </p>
 */
public class NetworkArtifactRemover extends PrioritizedFinishable {

	public NetworkArtifactRemover(HTTPTestCase testcase) {
		super(-2);
		_iterator = new TransactionIterator(testcase);
	}

	/**
	 * A transaction is an artifact when it has no response, a status code of zero or less, no
	 * request, or a CONNECT request; for example, a GET answered with status 200 is kept.
	 */
	protected boolean isArtifact(HttpTransaction curr) {
		HttpResponse response = curr.getResponse();
		if (response == null || response.getStatusLine().getStatusCode() <= 0) return true;
		HttpRequest request = curr.getRequest();
		if (request == null || HttpRequestMethod.CONNECT.equals(request.getRequestLine().getMethod())
			) return true;
		return false;
	}

	protected void removeArtifact() {
		if (_advisory_shell != null) {
			ReplayWarningDialog dialog = new ReplayWarningDialog(_advisory_shell.getShell(),_iterator.getTestcase());
			dialog.setBlockOnOpen(true);
			if (Window.OK != dialog.open()) 
				throw new ReplayValidationFailure("artifact transaction");
			// Clearing the shell makes the prompt a one-time question for this run.
			_advisory_shell = null;
		}
		// Removes the transaction the iterator currently points at, so this must follow a
		// successful next.
		_iterator.remove();
	} 

	public void setAdviseBeforeRemove(IShellProvider advisory_shell) {
		_advisory_shell = advisory_shell;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InterruptedException {
		if (monitor != null) monitor.beginTask(TextFactory.getText("NetworkArtifactRemover.running"),CompositeTools.getChildCount(_iterator.getTestcase(),2));
		while (_iterator.next()) {
			if (isArtifact(_iterator.getTransaction())) {
				removeArtifact();
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) throw new InterruptedException();
			}
		}
	}

	private final TransactionIterator _iterator;
	private IShellProvider _advisory_shell;
}
