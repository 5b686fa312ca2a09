/*
 * Shows a title, wrapped content text, a blank spacer and one radio button per option, in the
 * order the options are given. Selecting a radio stores its index in _choice. open returns -1 when
 * the dialog is cancelled and otherwise returns that index.
 */
package com.dalvinia.plugin.wpicore.product;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * A dialog that asks the user to pick one of several choices provided by the caller.
 *
 */
class MultipleChoiceDialog extends Dialog
{
	public MultipleChoiceDialog( Shell parentShell, String title, String content, String... options )
	{
		super( parentShell );
		
		_title = title;
		_content = content;
		_options = options;
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		getShell().setText( _title );

		Composite inner = new Composite( parent, SWT.NONE );
		
		inner.setLayout( new GridLayout( 1, false ));
		
		Label content = new Label( inner, SWT.WRAP );
		
		content.setText( _content );
		
		new Label( inner, SWT.NONE );
		
		int optionIndex = 0;
		
		for( String option : _options )
		{
			// A final copy is needed because the listener captures the index, while optionIndex
			// keeps changing.
			final int this_index = optionIndex;
			
			Button button = new Button( inner, SWT.RADIO );
			
			button.setText( option );
			
			button.addSelectionListener( new SelectionListener()
			{
				@Override
				public void widgetSelected( SelectionEvent e )
				{
					_choice = this_index;
				}
				
				@Override
				public void widgetDefaultSelected( SelectionEvent e )
				{
				}
			});
			
			optionIndex++;
		}
		
		return inner;
	}
	
	public int open()
	{
		int result = super.open();
		
		// Compares with JFace's CANCEL return code; any other close returns the stored index.
		if ( result == Dialog.CANCEL )
			return -1;
		
		// If OK is pressed with no radio selected, _choice is still 0, so the first option is
		// reported.
		return _choice;
	}
	
	private int _choice;
	private String _title;
	private String _content;
	private String[] _options;
}
