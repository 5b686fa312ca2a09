/*
 * Finds the content of a primary HTML element by joining it to a secondary element through
 * matching attribute values, such as a label's "for" attribute and another element's "id". find
 * makes two passes over the same bytes: the first maps each primary key value to the region
 * extracted from that element, and the second looks up each secondary element's key in that map
 * and offers the hit to the secondary filter. JoinTag pairs an element type with the extractor
 * that reads its join attribute. Dependency gathering and reference replacement walk all four
 * parts, and when only the secondary side cannot be resolved, replacement falls back to a plain
 * first-element iterator.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.ElementVisitor;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JoinedElementIterator
	implements IHtmlElementIterator
{
	private final JoinTag _primary_tag_spec;
	private final JoinTag _secondary_tag_spec;
	private final HtmlElementExtractorFactory _primary_tag_extractor;
	private final HtmlElementFilterFactory _secondary_tag_filter;

	public JoinedElementIterator(
		JoinTag primary_tag_spec,
		HtmlElementExtractorFactory primary_tag_extractor,
		JoinTag secondary_tag_spec,
		HtmlElementFilterFactory secondary_tag_filter)
	{
		_primary_tag_spec = primary_tag_spec;
		_primary_tag_extractor = primary_tag_extractor;

		_secondary_tag_spec = secondary_tag_spec;
		_secondary_tag_filter = secondary_tag_filter;
	}

	@Override
	public Region find(byte[] content, int content_end, DataSourceAssembler assembler)
		throws OutOfDataError
	{
		/*
		 * Map the join attribute value of each primary tag to the content
		 * extracted from it, then return the content of the first primary tag
		 * whose key matches the join attribute of an accepted secondary tag.
		 */

		final Map<ByteBuffer, Region> tags = new HashMap<ByteBuffer, Region>();

		// This pass must run first because the secondary visitor only reads the map it fills; its
		// return value is not used.
		_primary_tag_spec.getType().visitElementsIn(
			content,
			content_end,
			createPrimaryTagIterator(assembler, tags));

		return _secondary_tag_spec.getType().visitElementsIn(
			content,
			content_end,
			createSecondaryTagIterator(assembler, tags));
	}

	private ElementVisitor<Object> createPrimaryTagIterator(
		DataSourceAssembler assembler,
		final Map<ByteBuffer, Region> tags)
		throws OutOfDataError
	{
		final HtmlElementExtractor primary_attribute_extractor = _primary_tag_spec.getAttributeExtractor(assembler);
		// Both extractors are created once per find call, before any element is visited, so
		// data-source values are resolved once and shared by every primary element.
		final HtmlElementExtractor primary_tag_extractor = _primary_tag_extractor.createExtractor(assembler);
		return new ElementVisitor<Object>()
		{
			@Override
			public Object visit(Element e)
			{
				// Primary elements without the join attribute are skipped.
				Region key_region = primary_attribute_extractor.visit(e);
				if (key_region == null)
					return null;

				// The map relies on ByteBuffer equality and hashing, which compare the remaining
				// bytes, so equal attribute values taken from different positions in the content
				// land on the same entry.
				ByteBuffer key = key_region.openByteBuffer();
				// The first element with a given key whose extraction succeeds wins; an earlier
				// duplicate whose extraction returned null leaves no entry, so a later duplicate
				// can still fill it.
				if (tags.containsKey(key))
					return null;

				Region extractable = primary_tag_extractor.visit(e);
				if (extractable != null)
					tags.put(key, extractable);
				return null;
			}
		};
	}

	private HtmlElementExtractor createSecondaryTagIterator(
		DataSourceAssembler assembler,
		final Map<ByteBuffer, Region> tags)
		throws OutOfDataError
	{
		final HtmlElementExtractor secondary_attribute_extractor = _secondary_tag_spec.getAttributeExtractor(assembler);
		// The filter is created once per find call, so a counting filter such as the indexed one
		// starts from its configured position on each search.
		final HtmlElementFilter secondary_tag_filter = _secondary_tag_filter.createFilter(assembler);

		return new HtmlElementExtractor()
		{
			@Override
			public Region visit(Element e)
			{
				Region key_region = secondary_attribute_extractor.visit(e);
				if (key_region == null)
					return null;

				ByteBuffer key = key_region.openByteBuffer();
				Region extracted = tags.get(key);
				if (extracted == null)
					return null;

				// The filter is consulted only after a key match, so a counting filter numbers
				// matched secondary elements only: index 1 picks the second matched element, not
				// the second element of its type.
				if (secondary_tag_filter.accept(e))
					return extracted;

				return null;
			}
		};
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources)
	{
		_primary_tag_spec.gatherDependencies(sources);
		_primary_tag_extractor.gatherDependencies(sources);

		_secondary_tag_spec.gatherDependencies(sources);
		_secondary_tag_filter.gatherDependencies(sources);
	}

	@Override
	public IHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context)
	{
		JoinTag primary_tag_replacement = _primary_tag_spec.replaceReferences(context);
		HtmlElementExtractorFactory primary_tag_extractor_replacement = _primary_tag_extractor.replaceReferences(context);
		// If the primary side cannot be resolved there is nothing to extract, so the whole
		// iterator is dropped.
		if (primary_tag_extractor_replacement == null || primary_tag_replacement == null)
			return null;

		JoinTag secondary_tag_replacement = _secondary_tag_spec.replaceReferences(context);
		HtmlElementFilterFactory secondary_tag_filter_replacement = _secondary_tag_filter.replaceReferences(context);

		if (secondary_tag_filter_replacement == null || secondary_tag_replacement == null)
		{
			// Fall back to the primary tag alone when the secondary side cannot be resolved.
			return new FirstHtmlElementIterator(
				primary_tag_replacement.getType(),
				primary_tag_extractor_replacement);
		}

		// When no part changed, the same instance is returned so callers can detect "no change" by
		// identity.
		if (primary_tag_replacement == _primary_tag_spec &&
			primary_tag_extractor_replacement == _primary_tag_extractor &&
			secondary_tag_replacement == _secondary_tag_spec &&
			secondary_tag_filter_replacement == _secondary_tag_filter)
		{
			return this;
		}

		return new JoinedElementIterator(
			primary_tag_replacement,
			primary_tag_extractor_replacement,
			secondary_tag_replacement,
			secondary_tag_filter_replacement);
	}

	/**
	 * The primary tag name is what HtmlTagExtractor puts in its messages.
	 */
	@Override
	public String getTagName()
	{
		return _primary_tag_spec.getTagName();
	}

	public static final class JoinTag
		implements Serializable, HtmlExtractorConfigurationElement
	{
		private final String _tag_name;
		/**
		 * The type is not serialized; getType rebuilds it from the tag name, and volatile makes
		 * the cached value visible to other threads, though racing first calls may each look it
		 * up.
		 */
		private transient volatile ElementType _type;

		private final HtmlElementExtractorFactory _extractor;

		/**
		 * @param dsinit
		 *        block context.
		 * @param type
		 *        element which contains keying attribute
		 * @param join_attribute
		 *        name of key attribute
		 */
		public JoinTag(DataSourceInitializer dsinit, ElementType type, String join_attribute)
		{
			// The public constructor caches the type at once, so getType needs no lookup for tags
			// built this way.
			this(type.getName(), new HtmlAttributeExtractor(dsinit, join_attribute));
			_type = type;
		}

		/**
		 * @param tag_name
		 *        name of the element, resolved to its type on demand.
		 * @param extractor
		 *        extract data
		 */
		private JoinTag(String tag_name, HtmlElementExtractorFactory extractor)
		{
			_tag_name = tag_name;
			_extractor = extractor;
		}

		HtmlElementExtractor getAttributeExtractor(DataSourceAssembler assembler)
			throws OutOfDataError
		{
			return _extractor.createExtractor(assembler);
		}

		/**
		 * Throws IllegalStateException when the stored name is not known to ElementType.getType.
		 */
		ElementType getType()
		{
			ElementType et = _type;
			if (et == null)
			{
				et = ElementType.getType(_tag_name);
				if (et == null)
					throw new IllegalStateException("invalid tag: " + _tag_name);
				_type = et;
			}
			return et;
		}

		public String getTagName()
		{
			return _tag_name;
		}

		@Override
		public void gatherDependencies(Set<? super DataSource<Http>> sources)
		{
			_extractor.gatherDependencies(sources);
		}

		public JoinTag replaceReferences(DataSourceReplacementContext<Http> context)
		{
			HtmlElementExtractorFactory replacement_extractor = _extractor.replaceReferences(context);
			if (replacement_extractor == _extractor)
				return this;
			if (replacement_extractor == null)
				return null;
			// A tag rebuilt from its name starts with no cached type and resolves it on the first
			// getType call.
			return new JoinTag(_tag_name, replacement_extractor);
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Joins on the tag's "id" attribute.
	 * 
	 * @param dsinit
	 *        block context.
	 * @param type
	 *        element which contains keying attribute
	 * @return specification
	 */
	public static JoinTag createJoinById(DataSourceInitializer dsinit, ElementType type)
	{
		return new JoinTag(dsinit, type, "id");
	}

	public static JoinTag createLabelJoinSpec(DataSourceInitializer dsinit)
	{
		return new JoinTag(dsinit, ElementType.LABEL, "for");
	}

	private static final long serialVersionUID = 1L;
}
