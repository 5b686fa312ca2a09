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

/**
 * This element iterator works by first visiting primary tags that contain a
 * specific join attribute and saving the region extracted from each of them,
 * keyed by the value of that attribute.  Only the first primary tag with a
 * given attribute value is kept.  The iterator then visits the secondary tags
 * and looks up the value of their join attribute.  If a region was saved for
 * that value and the secondary tag passes the secondary filter, the saved
 * region is returned.
 *
 * <pre>
    Here's an example.  Consider the following HTML file

        <div>
            <label for="not-this">ignore me</label>
            <input type="button" id="not-this" value="ignorable">
        </div>
        <div>
            <label for="watch-this">note me</label>
            <input type="button" id="watch-this" value="noteworthy">
        </div>

    In this case, the <label> tags are visited and the region extracted from each
    is saved under the value of its for attribute.  When an <input> is visited whose
    id equals one of those values and which passes the filter, the region saved for
    the matching label is returned.
 * </pre>
 *
 * The join attribute values of the primary and secondary tags must match, e.g.,
 * label.for must equal input.id in the example above.
 */
public final class JoinedElementIterator implements IHtmlElementIterator {

    /**
     * identifies the primary tags and the attribute used to join them.
     */
    private final JoinTag _primary_tag_spec;

    /**
     * extracts a nested region of the primary tag
     */
    private final HtmlElementExtractorFactory _primary_tag_extractor;

    /**
     * identifies the secondary tags and the attribute used to join them.
     */
    private final JoinTag _secondary_tag_spec;

    /**
     * filters the secondary elements whose join attribute matches one of the
     * attributes saved from the primary tags.
     */
    private final HtmlElementFilterFactory _secondary_tag_filter;

    private static final long serialVersionUID = 1;

    /**
     * constructs a join iterator.
     * @param primary_tag_spec locates the input tags that will trigger the saving of attribute definitions.
     * @param primary_tag_extractor identifies the region associated with the primary tags.  The value of
     * this region is saved for subsequent output to other identical-valued tags
     * @param secondary_tag_spec identifies tags that should test identically to one saved in the primary tags.
     * @param secondary_tag_filter decides whether a matching secondary tag is accepted.
     */
    public JoinedElementIterator( JoinTag primary_tag_spec, HtmlElementExtractorFactory primary_tag_extractor, JoinTag secondary_tag_spec, HtmlElementFilterFactory secondary_tag_filter ) {
        _primary_tag_spec = primary_tag_spec;
        _primary_tag_extractor = primary_tag_extractor;
        _secondary_tag_spec = secondary_tag_spec;
        _secondary_tag_filter = secondary_tag_filter;
    }

    @Override
    public Region find( final byte[] content, int content_end, final DataSourceAssembler assembler )  throws OutOfDataError {
        // The map is rebuilt on each call, so no joins carry over between documents. ByteBuffer
        // keys compare by their remaining bytes, so equal attribute values from different tags
        // find the same entry.
        final Map<ByteBuffer,Region> tags = new HashMap<>();
        // The primary pass must finish before the secondary pass starts, because a secondary
        // lookup needs every saved primary region. This also lets a label placed after its input
        // still be joined.
        _primary_tag_spec.getType().visitElementsIn(content, content_end, createPrimaryTagIterator(assembler, tags) );

        // The secondary visitor's result is returned directly, and it is null when no secondary
        // both matched a saved key and passed the filter.
        return _secondary_tag_spec.getType().visitElementsIn(
                                content, content_end, createSecondaryTagIterator(assembler, tags) );
    }

    private ElementVisitor<Object> createPrimaryTagIterator( final DataSourceAssembler assembler, final Map<ByteBuffer, Region> tags ) throws OutOfDataError {
        final HtmlElementExtractor primary_attribute_extractor = _primary_tag_spec.getAttributeExtractor(assembler);
        final HtmlElementExtractor primary_tag_extractor = _primary_tag_extractor.createExtractor(assembler);

        return new ElementVisitor<Object>(){

            @Override
            public Object visit(Element e) {
                // A primary tag without the join attribute is ignored.
                Region key_region = primary_attribute_extractor.visit(e);
                if( key_region == null )
                    return null;
                ByteBuffer key = key_region.openByteBuffer();
                if( tags.containsKey(key) ) {
                    // enforce first match only
                    return null;
                }
                // If extraction yields null, nothing is stored under the key, so a later primary
                // with the same attribute value can still supply the region.
                Region extractable = primary_tag_extractor.visit(e);
                if( extractable != null )
                    tags.put( key, extractable );
                return null;
            }
        };
    }


    private HtmlElementExtractor createSecondaryTagIterator( final DataSourceAssembler assembler, final Map<ByteBuffer, Region> tags ) throws OutOfDataError {
        final HtmlElementExtractor secondary_attribute_extractor = _secondary_tag_spec.getAttributeExtractor(assembler);
        final HtmlElementFilter secondary_tag_filter = _secondary_tag_filter.createFilter(assembler);

        return new HtmlElementExtractor(){

            @Override
            public Region visit(Element e) {
                Region key_region = secondary_attribute_extractor.visit(e);
                // A secondary tag without the join attribute never matches.
                if( key_region == null )
                    return null;
                ByteBuffer key = key_region.openByteBuffer();
                // A secondary whose value no primary saved yields null, the same as a rejected
                // tag.
                Region extracted = tags.get( key );
                if( extracted == null )
                    return null;
                // The filter runs only after the key matched, so it is never called for unmatched
                // secondaries.
                return secondary_tag_filter.accept(e) ? extracted : null;
            }
        };
    }


