/*
 * Provides a form where the user picks a kind of data source from a read-only combo and edits it
 * in the matching sub-editor, shown in a stacked area below the combo. The entry array is fixed at
 * construction, but the combo and its index-to-entry map are rebuilt from the enabled entries on
 * each setSource, so combo positions skip disabled entries. setSource picks the first enabled
 * entry that can edit the context, falling back to a shared unknown-source editor. Picking from
 * the combo or calling showEditor(Class) switches editors directly. switchToEditor alone moves the
 * edit listeners and the stack's top control. getSource and isValid delegate to the active editor,
 * and editor creation failures are logged and shown in an error dialog.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.ScriptedSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SelectableDatasourceEditor extends DatasourceEditor
    {
    /**
     * Maps each combo item index to its entry and holds only enabled entries, so keys can differ
     * from array positions: for entries A (enabled), B (disabled), C (enabled) the map is {0:A,
     * 1:C}.
     */
    private final Map<Integer,DataSourceEditorEntry> _type_chooser_map = new HashMap<Integer,DataSourceEditorEntry>();
    private final Combo _type_chooser;
    private final Composite _body;
    private final Composite _editor_area;
    private final StackLayout _editor_area_layout;
    private final DataSourceEditorEntry[] _editor_entries;
    /**
     * Last context given to setSource, stays null until then. It feeds editors created later and
     * names the source type in error messages.
     */
    private DatasourceEditorSelectionContext _selection_context;
    /**
     * Stays null when no entry matched and the context had no source to show.
     */
    private DatasourceEditor _active_editor;
    /**
     * Created lazily the first time no entry matches a context that has a source, then reused.
     */
    private UnknownDatasourceEditor _unknown_editor;

    public SelectableDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
        {
        // Without a factory in the context the standard entry list is used; otherwise the factory
        // supplies the entries.
        this(context, parent, context._factory == null ? createStandardEditorEntries() : context._factory.createEntries());
        }

    public SelectableDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent,DataSourceEditorEntry[] entries)
        {
        super(context,parent);
        _editor_entries = entries;
        _body = new Composite(parent,SWT.NONE);
        // Two columns: the label and combo share the first row, and the editor area spans both
        // columns on the row below.
        _body.setLayout(new GridLayout(2,false));
        Label type_chooser_label = new Label(_body,SWT.NONE);
        type_chooser_label.setText(TextFactory.getText("Datasource"));
        type_chooser_label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
        _type_chooser = new Combo(_body,SWT.DROP_DOWN | SWT.READ_ONLY);
        // Filled once here so the combo has items before the first setSource, which fills it
        // again.
        populateTypeChooser();

        _type_chooser.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
        _type_chooser.addSelectionListener(new SelectionAdapter()
            {
            public void widgetSelected(SelectionEvent e)
                {
                showSelectedEditor();
                // In read-only mode the chosen editor is still shown, but no change event is
                // fired.
                if (!_init_context._read_only)
                    SelectableDatasourceEditor.this.fireChangeEvent();
                }
            });

        // Every sub-editor is created with this composite as its parent, so the stack layout can
        // show exactly one of them at a time.
        _editor_area = new Composite(_body,SWT.NONE);
        _editor_area_layout = new StackLayout();
        _editor_area.setLayout(_editor_area_layout);
        _editor_area.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
        }

    /**
     * Both are cleared first so map keys stay aligned with combo indices; getItemCount before add
     * is the index the new item will get.
     */
    private void populateTypeChooser()
        {
        _type_chooser.removeAll();
        _type_chooser_map.clear();
        for(DataSourceEditorEntry entry : _editor_entries)
            {
            if (!entry.isEnabled()) continue;
            _type_chooser_map.put(_type_chooser.getItemCount(),entry);            
            _type_chooser.add(entry._label);
            }
        }

    /**
     * Order matters because setSource takes the first entry that can edit a source, so earlier
     * entries win when several accept it. The script entry is added only when scripting is enabled
     * in the system properties.
     */
    public static DataSourceEditorEntry[] createStandardEditorEntries()
        {
        List<DataSourceEditorEntry> entries = new ArrayList<DataSourceEditorEntry>();
        entries.add(DataSourceEditorEntry.createUserStateEditorEntry());
        entries.add(DataSourceEditorEntry.createDatasetEditorEntry());
        entries.add(DataSourceEditorEntry.createTextConstantEditorEntry());
        entries.add(new DataSourceEditorEntry(IConstantRegionReplacerDataSource.class,ReplacedTextDatasourceEditor.class,"Text_with_replaced_regions"));
        entries.add(new DataSourceEditorEntry(ConcatenatingDataSource.class,ConcatenatingDatasourceEditor.class,"Concatenation"));
        entries.add(new DataSourceEditorEntry(FileUploadDataSource.class,FileUploadDatasourceEditor.class,"File_upload"));
        entries.add(new DataSourceEditorEntry(TransformedDataSource.class,TransformDatasourceEditor.class,"Transform"));
        entries.add(new DataSourceEditorEntry(CookieValueSource.class,CookieDatasourceEditor.class,"Cookie"));
        entries.add(new DataSourceEditorEntry(FormattedDateDataSource.class,FormattedDateDatasourceEditor.class,"date_time"));
        if (SystemProperties.getInstance().isScriptingEnabled()) entries.add(new DataSourceEditorEntry(ScriptedSource.class,ScriptedDatasourceEditor.class,"Script"));
        return entries.toArray(new DataSourceEditorEntry[entries.size()]);
        }

    @Override public Control getControl() { return _body; }

    @Override
    public DataSource getSource()
        {
        if (_active_editor == null) return null;
        return _active_editor.getSource();
        }

    @Override
    public String isValid()
        {
        return _active_editor != null ? _active_editor.isValid() : null;
        }

    public DatasourceEditor getActiveEditor() { return _active_editor; }
    
    @Override
    public void setSource(DatasourceEditorSelectionContext selection_context)
        {
        //force the type_chooser to re-calculate what it has to offer
        //the list might change between calls
        populateTypeChooser();


        _selection_context = selection_context;

        // type_chooser_index advances only for enabled entries so it equals the combo index used
        // in the map; selected_editor_index stays -1 until an editor is installed.
        int type_chooser_index = -1,selected_editor_index = -1;
        for(DataSourceEditorEntry editor_entry : _editor_entries)
            {
            if (!editor_entry.isEnabled()) continue;
            ++type_chooser_index;
            // Only the first capable entry whose editor can be set up is used. If it throws,
            // selected_editor_index stays negative and the next capable entry is tried; entries
            // that cannot edit, or come after the chosen one, have their editor cleared.
            if (selected_editor_index < 0 && editor_entry.canEdit(selection_context))
                {
                try
                    {
                    // An editor this entry already holds is reused; otherwise one is created in
                    // the editor area.
                    DatasourceEditor editor = editor_entry.peekEditor();
                    if (editor == null) editor = editor_entry.createEditor(_init_context,_editor_area);
                    if (_selection_context != null) editor.setSource(_selection_context);
                    switchToEditor(editor);
                    selected_editor_index = type_chooser_index;
                    _type_chooser.select(selected_editor_index);
                    }
                catch (Exception ex)
                    {
                    handleEditorCreationFailure(editor_entry,ex);
                    }
                }
            else
                {
                editor_entry.clearEditor();
                }
            }

        if (selected_editor_index < 0)
            {
            UnknownDatasourceEditor editor = null;

            // With no source the editor stays null, so the area goes blank instead of showing the
            // unknown editor.
            if (selection_context.getSource() != null)  //only use unknown editor if there's something to show
                {
                if (_unknown_editor == null) _unknown_editor = new UnknownDatasourceEditor(_init_context,_editor_area);
                _unknown_editor.setSource(selection_context);
                editor = _unknown_editor;
                }
            switchToEditor(editor);
            // No combo item matches what is shown, so the selection is cleared.
            _type_chooser.deselectAll();
            }
        }

    /**
     * Returning early for the same editor keeps the listeners from being added twice. Otherwise
     * listeners move from the old editor to the new one, and they are not attached at all in
     * read-only mode.
     */
    private void switchToEditor(DatasourceEditor editor)
        {
        if (editor == _active_editor) return;
        if (_active_editor != null) _active_editor.removeDatasourceEditListener(_datasource_edit_listeners);
        _active_editor = editor;
        if (editor != null)
            {
            _editor_area_layout.topControl = editor.getControl();
            if (!_init_context._read_only) editor.addDatasourceEditListener(_datasource_edit_listeners);
            }
        else
            {
            _editor_area_layout.topControl = null;
            }
        // The stack layout shows the new top control only after the area is laid out again.
        _editor_area.layout();
        }

    /**
     * Translates the combo's selection index through the map to the entry, so disabled entries
     * never shift the result.
     */
    void showSelectedEditor()
        {
        showEditor(_type_chooser_map.get(new Integer(_type_chooser.getSelectionIndex())));
        }

    /**
     * Unlike setSource, only a newly created editor gets the current context; a reused editor
     * keeps whatever it last held. Returns false after reporting a failure.
     */
    private boolean showEditor(DataSourceEditorEntry editor_entry)
        {
        try
            {
            DatasourceEditor editor = editor_entry.peekEditor();
            if (editor == null)
                {
                editor = editor_entry.createEditor(_init_context,_editor_area);
                if (_selection_context != null) editor.setSource(_selection_context);
                }
            switchToEditor(editor);
            return true;
            }
        catch (Exception ex)
            {
            handleEditorCreationFailure(editor_entry,ex);
            }
        return false;
        }

    /**
     * Matches on exact editor class identity, so subclasses do not match, and scans all entries
     * including disabled ones. Only the first match is tried; on failure the loop stops.
     */
    public boolean showEditor(Class<? extends DatasourceEditor> editor_type)
        {
        for(int due_to_disabled_editors_index = 0; due_to_disabled_editors_index < _editor_entries.length; ++due_to_disabled_editors_index)
            {
            DataSourceEditorEntry editor_entry = _editor_entries[due_to_disabled_editors_index];
            if (editor_entry._editor_type != editor_type) continue;
            if (showEditor(editor_entry))
                {
                // The combo index is found by searching the map; a disabled entry is absent from
                // it, so the combo is then deselected.
                int combo_index = -1;
                for(Map.Entry<Integer,DataSourceEditorEntry> chooser_entry : _type_chooser_map.entrySet())
                    if (chooser_entry.getValue() == editor_entry) combo_index = chooser_entry.getKey();
                if (combo_index < 0) _type_chooser.deselectAll();
                else _type_chooser.select(combo_index);
                return true;
                }
            break;
            }
        return false;    
        }

    private void handleEditorCreationFailure(DataSourceEditorEntry editor_type_entry,Exception ex)
        {
        // The log tag text is fixed and is the same for every caller.
        Debug.log.out("DatasourceSelectionEditor.datasourceTypeSelected()",ex);

        // Stays null when there is no context or the context has no source type; the dialog text
        // then receives null.
        String source_type_name = null;
        if (_selection_context != null)
            {
            Class<? extends DataSource> source_type = _selection_context.getSourceType();
            if (source_type != null) source_type_name = source_type.getSimpleName();
            }
        // The entry's source type, not its editor type, is named in the message.
        String editor_type_name = editor_type_entry._source_type.getSimpleName();
        InternalSoftwareErrorDialog dlg = new InternalSoftwareErrorDialog(_body.getShell(),TextFactory.getText("DatasourceEditorGroup.error",new Object[]{source_type_name,editor_type_name}),_init_context._testcase);
        dlg.open();        
        }


    }
