/*
 * Turns one multi-part field value into a data source that rebuilds it at playback from several
 * regex matches in a response. The detector supplies a mapping from each value part to a 1-based
 * match number. `initalizeSourcePrerequisites` must run before `configureField`, because it builds
 * the concatenating data source into `_datasource` and `configureField` hands that field to the
 * context. `equals` and `hashCode` compare the pattern text, capture group, mapping and separator,
 * and `equals` also requires the same transaction object.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Concrete assignment that collects ALL regex capture groups matching a multi-part field value.
 * Builds a ConcatenatingDataSource with one EmbeddedExtractorDataSource per regex match site.
 */
class CollectAllRegexAssignment extends Assignment
{
	private final HttpTransaction _txn;
	final TransactionCursor _cursor;
	private final Pattern _search_pattern;

	private final int _capture_group;
	/**
	 * Entry i is the 1-based match number whose capture supplies part i of the value.
	 */
	private final int[] _match_mapping;
	private final String _value_separator;

	private final IVariableDecoder _decoder;

	private ConcatenatingDataSource _datasource;


	CollectAllRegexAssignment(AssignmentSource source,
			Pattern searchPattern, int captureGroup, int[] matchMapping,
			String separator, IVariableDecoder decoder)
	{
		_txn = source.getTransaction();
		_cursor = source.getCursor();
		_search_pattern = searchPattern;
		_capture_group = captureGroup;
		_match_mapping = matchMapping;
		_value_separator = separator;
		_decoder = decoder;
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		if (CollectAllRegexAssignmentDetector.DEBUG)
		{
			Debug.log.out("CollectAllRegexAssignment.initalizeSourcePrerequisites - building compound datasource with "
					+ _match_mapping.length + " parts, separator='" + _value_separator + "'");
		}

		// One initializer context is shared by the container and by every part source built in
		// this call.
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);

		// Create a container with interspersed list delimiters
		ConcatenatingDataSource container = ConcatenatingDataSource.createInterspersedListContainer(
				init, _value_separator);

		// Build base name from the field's name
		String baseName = suggestVariableName(context);

		// The parts are appended in mapping order, so the separator falls between them in the same
		// order as in the original value; an empty mapping leaves the container with no parts.
		for (int i = 0; i < _match_mapping.length; i++)
		{
			int matchNumber = _match_mapping[i];

			// Create unique variable name for this part
			String varname = context.createUniqueVariableName(baseName + "_part" + i);
			if (CollectAllRegexAssignmentDetector.DEBUG)
			{
				Debug.log.out("CollectAllRegexAssignment - part[" + i + "] varname=" + varname
						+ " matchNumber=" + matchNumber);
			}

			// Build SparseArrayList capture specs: index = matchNumber-1, value = [CaptureParameter at capture_group]
			RegExExtractor.CaptureParameter[] parameters = new RegExExtractor.CaptureParameter[_capture_group + 1];
			parameters[_capture_group] = new RegExExtractor.CaptureParameter(varname);
			List<List<RegExExtractor.CaptureParameter>> matchList = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(matchNumber);
			// Match numbers are 1-based, so match 3 goes at index 2. With mapping {3, 1}, part 0
			// reads the third match and part 1 reads the first.
			matchList.set(matchNumber - 1, Arrays.asList(parameters));

			RegExExtractor extractor = new RegExExtractor(
					_search_pattern, matchList, _decoder,
					HttpMessageFilters.CONTENT, null);

			UserStateVariableAssignment.prepareExtractor(extractor);

			UserStateSource varSource = new UserStateSource(init, varname);
			EmbeddedExtractorDataSource embeddedDS =
					new EmbeddedExtractorDataSource(init, extractor, varSource);
			// The container returned by `append` is kept, so the next part is added after this
			// one.
			container = container.append(embeddedDS);
		}

		_datasource = container;

		if (CollectAllRegexAssignmentDetector.DEBUG)
		{
			Debug.log.out("CollectAllRegexAssignment.initalizeSourcePrerequisites - datasource created: "
					+ _datasource.getClass().getSimpleName() + " with " + _datasource.length()
					+ " elements, hasListDelimiters=" + _datasource.hasListDelimiters());
		}
	}

	@Override
	public void configureField(AssignmentContext context)
	{
		if (CollectAllRegexAssignmentDetector.DEBUG)
		{
			Debug.log.out("CollectAllRegexAssignment.configureField - setting field "
					+ context.getField().getDisplayName()
					+ " datasource=" + (_datasource != null
						? _datasource.getClass().getSimpleName() + "[" + _datasource.length() + " elements]"
						: "NULL!"));
		}
		// This is null unless `initalizeSourcePrerequisites` ran first.
		context.setFieldSource(_datasource);
	}

	private String suggestVariableName(AssignmentContext context)
	{
		FieldFacade field = context.getField();
		// A field showing the value half of a name/value pair takes its variable name from the
		// pair's name. Any other field uses its own display name.
		if (NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
		{
			FieldFacade parent = field.getParent();
			if (parent instanceof NameValueFieldFacade)
				return ((NameValueFieldFacade)parent).getName().getDisplayValue();
		}
		return field.getDisplayName();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (!super.equals(obj))
			return false;

		CollectAllRegexAssignment that = (CollectAllRegexAssignment)obj;
		// The decoder and cursor are not compared, and the transaction must be the same instance,
		// not just an equal one.
		if (_search_pattern.pattern().equals(that._search_pattern.pattern())
				&& _capture_group == that._capture_group
				&& Arrays.equals(_match_mapping, that._match_mapping)
				&& _value_separator.equals(that._value_separator)
				&& _txn == that._txn)
		{
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Because `+` binds tighter than `^`, the capture group is added to the separator's hash
		// before the XOR. The transaction is left out of the hash, which still agrees with
		// `equals`.
		return super.hashCode()
				^ _search_pattern.pattern().hashCode()
				^ Arrays.hashCode(_match_mapping)
				^ _value_separator.hashCode()
				+ _capture_group;
	}
}
