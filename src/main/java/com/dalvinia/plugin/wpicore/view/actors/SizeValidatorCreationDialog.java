/*
 * Builds a dialog that edits a size validator's minimum, maximum and exact-size constraints for
 * one recorded HTTP response, where -1 marks a constraint as off. Each constraint is a SizeOption
 * row with a check box and a number field. Toggling or editing any row goes through StatusUpdater
 * to updateSelectedOptions, which folds all three rows into a SelectionVerificationState. OK is
 * enabled only when at least one row is checked and every checked row has text. createActor copies
 * the row values into the dialog's own validator, and a read-only field shows the recorded content
 * length for reference.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ExclusiveButtonSelection;
import com.dalvinia.swt.text.StringVerifier;

import java.text.NumberFormat;
import java.text.ParseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class SizeValidatorCreationDialog extends ActorCreationDialog<HttpValidator>
	{
	/**
	 * Values are copied from sv into a fresh validator, so sv itself is never changed. A null sv
	 * starts with all three constraints off.
	 */
	public SizeValidatorCreationDialog(Shell shell, HttpResponse response, Repository repository, SizeValidator sv)
		{
		super(shell, repository);
		_response = response;
		// Integer-only parsing stops at a decimal point, so "12.7" parses as 12.
		_size_formatter.setParseIntegerOnly(true);
		_validator = new SizeValidator(-1, -1);
		if(sv != null)
			{
			_validator.setMinSize(sv.getMinSize());
			_validator.setMaxSize(sv.getMaxSize());
			_validator.setEqualSize(sv.getEqualSize());
			}
		}

	@Override
	protected Control createDialogAreaControl(Composite parent)
		{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, true));
		createValidationOptionsSection(container);
		createReferenceSection(container);
		return container;
		}

	@Override
	protected Control createContents(Composite parent)
		{
		// The OK status is computed after super has built the contents, so the initial check box
		// states decide it.
		Control result = super.createContents(parent);
		updateSelectedOptions();
		return result;
		}

	@Override
	protected HttpValidator createActor()
		{
		// Unchecked rows give -1, which turns that constraint off.
		_validator.setMinSize(_min_opt.getValue());
		_validator.setMaxSize(_max_opt.getValue());
		_validator.setEqualSize(_equal_opt.getValue());
		return _validator;
		}

	void updateSelectedOptions()
		{
		//TODO: Add logic to check for reasonability of options
		SelectionVerificationState verification = new SelectionVerificationState();
		_min_opt.update(verification);
		_max_opt.update(verification);
		_equal_opt.update(verification);
		setOkStatus(verification.isValid());
		}

	private void createValidationOptionsSection(Composite container)
		{
		Group upper_group = new Group(container, SWT.NONE);
		upper_group.setLayout(new GridLayout(2, false));
		upper_group.setText(TextFactory.getText("SizeValidatorCreation.constraints_group"));
		upper_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Empty text is allowed so a field can be cleared. Text that does not parse, such as
		// "abc", is rejected, and so is a negative number such as "-5".
		final StringVerifier verifier = new StringVerifier()
			{
			@Override
			protected boolean approveChangeTo(CharSequence text)
				{
				try
					{
					if(text.length() == 0)
						return true;
					Number n = _size_formatter.parse(text.toString());
					return (n.intValue() >= 0);
					}
				catch (ParseException e)
					{
					return false;
					}
				}
			};
		
		// Size options
		final StatusUpdater status_updater = new StatusUpdater();
		// One StatusUpdater is shared by all three rows.
		_min_opt = new SizeOption(upper_group, "min_size_constraint", status_updater, _validator.getMinSize(), verifier);
		_max_opt = new SizeOption(upper_group, "max_size_constraint", status_updater, _validator.getMaxSize(), verifier);
		_equal_opt = new SizeOption(upper_group, "equal_size_constraint", status_updater, _validator.getEqualSize(), verifier);
		
		ExclusiveButtonSelection.makeExclusive(_min_opt._selected_button, _equal_opt._selected_button, true);
		ExclusiveButtonSelection.makeExclusive(_max_opt._selected_button, _equal_opt._selected_button, true);
		}

	private void createReferenceSection(Composite container)
		{
		Composite lower_composite = new Composite(container, SWT.NONE);
		lower_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		RowLayout lower_layout = new RowLayout(SWT.HORIZONTAL);
		lower_layout.fill = true;
		lower_composite.setLayout(lower_layout);

		new Label(lower_composite, SWT.RIGHT).setText(TextFactory.getText("SizeValidatorCreation.recorded_size"));
		Text size_combo = new Text(lower_composite, SWT.SINGLE | SWT.READ_ONLY);
		// Formatted with locale grouping, for example 12345 shows as "12,345" in an English
		// locale.
		size_combo.setText(_size_formatter.format(_response.getContentLength()));
		}

	class SizeOption
		{
		
		/**
		 * The check box starts checked when initial_value is 0 or more. An unset row is prefilled
		 * with the response's content length, so checking it gives a sensible starting number.
		 */
		SizeOption(Composite parent, String caption_key, StatusUpdater status_updater, int initial_value, final VerifyListener verifier)
			{
			_selected_button = new Button(parent, SWT.CHECK);
			_selected_button.setText(TextFactory.getText("SizeValidatorCreationDialog." + caption_key));
			_selected_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			_selected_button.setSelection(initial_value >= 0);
			
			_number_value = new Text(parent, SWT.SINGLE | SWT.BORDER);
			if(initial_value < 0)
				initial_value = _response.getContentLength();
			_number_value.setText(_size_formatter.format(initial_value));
			_number_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			_number_value.addVerifyListener(verifier);
			
			SelectionListener enable_listener = new SelectionAdapter()
				{
				@Override
				public void widgetSelected(SelectionEvent ev)
					{
					_number_value.setEnabled(_selected_button.getSelection());
					}
				};
			// Calling the listener once with null sets the field's initial enabled state; the
			// listener does not read the event.
			enable_listener.widgetSelected(null);
			_selected_button.addSelectionListener(enable_listener);
			_selected_button.addSelectionListener(status_updater);
			_number_value.addModifyListener(status_updater);
			}
		
		/**
		 * Returns -1 when unchecked. Parsing accepts the grouping separators that format produced,
		 * and a ParseException, for example on empty text, is rethrown unchecked.
		 */
		public int getValue()
			{
			if(!_selected_button.getSelection())
				return -1;
			try
				{
				return _size_formatter.parse(_number_value.getText()).intValue();
				}
			catch (ParseException e)
				{
				throw new RuntimeException(e);
				}
			}
		
		/**
		 * ORs the row's checked state into _has_selection and, for a checked row, ANDs in whether
		 * its text is non-empty. For example, min checked with "100" and the others unchecked is
		 * valid, and min checked with empty text is not.
		 */
		void update(SelectionVerificationState vstate)
			{
			boolean selected = _selected_button.getSelection();
			vstate._has_selection |= selected;
			if(selected)
				vstate._fully_selected &= _number_value.getText().length() > 0;
			}
		
		final Button _selected_button;
		final Text _number_value;
		}

	private class StatusUpdater extends SelectionAdapter implements ModifyListener
		{
		@Override
		public void widgetSelected(SelectionEvent ev)
			{
			updateSelectedOptions();
			}
		@Override
		public void modifyText(ModifyEvent ev)
			{
			updateSelectedOptions();
			}
		} 

	/**
	 * The same formatter formats and parses, so field text round-trips in one locale.
	 */
	final NumberFormat _size_formatter = NumberFormat.getIntegerInstance();
	private SizeOption _min_opt;
	private SizeOption _max_opt;
	private SizeOption _equal_opt;
	private final SizeValidator _validator;
	final HttpResponse _response;
	
	private static class SelectionVerificationState
		{
		public boolean _has_selection = false;
		/**
		 * _fully_selected starts true so that no checked rows cannot fail it on its own;
		 * _has_selection covers that case.
		 */
		public boolean _fully_selected = true;
		
		public boolean isValid()
			{
			return _has_selection & _fully_selected;
			}
		}
	}
