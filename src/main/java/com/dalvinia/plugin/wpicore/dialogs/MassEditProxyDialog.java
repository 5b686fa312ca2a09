/*
 * Lets the user pick a proxy-selection strategy and applies it across a whole HTTP test case. The
 * dialog area hosts a local-context strategy selector. On OK, the chosen strategy's proxy
 * calculator, together with the test case and repository, drives a ProxifyTestcaseCommand, and
 * that command's changed-transaction count decides whether the dialog closes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.plugin.wpicore.prefs.proxystrategy.ProxyStrategySelector;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MassEditProxyDialog extends WpiTitleAreaDialog
{
    public MassEditProxyDialog(Shell shell, HTTPTestCase httptc, Repository repo)
    {
        super(shell);
        _testcase = httptc; // store the testcase for later
        _repository = repo;
        setHelpAvailable(true); // allow online help
    }

    @Override
    protected Control createDialogAreaControl(Composite parent)
    {
        final Composite panel = new Composite(parent, SWT.NONE);
        _strategy_selector = ProxyStrategySelector
                .createLocalContextSelector(panel);
        // Fills the selector's choices, passing AUTO_SELECT.
        _strategy_selector.refreshSelections(ProxySelectionStrategies.AUTO_SELECT);
        // Ties the panel to its online help topic, which setHelpAvailable in the constructor
        // exposes.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(panel,
                "com.dalvinia.analyzer.help.mass_edit_proxy");
        return panel;
    }

    @Override
    protected void okPressed()
    {
        try
        {
            // create the proxify command with the proxy-calculation strategy
            // we've been given
            ProxifyTestcaseCommand cmd = new ProxifyTestcaseCommand(_testcase,
                    _strategy_selector.getSelectedStrategy()
                            .getProxyCalculator(), _repository);
            cmd.execute();
            // Read only after execute, since the command reports how many transactions it altered.
            _transactions_changed = cmd.getChangedTransactionCount();
        }
        catch (Exception e)
        {
            Debug.log.out("MassEditProxyDialog.okPressed()", e);
            MessageDialog.openError(getShell(), TextFactory.getText("Error"),
                    TextFactory.getText("SoftwareError.unexpected"));
            return;
        }
        // With zero changes the dialog stays open after the warning, so another strategy can be
        // tried; only a nonzero count closes it.
        if (_transactions_changed == 0)
        {
            MessageDialog.openWarning(getShell(), TextFactory.getText("Warning"), TextFactory.getText("No_transactions_matched_the_criteria") );
        }
        else
        {
            MessageDialog.openInformation(this.getShell(), TextFactory.getText("Operation_complete"), TextFactory.getText("N_transactions_changed.", new Object[] { _transactions_changed }) );
            super.okPressed();
        }
    }

    /**
     * True only when the last successful run changed at least one transaction.
     */
    public boolean isTestcaseModified()
    {
        return _transactions_changed > 0;
    }

    private ProxyStrategySelector _strategy_selector;
    private int _transactions_changed = 0;
    private final HTTPTestCase _testcase;
    private final Repository _repository;
}
