package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;

import java.util.Set;

/**
 * Visits elements of one type with the extractor. Used as an extractor itself, it applies the same
 * search to the children of a content element.
 */
public class FirstHtmlElementIterator implements IHtmlElementIterator, HtmlElementExtractorFactory {

	/**
	 * 
	 * @param type type of the element we wish to find, such as "script" or "img"
	 * @param extractor An HtmlElementExtractor to apply to the matching node 
	 */
	public FirstHtmlElementIterator(ElementType type, HtmlElementExtractorFactory extractor) {
		_type = type;
		// The name is kept because _type is transient. After deserialization, getType resolves the
		// type again from this name.
		_tag_name = type.getName();
		if (extractor == null) throw new NullPointerException("extractor");
		_extractor = extractor;
	}


	@Override
	public Region find(byte[] content, int content_end, DataSourceAssembler dsassembler) throws OutOfDataError {
		// A new extractor is built for each call because it draws values from this assembler.
		final HtmlElementExtractor extractor = _extractor.createExtractor(dsassembler);
		return getType().visitElementsIn(content, content_end, extractor);
	}

	@Override
	public HtmlElementExtractor createExtractor(DataSourceAssembler dsassembler) throws OutOfDataError {
		final HtmlElementExtractor sub_extractor = _extractor.createExtractor(dsassembler);
		return new HtmlElementExtractor() {

			@Override
			public Region visit(Element e) {
				// Elements that are not content elements have no children to search.
				if (!(e instanceof ContentElement)) return null;
				return ((ContentElement)e).visitChildren(getType(), sub_extractor);
			}
		};
	}


	ElementType getType() {
		// The volatile field is read once, so the null check and the return use the same value.
		ElementType et = _type;
		if (et == null) {
			// We may trigger a state-corruption if there is a race-condition to where
			// the same object is assigned here, but that is okay as the objects are equivalent.
			// NOTE: this kind of optimization should only be done on immutable objects.
			et = ElementType.getType(_tag_name);
			// A name that no longer resolves fails here instead of returning null.
			if (et == null) throw new IllegalStateException("Unrecognized type: " + _tag_name);
			_type = et;
		}
		return et;
	}

	@Override
	public String getTagName() { return _tag_name; }

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		_extractor.gatherDependencies(sources);
	}

	@Override
	public FirstHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context) {
		HtmlElementExtractorFactory replaced_extractor = _extractor.replaceReferences(context);
		if (replaced_extractor == _extractor) return this;
		// A null replacement removes this iterator entirely.
		if (replaced_extractor == null) return null;
		else return new FirstHtmlElementIterator(getType(), replaced_extractor);
	}


	/**
	 * volatile to allow reasonable optimization mentioned in {@link #getType()}.
	 */
	private transient volatile ElementType _type;
	private final String _tag_name;
	private final HtmlElementExtractorFactory _extractor;
	private static final long serialVersionUID = 2L;
}
