/*
 * Filters HTML elements on whether a boolean attribute, such as one named "disabled", is present.
 * The attribute name comes from a data source, resolved to bytes once per createFilter call. The
 * returned filter accepts elements whose attribute state matches _accept_when_set.
 * gatherDependencies and replaceReferences expose that single source, so the name can be
 * substituted.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public class HasBooleanAttributeSetFilter extends AbstractHtmlElementFilterFactory {

	public HasBooleanAttributeSetFilter(DataSourceInitializer dsinit, String attrib_name, boolean accept_when_set) {
		this(
			/*attribute name should be UTF8-ish, even though HTML probably won't respect it under some encoding
			it shouldn't matter at this point. */
			new FixedValueSource(dsinit, attrib_name, "UTF-8"),
			accept_when_set);		
	}
	
	public HasBooleanAttributeSetFilter(DataSource<Http> attrib_name, boolean accept_when_set) {
		_attribute_name = attrib_name;
		_accept_when_set = accept_when_set;
	}

	@Override
	public void gatherDependencies(Set<? super DataSource<Http>> sources) {
		sources.add(_attribute_name);
	}

	@Override
	public AbstractHtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError {
		// Resolved once here rather than per element, so every element checked by this filter uses
		// the same name bytes.
		final byte[] attribute_name_bytes = DataSourceAssembler.getValueAsByteArray(assembler, _attribute_name);
		return new AbstractHtmlElementFilter() {
			@Override
			public boolean accept(Element element) {
				Boolean result = element.hasAttributeSet(attribute_name_bytes);
				// A null answer is handled like "not set". With accept_when_set true, only TRUE is
				// accepted. With false, both FALSE and null are accepted.
				if (result == null) return !_accept_when_set;
				else if (result == _accept_when_set) return true;
				else return false;
			}
		};
	}
	
	@Override
	public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> context) {
		// Returns this when the source is unchanged, null when it was removed, and otherwise a
		// copy that keeps the same accept flag.
		final DataSource<Http> replaced = _attribute_name.replaceReferences(context);
		if (replaced == _attribute_name) return this;
		if (replaced == null) return null;
		else return new HasBooleanAttributeSetFilter(replaced, _accept_when_set);
	}
	
	private final DataSource<Http> _attribute_name;
	final boolean _accept_when_set;
	
	private static final long serialVersionUID = 1L;
}
