/*
 * Builds a dialog that edits the datasource, required encoding and parser preference of the HTTP
 * fields picked in a field viewer. Each edit is written straight into the live transactions, and
 * the originals are kept so that cancelling can undo them. Selecting fields drives
 * processFieldSelection, which loads the datasource editor, the encoding radios and the parser
 * combo for that selection. Edits flow back through datasourceChanged, changeRequiredEncoding and
 * assignParser. These snapshot each touched transaction's first-seen state into the backup maps
 * and record the changed fields in _field_changes. Cancel replays the backups, while OK checks for
 * dynamic content through ApplicationMode before closing.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceConflictResolutionPrompt;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.SelectableDatasourceEditor;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.management.RecordedValueToUserConfiguredConverter;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Acts as its own listener in two roles: field-viewer selection events arrive through onSelection
 * and onOpen, and datasource edits arrive through datasourceChanged once createDatasourceTab
 * registers it with the editor.
 */
public class FieldEditorDialog extends WpiTitleAreaDialog implements DatasourceEditListener, FieldViewerListener
{
	/**
	 * Only stores the arguments; every widget field stays null until createDialogAreaControl runs.
	 * The readonly flag later drops the recorded-source editor entry, skips registering the edit
	 * listener and shows the read-only warning.
	 */
	public FieldEditorDialog( 
				final Shell shell, 
				final IStructuredSelection selection, 
				final Repository repository,
				final HTTPTestCase httptc,
				final boolean readonly )
	{
		super( shell );
		
		_initial_selection = selection;
		_repository = repository;
		_testcase = httptc;
		_readonly = readonly;
	}
	
	@Override
	protected Control createDialogAreaControl( final Composite parent )
	{
		setTitleImage( WPImageCache.getInstance().getImage( "ProBanner-54x44.png" ) );

		// The fields viewer and the editing tabs share a sash form.
		
		final Composite root_body = new Composite( parent, SWT.NONE );
		root_body.setLayout( new BorderLayout() );
		
		final Composite left_pane;

		final LiveSashForm sash;
		// The sash holds two children in creation order: the viewer pane first and the tab folder
		// second. The weight arrays set further down follow that order.
		sash = new LiveSashForm( root_body, SWT.NONE );
		sash.setLayoutData( BorderLayout.CENTER );
		left_pane = new Composite( sash, SWT.NONE );
		left_pane.setLayout( new GridLayout( 1, false ) );
		left_pane.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );

		final FieldViewerContext context;
		context = new FieldViewerContext( true, true, false );
		context.setShowEditMenu( false );
		_viewer = new FieldViewer( left_pane, context, "FieldEditor" );
		_viewer.addFieldViewerListener( this );
		_viewer.setEditFieldOnDoubleclick( false );
		_viewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
		// The viewer's own context is created with the edit menu hidden and double-click editing
		// off, so fields change only through the tabs on the right.
		_viewer.setReadOnly( _readonly );
		
