/*
 * Edits an Identity as a set of per-field data sources, with one SWT group for each editable
 * IdentityField, stacked vertically. setIdentity splits the identity into a field-to-source map
 * kept as the base, pushes each entry into its group, and then calls the edit listeners.
 * getIdentity starts from that base, overwrites it with each group's current source, and drops
 * fields left without one. Each group lets the user pick either a field of the advised dataset
 * from a drop-down or a source from an embedded datasource viewer. The dataset choice stays hidden
 * until setAdvisedDataset supplies a non-null dataset.
 */
package com.dalvinia.plugin.wpicore.editors.identity;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.EditableDatasourceViewer;
import com.dalvinia.plugin.wpicore.view.fields2.UnconfiguredDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ToggleLayout;
import com.dalvinia.swt.events.ToggleControlSynchronizer;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

public class IdentityEditor {
    public IdentityEditor(final Composite parent, final Repository repo, final HTTPTestCase parentCase) {
        // By default every IdentityField is editable, and username and password are required.
        this(parent, repo, parentCase, EnumSet.allOf(IdentityField.class), EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
    }

    public IdentityEditor(final Composite parent, final Repository repo, final HTTPTestCase test_case, final Set<IdentityField> editable_fields, final Set<IdentityField> required_fields) {
        this._repository = repo;
        this._testcase = test_case;
        // Required fields must be a subset of the editable ones, since only editable fields get a
        // group. Otherwise Assert.isLegal throws.
        Assert.isLegal(editable_fields.containsAll(required_fields));
        this._body = new Composite(parent, SWT.NONE);
        this._body.setLayout(new FillLayout(SWT.VERTICAL));
        // Groups are created in the iteration order of editable_fields, which also sets their
        // order in the vertical fill layout.
        this._entry_fields = new ArrayList<SelectableDatasourceField>(editable_fields.size());
        for (final IdentityField field : editable_fields) {
            this._entry_fields.add(new SelectableDatasourceField(field));
        }
        this._required_fields = required_fields;
    }

    public Control getControl() {
        return this._body;
    }

    public void setIdentity(final Identity identity) {
        // A null identity leaves the base empty, so every group receives a null source.
        if (identity == null) {
            this._base_identity = Collections.emptyMap();
        } else {
            this._base_identity = IdentityField.mapFields(identity);
        }
        for (final SelectableDatasourceField field_entry : this._entry_fields) {
            field_entry.setDatasource(this._base_identity.get(field_entry._field));
        }
        // Every listener added through addEditListener is called once here with a null event, so
        // listeners must accept a null argument.
        for (final Listener listener : this._listeners) {
            listener.handleEvent(null);
        }
    }

    public Identity getIdentity() {
        // The base is copied first so fields without a group keep their value from the last
        // setIdentity. Each group's source then replaces its entry, and a null from a group
        // overrides a base value.
        final Map<IdentityField, DataSource> new_fields = new EnumMap<IdentityField, DataSource>(IdentityField.class);
        new_fields.putAll(this._base_identity);
        for (final SelectableDatasourceField field_entry : this._entry_fields) {
            new_fields.put(field_entry._field, field_entry.getDatasource());
        }
        // Removes, through the values view, every mapping whose value is null. For example, a base
        // of USERNAME and PASSWORD whose password group returns null yields an identity holding
        // only USERNAME.
        new_fields.values().removeAll(Collections.singleton(null));
        // Null is returned only when no field has any source.
        if (new_fields.isEmpty()) {
            return null;
        }
        return new SimpleIdentity(new_fields);
    }

    public void setAdvisedDataset(final DataSet dataset) {
        // Passing the same dataset instance again does nothing. A new one makes each group reload
        // its drop-down and show or hide the dataset option, and the body is then laid out across
        // all descendants because the groups' contents changed.
        if (dataset == this._dataset) {
            return;
        }
        this._dataset = dataset;
        for (final SelectableDatasourceField field_entry : this._entry_fields) {
            field_entry.refreshDataset();
        }
        this._body.layout(false, true);
    }

    /**
     * The listener is attached to every group's widgets and is also kept for the direct calls that
     * setIdentity makes. Groups all exist from the constructor on, so a listener added at any time
     * reaches each of them.
     */
    public void addEditListener(final Listener listener) {
        for (final SelectableDatasourceField field_entry : this._entry_fields) {
            field_entry.addEditListener(listener);
        }
        this._listeners.add(listener);
    }

    /**
     * The field sources of the last identity given to setIdentity. It starts empty so getIdentity
     * works before any setIdentity call.
     */
    private Map<IdentityField, DataSource> _base_identity = Collections.emptyMap();
    final Composite _body;
    final HTTPTestCase _testcase;
    final Repository _repository;
    final Set<IdentityField> _required_fields;
    /**
     * Null means no dataset is advised, and then the dataset option is hidden in every group.
     */
    DataSet _dataset;
    private final Collection<SelectableDatasourceField> _entry_fields;
    private Collection<Listener> _listeners = new ArrayList<Listener>();

    /**
     * One field's group: a column of two radio buttons on the left, and on the right a toggle area
     * holding the dataset-field combo and the datasource viewer. Each radio button is bound
     * through ToggleControlSynchronizer to one of those two controls.
     */
    class SelectableDatasourceField {
        SelectableDatasourceField(final IdentityField field) {
            Assert.isNotNull(field);
            this._field = field;
            this._control = new Group(IdentityEditor.this._body, SWT.NONE);
            this._control.setText(TextFactory.getText(field.toTextFactoryKey("")));
            this._control.setLayout(new GridLayout(2, false));
            this._toggle_container = new Composite(this._control, SWT.NONE);
            this._toggle_container.setLayout(new RowLayout(SWT.VERTICAL));
            this._toggle_container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            this._use_dataset = new Button(this._toggle_container, SWT.RADIO);
            this._use_dataset.setText(TextFactory.getText("Dataset_Field:"));
            this._use_other = new Button(this._toggle_container, SWT.RADIO);
            this._use_other.setText(TextFactory.getText("Datasource:"));
            this._viewer_selection = new Composite(this._control, SWT.NONE);
            this._viewer_selection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            this._viewer_layout = new ToggleLayout();
            this._viewer_selection.setLayout(this._viewer_layout);
            // Read-only style limits the user to choosing one of the listed dataset field names.
            this._dataset_fields = new Combo(this._viewer_selection, SWT.DROP_DOWN | SWT.READ_ONLY);
            this._ds_viewer = new EditableDatasourceViewer(this._viewer_selection, createDatasourceEditorContext());
            ToggleControlSynchronizer.bind(this._use_dataset, this._viewer_layout, this._dataset_fields, SWT.VERTICAL);
            ToggleControlSynchronizer.bind(this._use_other, this._viewer_layout, this._ds_viewer.getControl(), SWT.VERTICAL);
            // No dataset is known yet, so the group starts with the option hidden and the viewer
            // chosen.
            setDatasetOptionVisible(false);
        }

        /**
         * The entry list is built per group because it depends on whether this group's field is
         * required. Every field is offered a dataset entry and a text-constant entry.
         */
        private DatasourceEditorInitializationContext createDatasourceEditorContext() {
            return new DatasourceEditorInitializationContext(
                    IdentityEditor.this._repository,
                    IdentityEditor.this._testcase,
                    new DataSourceEditorEntry.Factory() {
                        @Override
                        public DataSourceEditorEntry[] createEntries() {
                            DataSourceEditorEntry[] entries = new DataSourceEditorEntry[] {
                                    DataSourceEditorEntry.createDatasetEditorEntry(),
                                    DataSourceEditorEntry.createTextConstantEditorEntry()
                            };
                            // optional fields may also be left unconfigured
                            if (!IdentityEditor.this._required_fields.contains(SelectableDatasourceField.this._field)) {
                                // Placed at index 0, ahead of the dataset and text-constant
                                // entries.
                                entries = ArrayUtils.insert(
                                    entries,
                                    UnconfiguredDatasourceEditor.createUnconfiguredEntry(),
                                    0);
                            }
                            return entries;
                        }
                    },
                    false);
        }

        /**
         * The viewer always receives the source. The combo is shown instead only when a dataset is
         * advised and the source is either null or a DatasetParameterSource whose ParamID uses
         * that dataset; in the latter case its field name goes into the combo. For example, with a
         * dataset advised, a text constant shows the viewer and a null source shows an empty
         * combo. The radio buttons are then set to match the control shown.
         */
        public void setDatasource(final DataSource ds) {
            this._ds_viewer.setDataSource(ds);
            Control ds_activate = this._ds_viewer.getControl();
            this._dataset_fields.clearSelection();
            if (IdentityEditor.this._dataset != null) {
                if (ds instanceof DatasetParameterSource) {
                    final ParamID field_id = ((DatasetParameterSource)ds).getParamID();
                    if (field_id.usesDataSet(IdentityEditor.this._dataset)) {
                        this._dataset_fields.setText(field_id.getField());
                        ds_activate = this._dataset_fields;
                    }
                } else if (ds == null) {
                    ds_activate = this._dataset_fields;
                }
            }
            this._viewer_layout.setTopControl(ds_activate);
            this._use_dataset.setSelection(ds_activate == this._dataset_fields);
            this._use_other.setSelection(ds_activate != this._dataset_fields);
        }

        public void addEditListener(final Listener listener) {
            // Radio changes, combo selections and viewer edits all reach the listener, so any user
            // change in this group notifies it.
            this._use_dataset.addListener(SWT.Selection, listener);
            this._use_other.addListener(SWT.Selection, listener);
            this._ds_viewer.addEditListener(listener);
            this._dataset_fields.addListener(SWT.Selection, listener);
        }

        public void refreshDataset() {
            // Without a dataset the combo is emptied; otherwise its items become the dataset's
            // field names, replacing any earlier list.
            if (IdentityEditor.this._dataset == null) {
                this._dataset_fields.removeAll();
            } else {
                this._dataset_fields.setItems(IdentityEditor.this._dataset.getFieldNames());
            }
            setDatasetOptionVisible(IdentityEditor.this._dataset != null);
        }

        public DataSource getDatasource() {
            // The dataset button can be selected only while a dataset is advised, because hiding
            // the option deselects it, so _dataset is non-null here. Empty combo text yields null,
            // which getIdentity then drops.
            if (this._use_dataset.getSelection()) {
                final String field = this._dataset_fields.getText();
                if (field == null || field.length() == 0) {
                    return null;
                }
                // The new source names the field within the advised dataset, found by that
                // dataset's name.
                return new DatasetParameterSource(new ParamID(IdentityEditor.this._dataset.getName(), field));
            }
            return this._ds_viewer.getDataSource();
        }

        private void setDatasetOptionVisible(final boolean visible) {
            ((GridData)this._toggle_container.getLayoutData()).exclude = !visible;
            this._toggle_container.setVisible(visible);
            ((GridData)this._viewer_selection.getLayoutData()).horizontalSpan = visible ? 1 : 2;
            // Hiding forces the viewer choice, so getDatasource never reads the combo while no
            // dataset exists. Showing keeps whatever choice was made before.
            if (!visible) {
                this._viewer_layout.setTopControl(this._ds_viewer.getControl());
                this._use_dataset.setSelection(false);
                this._use_other.setSelection(true);
            }
        }

        private Group _control;
        /**
         * The key of this group's entry in the base map, also checked against the required fields
         * when the viewer's entries are built.
         */
        final IdentityField _field;
        private final Composite _toggle_container;
        private final Composite _viewer_selection;
        private final ToggleLayout _viewer_layout;
        final Combo _dataset_fields;
        final Button _use_dataset;
        final Button _use_other;
        final EditableDatasourceViewer _ds_viewer;
    }
}
