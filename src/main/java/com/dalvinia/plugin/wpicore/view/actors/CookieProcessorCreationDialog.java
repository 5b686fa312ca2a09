/*
 * Builds and edits a cookie processor in a dialog. The dialog keeps one working data source and
 * one priority class, shows the cookie's parts as a flat list of named fields, and lets the user
 * edit the selected field in an embedded data source editor. Each field name maps through a static
 * accessor table to either the whole source or one component of a cookie assembly, so reading for
 * display and writing from the editor follow the same path. Radio buttons choose set, delete or
 * whole-line mode and choose before-request or after-response timing. Each change passes through
 * updateSelection or updateDataSource, which warn when a write overwrote other fields and end by
 * recomputing the OK status; createActor builds the result from the working state.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditListener;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceSelectionContext;
import com.dalvinia.plugin.wpicore.editors.transaction.EmbeddedExtractorDatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.SelectableDatasourceEditor;
import com.dalvinia.plugin.wpicore.view.fields2.UnconfiguredDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.CookieAssemblyDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class CookieProcessorCreationDialog extends ActorCreationDialog<TransactionProcessor>
{
    /**
     * Opens the dialog for a new processor; passing null as original makes the other constructor
     * start from a default set-cookie assembly.
     */
    public CookieProcessorCreationDialog(Shell parentShell,
            HttpTransaction originating_transaction,
            HTTPTestCase httptc,
            Repository repo)
    {
        this(parentShell,originating_transaction,httptc,repo,null);
    }

    public CookieProcessorCreationDialog(Shell parentShell,
            HttpTransaction originating_transaction,
            HTTPTestCase httptc,
            Repository repo,
            CookieProcessor original)
    {
        super(parentShell,repo);
        
        // With no original, the working state starts as a set-cookie assembly whose name and value
        // are fixed placeholder texts.
        if (original==null)
        {
            // Priority class 2: after the response.
            _original   = new CookieProcessor(newDefaultDataSource(), 2);
        }
        else
        {
            _original = original;
        }
        // Source and priority are copied into working fields; edits reassign these two fields, and
        // createActor reads them rather than _original.
        _cookie_source = _original.getDataSource();
        
        _priority   = _original.getPriorityClass();
        _repo = repo;
        _testcase = httptc;
        _txn = originating_transaction;
    }

    /**
     * Builds the default source: a CookieAssemblyDataSource with the localized "name" and "value"
     * texts as fixed values and no path, domain or expiry, each part with its own user-initiated
     * initializer context.
     */
    private static DataSource newDefaultDataSource()
    {
        return new CookieAssemblyDataSource(DataSourceInitializer.createUserInitiatedContext(),
                                            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),TextFactory.getText("name")),
                                            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),TextFactory.getText("value")),
                                            null,
                                            null,
                                            null);
    }
    
    @Override
    protected TransactionProcessor createActor()
    {
        // Builds a new processor from the working source and priority as they are at the time of
        // the call, so the user's latest edits are included; a null source is passed through as it
        // is.
        return new CookieProcessor(_cookie_source,_priority);
    }

    @Override
    protected Control createDialogAreaControl(Composite parent)
    {
        // Two-column grid: the cookie-type radios and the timing radios fill the first row, and
        // the field tree and the data source editor fill the second row, in creation order.
        Composite dialog_area = new Composite(parent,SWT.NONE);
        dialog_area.setLayout(new GridLayout(2,false));
        dialog_area.setLayoutData(new GridData (SWT.FILL,SWT.FILL,false,false,1,1));
        
        Composite configuration_field_type_selection = new Composite(dialog_area,SWT.NONE);
        configuration_field_type_selection.setLayout(new GridLayout());
        configuration_field_type_selection.setLayoutData(new GridData (SWT.BEGINNING,SWT.BEGINNING,false,false,1,1));
        
        Label view_mode = new Label(configuration_field_type_selection,SWT.NONE);
        view_mode.setText(TextFactory.getText("CookieProcessorCreationDialog.view_mode"));
        
        _set_cookie = new Button(configuration_field_type_selection,SWT.RADIO);
        _set_cookie.setText(TextFactory.getText("CookieProcessorCreationDialog.set_cookie"));
        
        _delete_cookie = new Button(configuration_field_type_selection,SWT.RADIO);
        _delete_cookie.setText(TextFactory.getText("CookieProcessorCreationDialog.delete_cookie"));
        
        _cookie_line = new Button(configuration_field_type_selection,SWT.RADIO);
        _cookie_line.setText(TextFactory.getText("CookieProcessorCreationDialog.cookie_line"));
        
        Composite run_time = new Composite(dialog_area,SWT.NONE);
        run_time.setLayout(new GridLayout());
        run_time.setLayoutData(new GridData (SWT.BEGINNING,SWT.BEGINNING,false,false,1,1));
        
        Label run_time_label = new Label(run_time,SWT.NONE);
        run_time_label.setText(TextFactory.getText("CookieProcessorCreationDialog.run_time"));
        _before_request = new Button(run_time,SWT.RADIO);
        _before_request.setText(TextFactory.getText("CookieProcessorCreationDialog.before_request"));
        _after_response = new Button(run_time,SWT.RADIO);
        _after_response.setText(TextFactory.getText("CookieProcessorCreationDialog.after_response"));
        
        _configurable_fields                  = new Tree(dialog_area,SWT.BORDER);
        _configurable_fields.setLayoutData(new GridData (SWT.FILL,SWT.FILL,false,false,1,1));
        
        _configurable_fields_viewer           = new TreeViewer(_configurable_fields);
        _configurable_fields_viewer.setContentProvider(createTreeContentProvider());
        _configurable_fields_viewer.setLabelProvider(createTreeLabelProvider());
        // Temporary input; setConfigurationFieldsInput at the end of this method replaces it with
        // the list that matches the source's actual mode.
        _configurable_fields_viewer.setInput(SET_COOKIE_FIELDS.toArray());

        // The entry factory is bound to the originating transaction, so extractor entries are
        // built from that transaction when the editor asks for its entries.
        _datasource_editor                    = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(_repo,_testcase,
                                                                                                                         getDataSourceEntryFactory(_txn,true,true,false),
                                                                                                                         false),
                                                                               dialog_area);
        _datasource_editor.getControl().setLayoutData(new GridData (SWT.FILL,SWT.FILL,true,true,1,1));
        
        // Initialize controls without triggering listeners.
        // Priority class 3 runs before the request, 2 after the response.
        _before_request   .setSelection(_original.getPriorityClass() == 3);
        _after_response   .setSelection(_original.getPriorityClass() == 2);
        
        SelectionListener field_selection_listener = new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateSelection();
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // Do nothing.
            }
        };
        // Timing changes and field clicks both run updateSelection, which recomputes _priority and
        // reloads the editor with the selected field.
        _before_request.addSelectionListener(field_selection_listener);
        _after_response.addSelectionListener(field_selection_listener);
        _configurable_fields.addSelectionListener(field_selection_listener);
        
        SelectionListener cookie_type_selection_listener = new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateCookieTypeSelection();
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // Do nothing.
            }
        };
        // Mode radios get their own listener because switching mode may rewrite the source's
        // delete flag before the field list is rebuilt. SWT radios also report selection on the
        // button that loses it, but the handler acts only on whichever radio is now selected.
        _cookie_line.addSelectionListener(cookie_type_selection_listener);
        _set_cookie.addSelectionListener(cookie_type_selection_listener);
        _delete_cookie.addSelectionListener(cookie_type_selection_listener);
        
        DatasourceEditListener datasource_listener = new DatasourceEditListener()
        {
            @Override
            public void datasourceChanged(DataSource source)
            {
                // Each edit in the editor is written back to whichever field is selected in the
                // tree at that moment.
                updateDataSource(getSelection(),source);
            }
        };
        _datasource_editor.addDatasourceEditListener(datasource_listener);
        
        // Initialize configuration selection without triggering listeners.
        readCookieTypeSelection();
        // Radios are set from the source first because setConfigurationFieldsInput picks the field
        // list from the radios.
        setConfigurationFieldsInput();
        
        return dialog_area;
    }
    
    /**
     * Flat content provider: the viewer's input is an Object[] of field-key strings, returned as
     * the top-level elements, and no element has children.
     */
    private static ITreeContentProvider createTreeContentProvider()
    {

        return new ITreeContentProvider()
        {
            
            @Override
            public void dispose()
            {
                // Do nothing.
            }
            
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
                // Do nothing.
            }
            
            @Override
            public boolean hasChildren(Object element)
            {
                return false;
            }
            
            @Override
            public Object getParent(Object element)
            {
                return null;
            }
            
            @Override
            public Object[] getElements(Object inputElement)
            {
                return (Object[]) inputElement;
            }
            
            @Override
            public Object[] getChildren(Object parentElement)
            {
                return new Object[]{};
            }
            
        };
    
    }
    
    /**
     * Labels each field with its localized text and colours its background to show whether the
     * field applies to the current source and whether it holds a value.
     */
    private class CookieTreeLabelProvider extends LabelProvider implements IColorProvider
    {
        public String getText(Object identifier)
        {
            // The identifier is a field key such as "delete-by-path", so the text key becomes
            // "CookieProcessorCreationDialog.delete-by-path".
            return TextFactory.getText("CookieProcessorCreationDialog."+(String)(identifier));
        }
        
        @Override
        public Color getBackground(Object element)
        {
            // Looked up through the accessor table, so the element must be one of the field keys;
            // for "cookie" this is the assembled line when the source is an assembly.
            DataSource component = ACCESSORS.get(element).getComponent(CookieProcessorCreationDialog.this);
            
            // Red marks a field that can't apply to the current source: component fields while the
            // source is not an assembly, and the whole-line field while it is one. Otherwise grey
            // marks a field holding a value, and null keeps the default colour. Example: in set
            // mode over a fixed-value whole line, all five set fields show red.
            if (
                    !"cookie".equals(element) && 
                    !(_cookie_source instanceof CookieAssemblyDataSource)
                )
            {
                return ColorCache.RED_BG;
            }
            else if (
                    element == "cookie" &&
                    _cookie_source instanceof CookieAssemblyDataSource
                    )
            {
                return ColorCache.RED_BG;
            }
            else if (component != null)
            {
                return ColorCache.GREY_BG;
            }
            else
            {
                return null;
            }
        }

        @Override
        public Color getForeground(Object element)
        {
            return null;
        }
    }
    
    public ILabelProvider createTreeLabelProvider()
    {
        return new CookieTreeLabelProvider();
    }
    
    /**
     * Runs when a mode radio is clicked. While the editor reports an error, the click is undone by
     * re-reading the radios from the source, so the mode can't change over an invalid entry.
     */
    private void updateCookieTypeSelection()
    {
        if (currentDatasourceEditor().isValid()!=null)
        {
            _configurable_fields.getDisplay().beep();
            readCookieTypeSelection();
            return;
        }

        if (_set_cookie.getSelection())
        {
            // Set mode on a delete assembly clears the delete flag. The write goes through the
            // "cookie" accessor, which replaces the whole source, so updateDataSource checks for
            // conflicts and may let the user cancel. A non-assembly source is left as it is.
            if (_cookie_source instanceof CookieAssemblyDataSource && ((CookieAssemblyDataSource)(_cookie_source)).isDelete())
            {
                updateDataSource("cookie",((CookieAssemblyDataSource)_cookie_source).setDelete(false));
            }
        }
        
        if (_delete_cookie.getSelection())
        {
            // Delete mode on a set assembly turns on the delete flag through the same whole-source
            // write; the components are kept.
            if (_cookie_source instanceof CookieAssemblyDataSource && !((CookieAssemblyDataSource)(_cookie_source)).isDelete())
            {
                updateDataSource("cookie",((CookieAssemblyDataSource)_cookie_source).setDelete(true));
            }
        }
        
        // The field list is rebuilt from the radios. Whole-line mode changes nothing in the
        // source, so an assembly then shows a red "cookie" field until a whole value is written to
        // it.
        setConfigurationFieldsInput();
        
        // Loads the top field of the new list into the editor and refreshes the status.
        updateSelection();
    }
    
    private void updateSelection()
    {
        // Priority is taken from the timing radio before the validity check, so a timing change is
        // kept even when the switch to another field is refused.
        _priority = _after_response .getSelection() ? 2 : 3;

        // An invalid editor entry blocks moving to another field: the radios and the previous tree
        // selection are restored, so the invalid entry stays in the editor for correction.
        if (currentDatasourceEditor().isValid()!=null)
        {
            _configurable_fields.getDisplay().beep();
            readCookieTypeSelection();
            _configurable_fields_viewer.setSelection(_most_recent_selection);
            return;
        }
        
        // Remembered so that a later refused switch can return to this field.
        _most_recent_selection = _configurable_fields_viewer.getSelection();
                
        // Reads the selected field's current value from the working source, null when the field is
        // unset or doesn't apply, and hands it to the editor.
        DataSource new_source = ACCESSORS.get(getSelection()).getComponent(this);
        _datasource_editor.setSource(new DatasourceSelectionContext(new_source));
        
        setOkStatus();
    }
    
    private SelectableDatasourceEditor currentDatasourceEditor()
    {
        return _datasource_editor;
    }
    
    /**
     * Returns the first selected field key; the cast relies on the input holding only String keys
     * and on the viewer returning a StructuredSelection.
     */
    private String getSelection()
    {
        String selected_type = (String) ((StructuredSelection)(_configurable_fields_viewer.getSelection())).getFirstElement();
        return selected_type;
    }
    
    /**
     * Getter and setter pair for one named field of a dialog's working source; the dialog is
     * passed in so one static table of accessors serves every instance.
     */
    private interface Accessor
    {
        void setComponent(CookieProcessorCreationDialog dialog, DataSource source);
        DataSource getComponent(CookieProcessorCreationDialog dialog);
    }
    
    /**
     * Writes source into the named field and warns when that write also changed other fields that
     * already held a value. Example: in set mode over a whole-line source, writing "name" makes
     * byComponent replace the source with a new assembly. The old "cookie" value was non-null and
     * now differs, so the user is asked, and Cancel restores the old line.
     */
    private void updateDataSource(String name_of_datasource, DataSource source)
    {
        DataSource old_cookie_source = _cookie_source;

        Map<String,DataSource> before_update = takeSnapshot();
        ACCESSORS.get(name_of_datasource).setComponent(this, source);
        Map<String,DataSource> after_update = takeSnapshot();
        
        Set<String> fields_changed = takeDifference(before_update,
                                                    after_update,
                                                    before_update.get(name_of_datasource),
                                                    after_update.get(name_of_datasource));
        
        // Between two assemblies the concatenated line follows every component edit, so a changed
        // "cookie" value is expected and not reported.
        if (old_cookie_source instanceof CookieAssemblyDataSource && _cookie_source instanceof CookieAssemblyDataSource)
        {
            fields_changed.remove("cookie");
        }

        if (fields_changed.size() > 0)
        {
            // Builds a comma-separated list of localized field names; distinct fields whose
            // localized text is the same appear only once.
            MessageBox message = new MessageBox(getShell(),SWT.OK | SWT.CANCEL);
            String fields_list = "";
            Set<String> visited_keys = new HashSet<String>();
            for (String field_changed : fields_changed)
            {
                String key = TextFactory.getText("CookieProcessorCreationDialog."+field_changed);
                
                if (visited_keys.contains(key))
                {
                    continue;
                }

                if (!visited_keys.isEmpty())
                {
                    fields_list += ", ";
                }
                visited_keys.add(key);
                fields_list += key;
            }

            message.setText(TextFactory.getText("CookieProcessorCreationDialog.conflict_warning.title"));
            message.setMessage(TextFactory.getText("CookieProcessorCreationDialog.conflict_warning.message",new Object[]{fields_list}));
            // On Cancel the previous source is restored, and the radios, the field list and the
            // editor are synchronized again from it; on OK the write stays.
            if (message.open() == SWT.CANCEL)
            {
                _cookie_source = old_cookie_source;
                readCookieTypeSelection();
                setConfigurationFieldsInput();
                updateSelection();
            }
        }
        
        setOkStatus();
    }
    
    /**
     * Selects exactly one mode radio from the source: delete or set for an assembly, by its delete
     * flag, and whole-line otherwise. Setting SWT buttons in code sends no selection event, so
     * this doesn't re-enter the listeners.
     */
    private void readCookieTypeSelection()
    {
        // All three are cleared first, because a radio selected in code doesn't deselect its
        // siblings.
        _delete_cookie          .setSelection(false);
        _set_cookie             .setSelection(false);
        _cookie_line            .setSelection(false);
                
        if (_cookie_source instanceof CookieAssemblyDataSource)
        {
            CookieAssemblyDataSource cookie_source = (CookieAssemblyDataSource)_cookie_source;
            if (cookie_source.isDelete())
            {
                _delete_cookie.setSelection(true);
            }
            else
            {
                _set_cookie.setSelection(true);
            }
        }
        else
        {
            _cookie_line.setSelection(true);
        }
    }
    
    /**
     * Replaces the tree input with the keys for the selected mode; only one branch applies while
     * only one radio is selected.
     */
    private void setConfigurationFieldsInput()
    {
        if (_cookie_line.getSelection())
        {
            _configurable_fields_viewer.setInput(new Object[]{COOKIE});
        }
            
        if (_set_cookie.getSelection())
        {
            _configurable_fields_viewer.setInput(SET_COOKIE_FIELDS.toArray());
        }
                    
        if (_delete_cookie.getSelection())
        {
            _configurable_fields_viewer.setInput(DELETE_COOKIE_FIELDS.toArray());
        }
        // Select the first field of the new input.
        _configurable_fields.setSelection(_configurable_fields.getTopItem());
    }
    
    // Find the difference between two DataSource maps and return the set of components that changed.
    // A key whose values are left_source and right_source is not counted, since it is expected to be different.
    private static final Set<String> takeDifference(Map<String,DataSource> left, Map<String,DataSource> right, DataSource left_source, DataSource right_source)
    {
        // A key is skipped when it was unset before (filling an empty field overwrote nothing),
        // when its value is equal after the write, or when its before and after values are the
        // very objects of the written field. Example: writing "name" also changes
        // "delete-by-name", since both read the NAME component; both values match left_source and
        // right_source by identity, so neither is counted.
        Set<String> differences_out = new HashSet<String>();
        for (String key : ALL_FIELDS)
        {
            if ((left.get(key) == null && right.get(key) == null) ||
                    left.get(key) == null || 
                    left.get(key).equals(right.get(key)) ||
                    (left_source == left.get(key) && right_source == right.get(key)))
            {
                continue;
            }
            differences_out.add(key);
        }
        
        return differences_out;
    }
    
    /**
     * Captures every field's current value through the accessors; the values are the component
     * objects themselves, so takeDifference can compare them by identity and by equals.
     */
    private Map<String,DataSource> takeSnapshot()
    {
        Map<String,DataSource> snapshot = new HashMap<String,DataSource>();
        for (String key : ALL_FIELDS)
        {
            DataSource source = ACCESSORS.get(key).getComponent(this);
            snapshot.put(key, source);
        }
        return snapshot;
    }
    
    
    @Override
    protected Control createContents(Composite parent)
    {
        // Once the base dialog has built its contents, including the field tree, the first field
        // is selected and recorded as the fallback selection, and updateSelection loads it and
        // sets the initial OK status.
        Control control = super.createContents(parent);
        
        _configurable_fields.setSelection(_configurable_fields.getTopItem());
        
        _most_recent_selection = _configurable_fields_viewer.getSelection();

        updateSelection();
        
        return control;
    }

    /**
     * Recomputes the OK state and the message line; each change path in the dialog ends here.
     */
    private void setOkStatus()
    {
        // Refreshed first so that the background colours reflect the source just written.
        _configurable_fields_viewer.refresh();
        // Extractors are only usable when the processor runs after the response.
        boolean timing_valid  =
                _priority == 2 ||
                _cookie_source == null ||
                _cookie_source.replaceReferences(new DataSourceReplacementContext(new DataSourceReplacementContext.ReplacementFilter()
                {
                    // Replaces every extractor in the source with an empty fixed value. If the
                    // result is not the same object, the identity test counts it as containing an
                    // extractor. Example: priority 3 with a line taken from an extractor makes
                    // timing_valid false, disables OK and shows the bad_cookie_timing message.
                    public DataSource map(DataSource current_source,
                                          DataSourceReplacementContext context)
                    {
                        if (current_source instanceof EmbeddedExtractorDataSource)
                        {
                            return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),"");
                        }
                        else
                        {
                            return current_source;
                        }
                    }
                },DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,null)) == _cookie_source;

        // OK needs a non-null source, no editor error and valid timing.
        boolean valid = _cookie_source != null && _datasource_editor.isValid() == null && timing_valid;

        setOkStatus(valid);

        // Messages follow priority: the timing error first, then the editor error, then the
        // source's description, then a note that no source is set.
        if (!timing_valid)
        {
            setMessage(TextFactory.getText("CookieProcessorCreationDialog.bad_cookie_timing"),IMessageProvider.ERROR);
        }
        else if (_datasource_editor.isValid() != null)
        {
            setMessage(_datasource_editor.isValid(),IMessageProvider.ERROR);
        }
        else if (_cookie_source != null)
        {
            setMessage(_cookie_source.toString());
        }
        else
        {
            setMessage(TextFactory.getText("CookieProcessorCreationDialog.null_datasource"));
        }
    }
    
    /**
     * Returns a factory that builds fresh entries from the given transaction on each createEntries
     * call.
     */
    private DataSourceEditorEntry.Factory getDataSourceEntryFactory(final HttpTransaction originating_transaction,
                                                                    final boolean allow_null,
                                                                    final boolean allow_variables,
                                                                    final boolean allow_custom)
    {
        return new DataSourceEditorEntry.Factory()
        {

            @Override
            public DataSourceEditorEntry[] createEntries()
            {
                return getDataSourceEntries(originating_transaction);
            }
            
        };
    }
    
    private DataSourceEditorEntry[] getDataSourceEntries(HttpTransaction transaction)
    {
        // Extractors are offered only while after-response is selected; the rule reads the radio
        // each time it is asked, so it follows later timing changes.
        final EmbeddedExtractorDatasourceEditor.EnabledRule anyExtractorsEnabled = new EmbeddedExtractorDatasourceEditor.EnabledRule()
        {
            
            @Override
            public boolean isEnabled()
            {
                return _after_response.getSelection();
            }
        };

        // Piecewise cookie extractors also need whole-line mode, where the only field is "cookie",
        // whose setter replaces the entire source with the extractor's result.
        EmbeddedExtractorDatasourceEditor.EnabledRule enabled_rule = new EmbeddedExtractorDatasourceEditor.EnabledRule()
        {

            @Override
            public boolean isEnabled()
            {
                return anyExtractorsEnabled.isEnabled() && _cookie_line.getSelection();
            }
        };

        // Pairs the set-cookie variable specialization with the rule that turns the chosen
        // variables into a set-cookie assembly.
        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry
            extractor_entry = EmbeddedExtractorDatasourceEditor.createDataSourceEditorEntry(transaction,
                                                                                            COOKIE_SPECIALIZATION,
                                                                                            COOKIE_EXTRACTOR_DATASOURCE_RULE,
                                                                                            "CookieProcessorCreationDialog.extract_piecewise_cookie",
                                                                                            enabled_rule);


        // Delete counterpart: it suggests and accepts no *value, and its rule produces an assembly
        // flagged as a deletion.
        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry
            delete_extractor_entry = EmbeddedExtractorDatasourceEditor.createDataSourceEditorEntry(transaction,
                                                                                                   DELETE_COOKIE_SPECIALIZATION,
                                                                                                   DELETE_COOKIE_EXTRACTOR_DATASOURCE_RULE,
                                                                                                   "CookieProcessorCreationDialog.extract_and_delete_piecewise_cookie",
                                                                                                   enabled_rule);

        EmbeddedExtractorDatasourceEditor.EmbeddedExtractorDatasourceEditorEntry
        single_value_extractor = EmbeddedExtractorDatasourceEditor.createSingleValueExtractorDataSourceEditorEntry(transaction, anyExtractorsEnabled);

        // This order fixes the editor's entry list: the unconfigured entry first, then the three
        // extractor entries, then the standard entries.
        List<DataSourceEditorEntry> entries = new ArrayList<DataSourceEditorEntry>();
        entries.add(UnconfiguredDatasourceEditor.createUnconfiguredEntry());
        entries.add(single_value_extractor);
        entries.add(extractor_entry);
        entries.add(delete_extractor_entry);
        entries.addAll(Arrays.asList(SelectableDatasourceEditor.createStandardEditorEntries()));
        
        return entries.toArray(new DataSourceEditorEntry[]{});
    }

    /**
     * Accessor for the "cookie" field: writing replaces the whole working source, and reading
     * yields the assembled line for an assembly or the source itself otherwise.
     */
    private static Accessor setCookie()
    {
        return new Accessor()
        {
            @Override
            public void setComponent(CookieProcessorCreationDialog m, DataSource source)
            {
                m._cookie_source = source;
            }
            @Override
            public DataSource getComponent(CookieProcessorCreationDialog m)
            {
                DataSource source = m._cookie_source;
                if (source instanceof CookieAssemblyDataSource)
                {
                    source = ((CookieAssemblyDataSource)(source)).getConcatenation();
                }
                return source;
            }
        };
    }

    /**
     * Tree selection to restore when the editor refuses a field switch; null until createContents
     * sets it.
     */
    private ISelection          _most_recent_selection = null;
    
    // For cookie creation.
    private Tree                _configurable_fields;
    private TreeViewer          _configurable_fields_viewer;
    
    private Button              _before_request;
    private Button              _after_response;
    private Button              _cookie_line;
    private Button              _set_cookie;
    private Button              _delete_cookie;
    
    private SelectableDatasourceEditor      _datasource_editor;
    
    /**
     * Read only by the constructor and for the initial timing radios.
     */
    private final CookieProcessor     _original;
    private DataSource          _cookie_source;
    /**
     * 2 runs after the response and 3 before the request, as read from the timing radios.
     */
    private int                 _priority;
    private final Repository          _repo;
    private final HTTPTestCase        _testcase;
    /**
     * Transaction the extractor entries are built from.
     */
    private HttpTransaction _txn;

    /**
     * The only variable names a cookie extractor may produce; validate rejects any other name.
     */
    private static final List<String> VALID_COOKIE_VARIABLES = Arrays.asList(new String[]{"*name",
            "*value",
            "*path",
            "*domain",
            "*expires"});
    
    
    private static final ExtractorEditPane.ExtractorSpecialization COOKIE_SPECIALIZATION =
        new CookieExtractorSpecialization(false);
    private static final ExtractorEditPane.ExtractorSpecialization DELETE_COOKIE_SPECIALIZATION =
        new CookieExtractorSpecialization(true);
    /**
     * Tells the extractor editor which variables to suggest and accept; the delete flavour rejects
     * *value.
     */
    private static class CookieExtractorSpecialization implements ExtractorEditPane.ExtractorSpecialization
    {
        private final boolean   _delete;
        
        public CookieExtractorSpecialization(boolean delete)
        {
            _delete = delete;
        }

        @Override
        public boolean preferRegex()
        {
            return true;
        }

        @Override
        public String[] suggestVariables()
        {
            // Each suggestion is a space-separated variable list; the delete set leaves out
            // *value.
            if (_delete)
            {
                return new String[]{"*name",
                        "*name *path *domain *expires"};
            }
            else
            {
                return new String[]{"*name *value",
                        "*name *value *path *domain *expires",
                        "*name"};
            }
        }

        /**
         * Rejects when *name is missing, when any variable is outside VALID_COOKIE_VARIABLES, or
         * when the delete flavour includes *value. Example: {"*name","*value"} passes for set but
         * fails for delete; {"*path"} fails for both because it lacks *name.
         */
        @Override
        public ExtractorEditPane.UserStateVariableValidationResult validate(String[] variables)
        {
            List<String> selected_variables = Arrays.asList(variables);
            boolean bad = !selected_variables.contains("*name");
            
            for (String variable : selected_variables)
            {
                // Null entries are skipped rather than rejected, but they still can't stand in for
                // the required *name.
                if ((variable == null) || (variable == null))
                {
                    continue;
                }
                if (_delete && "*value".equals(variable))
                {
                    bad = true;
                }
                if (!VALID_COOKIE_VARIABLES.contains(variable))
                {
                    bad = true;
                }
            }

            if (bad)
            {
                return ExtractorEditPane.reject(TextFactory.getText("CookieProcessorCreationDialog.invalid_cookie_extractor"));
            }
            else
            {
                return ExtractorEditPane.accept();
            }
        }
    }



    private static EmbeddedExtractorDatasourceEditor.DataSourceRule COOKIE_EXTRACTOR_DATASOURCE_RULE =
        new CookieDataSourceRule(false);
    private static EmbeddedExtractorDatasourceEditor.DataSourceRule DELETE_COOKIE_EXTRACTOR_DATASOURCE_RULE =
        new CookieDataSourceRule(true);
    /**
     * Turns an extractor's chosen variables into a cookie assembly whose parts read those
     * user-state variables, with the delete flag set by flavour.
     */
    private static class CookieDataSourceRule implements EmbeddedExtractorDatasourceEditor.DataSourceRule
    {
        private final boolean   _delete;
        
        public CookieDataSourceRule(boolean delete)
        {
            _delete = delete;
        }

        @Override
        public DataSource fromVariableNames(String[] variable_names)
        {
            Collection<String> names = Arrays.asList(variable_names);
            UserStateSource value = null;
            UserStateSource path = null;
            UserStateSource domain = null;
            UserStateSource expires = null;
            DataSourceInitializer context = DataSourceInitializer.createUserInitiatedContext();

            // The name part always reads *name, whether listed or not; each other part is set only
            // when its variable is listed. Example: {"*name","*path"} gives name and path sources,
            // with value, domain and expires null.
            UserStateSource source = new UserStateSource(context,"*name");
            
            if (names.contains("*value"))
            {
                value = new UserStateSource(context,"*value");
            }
            if (names.contains("*path"))
            {
                path = new UserStateSource(context,"*path");
            }
            if (names.contains("*domain"))
            {
                domain = new UserStateSource(context,"*domain");
            }
            if (names.contains("*expires"))
            {
                expires = new UserStateSource(context,"*expires");
            }
            
            // All parts share a single initializer context.
            return new CookieAssemblyDataSource(context, source, value, path, domain, expires).setDelete(_delete);
        }
        
    }
    
    /**
     * Field keys: they name the tree entries, index ACCESSORS and form the suffix of each
     * localized label key.
     */
    private static final String COOKIE      = "cookie";
    private static final String NAME        = "name";
    private static final String VALUE       = "value";
    private static final String PATH        = "path";
    private static final String DOMAIN      = "domain";
    private static final String EXPIRES     = "expires";
    /**
     * The delete-by keys read the same components as name, path, domain and expires; they differ
     * only in marking the source as a deletion when written.
     */
    private static final String DELETE_BY_NAME = "delete-by-name";
    private static final String DELETE_BY_PATH = "delete-by-path";
    private static final String DELETE_BY_DOMAIN = "delete-by-domain";
    private static final String DELETE_BY_EXPIRES = "delete-by-expires";
    
    private static final Map<String,Accessor> ACCESSORS;
    static
    {
        // ALL_FIELDS keeps insertion order: cookie, then the five set fields, then the four delete
        // fields; snapshots and difference checks walk it in this order.
        List<String> all_fields = new ArrayList<String>();
        Map<String,Accessor> map = new HashMap<String,Accessor>();
        
        all_fields.add(COOKIE);
        map.put(COOKIE,setCookie());
        
        all_fields.add(NAME);
        map.put(NAME,byComponent(CookieAssemblyDataSource.Component.NAME, false));
        all_fields.add(VALUE);
        map.put(VALUE,byComponent(CookieAssemblyDataSource.Component.VALUE, false));
        all_fields.add(PATH);
        map.put(PATH,byComponent(CookieAssemblyDataSource.Component.PATH, false));
        all_fields.add(DOMAIN);
        map.put(DOMAIN,byComponent(CookieAssemblyDataSource.Component.DOMAIN, false));
        all_fields.add(EXPIRES);
        map.put(EXPIRES,byComponent(CookieAssemblyDataSource.Component.EXPIRES, false));
        all_fields.add(DELETE_BY_NAME);
        map.put(DELETE_BY_NAME,byComponent(CookieAssemblyDataSource.Component.NAME, true));
        all_fields.add(DELETE_BY_PATH);
        map.put(DELETE_BY_PATH,byComponent(CookieAssemblyDataSource.Component.PATH, true));
        all_fields.add(DELETE_BY_DOMAIN);
        map.put(DELETE_BY_DOMAIN,byComponent(CookieAssemblyDataSource.Component.DOMAIN, true));
        all_fields.add(DELETE_BY_EXPIRES);
        map.put(DELETE_BY_EXPIRES,byComponent(CookieAssemblyDataSource.Component.EXPIRES, true));
        
        ALL_FIELDS = Collections.unmodifiableList(all_fields);
        
        // Tree inputs for the two piecewise modes; whole-line mode shows only COOKIE.
        SET_COOKIE_FIELDS = Arrays.asList(new String[]{NAME,VALUE,PATH,DOMAIN,EXPIRES});
        DELETE_COOKIE_FIELDS = Arrays.asList(new String[]{DELETE_BY_NAME,DELETE_BY_PATH,DELETE_BY_DOMAIN,DELETE_BY_EXPIRES});
        
        ACCESSORS = Collections.unmodifiableMap(map);
    }
    private static final List<String> ALL_FIELDS;
    private static final List<String> SET_COOKIE_FIELDS;
    private static final List<String> DELETE_COOKIE_FIELDS;
    
    /**
     * Accessor for one component of a cookie assembly. is_delete is written with every component
     * write, so writing any delete-by field turns the source into a deletion and writing any set
     * field turns it back.
     */
    private static Accessor byComponent(final CookieAssemblyDataSource.Component search,
                                        final boolean is_delete)
    {
        return new Accessor()
        {
            @Override
            public void setComponent(CookieProcessorCreationDialog m, DataSource source)
            {
                // A non-assembly source is dropped and replaced by an empty assembly before the
                // write, which is why such a write reports the old "cookie" value as changed.
                if (!(m._cookie_source instanceof CookieAssemblyDataSource))
                {
                    m._cookie_source = new CookieAssemblyDataSource(DataSourceInitializer.createUserInitiatedContext(), null, null, null, null, null ).setComponent(search, source);
                }
                // Both setComponent and setDelete return a source that is stored back, so the
                // working field holds the result of the last call.
                m._cookie_source = ((CookieAssemblyDataSource)m._cookie_source).setComponent(search, source).setDelete(is_delete);
            }

            @Override
            public DataSource getComponent(CookieProcessorCreationDialog m)
            {
                // A non-assembly source has no components, so every component field reads null
                // here, and updateSelection passes that null on to the editor.
                if (m._cookie_source instanceof CookieAssemblyDataSource)
                {
                    return ((CookieAssemblyDataSource)m._cookie_source).getComponent(search);
                }
                return null;
            }
        };
    }
}
