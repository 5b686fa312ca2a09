/*
 * Builds the form for a sequential dataset fill, with start, end and increment entries, a check
 * box, and prefix and suffix texts. If an existing generator is sequential, the entries are
 * prefilled from it. Otherwise the defaults are start 0, increment 1 and an end chosen to span the
 * given number of rows. Key releases run validateFields and report success or the first error
 * message to the parent panel through its notify methods. getGenerator turns the entries into a
 * new SequentialDataGenerator and depends on validation having passed.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel to prompt user for a sequential dataset fill
 * 
 * 
 */
public class SequenceFillPanel extends FillMethodPanel implements
		KeyListener, SelectionListener {

	/**
	 * Start, end and increment entries only accept the characters allowed by the positive-integer
	 * verifier. Their text is parsed in validateFields and getGenerator.
	 */
	private ValidatedText _start;
	private ValidatedText _end;
	private ValidatedText _increment;
	/**
	 * Check box whose state becomes the first argument of the SequentialDataGenerator.
	 */
	private Button _fill_button;
	private Text _prefix;
	private Text _suffix;

	/**
	 * Panel to prompt user for a sequential dataset fill
	 * 
	 * @param parent
	 *            parent control
	 * @param size
	 *            number of fields to autofill
	 * @param existing_generator
	 *            generator already associated with this fill, if any
	 */
	public SequenceFillPanel(final Composite parent, final int size,
			final DataGenerator existing_generator) {
		super(parent, existing_generator);

		setLayout(new GridLayout(2, false));

		// Stays null unless the existing generator is sequential. Any other generator, or none,
		// leaves the defaults in place: start 0, increment 1, box unchecked, and empty prefix and
		// suffix.
		SequentialDataGenerator seq = null;
		if (existing_generator instanceof SequentialDataGenerator) {
			seq = (SequentialDataGenerator) existing_generator;
		}

		// create start prompt
		final Label start_prompt = new Label(this, SWT.NONE);
		start_prompt.setText(TextFactory
				.getText("SequenceFillPanel.label.start")); //$NON-NLS-1$
		start_prompt.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER,
				false, false, 1, 1));

		// create start entry
		_start = new ValidatedText(this, SWT.BORDER);
		_start.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_start.addKeyListener(this);
		_start.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 1, 1));
		_start.forceFocus();
		_start.setToolTipText(TextFactory
				.getText("SequenceFillPanel.tooltip.start")); //$NON-NLS-1$
		int old_start = 0;
		if (seq != null) {
			old_start = seq._start;
		}
		_start.setText(Integer.toString(old_start));

		// create end prompt
		final Label end_prompt = new Label(this, SWT.NONE);
		end_prompt.setText(TextFactory.getText("SequenceFillPanel.label.end")); //$NON-NLS-1$
		end_prompt.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER,
				false, false, 1, 1));

		// create end entry
		_end = new ValidatedText(this, SWT.BORDER);
		_end.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_end.addKeyListener(this);
		_end.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 1, 1));
		_end.forceFocus();
		// End defaults to start plus size minus one, so at increment 1 the sequence covers exactly
		// size rows. For example, start 0 and size 10 give end 9. This uses the previous start but
		// ignores the previous end.
		_end.setText(Integer.toString(old_start + size - 1));
		_end.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.end")); //$NON-NLS-1$

		// create increment prompt
		final Label increment_prompt = new Label(this, SWT.NONE);
		increment_prompt.setText(TextFactory
				.getText("SequenceFillPanel.label.increment")); //$NON-NLS-1$
		increment_prompt.setLayoutData(new GridData(GridData.BEGINNING,
				GridData.CENTER, false, false, 1, 1));

		// create increment entry
		_increment = new ValidatedText(this, SWT.BORDER);
		_increment.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_increment.addKeyListener(this);
		_increment.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 1, 1));
		_increment.forceFocus();
		_increment.setToolTipText(TextFactory
				.getText("SequenceFillPanel.tooltip.increment")); //$NON-NLS-1$
		// A new fill starts with increment 1. An existing sequential generator keeps its own
		// increment.
		if (seq == null) {
			_increment.setText("1"); //$NON-NLS-1$
		} else {
			_increment.setText(Integer.toString(seq._increment));
		}

		// create fill entry
		_fill_button = new Button(this, SWT.CHECK);
		_fill_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER,
				false, false, 2, 1));
		_fill_button
				.setText(TextFactory.getText("SequenceFillPanel.label.fill")); //$NON-NLS-1$
		if (seq != null) {
			_fill_button.setSelection(seq._fill);
		}

		final Label prefix_prompt = new Label(this, SWT.NONE);
		prefix_prompt
				.setText(TextFactory.getText("Prefix")); //$NON-NLS-1$
		prefix_prompt.setLayoutData(new GridData(GridData.BEGINNING,
				GridData.CENTER, false, false, 1, 1));

		_prefix = new Text(this, SWT.BORDER);
		_prefix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 1, 1));
		_prefix.setToolTipText(TextFactory
				.getText("SequenceFillPanel.tooltip.prefix")); //$NON-NLS-1$
		// A null prefix or suffix in the existing generator leaves the text empty. getGenerator
		// maps empty text back to null.
		if (seq != null && seq._prefix != null) {
			_prefix.setText(seq._prefix);
		}

		final Label suffix_prompt = new Label(this, SWT.NONE);
		suffix_prompt
				.setText(TextFactory.getText("Suffix")); //$NON-NLS-1$
		suffix_prompt.setLayoutData(new GridData(GridData.BEGINNING,
				GridData.CENTER, false, false, 1, 1));

		_suffix = new Text(this, SWT.BORDER);
		_suffix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 1, 1));
		_suffix.setToolTipText(TextFactory
				.getText("SequenceFillPanel.tooltip.suffix")); //$NON-NLS-1$
		if (seq != null && seq._suffix != null) {
			_suffix.setText(seq._suffix);
		}

	}

	/**
	 * @return the DataGenerator for the user-selected settings in this window
	 */
	@Override
	public DataGenerator getGenerator() {
		// Empty prefix or suffix text becomes null, so an untouched field produces the same
		// generator state as one that was never set.
		String prefix = _prefix.getText();
		if (prefix.length() < 1) {
			prefix = null;
		}
		String suffix = _suffix.getText();
		if (suffix.length() < 1) {
			suffix = null;
		}
		// new Integer throws NumberFormatException on text that does not parse, so callers should
		// only ask for the generator after validate has returned null.
		return new SequentialDataGenerator(_fill_button.getSelection(),
				new Integer(_start.getText()), new Integer(_end.getText()),
				new Integer(_increment.getText()), prefix, suffix);
	}

	@Override
	public String validate() {
		// Null means every entry is acceptable. Otherwise the message of the first failing check
		// is returned.
		return validateFields();
	}

	/*** key listener methods ***/

	public void keyPressed(final KeyEvent event) {
	}

	public void keyReleased(final KeyEvent event) {
		// Revalidates after each key release, so the parent hears about every edit and learns
		// whether the current entries can produce a generator.
		validateAndNotify();
	}

	private void validateAndNotify() {
		final String msg = validateFields();
		// A null message reports success, and any other text is passed on as the failure reason.
		if (msg == null) {
			notifyValidationSucceeded();
		} else {
			notifyValidationFailed(msg);
		}
	}

	/**
	 * Checks run in order and return the first failure: start parses, end parses, start differs
	 * from end and lies below it (the increment is positive), increment parses, increment is not
	 * zero.
	 */
	private String validateFields() {
		// validate that the entries are integers
		int pstart = 0;
		try {
			pstart = Integer.parseInt(_start.getText());
		} catch (final NumberFormatException e) {
			return TextFactory.getText("SequenceFillPanel.message.start"); //$NON-NLS-1$
		}

		int pend = 0;
		try {
			pend = Integer.parseInt(_end.getText());
		} catch (final NumberFormatException e) {
			return TextFactory.getText("SequenceFillPanel.message.end"); //$NON-NLS-1$
		}

		// Start 5 and end 5 fail here. Start 5 and end 3 fail the next check. Start 3 and end 5 go
		// on to the increment checks.
		if (pstart == pend) {
			return TextFactory.getText("SequenceFillPanel.message.start_end_same"); //$NON-NLS-1$
		}
		if (pstart > pend) {
			return TextFactory.getText("SequenceFillPanel.message.start_after_end"); //$NON-NLS-1$
		}

		int pinc = 0;
		try {
			pinc = Integer.parseInt(_increment.getText());
		} catch (final NumberFormatException e) {
			return TextFactory.getText("SequenceFillPanel.message.increment"); //$NON-NLS-1$
		}

		// Only zero is rejected here. Which characters can be typed is decided by the verifier on
		// the entry.
		if (pinc == 0) {
			return TextFactory.getText("SequenceFillPanel.message.increment_zero"); //$NON-NLS-1$
		}

		return null;
	}

	/*** end key listener methods ***/

	/*** selection listener methods ***/

	public void widgetDefaultSelected(final SelectionEvent e) {
	}

	public void widgetSelected(final SelectionEvent e) {
		// Runs the same validation and notification as a key release.
		validateAndNotify();
	}

}
