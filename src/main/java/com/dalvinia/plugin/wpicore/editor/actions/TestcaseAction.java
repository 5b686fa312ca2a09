package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Wizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.OpenAuthenticationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.validators.OpenValidationWizardAction;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens one of the testcase wizards (configuration, authentication, automatic state management,
 * validation) on the testcase of the active testcase editor.
 */
public class TestcaseAction extends WPEditorAction
{
	public static final String CONFIG_WIZARD = "configWizard";
	public static final String AUTHENTICATION = "authentication";
	public static final String ASM_WIZARD = "asmWizard";
	public static final String VALIDATOR_WIZARD = "validatorWizard";

	/** The configuration wizard, as on the editor's toolbar. */
	public TestcaseAction()
	{
		this(CONFIG_WIZARD);
	}

	/**
	 * @param wizard one of CONFIG_WIZARD, AUTHENTICATION, ASM_WIZARD, VALIDATOR_WIZARD
	 */
	public TestcaseAction(String wizard)
	{
		super(TextFactory.getText("TestcaseAction." + wizard));
		_wizard = wizard;
		setId("com.dalvinia.plugin.wpicore.editor.actions.TestcaseAction." + wizard);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("wizard.gif"));
	}

	/**
	 * Does nothing without an active testcase editor showing a testcase.
	 */
	public void run()
	{
		findEditor();
		if (!(_editor instanceof WPEditor))
			return;
		WPEditor editor = (WPEditor) _editor;
		HTTPTestCase testcase = editor.getTestcase();
		Repository repository = editor.getRepository();
		if (testcase == null || repository == null)
			return;
		Shell shell = editor.getSite().getShell();

		if (CONFIG_WIZARD.equals(_wizard))
		{
			OpenConfigurationWizardAction action = new OpenConfigurationWizardAction();
			action.init(editor.getSite().getWorkbenchWindow());
			action.setTestcaseData(testcase, repository);
			action.run(this);
		}
		else if (AUTHENTICATION.equals(_wizard))
			OpenAuthenticationWizardAction.openWizard(editor.getSite(), repository, testcase);
		else if (ASM_WIZARD.equals(_wizard))
			Asm2Wizard.launch(shell, testcase);
		else if (VALIDATOR_WIZARD.equals(_wizard))
			OpenValidationWizardAction.run(shell, testcase);
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		WPEditorAction.setEnabled(action, selection, true);
	}

	private final String _wizard;
}
