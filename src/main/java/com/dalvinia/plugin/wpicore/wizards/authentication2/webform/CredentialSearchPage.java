/*
 * Collects a username and password and searches an HTTP test case for where they are used,
 * producing a WebFormConfigurator for the wizard. The same two labelled prompts are built either
 * as plain SWT widgets or as form-toolkit widgets, depending on which create method the superclass
 * calls; both paths store them in _username and _password before attaching the listeners. The page
 * starts incomplete and becomes complete only while the username has text, and typing in either
 * field clears any error message. findUsages reads both fields, runs the search through the wizard
 * container's progress runner, and returns null with an error message when the search throws or
 * finds nothing.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.jface.ProgressListenerAdapter;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPageWithCompatibilityChart;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class CredentialSearchPage extends PlainTextWizardPageWithCompatibilityChart {
	public CredentialSearchPage(final String pageName, FormToolkitCreator toolkit_creator) {
		super(pageName, toolkit_creator);
		// Starts incomplete; only the username listener can later mark the page complete.
		setPageComplete(false);
		configureText("WebFormWizard.search");
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("ProBanner-54x44.png"));
	}
	
	@Override
	protected TableWrapData createTextWrapData(Control control, final int height) {
		TableWrapData td = super.createTextWrapData(control, height);
		// Spanning both columns lets the description text sit above the two-column label and text
		// rows.
		td.colspan = 2;
		return td;
	}
	
	@Override
	protected Control createPlainControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		
		// The superclass's description control is added first, so it forms the top row above the
		// prompts.
		createTextWrapData(super.createPlainControl(composite), _suggested_height);

		_username = createPrompt(composite, "Username:");
		_password = createPrompt(composite, "Password:");
		
		attachCompletionListener();
		return composite;        
	}
	
    private static Text createPrompt(Composite composite, final String label_key) {
    	Label label = new Label(composite, SWT.NONE);
    	final String label_text = TextFactory.getText(label_key); 
    	label.setText(label_text);
    	label.setLayoutData(new TableWrapData(128, 32));
    	final Text text_box = new Text(composite, SWT.SINGLE | SWT.BORDER);
    	text_box.setLayoutData(new TableWrapData(256, 32));
    	return text_box;
    }
    
	/**
	 * Must run after both prompts exist, because both fields are dereferenced here. A password may
	 * stay empty, since only the username length decides completion.
	 */
	private void attachCompletionListener() {
		final ModifyListener usernameListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				setPageComplete(_username.getCharCount() > 0);
			}
		};
		_username.addModifyListener(usernameListener);
		final ModifyListener miscListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Clears the message that findUsages sets, so the error disappears once the user
				// edits either field.
				setErrorMessage(null);
			}};
		_username.addModifyListener(miscListener);
		_password.addModifyListener(miscListener);
	}
	
	@Override
	protected Form createToolkitControl(final Composite parent) {
		Form form = super.createToolkitControl(parent);
		FormToolkit toolkit = _toolkit_creator.getToolkit();
		final Composite composite = form.getBody();
		// Assumes the superclass gave the form body a TableWrapLayout; any other layout would fail
		// this cast.
		TableWrapLayout layout = (TableWrapLayout)composite.getLayout();
		layout.numColumns = 2;
		
		_username = createPrompt(composite, toolkit, "Username:");
		_password = createPrompt(composite, toolkit, "Password:");
		attachCompletionListener();
		return form;
	}
	
    private static Text createPrompt(Composite composite, FormToolkit toolkit, final String label_key) {
    	final String label_text = TextFactory.getText(label_key); 
    	Label label = toolkit.createLabel(composite, label_text);
    	label.setLayoutData(new TableWrapData(128, 32));
    	final Text text_box = toolkit.createText(composite, "", SWT.SINGLE | SWT.BORDER);
    	text_box.setLayoutData(new TableWrapData(256, 32));
    	return text_box;
    }

	/**
	 * Requires one of the create methods to have run first, so that both text fields exist.
	 */
	public WebFormConfigurator findUsages(final HTTPTestCase testcase) {
		setErrorMessage(null);
		final WebFormConfigurator config = new WebFormConfigurator(_username.getText(), _password.getText());
		// The runnable cannot assign a local variable and may run on another thread, so the result
		// is passed back through this holder.
		final AtomicBoolean found = new AtomicBoolean();
		
		try {
			// Runs forked and without a cancel option, so the search cannot be aborted from the
			// progress dialog.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
					// The work total comes from CompositeTools.getChildCount on the test case with
					// depth argument 2, and the adapter passes the search's progress on to this
					// monitor.
					progress.beginTask(TextFactory.getText("CredentialSearchPage.finding"), CompositeTools.getChildCount(testcase, 2));
					found.set(config.findUsages(testcase, new ProgressListenerAdapter(progress)));
					progress.done();
				}});
		} catch (Exception ex) {
			// Any failure, including an InvocationTargetException wrapping a search error, is
			// logged and shown to the user as the page error.
			Debug.log.out("CredentialSearchPage.findUsages() - ", ex);
			setErrorMessage(ExceptionUtils.getMessageForUser(ex));
			return null;
		}
		
		if (!found.get()) {
			setErrorMessage(TextFactory.getText("CredentialSearchPage.notfound"));
			return null;
		}
		return config;
	}
	
	/**
	 * These are null until createPlainControl or createToolkitControl runs.
	 */
	Text _password, _username;
}
