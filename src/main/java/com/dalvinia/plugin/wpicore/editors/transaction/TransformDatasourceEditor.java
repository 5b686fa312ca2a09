/*
 * Edits a data source made by applying a chosen transform to an inner source. A read-only combo
 * lists transform names, and a nested selectable editor edits the inner value. setSource either
 * unwraps an existing transformed source or treats a plain source as the value to be wrapped.
 * Combo and inner-editor events then update the state, and getSource joins the selected transform
 * with the inner value. Selection changes do nothing until setSource has stored a selection
 * context.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.HexEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class TransformDatasourceEditor extends DatasourceEditor {

	private Composite _body;
	private Combo _chooser;

	public TransformDatasourceEditor(DatasourceEditorInitializationContext init_context, Composite parent) {
		super(init_context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayoutData(BorderLayout.CENTER);
		_body.setLayout(new GridLayout(2, false));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("TransformDatasourceEditor.Transform_type"));

		_chooser = new Combo(_body, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is disabled in read-only mode, and no selection listener is attached then
		// either, so the transform cannot be changed.
		_chooser.setEnabled(!init_context._read_only);

		addDefaultTransforms();

		if (!init_context._read_only)
			_chooser.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ev) {
					adaptAndRefreshSelection();
					fireChangeEvent();
				}
			});
		// With no tree viewer the inner editor is built at once; otherwise getSource builds it
		// lazily when there is still no inner value.
		if (_init_context._tree_viewer == null)
			createBaseEditor();
	}

	private void createBaseEditor() {
		Group base_group = new Group(_body, SWT.NONE);
		base_group.setText(TextFactory.getText("TransformDatasourceEditor.Transformed_Source"));
		base_group.setLayout(new FillLayout());
		_base_editor = new SelectableDatasourceEditor(_init_context, base_group);
		base_group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		if (!_init_context._read_only)
			_base_editor.addDatasourceEditListener(new DatasourceEditListener() {
				@Override
				public void datasourceChanged(DataSource new_value) {
					// A user edit of the inner source is taken as the untransformed value itself,
					// so the selection is no longer viewed through the inverse transform.
					_base_value = new_value;
					_convert_selection = false;
					fireChangeEvent();
				}
			});
	}

	private void addDefaultTransforms() {
		addTransforms(URLEncoder.getGlobalEncoders());
		addTransform(URLDecoder.INSTANCE);
		addTransform(ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		addTransform(ConversionOfBaseEncoder.BASE64URL.getEncodingTransform());
		addTransforms(HexEncoder.values());
		addTransforms(DigestTransform.availableDigests());
		addTransform(ByteLengthTransform.INSTANCE);
	}
	private void addTransforms(final Collection<? extends Transform> transforms) {
		for (Transform t : transforms)
			addTransform(t);
	}
	private void addTransforms(Transform... transforms) {
		for (Transform t : transforms)
			addTransform(t);
	}
	/**
	 * Appends to both the list and the combo so their indices stay aligned; duplicates are not
	 * checked here.
	 */
	private void addTransform(Transform tfm) {
		_transforms.add(tfm);
		_chooser.add(tfm.getName());
	}
	@Override
	public void setSource(DatasourceEditorSelectionContext ctx) {
		_self_selection = ctx;
		DataSource ds = ctx.getSource();
		if (ds instanceof TransformedDataSource) {
			TransformedDataSource tds = ((TransformedDataSource) ds);
			_base_value = tds.getTransformedSource();
			_convert_selection = false;
			Transform tfm = tds.getTransformation();
			// A transform not already listed is appended and selected, so any loaded transform can
			// be shown.
			int idx = _transforms.indexOf(tfm);
			if (idx < 0) {
				idx = _transforms.size();
				addTransform(tfm);
			}
			_chooser.select(idx);
			refreshBase(tfm);
		} else {
			// A plain source becomes the inner value and the first listed transform is
			// preselected; _convert_selection makes the inner editor see the selected bytes with
			// that transform reversed.
			_base_value = ds;
			_convert_selection = true;
			_chooser.select(0);
			adaptAndRefreshSelection();
		}
	}

	void adaptAndRefreshSelection() {
		if (_self_selection == null)
			return;
		int idx = _chooser.getSelectionIndex();
		if (idx >= 0) {
			Transform tfm = _transforms.get(idx);
			if (tfm instanceof AdaptableTransform)
				try {
					ByteBuffer original = _self_selection.getBaseValue();
					if (original != null) {
						// An adaptable transform is fitted to the currently selected bytes, and a
						// new variant is appended and selected. If adapting throws, the exception
						// is ignored and the originally selected transform is kept.
						InvertableTransform itfm = ((AdaptableTransform) tfm).adaptToOutput(original);
						if (itfm != tfm && !_transforms.contains(itfm)) {
							int new_idx = _transforms.size();
							addTransform(itfm);
							_chooser.select(new_idx);
							tfm = itfm;
						}
					}
				} catch (TransformationException e) {}
			refreshBase(tfm);
		}
	}

	private void refreshBase(Transform tfm) {
		if (_base_editor == null)
			return;
		DatasourceSelectionContext base_ctx = new DatasourceSelectionContext(_self_selection, _base_value);
		// Only when the source came in untransformed and the transform is invertible does the
		// inner editor get a context that undoes the transform on the selected bytes.
		if (_convert_selection && (tfm instanceof InvertableTransform)) {
			DataSource out = new TransformedDataSource(DataSourceInitializer.createUserInitiatedContext(), _base_value, tfm);
			base_ctx = new ConversionSelectionContext(new DatasourceSelectionContext(base_ctx, out), _base_value, (InvertableTransform) tfm);
		}
		_base_editor.setSource(base_ctx);
	}

	@Override
	public DataSource getSource() {
		int idx = _chooser.getSelectionIndex();
		if (idx < 0)
			return null;
		// No transformed source can be built without an inner value. The inner editor is created
		// on first need and the body is laid out again so it appears, while null is returned.
		if (_base_value == null) {
			if (_base_editor == null) {
				createBaseEditor();
				_body.layout();
			}
			return null;
		}
		return new TransformedDataSource(DataSourceInitializer.createUserInitiatedContext(), _base_value, _transforms.get(idx));
	}

	@Override
	public Control getControl() {
		return _body;
	}

	DatasourceEditorSelectionContext _self_selection;
	/**
	 * True while the inner value is the original untransformed selection; cleared once the source
	 * is known to be transformed or the user edits the inner source.
	 */
	boolean _convert_selection;
	DataSource _base_value;
	private SelectableDatasourceEditor _base_editor = null;
	/**
	 * Holds the transforms in the same order as the combo items, so a combo index is also a list
	 * index.
	 */
	private final List<Transform> _transforms = new ArrayList<Transform>(20);

	// Exposes the selected value with the transform reversed, so the base editor sees the untransformed value.
	static class ConversionSelectionContext extends DatasourceSelectionContext {

		private final Transform _inversion;

		public ConversionSelectionContext(DatasourceSelectionContext parent, DataSource root, InvertableTransform itfm) {
			super(parent, root);
			_inversion = itfm.invert();
		}

		@Override
		public ByteBuffer getBaseValue() {
			ByteBuffer bb = super.getBaseValue();
			if (bb != null)
				try {
					// A read-only view keeps the inversion from changing the original buffer's
					// content or position. If inversion throws, or gives equal bytes, the original
					// buffer is returned.
					ByteBuffer out = _inversion.transform(bb.asReadOnlyBuffer());
					if (!bb.equals(out))
						bb = out;
				} catch (TransformationException e) {}
			return bb;
		}
	}
}
