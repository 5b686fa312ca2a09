/*
 * Shows the time delay of each child page of a test case as one elapsed-time string per line in an
 * editable text box, and writes edited values back to the pages. load fills the box from the
 * children in enumeration order, and Revert runs it again. validate and okPressed both parse the
 * whole text into durations: validate returns the error message instead of throwing, while
 * okPressed stores the parsed values.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ThinkTimeProfilePage extends Composite {
	public ThinkTimeProfilePage(Composite parent, HTTPTestCase tc) {
		super(parent, SWT.NONE);
		_testcase = tc;

		setLayout(new GridLayout(1, false));

		// The UI
		Label descrip_label = new Label(this, SWT.NONE);
		descrip_label.setText(TextFactory
				.getText("ThinkTimeProfilePage.description"));

		_text_data = new Text(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_text_data.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite button_row = new Composite(this, SWT.NONE);
		button_row.setLayout(new GridLayout(2, false));
		Button button_revert = new Button(button_row, SWT.NONE);
		button_revert.setText(TextFactory.getText("Revert"));
		button_revert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				load();
			}
		});

		load();
	}

	private void load() {
		Enumeration children = _testcase.getChildren();
		WebPage next_child = null;
		String data = "";
		while (children.hasMoreElements()) {
			next_child = (WebPage) children.nextElement();

			data += DateUtil.toElapsedTimeString(next_child.getTimeDelay(), 0);

			// The newline goes only between entries, so the text has no trailing empty line.
			if (children.hasMoreElements()) {
				data += "\n";
			}

		}
		_text_data.setText(data);
	}

	public String validate() {
		try {
			parse();
		} catch (NumberFormatException e) {
			return e.getMessage();
		}
		return null;
	}

	private List<Long> parse() throws NumberFormatException {
		String all_text = _text_data.getText();

		List<Long> times = new ArrayList<Long>();
		String next_token = "";
		// Default delimiters are any whitespace, so values may be separated by spaces or newlines
		// and blank lines are skipped. Empty text gives an empty list.
		StringTokenizer st = new StringTokenizer(all_text);
		try {
			while (st.hasMoreTokens()) {
				next_token = st.nextToken();

				times.add(DateUtil.parseDurationString(next_token));
			}
		} catch (NumberFormatException e) {
			// next_token still holds the token that failed, so the message names it.
			throw new NumberFormatException(TextFactory.getText(
					"ThinkTimeProfilePage.unable_to_parse_time",
					new Object[] { next_token }));
		}

		return times;
	}

	private void store(List<Long> times) {
		Enumeration children = _testcase.getChildren();
		WebPage next_child = null;

		for (Long next_time : times) {
			// Times are assigned to children by position. With three times and two pages, the
			// third time is ignored. With fewer times than pages, the remaining pages keep their
			// delays.
			if (children.hasMoreElements()) {
				next_child = (WebPage) children.nextElement();
				next_child.setTimeDelay(next_time);
			}
		}
	}

	public void okPressed() {
		// If parsing throws, store never runs, so no page is changed.
		store(parse());
	}

	final Text _text_data;
	final HTTPTestCase _testcase;
}
