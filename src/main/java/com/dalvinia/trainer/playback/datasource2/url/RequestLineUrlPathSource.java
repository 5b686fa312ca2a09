/*
 * Supplies the request-target bytes of an HTTP start line from a linked URL data source. The
 * proxify flag, fixed at construction, decides whether the whole URL is written or only its path
 * and query. write sends those bytes to the Http assembler, and getLength predicts their size from
 * the linked source where it can, or else falls back to fixed estimates. Replacement builds a new
 * instance only when the linked URL changes, and of the region operations only a whole-region
 * write is allowed.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Writes the request target of a start line -- the whole URL when the start line is proxified, otherwise only its
 * path and query.
 *
 * If the linked URL is a UrlDataSource, its path data source is used directly; otherwise the linked URL is parsed
 * and its PATHQUERY component is written.
 */
public class RequestLineUrlPathSource
    extends AbstractCompoundDataSource<Http>
    implements PartitionableDataSource<Http>
{
    /**
     * Only child of this source; getReferences exposes it and wrapChildReplacements rebuilds
     * around it.
     */
    private final DataSource _url;
    private final boolean    _proxify_start_line;


    public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, RequestLine req_line) {
        // Reads the proxify flag from the request line once; the boolean is kept, not the line.
        this(init, url, req_line.isProxified());
    }


    public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, boolean proxify) {
        super(init);
        _url                = url;
        _proxify_start_line = proxify;
    }


    public boolean isProxified() {
        return _proxify_start_line;
    }


    @Override
    public void write(Http assembler)
        throws OutOfDataError
    {
        if (_proxify_start_line) {
            // Proxified: the linked URL is written unchanged.
            DataSourceAssembler.write(assembler, _url);
        }
        else {
            if (_url instanceof UrlDataSource) {
                // A UrlDataSource already holds a separate path source, so no parsing is needed.
                DataSourceAssembler.write(assembler, ((UrlDataSource)_url).getPathSource());
            }
            else {
                try {
                    // Any other source is parsed with the URL field parser, and the result is read
                    // as named components.
                    ParsedComponentFieldData<ParsedBinaryFieldData> url  =
                        (ParsedComponentFieldData<ParsedBinaryFieldData>)DataSourceAssembler.getParsedValue(assembler, _url, HttpUrlFieldParser.INSTANCE);
                    ParsedBinaryFieldData path =
                        url.getComponents().get("PATHQUERY");

                    // A missing PATHQUERY component and a parse failure both surface as
                    // UnresolvableFieldError for PATHQUERY.
                    if (path == null)
                        throw new UnresolvableFieldError("PATHQUERY");

                    assembler.getAssembler().write(path.getValue());
                }
                catch (ParsingException pe) {
                    throw new UnresolvableFieldError("PATHQUERY", pe);
                }
            }
        }
    }


    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
        DataSource replacement = _url.replaceReferences(replacements);

        // Identity comparison: if nothing in the child was replaced, this same instance is kept.
        if (replacement != _url)
            return new RequestLineUrlPathSource(DataSourceInitializer.createCopyContext(this), replacement, _proxify_start_line);

        return this;
    }


    @Override
    public Collection<DataSource<Http>> getReferences() {
        return Collections.singleton(_url);
    }


    @Override
    public int getLength() {
        // Only a partitionable child can be measured; any other child gets the fixed estimate.
        if (_url instanceof PartitionableDataSource) {
            PartitionableDataSource<?> partitionable = (PartitionableDataSource<?>)_url;

            if (_proxify_start_line)
                return partitionable.getLength();

            if (_url instanceof UrlDataSource) {
                UrlDataSource urlSource = (UrlDataSource)_url;
                DataSource<?> pathSource = urlSource.getPathSource();

                // The path source's own length if it can be measured; otherwise the full URL's
                // length is returned.
                if (pathSource instanceof PartitionableDataSource)
                    return ((PartitionableDataSource<?>)pathSource).getLength();

                return partitionable.getLength();
            }

            try {
                ConstantDataSource<?> constantValue = partitionable.getStartingValue();
                // A null starting value skips this block and falls through to the fixed estimate.
                if (constantValue != null) {
                    ByteBuffer buffer = constantValue.getValue();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    
                    String urlString = new String(bytes);
                    HttpUrl url = new HttpUrl(urlString);
                    String pathQuery = url.getPath();
                    
                    if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                        // Path "/a" with query "x=1" gives "/a?x=1", 6 bytes; a null or empty
                        // query adds no "?".
                        pathQuery = pathQuery + "?" + url.getQuery();
                    }
                    
                    // Both decoding and this byte count use the platform default charset.
                    return pathQuery.getBytes().length;
                }
            } catch (Exception e) {
                // Any failure while decoding or parsing falls back to the child's own length.
                return partitionable.getLength();
            }
        }

        return estimateLength();
    }


    /**
     * Fixed guesses used only when nothing can be measured, not derived from any data.
     */
    private int estimateLength() {
        if (_proxify_start_line)
            return 256;  // Assume URL length
        else
            return 128;  // Assume path length
    }


    @Override
    public DataSource<Http> getSourceAt(int offset, int length) {
        // Sub-region extraction is not supported
        throw new UnsupportedOperationException("RequestLineUrlPathSource does not support sub-region extraction");
    }


    @Override
    public void writeRegion(DataSourceAssembler assembler, int offset, int length)
        throws OutOfDataError
    {
        // Similar to getSourceAt, only support writing the entire region
        if (offset == 0 && length == getLength()) {
            // The length is compared with getLength(), which may be an estimate such as 128, so
            // callers must pass exactly the value getLength() reported.
            write(assembler);
        } else {
            throw new UnsupportedOperationException("RequestLineUrlPathSource does not support partial region writing");
        }
    }


    @Override
    public ConstantDataSource<Http> getStartingValue() {
        // This source never offers a constant starting value.
        return null;
    }


    public PartitionableDataSource<Http> replaceRegion(int offset, int length, DataSource<Http> replacement,
            DataSourceReplacementConflictHandler conflicthandler) {
        // Both replaceRegion overloads refuse replacement for any offset and length.
        throw new UnsupportedOperationException("RequestLineUrlPathSource does not support region replacement");
    }
    
    public PartitionableDataSource<Http> replaceRegion(int offset, int length, DataSource<Http> replacement, 
            DataSourceReplacementContext<Http> context) {
        throw new UnsupportedOperationException("RequestLineUrlPathSource does not support region replacement");
    }
    

    @Override
    public String toString() {
        // Display text is looked up under the "URI" key.
        return TextFactory.getText("URI");
    }


    private static final long serialVersionUID = -4623800740740732228L;
}
