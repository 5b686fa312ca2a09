/*
 * Builds a wizard page with a titled group of CredentialOption radio choices. It works in either a
 * form-toolkit layout or a plain layout, with the explanatory text above the group. The group's
 * grid is as wide as the widest option, and a shared listener keeps at most one option selected.
 * Preferred selections and an external toggle listener can be set before the controls exist.
 * createControl replays them once the buttons are built. suggestIdentity delegates to whichever
 * option is selected.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPageWithCompatibilityChart;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CredentialSharingPage extends PlainTextWizardPageWithCompatibilityChart
{
	/**
	 * Options must be non-null, and their array order defines the indices used by
	 * setPreferredSelections and getSelectedOption.
	 */
	public CredentialSharingPage(String key, FormToolkitCreator toolkit_creator, CredentialOption... options)
	{
		super(key, toolkit_creator);
		Assert.isNotNull(options);
		_options = options;
		{
		final WPImageCache cache = WPImageCache.getInstance();
		setImageDescriptor(cache.getImageDescriptor("ProBanner-54x44.png"));
		}
	}

	@Override protected Form createToolkitControl(Composite parent)
	{
		Form form = super.createToolkitControl(parent);

		final Composite body = form.getBody();

		final FormToolkit toolkit = _toolkit_creator.getToolkit();

		// The group must exist before the options create their buttons inside it, and
		// _column_count is only known after this call.
		createToggleGroup(body);
		toolkit.adapt(_toggle_group);
		for (CredentialOption option : _options)
		{
			option.createControl(_toggle_group, toolkit, _column_count);
		}

		applyGroupListener();
		return form;
	}

	/**
	 * Example: options reporting 1 and 2 columns give a two-column grid, and every option is
	 * passed a span of 2. _column_count starts at 1 and only grows.
	 */
	private void createToggleGroup(Composite container)
	{
		_toggle_group = new Group(container, SWT.NONE);
		_toggle_group.setText(TextFactory.getText("AuthenticationWizard.share.toggle_title"));
		for (CredentialOption option : _options)
		{
			int count = option.countColumns();
			if (count > _column_count)
			{_column_count = count;}
		}
		_toggle_group.setLayout(new GridLayout(_column_count, false));
		_toggle_group.setLayoutData(new TableWrapData(128, 128));
	}

	@Override protected Control createPlainControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new TableWrapLayout());

		// The inherited text goes above the toggle group in a single-column TableWrapLayout.
		Control text = super.createPlainControl(container);
		createTextWrapData(text, _suggested_height);

		createToggleGroup(container);
		for (CredentialOption option : _options)
		{
			option.createControl(_toggle_group, _column_count);
		}

		applyGroupListener();

		return container;
	}

	@Override public void createControl(Composite parent)
	{
		super.createControl(parent);
		// Preferences stored before the buttons existed are applied now that findBestOption can
		// query isEnabled.
		if (_preferred_selections != null)
		{setPreferredSelections(_preferred_selections);}
		if (_button_listener != null)
		{
			for (CredentialOption option : _options)
			{option.addToggleListener(_button_listener);}
		}
	}

	/**
	 * Called before control creation, this only remembers the indices; createControl applies them
	 * later.
	 */
	public void setPreferredSelections(int... selections)
	{
		_preferred_selections = selections;
		if (_toggle_group == null)
		{return;}

		int option_index = findBestOption();
		setSelectedOption(option_index);
	}

	/**
	 * Returns the first enabled option in preference order. Example: preferences {2, 0} with
	 * option 2 disabled and option 0 enabled give 0. If none is enabled, it returns -1, which
	 * clears every selection. Each index must be inside the options array.
	 */
	private int findBestOption()
	{
		for (int index : _preferred_selections)
		{
			if (_options[index].isEnabled())
			{return index;}
		}
		return -1;
	}

	private void setSelectedOption(int index)
	{
		// Selects exactly one option, or none when the index is -1. Each setSelected call also
		// notifies that option's synchronizer.
		for (int i = _options.length - 1; i >= 0; --i)
		{_options[i].setSelected(i == index);}
	}

	/**
	 * Returns the lowest selected index, or -1 if nothing is selected.
	 */
	public int getSelectedOption()
	{
		for (int index = 0; index < _options.length; ++index)
		{
			if (_options[index].isSelected())
			{return index;}
		}
		return -1;
	}

	public Identity suggestIdentity(FixedIdentity fixed_proposal)
	{
		for (CredentialOption option : _options)
		{
			if (option.isSelected())
			{return option.suggestIdentity(fixed_proposal);}
		}
		// With no option selected, no identity is suggested at all, not even the proposal.
		return null;
	}

	// Must be called before the control is created.
	public void setToggleListener(SelectionListener listener)
	{
		// A built group means createControl has already run, and the listener would never be
		// attached to the buttons.
		if (_toggle_group != null)
		{throw new IllegalStateException("control already created");}
		_button_listener = listener;
	}

	/**
	 * Enforces exclusivity by hand: when any option's button becomes selected, every option is set
	 * to whether it owns that button.
	 */
	public void applyGroupListener()
	{
		Listener listener = new Listener()
		{
			@Override public void handleEvent(Event event)
			{
				// Deselection events are ignored, because the matching selection event on the
				// other button already updates every option.
				if (((Button)event.widget).getSelection() == false)
				{return;}
				for (CredentialOption option : _options)
				{option.setSelected(event.widget == option.getButton());}
			}
		};
		for (CredentialOption option : _options)
		{option.getButton().addListener(SWT.Selection, listener);}
	}

	private final CredentialOption[] _options;
	private Group _toggle_group;
	private int _column_count = 1;
	private int[] _preferred_selections = null;
	private SelectionListener _button_listener;
}
