/*
 * Captures the content of an HTML element from an HTTP response into a named user variable.
 * extractData hands the raw response bytes to an element iterator that locates the region, then
 * stores that region through the user state with the decoder applied. The convenience constructors
 * default to a first-element iterator and the HTML entity decoder. Reference replacement swaps
 * only the iterator and copies the variable name and decoder.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.extractor.BaseExtractor;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ElementType;

import java.util.HashSet;
import java.util.Set;

/**
 * Extracts the content of an HTML tag.
 */
public final class HtmlTagExtractor extends BaseExtractor implements DecodingExtractor
{
	private final IVariableDecoder _decoder;
	private final IHtmlElementIterator _element_iterator;
	private final String _user_variable;

	public HtmlTagExtractor(
		ElementType type,
		HtmlElementExtractorFactory element_extractor,
		String user_var)
	{
		this(new FirstHtmlElementIterator(type, element_extractor), user_var);
	}

	public HtmlTagExtractor(IHtmlElementIterator iterator, String user_var)
	{
		this(iterator, user_var, EntityDecoder.getHTMLEntityDecoder());
	}

	public HtmlTagExtractor(
		IHtmlElementIterator iterator,
		String user_var,
		IVariableDecoder decoder)
	{
		if (iterator == null)
			throw new NullPointerException("iterator");
		_element_iterator = iterator;

		if (user_var == null)
			throw new NullPointerException("user variable name");
		_user_variable = user_var;

		if (decoder == null)
			throw new NullPointerException("decoder");
		_decoder = decoder;
	}

	/**
	 * Copy constructor for replaceReferences: the base state comes from super, and only the
	 * iterator differs.
	 */
	private HtmlTagExtractor(HtmlTagExtractor cloned_extractor, IHtmlElementIterator iterator)
	{
		super(cloned_extractor);
		if (iterator == null)
			throw new NullPointerException("iterator");
		_element_iterator = iterator;

		_user_variable = cloned_extractor._user_variable;
		_decoder = cloned_extractor._decoder;
	}

	@Override
	public String getVariableName()
	{
		return _user_variable;
	}

	@Override
	public boolean requiresContent()
	{
		return true;
	}

	@Override
	public void extractData(
		final HttpRequest request,
		final HttpResponse response,
		final UserState user,
		DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException, OutOfDataError
	{
		final ByteArrayBuffer content = response.getContent();
		// A missing or empty body fails before any parsing, with the same exception type as a
		// missing tag.
		if (content == null || content.getDataLength() == 0)
			throw new ExtractorSourceNotFoundException(TextFactory.getText("No_Content"));

		// Without a supplied assembler one is built from the user state, so the iterator always
		// has something to resolve data sources through.
		if (assembler == null)
			assembler = new DataSourceAssembler(user);

		// The data length goes with the array so the iterator stops at the end of the data rather
		// than the end of the backing array.
		Region region = _element_iterator.find(content.peekByteArray(), content.getDataLength(), assembler);
		if (region == null)
		{
			throw new ExtractorSourceNotFoundException(
				TextFactory.getText("HtmlTagExtractor.no_tag", new Object[] { _element_iterator.getTagName() }));
		}

		// The region's own array, start and length are passed so the decoder works on exactly the
		// located bytes.
		user.captureVariable(_user_variable, region._content, region._start, region.length(), _decoder);
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText(
			"HtmlTagExtractor.description",
			new Object[] { _element_iterator.getTagName(), _user_variable });
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext<Http> references)
	{
		IHtmlElementIterator replacement_iterator = _element_iterator.replaceReferences(references);
		if (replacement_iterator == _element_iterator)
			return this;
		// A null iterator means its sources cannot be resolved, so the extractor itself is
		// dropped.
		if (replacement_iterator == null)
			return null;
		return new HtmlTagExtractor(this, replacement_iterator);
	}

	@Override
	public Set<DataSource<Http>> getDependencies()
	{
		// A new set is built on each call and filled by the iterator's whole tree of parts.
		Set<DataSource<Http>> deps = new HashSet<DataSource<Http>>();
		_element_iterator.gatherDependencies(deps);
		return deps;
	}

	@Override
	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	private static final long serialVersionUID = -8957968997417230584L;
}