		final TabFolder folder = new TabFolder( sash, SWT.NONE );
		folder.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );
		// The three tab builders fill widget fields that processFieldSelection and the listeners
		// rely on, so they must run before the viewer shows any selection.
		createDatasourceTab( folder );
		createEncodingTab( folder );
		createParsingTab( folder );
		
		// Weights of 1 and 2 give the viewer a third of the width. Weights of 0 and 1 give the
		// viewer pane no width and hand the whole area to the tabs.
		if( _initial_selection.size() > 0  ||  ( _initial_selection.getFirstElement() instanceof NameValueFieldFacade ) )
		{
			sash.setWeights( new int[] { 1, 2 } );
		}
		else
		{
			sash.setWeights( new int[] { 0, 1 } );
		}
		
		// The initial selection is passed both as the tree content and as the selection.
		// scanAndCorrectUnreachableNodes later reuses it as the content while passing a filtered
		// selection.
		_viewer.show( _initial_selection, _initial_selection );

		// Warning label placed below the sash form.
		_warning_label = new Label( root_body, SWT.NONE );
		_warning_label.setLayoutData( BorderLayout.SOUTH );
		_warning_label.setForeground( _warning_label.getDisplay().getSystemColor( SWT.COLOR_RED ) );
		// The label is set here so a read-only dialog shows its warning from the start; the
		// dynamic-content check is false at this point because no field has changed yet.
		updateWarningLabel();
		
		return root_body;
	}
	
	@Override
	protected void setInitialButtonState()
	{
		super.setInitialButtonState();
		// OK starts disabled. It becomes enabled only through datasourceChanged, assignParser or a
		// completed changeRequiredEncoding.
		setOkEnabled( false );
	}

	/**
	 * The messages are checked in a fixed order: the read-only text wins over the dynamic-content
	 * warning, and the label is blanked when neither applies.
	 */
	private void updateWarningLabel()
	{
		if( _readonly )
		{
			_warning_label.setText( TextFactory.getText( "FieldEditorDialog.readonly.messasge" ) );
		}
		else if( changesRequireDynamicUpgrade() )
		{
			_warning_label.setText( TextFactory.getText( "FieldEditorDialog.dynamic_content_warning" ) );
		}
		else
		{
			_warning_label.setText( "" );
		}
	}
	
	/**
	 * Returns true as soon as one changed field's current source is reported as dynamic content by
	 * DataSourceAnalyzer. A test case that ApplicationMode treats as demo skips the scan entirely,
	 * and an empty change map yields false.
	 */
	private boolean changesRequireDynamicUpgrade()
	{
		// If the demo can be used then no upgrade will be necessary. 
		if( ApplicationMode.getInstance().isDemo( _testcase ) )
		{
			return false;
		}
		
		// Examine all of the fields that were modified.
		for( FieldChange fc : _field_changes.values() )
		{
			final DataSource ds;
			ds = fc.getField().getCurrentSource( true );
			if( DataSourceAnalyzer.isDynamicContent( ds ) )
			{
				return true;
			}
		}
		
		// No modified field uses a dynamic content datasource.
		return false;
	}
	
	private void createDatasourceTab( final TabFolder folder )
	{
		final Composite composite = new Composite( folder, SWT.NONE );
		composite.setLayout( new GridLayout( 2, false ) );
		
		final Label label;
		label = new Label( composite, SWT.NONE );
		label.setText( TextFactory.getText( "Recorded_Value" ) );
		label.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, false, false ) );
		
		_recorded_value = new Text( composite, SWT.BORDER | SWT.READ_ONLY );
		// Caps the recorded-value box at 1000 characters.
		_recorded_value.setTextLimit( 1000 );
		_recorded_value.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false ) );
		_recorded_value.setEditable( false );
		
		// Create the editor that allows the user to configure the source of the fields selected in the viewer.
		
		final DataSourceEditorEntry[] entrys;
		entrys = SelectableDatasourceEditor.createStandardEditorEntries();
		// In read-only mode only the standard editor entries are offered, so there is no
		// recorded-source choice.
		if( _readonly )
		{
			_editor = new SelectableDatasourceEditor( new DatasourceEditorInitializationContext( _repository, _testcase, _readonly ), composite, entrys );
		}
		else
		{
			final DataSourceEditorEntry[] entries;
			// The recorded entry is inserted at index 0, ahead of the standard entries. Choosing
			// it lets datasourceChanged receive a null source and revert fields to their recorded
			// sources.
			entries = ArrayUtils.insert( entrys, RecordedDatasourceEditor.createRecordedEntry(), 0 );
			_editor = new SelectableDatasourceEditor( new DatasourceEditorInitializationContext( _repository, _testcase, _readonly ), composite, entries );
		}
		_editor.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );
		// Registering the listener only when editable means the editor never reports source
		// changes in read-only mode. datasourceChanged also returns early on _readonly.
		if( _readonly == false )
		{
			_editor.addDatasourceEditListener( this );
		}
		
		final TabItem item = new TabItem( folder, SWT.NONE );
		item.setText( TextFactory.getText( "Datasource" ) );
		item.setControl( composite );
	}
	
	private void createEncodingTab( final TabFolder folder )
	{
		final Composite composite = new Composite( folder, SWT.NONE );
		composite.setLayout( new GridLayout( 4, false ) );
		
		final Label encode_label;
		encode_label = new Label( composite, SWT.NONE );
		encode_label.setText( TextFactory.getText( "Required_Field_Encoding" ) );
		encode_label.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );
		
		_required_encoder = new Text( composite, SWT.BORDER );
		_required_encoder.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 3, 1 ) );
		_required_encoder.setEditable( false );
		
		_required_encoding_enabled = new Button( composite, SWT.RADIO );
		_required_encoding_enabled.setText( TextFactory.getText( "Enabled" ) );
		_required_encoding_enabled.setSelection( true );
		_required_encoding_enabled.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 4, 1 ) );
		// Selecting Enabled applies the change at once with no confirmation. The selection test
		// filters out the event a radio sends when it is being deselected.
		_required_encoding_enabled.addSelectionListener
		(
			new SelectionListener()
			{
				public void widgetDefaultSelected( final SelectionEvent evt ) { }
				public void widgetSelected( final SelectionEvent evt )
				{
					if( _required_encoding_enabled.getSelection() == true )
					{
						changeRequiredEncoding( true );
					}
				}
			}
		);

		_required_encoding_disabled = new Button( composite, SWT.RADIO );
		_required_encoding_disabled.setText( TextFactory.getText( "Disabled" ) );
		_required_encoding_disabled.setSelection( true );
		_required_encoding_disabled.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 4, 1 ) );
		_required_encoding_disabled.addSelectionListener
		(
			new SelectionListener()
			{
				public void widgetDefaultSelected( final SelectionEvent evt ) { }
				// Turning required encoding off first opens a warning dialog, and only an OK from
				// that dialog applies the change.
				public void widgetSelected( final SelectionEvent evt )
				{
					if( _required_encoding_disabled.getSelection() == true )
					{
						int retval;
						final EncodingOverrideWarningDialog dlg;
						dlg = new EncodingOverrideWarningDialog( FieldEditorDialog.this.getShell() ); 
						retval = dlg.open();
						if( retval != Window.OK )
						{
							// On cancel, the last selection is reprocessed, which resets both
							// radios to the state the model actually holds.
							processFieldSelection( _last_selection );
						}
						else
						{
							changeRequiredEncoding( false );
						}
					}
				}
			}
		);

		final TabItem item = new TabItem( folder, SWT.NONE );
		item.setText( TextFactory.getText( "Encoding" ) );
		item.setControl( composite );
	}
	
	private void createParsingTab( final TabFolder folder )
	{
		final ScrolledComposite scrolling_composite;
		scrolling_composite = new ScrolledComposite( folder, SWT.H_SCROLL | SWT.V_SCROLL );
		scrolling_composite.setAlwaysShowScrollBars( true );
		
		final Composite composite;
		composite = new Composite( scrolling_composite, SWT.NONE );
		composite.setLayout( new GridLayout( 4, false ) );
		scrolling_composite.setContent( composite );
		
		final Label decode_label;
		decode_label = new Label( composite, SWT.NONE );
		decode_label.setText( TextFactory.getText( "FieldEditorDialog.Parse_Field_As" ) );
		decode_label.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );
		
		_user_selected_parser = new Combo( composite, SWT.BORDER | SWT.READ_ONLY );
		_user_selected_parser.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 3, 1 ) );
		final Set<Parser> set = ParserRegistry.userSelectableParsers();
		// The combo items and _user_selected_parser_list are filled in step, so combo index i
		// corresponds to list entry i. Index 0 is the Default entry, backed by a ParserOption with
		// a null parser.
		_user_selected_parser.add( TextFactory.getText( "Default" ) );  // The user can choose the system selected default decoder.
		_user_selected_parser_list.add( new ParserOption( null ) );
		for( final Parser item : set )
		{
			final ParserOption option = new ParserOption( item );
			_user_selected_parser.add( option.getName() );
			_user_selected_parser_list.add( option );
		}
		_user_selected_parser.select( 0 );  // Default
		
		createParserConfigurationSection( composite );
		createParserResultSection( composite );
		createParserStatusSection( composite );
		
		final TabItem item = new TabItem( folder, SWT.NONE );
		item.setText( TextFactory.getText( "Parsing" ) );
		item.setControl( scrolling_composite );
		_parsing_form = composite;

		// The listener is attached after the initial select(0). It also fires when the user picks
		// an item, not when updateSelectedParserCombo selects one in code, so reflecting the model
		// never reassigns a parser.
		_user_selected_parser.addSelectionListener
		(
			new SelectionListener()
			{
				public void widgetSelected( final SelectionEvent evt )
				{
					final int index;
					index = _user_selected_parser.getSelectionIndex();
					final ParserOption option;
					option = _user_selected_parser_list.get( index );
					// For a configurable parser, getParser builds a fresh instance from the stored
					// configuration. Picking Default passes null, which assignParser stores as the
					// field's preferred parser.
					assignParser( option.getParser() );
				}

				public void widgetDefaultSelected( final SelectionEvent evt )
				{
				}
			}
		);
		
		// Resizing the scrolled area recomputes the content size so that the sections re-wrap to
		// the new width.
		scrolling_composite.addControlListener
		(
			new ControlListener()
			{
				public void controlMoved( ControlEvent evt )
				{
				}

				public void controlResized( final ControlEvent evt )
				{
					adjustParsingForm();
				}
			}
		);
	}
	
	private void createParserResultSection( final Composite parent )
	{
		final Section section;
		section = new Section( parent, Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE );
		section.setText( TextFactory.getText( "Result" ) );
		section.setDescription( TextFactory.getText( "FieldEditorDialog.result_explanation" ) );
		relayoutSection( section );
		section.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 4, 1 ) );

		final Composite client;
		client = new Composite( section, SWT.NONE );
		client.setLayout( new GridLayout( 1, false ) );

		final FieldViewerContext context;
		context = new FieldViewerContext( false, true, false );
		context.setShowEditMenu( false );
		context.setColumnVisible( "recorded", true );
		context.setExpandAll( true );
		// The result viewer is made to show the recorded column and to expand everything, so it
		// can display the parsed children of one field beneath its recorded value.
		_result_viewer = new FieldViewer( client, context, "FieldEditor" );
		_result_viewer.setEditFieldOnDoubleclick( false );
		_result_viewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 1, 1 ) );
		_result_viewer.setReadOnly( _readonly );

		section.setClient( client );
	}
	
	private void createParserConfigurationSection( final Composite parent )
	{
		final Section section;
		section = new Section( parent, Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE );
		section.setText( TextFactory.getText( "Configuration" ) );
		section.setDescription( TextFactory.getText( "FieldEditorDialog.configuration_explanation" ) );
		section.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 4, 1 ) );
		relayoutSection( section );

		final Composite client;
		client = new Composite( section, SWT.NONE );
		client.setLayout( new GridLayout( 1, false ) );

		_parser_config_edit_pane = new ParserConfigurationEditPane( client, SWT.NONE );
		_parser_config_edit_pane.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
		// Every edit made in the configuration pane is applied immediately as a parser assignment
		// to all selected fields, with the same backup and change tracking as a combo pick.
		_parser_config_edit_pane.setListener( new ParserConfigurationEditPane.ParserConfigurationEditListener()
		{
			public void parserConfigurationEdited( final Parser parser )
			{
				assignParser( parser );
			}
		} );
		
		section.setClient( client );
	}
	
	private void createParserStatusSection( final Composite parent ) 
	{
		final Section section;
		section = new Section( parent, Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE );
		section.setText( TextFactory.getText( "Status" ) );
		section.setDescription( TextFactory.getText( "FieldEditorDialog.status_explanation" ) );
		section.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 4, 1 ) );
		relayoutSection( section );

		final Composite client;
		client = new Composite( section, SWT.NONE );
		client.setLayout( new GridLayout( 1, false ) );
		
		// A read-only multi-line box; generateParsingSummary rewrites its whole text after each
		// selection or parser change.
		_parser_status = new Text( client, SWT.BORDER | SWT.MULTI );
		_parser_status.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
		_parser_status.setEditable( false );
		
		section.setClient( client );
	}
	
	/**
	 * Called once for each of the three sections. Expanding or collapsing any of them changes the
	 * form's height, so the scrolled content must be resized.
	 */
	private void relayoutSection( final Section section )
	{
		// Lay out the whole parsing form again whenever the section is
		// expanded or collapsed.
		//
		section.addExpansionListener
		(
			new IExpansionListener()
			{
				public void expansionStateChanging( final ExpansionEvent event )
				{
				}

				public void expansionStateChanged( final ExpansionEvent event )
				{
					adjustParsingForm();
				}
			}
		);
	}
	
	/**
	 * The form is laid out at the viewport's width, and each dimension is then raised to at least
	 * the viewport's size. For example, with a 400×300 client area and a computed 380×600, the
	 * size becomes 400×600, so only vertical scrolling appears.
	 */
	private void adjustParsingForm()
	{
		_parsing_form.layout();
		final Point size;
		final Rectangle client_area;
		final Composite composite;
		composite = _parsing_form.getParent();
		client_area = composite.getClientArea();
		size = _parsing_form.computeSize( client_area.width, SWT.DEFAULT );
		size.x = Math.max( client_area.width, size.x );
		size.y = Math.max( client_area.height, size.y );
		_parsing_form.setSize( size );
	}

	/**
	 * Keeps only the items that are FieldElement and unwraps each to its field facade; any other
	 * selected item is skipped. An empty selection yields an empty list.
	 */
	private static Collection<FieldFacade> getFields( final IStructuredSelection selection )
	{
		final Collection<FieldFacade> fields;
		fields = new ArrayList<FieldFacade>( selection.size() );
		FieldElement field_element;
        for (Object item : selection) {
            if (item instanceof FieldElement) {
                field_element = (FieldElement) item;
                fields.add(field_element.getField());
            }
        }
		
		return fields;
	}
	
	
	/**
	 * Records the selection for later resets, then loads every tab from a FieldSelectionContext
	 * built over the selected fields.
	 */
	private void processFieldSelection( final IStructuredSelection selection )
	{
		_last_selection = selection;
		_actively_selected_fields = getFields( selection );
		final FieldSelectionContext context;
		context = new FieldSelectionContext( _actively_selected_fields );
		
		_editor.setSource( context );
		
		String recorded_value;
		recorded_value = context.getRecordedValue();
		_recorded_value.setEnabled( recorded_value != null );
		// A null recorded value or encoder name is shown as the localized multiple-values text,
		// and the box is disabled.
		recorded_value = ( recorded_value != null ) ? recorded_value : TextFactory.getText( "(multiple_values)" );
		_recorded_value.setText( recorded_value );
		
		String required_encoder;
		required_encoder = context.getRequiredEncoderName();
		_required_encoder.setEnabled( required_encoder != null );
		required_encoder = ( required_encoder != null ) ? required_encoder : TextFactory.getText( "(multiple_values)" );
		_required_encoder.setText( required_encoder );

		final FieldSelectionContextRequiredEncodingDisabled required_encoding_disabled;
		required_encoding_disabled = context.getRequiredEncodingDisabled();
		// Both radios are disabled when encoding is NOT_APPLICABLE. Each radio is checked only for
		// its matching state, so any other state leaves both unchecked.
		_required_encoding_enabled.setEnabled( required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE );
		_required_encoding_enabled.setSelection( required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.ENABLED );
		_required_encoding_disabled.setEnabled( required_encoding_disabled != FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE );
		_required_encoding_disabled.setSelection( required_encoding_disabled == FieldSelectionContextRequiredEncodingDisabled.DISABLED );
		
		updateSelectedParserCombo();
	}
	
	/**
	 * Builds a new selection context to collect the parsers of the selected fields. The combo and
	 * the configuration pane are set only when exactly one distinct parser results; otherwise the
	 * combo is left with nothing selected.
	 */
	private void updateSelectedParserCombo()
	{
		final Collection<Parser> parsers;
		parsers = new FieldSelectionContext( _actively_selected_fields ).getSelectedParsers();
		
		_user_selected_parser.deselectAll();
		if( parsers.size() == 1 )
		{
			final Parser parser;
			parser = parsers.iterator().next();
			_parser_config_edit_pane.setParser( parser );

			// A null shared parser means the fields use the system default, shown as entry 0.
			if( parser == null )
			{
				_user_selected_parser.select( 0 );
			}
			else
			{
				// The scan starts at 1 to skip Default. It does not stop at the first hit, so when
				// several options match, the last matching index is the one left selected.
				for( int i = 1 ; i < _user_selected_parser_list.size() ; i++ )
				{
					final ParserOption option;
					option = _user_selected_parser_list.get( i );
					if( option.matches( parser ) )
					{
						_user_selected_parser.select( i );
					}
				}
			}
		}
		
		// The combo is enabled as long as at least one parser is reported, even when the selection
		// mixes parsers and no item is selected.
		if( parsers.size() > 0 )
		{
			_user_selected_parser.setEnabled( true );
		}
		else
		{
			_user_selected_parser.setEnabled( false );
		}
		
		generateParsingSummary();
	}

	/**
	 * No action needed for this viewer callback.
	 */
	public void onShowInEditor( final StructuredSelection selection, final Repository repository, final HTTPTestCase httptc )
	{
	}

	/**
	 * No action needed for this viewer callback.
	 */
	public void displayComplete()
	{
	}

	/**
	 * Single selection and open events are handled the same way.
	 */
	public void onSelection( final StructuredSelection selection, final Repository repository, final HTTPTestCase httptc )
	{
		processFieldSelection( selection );
	}

	public void onOpen( final StructuredSelection selection, final Repository repository, final HTTPTestCase httptc )
	{
		processFieldSelection( selection );
	}

	/**
	 * Applies the source chosen in the datasource editor to every selected field. A null source is
	 * valid only while the recorded editor is active, and it means each field goes back to its
	 * recorded source.
	 */
	public void datasourceChanged( final DataSource source )
	{
		if( _readonly == true )
		{
			return;
		}
		
		// Enable the okay button only once there is a source to apply.
		final DatasourceEditor active_editor;
		active_editor = _editor.getActiveEditor();
		final boolean enable_okay_button;
		// With a null source, this expression is true only when the recorded editor is active.
		// That is what makes the later cast to RecordedDatasourceEditor hold.
		enable_okay_button = ( ( source != null ) || ( active_editor instanceof RecordedDatasourceEditor ) );
		setOkEnabled( enable_okay_button );
		if( enable_okay_button == false )
		{
			return;
		}
		
		try
		{
			final Map<HttpTransaction,RequestDataSource> datasources;
			DataSourceReplacementConflictHandler handler;
			datasources = new HashMap<HttpTransaction,RequestDataSource>();
			handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
			boolean done;
			done = false;
			// The first attempt uses REPLACE_EXACT_MATCH. A conflict exception leads to a prompt
			// for another handler, the partial work is rolled back, and the whole field list is
			// applied again with the new handler.
			do
			{
				try
				{
					for( final FieldFacade field : _actively_selected_fields )
					{
						final HttpTransaction transaction;
						transaction = FieldFacades.getRequest( field ).getTransaction();
						if( datasources.containsKey( transaction ) == false )
						{
							// Each transaction's request datasource is snapshotted before its
							// first field is modified in this attempt, so a failed attempt can
							// restore it.
							datasources.put( transaction, transaction.getRequestDataSource() );
						}

						DataSource current_datasource;
						current_datasource = source;
						if( current_datasource == null )
						{
							current_datasource = field.getRecordedSource();
							final RecordedDatasourceEditor rec_editor;
							rec_editor = (RecordedDatasourceEditor)active_editor;
							// When the recorded editor forces user-configured values, the recorded
							// source's references are rewritten through
							// RecordedValueToUserConfiguredConverter before it is assigned.
							if( rec_editor.isForceUserConfiguredSet() == true )
							{
								final DataSourceReplacementContext context;
								context = new DataSourceReplacementContext( new RecordedValueToUserConfiguredConverter(), handler, null );
								current_datasource = current_datasource.replaceReferences( context );
							}
						}
						field.setSource( current_datasource, false, handler );
					}
					done = true;
				}
				catch( final DataSourceReplacementConflictRegionException exception )
				{
					handler = DataSourceConflictResolutionPrompt.promptForHandler
					(
						getShell(), 
						exception,
						EnumSet.allOf( DataSourceReplacementConflictHandler.class ),
						null
					);
					if( handler == null )
					{
						// Returning here still runs the finally block. Since done is false, the
						// snapshots are restored and the dialog is left as it was before this
						// edit.
						return;
					}
				}
				finally
				{
					if( done == true )
					{
						// Only transactions not already in the backup are added, so the backup
						// keeps the earliest original. For example, if T1 first held A and then B
						// after an earlier edit, the backup still holds A and the newly taken B is
						// dropped.
						datasources.keySet().removeAll( _txn_source_backup.keySet() );
						_txn_source_backup.putAll( datasources );
						for( final FieldFacade field : _actively_selected_fields )
						{
							FieldChange field_change;
							field_change = _field_changes.get( field );
							if( field_change == null )
							{
								field_change = new FieldChange( field );
								_field_changes.put( field, field_change );
							}
						}
					}
					else
					{
						// The restore puts back every snapshot and also clears the map, so the
						// retry begins with fresh snapshots.
						restoreDatasources( datasources );
					}
				}
			}
			while( done == false );

			updateWarningLabel();
		}
		catch( final Exception exception )
		{
			// Any other failure leaves the loop through the finally block, which restores the
			// snapshots; it is then logged and reported in an error dialog instead of propagating.
			Debug.log.out( "FieldEditorDialog.datasourceChanged()", exception );
			final InternalSoftwareErrorDialog error;
			error = new InternalSoftwareErrorDialog( getShell(), TextFactory.getText( "FieldEditorDialog.error" ), _testcase );
			error.open();
		}
	}
	
	/**
	 * Stores the parser as the preferred parser of each selected field in its transaction's parser
	 * preferences. A parser change alters the field's structure, so each field is flagged as a
	 * structural change.
	 */
	private void assignParser( final Parser parser )
	{
		for( final FieldFacade field : _actively_selected_fields )
		{
			final HttpTransaction transaction;
			transaction = FieldFacades.getRequest( field ).getTransaction();
			final ParserPreferences parser_preferences;
			parser_preferences = transaction.getParserPreferences();
			if( _txn_parsers_backup.containsKey( transaction ) == false )
			{
				// A copy of each transaction's preferences is taken the first time that
				// transaction is touched in this dialog, because the live object is mutated in
				// place right after.
				_txn_parsers_backup.put( transaction, new ParserPreferences( parser_preferences ) );
			}
			parser_preferences.setPreferredParser( field, parser );
			
			// Keep track of this change.
			final FieldChange field_change;
			field_change = _field_changes.get( field );
			if( field_change == null )
			{
				// A field changed here for the first time is recorded with the structural flag. A
				// field already recorded by a datasource or encoding edit has the flag set on its
				// existing record.
				_field_changes.put( field, new FieldChange( field, true ) );  // Structural change.
			}
			else
			{
				field_change.setStructural( true );
			}
		}
		generateParsingSummary();
		
		// Now that the user has made a change, enable the okay button.
		setOkEnabled( true );
		
		// Fields that are no longer reachable are left out of the viewer selection.
		scanAndCorrectUnreachableNodes();
	}
	
	/**
	 * After a parser change, some selected fields may no longer be reachable. The viewer is
	 * redrawn from the initial selection with only the reachable fields selected, while
	 * _actively_selected_fields itself is not changed here.
	 */
	private void scanAndCorrectUnreachableNodes()
	{
		final ArrayList<FieldFacade> fields;
		fields = new ArrayList<FieldFacade>( _actively_selected_fields );
		Iterator<FieldFacade> iter;
		iter = fields.iterator();
		while( iter.hasNext() )
		{
			final FieldFacade ff;
			ff = iter.next();
			if( FieldFacades.isReachable( ff ) == false )
			{
				iter.remove();
			}
		}
		_viewer.show( _initial_selection, new StructuredSelection( fields ) );
	}
	
	/**
	 * Counts the selected fields and those that respect parser preferences. Each respecting field
	 * is then sorted into failed, empty or successful according to its children.
	 */
	private void generateParsingSummary() 
	{
		_parser_status.setText( "" );
		_parser_status.append( TextFactory.getText( "FieldEditorDialog.fields_selected", new Object[] { _actively_selected_fields.size() } ) + "\n" );
		final Set<FieldFacade> respects;
		respects = new LinkedHashSet<FieldFacade>();
		for( final FieldFacade field : _actively_selected_fields )
		{
			if( field.respectsParserPreferences() == true )
			{
				respects.add( field );
			}
		}
		_parser_status.append( TextFactory.getText( "FieldEditorDialog.fields_respect_parser_selection", new Object[] { respects.size() } ) + "\n" );
		
		final Set<FieldFacade> failed;
		final Set<FieldFacade> empty_results;
		final Set<FieldFacade> good_results;
		failed = new LinkedHashSet<FieldFacade>();
		empty_results = new LinkedHashSet<FieldFacade>();
		good_results = new LinkedHashSet<FieldFacade>();
		for( final FieldFacade respect : respects )
		{
			Collection<?> children;
			children = null;
			try 
			{
				children = respect.getChildren();
			} 
			catch( final RuntimeException re ) 
			{
				Debug.log.out( "FieldEditorDialog.generateParsingSummary - ", re );
			}
			// A RuntimeException from getChildren leaves children null, so a throwing field is
			// counted as failed just like one that returns null.
			if( children == null )
			{
				failed.add( respect );
				continue;
			}
			else if( children.size() == 0 )
			{
				empty_results.add( respect );
				continue;
			}
			else
			{
				good_results.add( respect );
			}
		}
		_parser_status.append( "\n" );
		_parser_status.append( TextFactory.getText( "FieldEditorDialog.fields_parsed_successfully", new Object[] { good_results.size() } ) + "\n" );
		_parser_status.append( TextFactory.getText( "FieldEditorDialog.fields_parsed_with_an_empty_result", new Object[] { empty_results.size() } ) + "\n" );
		_parser_status.append( TextFactory.getText( "FieldEditorDialog.fields_failed_to_parse", new Object[] { failed.size() } ) + "\n" );
		
		// When no selected field respects parser preferences, all of the counts written above are
		// replaced by a single explanatory message.
		if( respects.size() == 0 )
		{
			_parser_status.setText( TextFactory.getText( "FieldEditorDialog.no_fields_respect_parser_selection" ) );
		}
		
		if( _actively_selected_fields.size() > 0 )
		{
			// Only the first selected field, in collection order, is shown in the result viewer,
			// and it is fully expanded.
			_result_viewer.show( new StructuredSelection( Collections.singletonList( _actively_selected_fields.iterator().next() ) ), null );
			_result_viewer.expandAll();
		}
		
		adjustParsingForm();
	}
	
	/**
	 * Reapplies each selected field's current source with the required-encoding flag inverted from
	 * should_enable. It uses the same snapshot, conflict-prompt and retry loop as
	 * datasourceChanged.
	 */
	public void changeRequiredEncoding( final boolean should_enable )
	{
		final Map<HttpTransaction,RequestDataSource> datasources;
		DataSourceReplacementConflictHandler handler;
		datasources = new HashMap<HttpTransaction,RequestDataSource>();
		handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
		boolean done;
		done = false;
		do
		{
			try
			{
				for( final FieldFacade field : _actively_selected_fields )
				{
					final HttpTransaction transaction;
					transaction = FieldFacades.getRequest( field ).getTransaction();
					if( datasources.containsKey( transaction ) == false )
					{
						datasources.put( transaction, transaction.getRequestDataSource() );
					}
					// The second argument is the negation of should_enable, so enabling passes
					// false and disabling passes true.
					field.setSource( field.getCurrentSource( true ), !should_enable, handler );
				}
				done = true;
			}
			catch( final DataSourceReplacementConflictRegionException exception )
			{
				handler = DataSourceConflictResolutionPrompt.promptForHandler
				(
					getShell(), 
					exception,
					EnumSet.allOf( DataSourceReplacementConflictHandler.class ),
					null
				);
				if( handler == null )
				{
					// The finally block runs before this return and restores the snapshots. The
					// backup merge and the change tracking below are skipped, so an abandoned
					// change records nothing.
					return;
				}
			}
			finally
			{
				if( done == true )
				{
					// Now that the user has made a change, enable the okay button.
					setOkEnabled( true );
				}
				else
				{
					// A conflict or any other exception rolls back the transactions touched in
					// this attempt. Exceptions other than the conflict exception then propagate to
					// the caller, because this method has no outer catch.
					restoreDatasources( datasources );
				}
			}
		}
		while( done == false );
		
		// Same first-original-wins merge as in datasourceChanged: transactions already backed up
		// keep their earlier snapshot.
		datasources.keySet().removeAll( _txn_source_backup.keySet() );
		_txn_source_backup.putAll( datasources );
		for( final FieldFacade field : _actively_selected_fields )
		{
			FieldChange field_change;
			field_change = _field_changes.get( field );
			if( field_change == null )
			{
				field_change = new FieldChange( field );
				_field_changes.put( field, field_change );
			}
		}
	}
	
	/**
	 * Writes each saved request datasource back onto its transaction, then clears the map so the
	 * same snapshots cannot be applied twice.
	 */
	private static void restoreDatasources( final Map<HttpTransaction,RequestDataSource> datasources )
	{
		HttpTransaction transaction;
		for( final Map.Entry<HttpTransaction,RequestDataSource> entry : datasources.entrySet() )
		{
			transaction = entry.getKey();
			transaction.setRequestDataSource( entry.getValue() );
		}
		datasources.clear();
	}
	
	/**
	 * Each saved set of preferences is copied again before it is installed, so the live
	 * transaction never shares an instance with the backup map.
	 */
	private static void restoreParserPreferences( final Map<HttpTransaction,ParserPreferences> preferences )
	{
		HttpTransaction transaction;
		for( final Map.Entry<HttpTransaction,ParserPreferences> entry : preferences.entrySet() )
		{
			transaction = entry.getKey();
			transaction.setParserPreferences( new ParserPreferences( entry.getValue() ) );
		}
		preferences.clear();
	}
	
	
	/**
	 * Cancelling undoes every datasource and parser edit made since the dialog opened, using the
	 * earliest snapshot of each transaction.
	 */
	@Override
	protected void handleDialogCancelled()
	{
		restoreDatasources( _txn_source_backup );
		restoreParserPreferences( _txn_parsers_backup );
	}
	
	
	/**
	 * The dialog closes only when no dynamic-content upgrade is needed or
	 * ApplicationMode.requestDemo returns true. Otherwise it stays open. notifyNewMode runs in
	 * both cases.
	 */
	@Override
	protected void okPressed()
	{
		if( ( changesRequireDynamicUpgrade() == false ) || ApplicationMode.getInstance().requestDemo(_testcase) ) {
			_testcase.scanForDynamicContent();
			super.okPressed();
		}
		
		// Notify registered callbacks once here rather than for each changed field.
		ApplicationMode.getInstance().notifyNewMode();
	}


	/**
	 * Returns the live map, not a copy, so callers see and share the dialog's own records.
	 */
	public HashMap<FieldFacade, FieldChange> getFieldChanges() {
		return _field_changes;
	}

	/**
	 * One entry in the parser combo. It holds either a fixed parser that has no configuration or
	 * the configuration of a configurable parser, and neither holder is set for the Default entry.
	 */
	private static final class ParserOption
	{
		public ParserOption( final Parser parser ) 
		{
			if( parser == null ) 
			{
				_flexible_parser = null;
				_fixed_parser = null;
			}
			else 
			{
				if( parser.getConfiguration() == null ) 
				{
					_flexible_parser = null;
					_fixed_parser = parser;
				}
				else 
				{
					_fixed_parser = null;
					_flexible_parser = parser.getConfiguration();
				}
			}
		}
		
		/**
		 * Returns the literal text "null" for the Default entry. That name is never shown, because
		 * the combo adds the localized Default label itself.
		 */
		public String getName()
		{
			String result;
			result = "null";
			if( _fixed_parser != null )
			{
				result = _fixed_parser.getName();
			}
			else if( _flexible_parser != null )
			{
				result = _flexible_parser.getName();
			}
			return result;
		}
		
		/**
		 * A configurable option builds a new parser from its configuration on every call, while a
		 * fixed option always returns the same parser instance.
		 */
		public Parser getParser() {
			Parser result;
			result = null;
			if( _fixed_parser != null ) {
				result = _fixed_parser;
			} else if( _flexible_parser != null ) {
				result = _flexible_parser.construct();
			}
			return result;
		}
		
		/**
		 * A fixed option matches by identity or by equals. A configurable option matches any
		 * parser whose configuration has the same class as its own.
		 */
		public boolean matches( final Parser parser ) {
			boolean result;
			result = false;
			if( parser == _fixed_parser ) {
				result = true;
			} else if( ( _fixed_parser != null ) && _fixed_parser.equals( parser ) ) {
				result = true;
			} else if( 
					( _flexible_parser != null ) 
					&&
					( parser.getConfiguration() != null ) 
					&&
					_flexible_parser.getClass().equals( parser.getConfiguration().getClass() )
				) {
				// On a match, the stored configuration is replaced by the field's own
				// configuration. A later getParser then builds a parser with that field's settings
				// rather than the registry's.
				_flexible_parser = parser.getConfiguration();
				result = true;
			}
			return result;			
		}

		private final Parser _fixed_parser;  // The selected option is a specific parser that doesn't have any configurable parts.
		
		/**
		 * If the parser is configurable then this member variable is non-null and holds the 
		 * configuration, which constructs configured instances of that parser type.  It is 
		 * replaced by the matching parser's configuration in {@link #matches(Parser)}.
		 */
		private ParserConfiguration _flexible_parser;
	}
	
	/**
	 * The collection of {@link FieldFacade} instances that are currently selected.
	 */
	private Collection<FieldFacade> _actively_selected_fields = Collections.emptySet();
	/**
	 * The selection most recently handed to processFieldSelection; reprocessing it resets the tabs
	 * after the encoding warning is cancelled.
	 */
	private IStructuredSelection _last_selection = StructuredSelection.EMPTY;
	/**
	 * Used as the viewer's root content both when the dialog opens and whenever
	 * scanAndCorrectUnreachableNodes redraws it.
	 */
	private IStructuredSelection _initial_selection;
	private Repository _repository;
	private HTTPTestCase _testcase;
	private FieldViewer _viewer;
	private FieldViewer _result_viewer;
	private ParserConfigurationEditPane _parser_config_edit_pane;
	private boolean _readonly;
	
	/**
	 * If the user changes the datasource for any fields then the original datasource for
	 * the transaction (the current datasource may get overwritten one or more times if 
	 * the user selects multiple fields and assigns new datasources) will be retained.
	 * If the user cancels the dialog, then the original datasources can be applied
	 * to the live/current transaction for the fields.
	 */
	private final HashMap<HttpTransaction,RequestDataSource> _txn_source_backup = new HashMap<HttpTransaction,RequestDataSource>();
	/**
	 * If the user changes the parsing for any fields then the original parser preferences 
	 * for the transaction (the current preferences will change as the user selects multiple 
	 * fields and assigns new preferences to each) will be retained.  If the user cancels the 
	 * dialog, then the original preferences can be applied to the live/current transaction 
	 * for the fields.
	 */
	private final HashMap<HttpTransaction,ParserPreferences> _txn_parsers_backup = new HashMap<HttpTransaction,ParserPreferences>();
	
	/**
	 * The fields the user changed in this dialog, each with a record of its change.
	 * Returned by {@link #getFieldChanges()}.
	 */
	private final HashMap<FieldFacade,FieldChange> _field_changes = new HashMap<FieldFacade,FieldChange>();
	private SelectableDatasourceEditor _editor;
	private Text _recorded_value;
	private Text _required_encoder;
	private Button _required_encoding_enabled;
	private Button _required_encoding_disabled;
	private Combo _user_selected_parser;
	/**
	 * Kept in step with the items of _user_selected_parser, so combo indexes map directly to
	 * entries here, with index 0 being Default.
	 */
	private ArrayList<ParserOption> _user_selected_parser_list = new ArrayList<ParserOption>();
	private Text _parser_status;
	/**
	 * The content of the scrolled parsing tab, assigned in createParsingTab and resized by
	 * adjustParsingForm.
	 */
	private Composite _parsing_form;
	private Label _warning_label;

}
