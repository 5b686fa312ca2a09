/*
 * Rebuilds a complete HTTP request from four child sources: the URL, the request-line, the headers
 * and the body. write emits only the request-line, headers and body. The URL is reached
 * indirectly, through the request-line, Host and Cookie sources that are built on it. When
 * replacement removes a child (replaceReferences returns null), wrapChildReplacements rebuilds
 * that child from the recorded request in the context's removal context and reports the rebuilt
 * source through suggestReplacement. The URL and body are resolved before the request-line and
 * headers because those later rebuilds depend on them.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * A DataSource that generates a complete HTTP Request
 */
public class RequestDataSource extends AbstractCompoundDataSource<Http> implements LabeledDataSource<Http>
{
    /**
     * The request-URL - as in the request-line of the raw request,
     * the combination of either scheme, authority, path, and query string,
     * or a simple path of the form /path?query-string.
     */
    private final DataSource<Http> _url;
    private final DataSource<Http> _start_line;
    private final DataSource<Http> _headers;
    private final DataSource<Http> _body;
    
    private static final long serialVersionUID = 2283195980824580037L;
    
    public RequestDataSource(final DataSourceInitializer init,
                             final DataSource<Http> url,
                             final DataSource<Http> start_line,
                             final DataSource<Http> headers,
                             final DataSource<Http> body)
    {
        super(init);
        
        _url = url;
        _start_line = start_line;
        _headers = headers;
        _body = body;
    }

    @Override
    public void write(final Http assembler) throws OutOfDataError
    {
        // Children are written in wire order. _url is never written here; its bytes appear only
        // through the sources that wrap it.
        DataSourceAssembler.write(assembler.getAssembler(), _start_line);
        DataSourceAssembler.write(assembler.getAssembler(), _headers);
        DataSourceAssembler.write(assembler.getAssembler(), _body);
    }
    
    /**
     * The request-URL - as in the request-line of the raw request,
     * the combination of either scheme, authority, path, and query string,
     * or a simple path of the form /path?query-string.
     * @return the DataSource which generates the request-URL.
     */
    public DataSource<Http> getUrlSource()
    {
        return _url;
    }
    
    /**
     * @return the source that produces the HTTP request-body
     */
    public DataSource<Http> getBodySource()
    {
        return _body;
    }
    
    /**
     * @return the source that recreates the HTTP request-line
     */
    public DataSource<Http> getStartLineSource()
    {
        return _start_line;
    }
    
    /**
     * @return the source that recreates the HTTP headers
     */
    public DataSource<Http> getHeaderSource()
    {
        return _headers;
    }

    /*
     * This implementation propagates replaceReferences calls to the child
     * components of the DataSource.
     */
    @Override
    protected DataSource<Http> wrapChildReplacements(final DataSourceReplacementContext replacements)
    {
        // This must run first: the rebuilt request-line and the Host and Cookie headers below are
        // all built on urlrep.
        DataSource<Http> urlrep = _url.replaceReferences(replacements);
        if (urlrep == null)
        {
            /*
             * The context knows enough about the DataSource's children
             * that it can recreate them, even if the replaced DataSource
             * doesn't contain them.
             */
            final DataSourceRemovalContext removalcontext = replacements.getRemovalContext();
            urlrep = new BaseUrlDataSource(removalcontext.getAutomatedDataSourceInitializer(),
                                           removalcontext.getRecordedValueInitializer(),
                                           removalcontext.getRecordedRequest());
            // Reports the pairing of the old URL child and its rebuilt source to the replacement
            // context.
            replacements.suggestReplacement(_url, urlrep);
        }

        // The body is resolved before the headers so that the Content-Length source below measures
        // bodyrep, not the old body.
        DataSource bodyrep = _body.replaceReferences(replacements);
        if (bodyrep == null)
        {
            /*
             * Reinitialize the body from a suitable byte-array, regardless
             * of whether the actual bytes exist or not.
             */
            byte[] bodybytes = null;
            int bodylength = 0;
            final DataSourceRemovalContext removalcontext = replacements.getRemovalContext();
            final MessageBody body = removalcontext.getRecordedRequest().getBody();
            if (body != null)
            {
                bodybytes = body.peekBytes();
                bodylength = body.getLength();
            }
            // peekBytes may return null. In that case the length is forced back to 0, even if
            // getLength reported more, so the byte region is always valid for the array. Without a
            // recorded body it also ends up as an empty array of length 0.
            if (bodybytes == null)
            {
                bodybytes = ByteArrayUtils.EMPTY_DATA;
                bodylength = 0;
            }
            bodyrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(),
                                                              bodybytes,
                                                              0, bodylength);
            replacements.suggestReplacement(_body, bodyrep);
        }

