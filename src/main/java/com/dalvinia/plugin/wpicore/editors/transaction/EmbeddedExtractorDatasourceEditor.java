/*
 * Edits a datasource that pairs an HTTP extractor with a target datasource derived from the
 * extractor's variable names by a DataSourceRule. An entry advertises the editor, and it accepts a
 * selection only when every selected source's target equals what its rule produces for that
 * source's own variable names. The editor hosts an ExtractorEditPane: setSource loads the
 * extractor into the pane, and getSource asks the pane to build a new extractor and wraps it with
 * a freshly derived target. Problems reported by the pane are kept in _validity, and a change
 * event is fired so isValid reflects the latest report. The single-value factory uses a rule that
 * ignores the names and always targets "*value".
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.plugin.wpicore.view.actors.ExtractorEditPane;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/*
 * A datasource editor that embeds an extractor within it.
 */
public class EmbeddedExtractorDatasourceEditor extends DatasourceEditor
{
	public static final class EmbeddedExtractorDatasourceEditorEntry extends DataSourceEditorEntry
	{
		private final HttpTransaction _originating_transaction;
		private final ExtractorEditPane.ExtractorSpecialization _specialization;
		private final DataSourceRule _source_rule;
		/**
		 * This is created lazily by the first createEditor call. Later calls return the same
		 * instance and ignore their context and container arguments.
		 */
		private EmbeddedExtractorDatasourceEditor _extractor_editor;
		private EnabledRule _enabled_rule;

		private EmbeddedExtractorDatasourceEditorEntry(HttpTransaction originating_transaction,
				ExtractorEditPane.ExtractorSpecialization specialization,
				DataSourceRule source_rule, String label, EnabledRule enabled_rule)
		{
			super(EmbeddedExtractorDataSource.class, EmbeddedExtractorDatasourceEditor.class, label);
			_originating_transaction = originating_transaction;
			_specialization = specialization;
			_source_rule = source_rule;
			_enabled_rule = enabled_rule;
		}

		@Override
		public DatasourceEditor createEditor(DatasourceEditorInitializationContext context, Composite container) throws Exception
		{
			// Reuse a single editor instance across calls
			if (_extractor_editor == null)
			{
				_extractor_editor = new EmbeddedExtractorDatasourceEditor(context, _originating_transaction, _specialization, _source_rule, container);
			}
			return _extractor_editor;
		}

		@Override
		public boolean canEdit(DatasourceEditorSelectionContext context)
		{
			// The superclass check runs first, and only then is each selected source inspected.
			if (!super.canEdit(context))
				return false;

			// An empty source list passes this loop, so the result then rests on the superclass
			// check alone.
			for (DataSource ds : context.getSources())
			{
				if (!(ds instanceof EmbeddedExtractorDataSource))
					return false;
				EmbeddedExtractorDataSource edds = (EmbeddedExtractorDataSource)ds;
				// The expected target is rebuilt from this source's own variable names and
				// compared with equals. A source made under a different rule fails, so it is left
				// to another entry.
				if (!_source_rule.fromVariableNames(edds.getExtractor().getUserVariableNames().toArray(new String[0]))
						.equals(edds.getSource()))
				{
					return false;
				}
			}

			return true;
		}

		@Override
		public boolean isEnabled()
		{
			return _enabled_rule.isEnabled();
		}
	}

	public interface DataSourceRule
	{
		public DataSource fromVariableNames(String[] names);
	}

	public interface EnabledRule
	{
		public boolean isEnabled();
	}

	public static EmbeddedExtractorDatasourceEditorEntry
	createDataSourceEditorEntry(HttpTransaction originating_transaction,
			ExtractorEditPane.ExtractorSpecialization specialization,
			DataSourceRule source_rule, String variable_name, EnabledRule enabled_rule)
	{
		// The variable_name argument becomes the entry's label.
		return new EmbeddedExtractorDatasourceEditorEntry(originating_transaction, specialization, source_rule, variable_name, enabled_rule);
	}

	public static EmbeddedExtractorDatasourceEditorEntry
	createSingleValueExtractorDataSourceEditorEntry(HttpTransaction originating_transaction, EnabledRule enabled_rule)
	{
		return EmbeddedExtractorDatasourceEditor.createDataSourceEditorEntry(
				originating_transaction,
				ExtractorEditPane.singleValueSpecialization("*value"),
				SINGLE_VALUE_DATA_SOURCE,
				"Extract_from_Response_Content",
				enabled_rule);
	}

	private static final DataSourceRule SINGLE_VALUE_DATA_SOURCE = new DataSourceRule()
	{
		@Override
		public DataSource fromVariableNames(String[] names)
		{
			// The names are ignored, so every extractor built by this entry targets the same
			// "*value" user-state source.
			return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), "*value");
		}
	};

	public EmbeddedExtractorDatasourceEditor(DatasourceEditorInitializationContext context, HttpTransaction originating_transaction,
			ExtractorEditPane.ExtractorSpecialization specialization, DataSourceRule datasource_rule, Composite container)
	{
		super(context, container);
		// The rule is needed because getSource derives each target from it.
		if (datasource_rule == null)
			throw new NullPointerException("source_rule");
		_datasource_rule = datasource_rule;
		_body = new Composite(container, SWT.NONE);
		_body.setLayout(new GridLayout(1, true));
		// The pane takes its test case and repository straight from the context's fields.
		_editor = new ExtractorEditPane(_body, originating_transaction, context._testcase, context._repository);
		_editor.setLayoutData(new GridData(GridData.FILL_BOTH));
		_editor.setExtractorSpecialization(specialization);
		_editor.setProblemListener(new ExtractorEditPane.ProblemListener()
		{
			@Override
			public void setProblem(String reason, boolean can_ignore)
			{
				// A null reason that cannot be ignored is replaced by a generic message. A null
				// reason that can be ignored leaves _validity null, the same as clearProblem.
				if ((reason == null) && !can_ignore)
				{
					reason = TextFactory.getText("EmbeddedExtractorDatasourceEditor.extractor_is_not_valid"); //$NON-NLS-1$
				}
				// The validity is stored before the event fires, so listeners that call isValid
				// see the new value.
				_validity = reason;
				fireChangeEvent();
			}

			@Override
			public void clearProblem()
			{
				_validity = null;
				fireChangeEvent();
			}
		});
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		// Any other source type, including null, clears the pane.
		if (context.getSource() instanceof EmbeddedExtractorDataSource)
		{
			_editor.setExtractor((EditableHttpExtractor)((EmbeddedExtractorDataSource)context.getSource()).getExtractor());
		}
		else
		{
			_editor.setExtractor(null);
		}
	}

	@Override
	public DataSource getSource()
	{
		// A null result from the pane means no extractor could be built, and getSource then
		// returns null.
		EditableHttpExtractor extractor = (EditableHttpExtractor)_editor.createActor();
		if (extractor == null)
			return null;
		// The target is derived again on each call, so renaming variables in the pane changes the
		// target of the next result.
		return new EmbeddedExtractorDataSource(
			DataSourceInitializer.createUserInitiatedContext(),
			extractor,
			_datasource_rule.fromVariableNames(extractor.getUserVariableNames().toArray(new String[0]))
		);
	}

	@Override
	public String isValid()
	{
		// This returns the text of the last reported problem, or null after clearProblem or an
		// ignorable problem with no reason.
		return _validity;
	}

	private final Composite _body;
	private final ExtractorEditPane _editor;
	private final DataSourceRule _datasource_rule;
	private String _validity;

	ArrayList<DataSource> _sources = new ArrayList<DataSource>();
}
