/*
 * Edits a datasource that renders the current Unix time as seconds, as milliseconds, or through a
 * date pattern with a chosen locale. Every radio, pattern or locale change fires a change event.
 * getSource builds a new datasource from the controls and feeds it back through the private
 * setSource, which stores it as _most_recent_valid and syncs the controls. A background thread
 * calls setExampleField on the UI thread via syncExec about every 0 to 99 ms to show a live
 * example of _most_recent_valid, and it stops once the example field is disposed. When a pattern
 * is invalid, getFormat falls back to the last stored format.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.http.UserState;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.trainer.playback.datasource2.CurrentUnixTimeDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource.FormattedTime;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource.TimestampFormat;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource.UnixTime;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormattedDateDatasourceEditor extends DatasourceEditor
{
	public FormattedDateDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
	{
		super(context, parent);

		_body = new Composite(parent, SWT.NONE);
		// The grid has three equal columns, and the rows meant to run full width span all 3.
		_body.setLayout(new GridLayout(3, true));

		SelectionListener fire_change_event = new SelectionListener()
		{

			@Override
			public void widgetDefaultSelected(SelectionEvent ignore)
			{
			}

			@Override
			public void widgetSelected(SelectionEvent ignore)
			{
				fireChangeEvent();
			}
		};

		_example_field = new Text(_body, SWT.READ_ONLY | SWT.BORDER | SWT.CENTER);
		_example_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		_unix_timestamp = new Button(_body, SWT.RADIO);
		_unix_timestamp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
		_unix_timestamp.setText(TextFactory.getText("FormattedDateDataSourceEditor.unix_timestamp")); //$NON-NLS-1$
		_unix_timestamp.addSelectionListener(fire_change_event);
		// Seconds is the initial choice, and it matches the fallback in getFormat.
		_unix_timestamp.setSelection(true);

		_unix_milliseconds = new Button(_body, SWT.RADIO);
		_unix_milliseconds.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
		_unix_milliseconds.setText(TextFactory.getText("FormattedDateDataSourceEditor.unix_milliseconds")); //$NON-NLS-1$
		_unix_milliseconds.addSelectionListener(fire_change_event);

		_date_format = new Button(_body, SWT.RADIO);
		_date_format.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_date_format.setText(TextFactory.getText("FormattedDateDataSourceEditor.formatted_timestamp")); //$NON-NLS-1$
		_date_format.addSelectionListener(fire_change_event);

		ContextHelpContainer format_help = new ContextHelpContainer(_body, "com.dalvinia.analyzer.help.date_formatting_syntax");
		// The combo is editable, so custom patterns can be typed besides the two preset ones.
		_date_format_field = new Combo(format_help, SWT.NONE);
		format_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		_date_format_field.add("EEE, dd MMM yyyy HH:mm:ss z");
		_date_format_field.add("yyyyMMddHHmmss");
		_date_format_field.select(0);

		Label locale_label = new Label(_body, SWT.NULL);
		locale_label.setText(TextFactory.getText("Locale:")); //$NON-NLS-1$
		locale_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_locale_field = new Combo(_body, SWT.READ_ONLY);
		_locale_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		_locale_field.add(TextFactory.getText("US_United_States")); //$NON-NLS-1$
		// The second item is added only when the system default differs from US, so index 1 always
		// means the system default.
		if (!Locale.getDefault().equals(Locale.US))
			_locale_field.add(TextFactory.getText("Operating_System_Locale")); //$NON-NLS-1$
		_locale_field.addSelectionListener(fire_change_event);
		_locale_field.select(0);

		// Keep the example field updated until it is disposed
		final Display this_display = Display.getCurrent();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!_example_field.isDisposed())
				{
					// syncExec runs the update on the UI thread and blocks this thread until it
					// completes.
					this_display.syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							setExampleField();
						}
					});
					try
					{
						// The thread sleeps a random 0 to 99 ms between refreshes. An interrupt
						// only shortens one sleep and does not end the loop.
						Thread.sleep((int)(Math.random() * 100));
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}).start();

		_date_format_field.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent ignore)
			{
				fireChangeEvent();
			}
		});
	}

	private void setExampleField()
	{
		// The field can be disposed between the loop's check and this call running on the UI
		// thread.
		if (_example_field.isDisposed())
			return;
		String example_text;
		DataSourceAssembler ds_assembler = new DataSourceAssembler(new UserState());
		try
		{
			// This evaluates the last stored datasource with a fresh UserState. Any exception,
			// such as a bad pattern, shows the unknown-result text instead.
			example_text = new String(DataSourceAssembler.getValueAsByteArray(ds_assembler, _most_recent_valid));
		}
		catch (Exception ignore)
		{
			example_text = TextFactory.getText("FormattedDateDataSourceEditor.result_unknown"); //$NON-NLS-1$
		}
		// The text is only set when it changes, so an unchanged value is not rewritten on every
		// cycle.
		if (!_example_field.getText().equals(example_text))
		{
			_example_field.setText(example_text);
		}
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		// Sources of any other type are ignored and leave the controls as they were.
		if (!(context.getSource() instanceof FormattedDateDataSource))
			return;
		FormattedDateDataSource source = (FormattedDateDataSource) context.getSource();
		setSource(source);
	}

	private void setSource(FormattedDateDataSource source)
	{
		// This is stored first so the example thread and getFormat's fallback use it.
		_most_recent_valid = source;

		boolean formatted = source.getFormat() instanceof FormattedTime;
		_unix_timestamp.setSelection(source.getFormat() == UnixTime.SECONDS);
		_unix_milliseconds.setSelection(source.getFormat() == UnixTime.MILLISECONDS);
		_date_format.setSelection(formatted);
		// The pattern and locale controls are enabled only when the format is a pattern.
		_date_format_field.setEnabled(formatted);
		_locale_field.setEnabled(formatted);
		if (formatted)
		{
			FormattedTime ft = (FormattedTime)source.getFormat();
			// SWT's setText can raise the modify listener and fire a change event, so an unchanged
			// pattern is skipped.
			if (!_date_format_field.getText().equals(ft._format))
				_date_format_field.setText(ft._format);
			// US maps to item 0 and the system default to item 1. Since US is checked first, a US
			// system default selects item 0. Any other locale leaves nothing selected.
			if (ft._locale.equals(Locale.US))
				_locale_field.select(0);
			else if (ft._locale.equals(Locale.getDefault()))
				_locale_field.select(1);
			else
				_locale_field.deselectAll();
		}
	}

	public TimestampFormat getFormat()
	{
		try
		{
			if (_date_format.getSelection())
			{
				// The background is reset first so a previously invalid pattern loses its red
				// marking once it parses.
				_date_format_field.setBackground(null);
				return new FormattedTime(_date_format_field.getText(), getLocale());
			}
		}
		catch (IllegalArgumentException ignore)
		{
			// An invalid pattern turns the field red and falls through. With the pattern radio
			// selected, neither Unix radio is set, so the result is the last stored format, or
			// SECONDS if there is none.
			_date_format_field.setBackground(ColorCache.RED_BG);
		}
		if (_unix_timestamp.getSelection())
		{
			return UnixTime.SECONDS;
		}
		if (_unix_milliseconds.getSelection())
		{
			return UnixTime.MILLISECONDS;
		}
		if (_most_recent_valid != null)
		{
			return _most_recent_valid.getFormat();
		}
		else
		{
			return UnixTime.SECONDS;
		}
	}

	public DataSource getParameter()
	{
		// The value being formatted is always the current Unix time.
		return new CurrentUnixTimeDataSource(DataSourceInitializer.createUserInitiatedContext());
	}

	public Locale getLocale()
	{
		switch (_locale_field.getSelectionIndex())
		{
		// With no selection the index is -1, which falls to the default and yields US.
		default:
		case 0:
			return Locale.US;
		case 1:
			return Locale.getDefault();
		}
	}

	@Override
	public DataSource getSource()
	{
		FormattedDateDataSource fdds = new FormattedDateDataSource(DataSourceInitializer.createUserInitiatedContext(), getParameter(), getFormat());
		// Feeding the result back keeps the controls and the example in step. After an invalid
		// pattern it re-stores the previous format, so that format stays the fallback.
		setSource(fdds);
		return fdds;
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	private final Composite _body;
	private final Button _unix_timestamp;
	private final Button _unix_milliseconds;
	private final Button _date_format;
	private final Combo _date_format_field;
	private final Combo _locale_field;
	private final Text _example_field;
	private FormattedDateDataSource _most_recent_valid;
}