        DataSource startrep = _start_line.replaceReferences(replacements);
        if (startrep == null)
        {
            /*
             * A start-line is relatively easy to recreate when the child isn't
             * available.
             */
            final DataSourceRemovalContext removalcontext = replacements.getRemovalContext();
            final RequestLine requestline = removalcontext.getRecordedRequest()
                                                          .getRequestLine();
            // The recorded request-line bytes, line terminators included, are kept as-is. Only the
            // span from getUrlStart, getUrlLength bytes long, is replaced by a source derived from
            // urlrep, so the method and protocol version stay as recorded. NEVER_REPLACE is the
            // conflict handler passed for that region.
            startrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(),
                                                               requestline.peekBytes(),
                                                               0, requestline.getLengthWithLineTerminators())
                                          .replaceRegion(requestline.getUrlStart(),
                                                         requestline.getUrlLength(),
                                                         new RequestLineUrlPathSource(DataSourceInitializer.createAutomaticContext(),
                                                                                      urlrep,
                                                                                      requestline),
                                                         DataSourceReplacementConflictHandler.NEVER_REPLACE);
            replacements.suggestReplacement(_start_line, startrep);
        }

        DataSource headerrep = _headers.replaceReferences(replacements);
        if (headerrep == null)
        {
            /*
             * Headers can also be recreated when their child sources have been
             * removed, although this requires that each of the headers with
             * dynamic values be handled individually.  The automated context
             * needs to be provided to them.
             */
            final DataSourceRemovalContext removalcontext = replacements.getRemovalContext();
            final HeaderSet headers = removalcontext.getRecordedRequest()
                                                    .getHeaders();

            PartitionableDataSource headerds = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(),
                                                                                       headers.peekBytes(),
                                                                                       0, headers.getLength());
            final DataSourceInitializer autoheadercontext = DataSourceInitializer.createAutomaticContext();
            // Walking from the last header back to the first means every region passed to
            // replaceRegion lies before all regions already replaced in this loop.
            for (int hdr = headers.getNumberHeaders() - 1; hdr >= 0; hdr--)
            {
                final HeaderID id = headers.getHeaderType(hdr);
                // Only the value part of the Host header is replaced, and it is generated from the
                // current URL.
                if (HeaderID.HOST.equals(id))
                {
                    headerds = headerds.replaceRegion(headers.getHeaderValueStart(hdr),
                                                      headers.getHeaderValueLength(hdr),
                                                      new HostHeaderSource(autoheadercontext,
                                                                           urlrep),
                                                      DataSourceReplacementConflictHandler.NEVER_REPLACE);
                }
                else if (HeaderID.CONTENT_LENGTH.equals(id))
                {
                    // The Content-Length value becomes the byte length of bodyrep, so it follows
                    // any replaced body instead of the recorded number.
                    headerds = headerds.replaceRegion(headers.getHeaderValueStart(hdr),
                                                      headers.getHeaderValueLength(hdr),
                                                      new TransformedDataSource(autoheadercontext,
                                                                                bodyrep,
                                                                                ByteLengthTransform.INSTANCE),
                                                      DataSourceReplacementConflictHandler.NEVER_REPLACE);
                }
                else if (HeaderID.COOKIE.equals(id))
                {
                    // Unlike Host and Content-Length, the Cookie region comes from the header
                    // map's start index and length for header hdr rather than from the value start
                    // and length. The new source gets the header index and the URL.
                    final HeaderSetMap headermap = headers.getMap();
                    headerds = headerds.replaceRegion(headermap.getHeaderStartIndex(hdr),
                                                      headermap.getHeaderLength(hdr),
                                                      new CookieHeaderDataSource(autoheadercontext,
                                                                                 hdr,
                                                                                 urlrep),
                                                      DataSourceReplacementConflictHandler.NEVER_REPLACE);
                }
            }
            // Headers other than Host, Content-Length and Cookie are left as their recorded bytes.
            headerrep = headerds;
            replacements.suggestReplacement(_headers, headerrep);
        }
        /*
         * If no child changed in a replacement, return this DataSource.
         */
        if (_url == urlrep &&
            _start_line == startrep &&
            _headers == headerrep &&
            _body == bodyrep)
        {
            // All four checks are identity checks: only when every child handed itself back is
            // this instance reused.
            return this;
        }
        // Any single changed child yields a new request holding all four current sources,
        // including the ones that did not change.
        return new RequestDataSource(DataSourceInitializer.createCopyContext(this),
                                     urlrep, startrep, headerrep, bodyrep);
    }

    @Override
    public Collection<DataSource<Http>> getReferences()
    {
        // The list has a fixed size and order: URL, request-line, headers, body.
        return Arrays.asList(
                new DataSource[] { _url, _start_line, _headers, _body });
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getLabelForChild(final DataSource child)
    {
        if (child != null)
        {
            // Matching is by identity, so a source that is equal to a child but is a different
            // object gets no label.
            if (child == _url)
                return TextFactory.getText("URL");
            else if (child == _start_line)
                return TextFactory.getText("Request_Line");
            else if (child == _headers)
                return TextFactory.getText("Headers");
            else if (child == _body)
                return TextFactory.getText("Body");
        }
        // Reached for null and for any object that is not one of the four children.
        return null;
    }
}
