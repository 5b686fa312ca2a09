/*
 * Deletes every transaction in a test case whose full URL matches a regular expression typed by
 * the user, as one undoable compound command on the editor's undo stack. Each page is scanned, and
 * its matching transaction indexes become either a transaction-level delete on that page or, when
 * all of them match, part of one page-level delete on the test case. The matched count feeds the
 * result messages and isTestcaseModified.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.command.CompoundCommand;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.command.CompositeDeleteCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * <code>RegexMassDeleteDialog</code> will provide a simple method for deleting the transactions whose
 * URL matches a regular expression.  Pages whose transactions all match are deleted as a whole, and all
 * deletes are grouped into one compound command.
 */
public final class RegexMassDeleteDialog extends InputDialog
{
	public RegexMassDeleteDialog(Shell parentShell, HTTPTestCase httptc, WPEditor editor)
	{
		super(parentShell, TextFactory.getText("RegexMassDeleteDialog.title"), TextFactory.getText("RegexMassDeleteDialog.instructions"), TextFactory.getText("regex_url_example"), null);
		_testcase = httptc;
		_editor = editor;
	}

	protected void okPressed()
	{
		ArrayList commands = new ArrayList();
		ArrayList<Integer> wholePageIndexes = new ArrayList<Integer>();
		Pattern pattern;
		try
		{
			// matches() needs the whole URL to match, so a pattern like .*\.gif selects a URL
			// ending in .gif, but gif alone selects nothing.
			pattern = Pattern.compile(super.getValue());
		}
		catch (PatternSyntaxException e)
		{
			// An invalid pattern shows the parser's message and returns without closing, so the
			// user can correct the expression.
			MessageDialog.openWarning(getShell(), TextFactory.getText("Warning"), e.getMessage());
			return;
		}
		Debug.log.out(super.getValue());
		for (int i = 0; i < _testcase.getNumberPages(); i++)
		{
			ArrayList<Integer> transactionIndexes = new ArrayList<Integer>();
			WebPage page = _testcase.getPage(i);
			for (int j = 0; j < page.getCompositeSize(); j++)
			{
				HttpTransaction ht = page.getTransaction(j);
				// The URL tested includes the scheme chosen by the secure flag, so patterns must
				// account for the part before the path.
				String url = ht.getRequest().getFullURL(ht.isSecure());
				Debug.log.out(url);
				if (pattern.matcher(url).matches())
				{
					transactionIndexes.add(j);
					_transactions_deleted++;
				}
			}
			
			// A page whose transactions all match is removed by one page-level delete rather than
			// transaction by transaction. A page with no transactions is left alone, since nothing
			// on it matched.
			if (transactionIndexes.size() > 0 && transactionIndexes.size() >= page.getCompositeSize())
			{
				// Example: on a page with 3 transactions, 3 matches queue the page index here,
				// while 2 matches lead to the transaction delete below with those 2 indexes.
				wholePageIndexes.add(i);
			}
			else if (transactionIndexes.size() > 0)
			{
				commands.add(new CompositeDeleteCommand(page, transactionIndexes));
			}
		}
		
		if (wholePageIndexes.size() > 0)
		{
			// One command covers every fully matched page, added after all transaction-level
			// commands.
			commands.add(new CompositeDeleteCommand(_testcase, wholePageIndexes));
		}
		
		if (commands.size() == 0)
		{
			MessageDialog.openWarning(getShell(),
					TextFactory.getText("Warning"),
					TextFactory.getText("No_transactions_matched_the_criteria"));
			return;
		}
		
		try 
		{
			// A failure during execution is only logged, and the completion message below still
			// reports the matched count.
			new CompoundCommand(
					TextFactory.getText("Delete_N_Transactions", new Object[] { Integer.valueOf(_transactions_deleted) }),
					HTTPTestCase.class,
					_editor.getUndoStack(),
					commands).execute();
		} 
		catch (Exception e) 
		{
			Debug.log.out("RegexDeleteDialog - ", e);
		}
		
		MessageDialog.openInformation(getShell(),
				TextFactory.getText("Operation_complete"),
				TextFactory.getText("N_transactions_deleted", new Object[] { Integer.valueOf(_transactions_deleted) }));
		

        super.okPressed();
	}
	
	public boolean isTestcaseModified()
	{
		// Counts matches rather than confirmed deletes, so this is true even if the compound
		// command threw.
		return(_transactions_deleted > 0);
	}
	
	private int _transactions_deleted = 0;
    private final HTTPTestCase _testcase;
    private final WPEditor _editor;
}
