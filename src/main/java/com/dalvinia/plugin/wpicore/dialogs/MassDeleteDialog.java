package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.command.CompoundCommand;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.command.CompositeDeleteCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.server.proxy.HostPassThroughIntercept;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a domain and deletes every transaction in the test case whose request matches it, as a
 * single command on the editor's undo stack.
 */
public final class MassDeleteDialog extends InputDialog
{
    public MassDeleteDialog(Shell parentShell, HTTPTestCase httptc,
            WPEditor editor)
    {
        super(parentShell, TextFactory.getText("MassDeleteDialog.title"),
                TextFactory.getText("MassDeleteDialog.instructions"), TextFactory.getText("example_com"), // initial default value
                null);
        _testcase = httptc; // store the testcase for later
        _editor = editor;   // store the editor for later
    }

    protected void okPressed()
    {
        final ArrayList commands = new ArrayList(); // collect up the commands
                                                    // necessary for undo
        final ArrayList fullyMatchedPages = new ArrayList();
        // Matching transactions are collected per page. A page where every transaction matches is
        // deleted as a whole page, so no empty pages are left behind.
        for (int page_idx = 0; page_idx < _testcase.getNumberPages(); page_idx++)
        {
            final ArrayList matched = new ArrayList();
            final WebPage page = _testcase.getPage(page_idx);
            // kick over every transaction in the page
            for (int txn_idx = 0; txn_idx < page.getCompositeSize(); txn_idx++)
            {
                final HttpTransaction trans = page.getTransaction(txn_idx);
                // if the domain name matches one in the set, add the transaction
                // to the matches list
                if (HostPassThroughIntercept.recognizeDomain(
                        HostPassThroughIntercept
                                .newRuleFromSet(Collections
                                        .singleton(super.getValue())), trans
                                .getRequest()) )
                {
                    // The count includes transactions on pages that are deleted whole, so it is
                    // the number reported to the user.
                    matched.add(new Integer(txn_idx));
                    _transactions_deleted++;
                }
            }
            // add a delete command to the commands list
            if (matched.size() > 0 && matched.size() >= page.getCompositeSize())
            {
                // we've matched every transaction on this page - delete the
                // whole page instead.
                fullyMatchedPages.add(new Integer(page_idx));
            }
            else if (matched.size() > 0)
            {
                // we've matched at least one transaction but not all of them
                // delete the matching transactions from this page
                final CompositeDeleteCommand dc = new CompositeDeleteCommand(
                        page, matched);
                commands.add(dc);
            }
            // otherwise we don't need to do anything.  No transactions matched.
        }
        // add a command to delete every page that has every transaction
        // recognized.
        if (fullyMatchedPages.size() > 0)
            commands.add(new CompositeDeleteCommand(_testcase, fullyMatchedPages));
        // if no matches done in this last pass, warn the user and keep the dialog open
        if (commands.size() == 0)
        {
            MessageDialog.openWarning(this.getShell(), TextFactory.getText("Warning"), TextFactory.getText("No_transactions_matched_the_criteria") );
            return;
        }
        try
        {
            // create a compound command from the collected arguments and
            // execute it
            final CompoundCommand compound = new CompoundCommand(TextFactory.getText(
                    "Delete_N_Transactions", new Object[] { new Integer(
                            _transactions_deleted) }), HTTPTestCase.class,
                    _editor.getUndoStack(), commands);
            compound.execute();
        }
        catch (Exception e)
        {
            // log the error
            Debug.log.out(this.getClass().getSimpleName() + " - ", e);
        }
        MessageDialog.openInformation(this.getShell(), TextFactory.getText(
                "Operation_complete"), TextFactory.getText(
                "N_transactions_deleted",
                new Object[] { new Integer(_transactions_deleted) }) );
        // close the dialog window
        super.okPressed();
    }

    /**
     * Based on the number of matches, which is counted before the command runs.
     */
    public boolean isTestcaseModified()
    {
        return _transactions_deleted > 0;
    }

    private int _transactions_deleted = 0;
    private final HTTPTestCase _testcase;
    private final WPEditor _editor;
}