    @Override
    public void gatherDependencies(Set<? super DataSource<Http>> sources ) {
        _primary_tag_spec.gatherDependencies(sources);
        _primary_tag_extractor.gatherDependencies(sources);
        _secondary_tag_spec.gatherDependencies(sources);
        _secondary_tag_filter.gatherDependencies(sources);
    }

    @Override
    public IHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context) {

        JoinTag primary_tag_replacement = _primary_tag_spec.replaceReferences(context);
        // A null from either replacement means that part cannot be converted.
        HtmlElementExtractorFactory primary_tag_extractor_replacement = _primary_tag_extractor.replaceReferences(context);

        // first element must be convertible, otherwise throw everything away
        if( primary_tag_extractor_replacement == null || primary_tag_replacement == null )
            return null;

        JoinTag secondary_tag_replacement = _secondary_tag_spec.replaceReferences(context);
        HtmlElementFilterFactory secondary_tag_filter_replacement = _secondary_tag_filter.replaceReferences(context);

        // if second is not convertible then simplify to first extractor with no convertible elements.
        if( secondary_tag_filter_replacement == null || secondary_tag_replacement == null )
            return new FirstHtmlElementIterator( primary_tag_replacement.getType(), primary_tag_extractor_replacement );

        // everything converted, recreate if needed
        if( primary_tag_replacement == _primary_tag_spec &&
            primary_tag_extractor_replacement == _primary_tag_extractor &&
            secondary_tag_replacement == _secondary_tag_spec &&
            secondary_tag_filter_replacement == _secondary_tag_filter )
            return this;
        // Only the parts that changed hold new objects; unchanged parts are shared with this
        // instance.
        return new JoinedElementIterator( primary_tag_replacement, primary_tag_extractor_replacement,
                                          secondary_tag_replacement, secondary_tag_filter_replacement );
    }


    @Override
    public String getTagName() {
        // The reported tag name is always the primary tag's, not the secondary's.
        return _primary_tag_spec.getTagName();
    }

    /**
     * partial extractor definition containing pertinent information about a tag whose
     * attribute is used to join tags together.  Basically, this is the trigger tag
     * and its tag type and its an attribute used to locate it.
     */
    public final static class JoinTag implements Serializable, HtmlExtractorConfigurationElement {
        private final String _tag_name;
        /**
         * Transient, so after deserialization it is null and getType rebuilds it from _tag_name.
         * Volatile, so a type resolved on one thread is seen by others; concurrent first calls
         * each resolve and store it.
         */
        private volatile transient ElementType _type;
        private final HtmlElementExtractorFactory _extractor;

        private static final long serialVersionUID = 1;

        /**
         * creates a new join tag specification.
         * @param type the type of html tag
         * @param attribute_name the attribute associated with the tag whose value will be tested
         */
        public JoinTag( DataSourceInitializer dsinit, ElementType type, String attribute_name ) {
            this(type.getName(), new HtmlAttributeExtractor(dsinit, attribute_name) );
            // Set after the delegating call, because the private constructor leaves it null for
            // lazy lookup.
            this._type = type;
        }

        private JoinTag( String tag_name, HtmlElementExtractorFactory extractor ) {
            _tag_name = tag_name;
            _extractor = extractor;
        }

        /**
         * extracts the attribute value associated with this.
         */
        HtmlElementExtractor getAttributeExtractor( DataSourceAssembler assembler ) throws OutOfDataError {
            return _extractor.createExtractor(assembler);
        }

        /**
         * extracts the html type, creating it as necessary if not given in the
         * constructor
         */
        ElementType getType() {
            ElementType et = _type;
            if( et == null ) {
                et = ElementType.getType(_tag_name);
                // A name with no known ElementType fails here, at first use rather than at
                // construction.
                if( et == null ) throw new IllegalStateException("invalid tag: "+_tag_name);
                _type = et;
            }
            return et;
        }

        /**
         * gets the name of the joined tag
         */
        public String getTagName() {
            return this._tag_name;
        }

        @Override
        public void gatherDependencies(Set<? super DataSource<Http>> sources) {
            _extractor.gatherDependencies(sources);
        }

        public JoinTag replaceReferences(DataSourceReplacementContext<Http> context) {
            HtmlElementExtractorFactory replacement_extractor = _extractor.replaceReferences(context);
            // Returning this when nothing changed lets JoinedElementIterator detect an unchanged
            // spec by identity.
            if( replacement_extractor == _extractor )
                return this;
            // A null extractor makes the whole spec unconvertible.
            if( replacement_extractor == null )
                return null;
            // Only the name is kept; the type is resolved again on first getType.
            return new JoinTag(_tag_name, replacement_extractor );
        }
    }

    /**
     * creates a join tag specification that uses the given tag type and default join attribute of "id".
     */
    public static JoinTag createJoinById(DataSourceInitializer dsinit, ElementType type ) {
        return new JoinTag( dsinit, type, "id" );
    }

    /**
     * creates a join tag specification that uses the label tag type and default join attribute of "for".
     */
    public static JoinTag createLabelJoinSpec(DataSourceInitializer dsinit)  {
        return new JoinTag( dsinit, ElementType.LABEL, "for" );
    }
}
