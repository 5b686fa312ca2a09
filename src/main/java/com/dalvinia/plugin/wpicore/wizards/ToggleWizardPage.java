/*
 * A text wizard page with a group of radio buttons added, one for each suffix given to the
 * constructor, each labelled from a TextFactory key made of the page name plus that suffix.
 * Labels, enabled states and selection listeners may be set before the buttons exist: they wait in
 * _toggle_text, _toggle_disabled and _listeners and are applied when createToolkitControl or
 * createPlainControl builds the buttons. The first time any toggle is selected, the page is marked
 * complete. getSelectedToggleOption reports the chosen index, or -1.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

// Similar to a PlainTextWizardPage, but also shows toggles to allow the user to
// make a choice of action.
public class ToggleWizardPage extends PlainTextWizardPage
{
	public ToggleWizardPage( String pageName, FormToolkitCreator toolkitCreator,
							 String... toggleSuffixes )
	{
		super( pageName, toolkitCreator );

		_toggle_suffixes = toggleSuffixes;
		// The buttons are later sized from this array, so there is one button for each suffix.
		_toggle_text = new String[_toggle_suffixes.length];

		// In case we never get a configureText() call right at the beginning.
		Arrays.fill( _toggle_text, "" );
	}

	@Override
	public void configureText( String pageName,
							   Object[] titleParams, Object[] messageParams,
							   Object[] contentFileParams, Object[] toggleParams )
	{
		super.configureText( pageName,
				titleParams, messageParams, contentFileParams, toggleParams );

		// For example, page name "Foo" reads the key "Foo.toggle_title". If the group already
		// exists, its title is updated at once.
		_toggle_title_text = TextFactory.getText( pageName + ".toggle_title" );
		if( _toggle_group != null )
			_toggle_group.setText( _toggle_title_text );

		for( int i = _toggle_suffixes.length - 1; i >= 0; --i )
		{
			// The key is the page name followed by the suffix. For example, "Foo" with suffix
			// ".keep" gives "Foo.keep".
			_toggle_text[i] = TextFactory.getText(
					pageName + _toggle_suffixes[i] );

			// Before the buttons exist, only the stored text is updated, and creation uses it.
			Button toggle = _toggles == null ? null : _toggles[i];
			if( toggle != null )
				toggle.setText( _toggle_text[i] );
		}
	}

	@Override
	protected Form createToolkitControl( Composite parent )
	{
		Form form = super.createToolkitControl( parent );

		Composite body = form.getBody();
		FormToolkit toolkit = _toolkit_creator.getToolkit();

		createToggleGroup( body );
		toolkit.adapt( _toggle_group );

		_toggles = new Button[_toggle_text.length];
		for( int i = 0; i < _toggles.length; ++i )
		{
			Button toggle = toolkit.createButton(
					_toggle_group, _toggle_text[i], SWT.RADIO );
			// A BitSet starts with all bits clear, so each option is enabled unless
			// setToggleOptionEnabled turned it off earlier.
			toggle.setEnabled( !_toggle_disabled.get( i ) );
			_toggles[i] = toggle;
		}

		attachCompletionListeners();

		return form;
	}

	private void createToggleGroup( Composite parent )
	{
		_toggle_group = new Group( parent, SWT.NONE );
		_toggle_group.setText( _toggle_title_text );
		_toggle_group.setLayout( new RowLayout( SWT.VERTICAL ) );
		_toggle_group.setLayoutData( new TableWrapData( 128, 128 ) );
	}

	@Override
	protected Control createPlainControl( Composite parent )
	{
		Composite body = new Composite( parent, SWT.NONE );
		TableWrapLayout bodyLayout = new TableWrapLayout();
		body.setLayout( bodyLayout );

		createTextWrapData( super.createPlainControl( body ), _suggested_height );

		createToggleGroup( body );
		_toggles = new Button[_toggle_text.length];
		for( int i = 0; i < _toggles.length; ++i )
		{
			Button toggle = new Button( _toggle_group, SWT.RADIO );
			toggle.setText( _toggle_text[i] );
			toggle.setEnabled( !_toggle_disabled.get( i ) );
			_toggles[i] = toggle;
		}

		// This is the same listener wiring as the toolkit path, so both ways of building the page
		// behave alike.
		attachCompletionListeners();

		return body;
	}

	public int getSelectedToggleOption()
	{
		// Returns the first selected button's index, or -1 when nothing is selected or no buttons
		// exist yet.
		if( _toggles != null )
			for( int i = 0; i < _toggles.length; ++i )
				if( _toggles[i].getSelection() )
					return i;

		return ( -1 );
	}

	public void setToggleOptionEnabled( int optionIdx, boolean enabled )
	{
		// The state is recorded even before the buttons exist so that creation can apply it. Once
		// they exist, optionIdx must be below the number of suffixes.
		_toggle_disabled.set( optionIdx, !enabled );

		Button toggle = _toggles != null ? _toggles[optionIdx] : null;
		if( toggle != null )
			toggle.setEnabled( enabled );
	}

	public void addSelectionListener( SelectionListener selectionListener )
	{
		if( _toggles != null )
			attachSelectionListener( selectionListener );
		else
		{
			// The toggles do not exist yet; keep the listener until they
			// are created.
			if( _listeners == null )
				_listeners = new ArrayList<SelectionListener>( 2 );
			_listeners.add( selectionListener );
		}
	}

	public void removeSelectionListener( SelectionListener selectionListener )
	{
		if( _toggles != null )
		{
			for( Button toggle : _toggles )
				toggle.removeSelectionListener( selectionListener );
		}
		else if( _listeners != null )
			_listeners.remove( selectionListener );
	}

	private void attachSelectionListener( SelectionListener selectionListener )
	{
		for( Button toggle : _toggles )
			toggle.addSelectionListener( selectionListener );
	}

	private void attachCompletionListeners()
	{
		// Set the page complete status once toggles actually exist and can be
		// checked.
		SelectionListener completionListener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// The listener removes itself after the first selection, and because the buttons
				// exist at that point, removeSelectionListener detaches it from every button.
				ToggleWizardPage.this.setPageComplete( true );
				ToggleWizardPage.this.removeSelectionListener( this );
			}
		};
		attachSelectionListener( completionListener );

		if( _listeners != null )
		{
			for( SelectionListener listener : _listeners )
				attachSelectionListener( listener );
			// Listeners added while the page had no buttons are attached now. Clearing the list
			// sends later add and remove calls straight to the buttons.
			_listeners = null;
		}
	}

	private Collection<SelectionListener> _listeners = null;

	private final String[] _toggle_suffixes;
	private Group _toggle_group = null;
	private String _toggle_title_text = "";
	private final String[] _toggle_text;

	private Button[] _toggles = null;
	private final BitSet _toggle_disabled = new BitSet();
}
