/*
 * Single-page wizard that shows a description for a test case and, on finish, runs Asm2Runner in
 * the wizard container with a progress monitor. launch is the entry point. It checks the mode,
 * opens the dialog and waits for it to close, then rescans the test case for dynamic content and
 * refreshes views whether the wizard finished or was cancelled. performFinish turns failures into
 * page error messages and returns false, which keeps the dialog open.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.privilege.ApplicationMode;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class Asm2Wizard extends Wizard {

    private final HTTPTestCase _testcase;

    private PlainTextWizardPage _page;

    private final FormToolkitCreator _toolkit_factory;

    public Asm2Wizard(HTTPTestCase httptc) {
	Assert.isNotNull(httptc);
	_testcase = httptc;
	// Needed so the container can show progress while getContainer().run executes the runner.
	setNeedsProgressMonitor(true);
	_toolkit_factory = new FormToolkitCreator(this);
    }

    @Override
    public void addPages() {
	_page = new PlainTextWizardPage("description", _toolkit_factory);
	_page.setParseWizardTextTags(true);
	String[] params = new String[] { _testcase.getName() };
	// The test case name is passed as the parameter for the description text.
	_page.configureText("Asm2Wizard.description", null, params, null, null);
	addPage(_page);
    }

    @Override
    public void dispose() {
	// The toolkit is released before the superclass disposes the pages.
	_toolkit_factory.dispose(this);
	super.dispose();
    }

    @Override
    public boolean performFinish() {
	try {
	    // Runs forked and cancelable; the call returns only after the runner completes or throws.
	    getContainer().run(true, true, new Asm2Runner(_testcase));
	    return true;
	} catch (InvocationTargetException e) {
	    // Falls back to the wrapped exception's text when the wrapper has no message.
	    String error = e.getLocalizedMessage();
	    if (error == null)
		error = e.getTargetException().toString();
	    _page.setErrorMessage(error);
	    Debug.log.out("Asm2Wizard.performFinish -", e);
	} catch (InterruptedException e) {
	    _page.setErrorMessage(TextFactory
		    .getText("Asm2Wizard.cancelled"));
	}
	return false;
    }

    public static void launch(Shell shell, HTTPTestCase httptc) {

	// Verify that the mode is correct
        ApplicationMode.Mode new_mode = ApplicationMode.getInstance().requestNewMode(
                        ApplicationMode.Mode.DEMO, httptc);
        // Only DEMO or PROFESSIONAL opens the wizard; any other granted mode returns without
        // showing anything.
        if (new_mode != ApplicationMode.Mode.DEMO
                        &&new_mode != ApplicationMode.Mode.PROFESSIONAL) {
            return;
        }

	Asm2Wizard w = new Asm2Wizard(httptc);
	new WizardDialog(shell, w).open();

	// Runs after the dialog closes, whatever its result.
	httptc.scanForDynamicContent();
	RefreshManager.getInstance().refreshNow(shell.getDisplay());
    }

}
