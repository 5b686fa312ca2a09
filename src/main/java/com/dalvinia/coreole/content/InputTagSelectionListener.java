package com.dalvinia.coreole.content;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.com.ComException;
import com.dalvinia.coreole.automation.mshtml.HTMLElement;
import com.dalvinia.coreole.automation.mshtml.HTMLEventObj;
import com.dalvinia.coreole.automation.mshtml.HTMLInputTextElement;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.content.InstanceContentRequestIntercept;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldEditorDialog;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Click to configure: a left click on an input tag of the page shown opens the field editor on
 * the form field of that name, as sent by the first later request of the testcase that carries
 * it (the request submitting the form).
 */
class InputTagSelectionListener extends HtmlEventListener
{
	InputTagSelectionListener(Shell shell, InstanceContentRequestIntercept intercept)
	{
		_shell = shell;
		_intercept = intercept;
	}

	@Override
	public void handleEvent(HTMLEventObj event) throws ComException
	{
		// Only the left button (1) configures.
		if (event == null || event.getButton() != 1 || _shell.isDisposed())
		{
			return;
		}
		final String name = getInputName(event);
		final iTransactionSelection selection = _intercept.getSelection();
		if (name == null || name.length() == 0 || selection == null)
		{
			return;
		}
		final NameValueFieldFacade field = findSubmittedField(selection, name);
		if (field != null)
		{
			new FieldEditorDialog(_shell, new StructuredSelection(field), selection.getRepository(),
				selection.getTestcase(), false).open();
		}
	}

	/**
	 * @return the name of the input tag the event comes from, or null when it is not from one
	 */
	private static String getInputName(HTMLEventObj event) throws ComException
	{
		final HTMLElement source = event.getSrcElement();
		if (source == null)
		{
			return null;
		}
		try
		{
			final HTMLInputTextElement input = HTMLInputTextElement.attemptCast(source);
			if (input == null)
			{
				return null;
			}
			try
			{
				return input.getName();
			}
			finally
			{
				input.dispose();
			}
		}
		finally
		{
			source.dispose();
		}
	}

	/**
	 * @return the field named name of the first request after the selected transaction that has
	 *         one, else null
	 */
	static NameValueFieldFacade findSubmittedField(iTransactionSelection selection, String name)
	{
		final HTTPTestCase testcase = selection.getTestcase();
		final HttpTransaction shown = selection.getTransaction();
		if (testcase != null && shown != null)
		{
			boolean after = false;
			for (HttpTransaction txn : testcase.getTransactions())
			{
				if (after)
				{
					final NameValueFieldFacade field = FieldFacades.findFieldByName(new HttpRequestFieldFacade(txn), name);
					if (field != null)
					{
						return field;
					}
				}
				else if (txn == shown)
				{
					after = true;
				}
			}
		}
		return null;
	}

	private final Shell _shell;
	private final InstanceContentRequestIntercept _intercept;
}
