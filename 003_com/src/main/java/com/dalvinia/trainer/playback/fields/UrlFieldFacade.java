/*
 * Exposes the URL of an HTTP request as a field with two pseudo components, host-and-port and
 * path-and-query, and routes source replacement through the URL data source of the parent request.
 * The parent must be an HttpRequestFieldFacade. Each read walks fresh from the parent through the
 * transaction and request to the request line and its URL, so nothing is cached between calls.
 * Host-and-port comes from the URL bytes for an absolute-form URL and otherwise from the Host
 * header value. The nested facades take their current and recorded sources from the host-address
 * and path parts of the parent's UrlDataSource.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Presents an HTTP request URL field while allowing for replacement of the value.
 */
public class UrlFieldFacade extends BaseComponentFieldFacade implements ComponentFieldFacade
{

    /** Pseudo field for the host portion of the URL. */
    public static final String COMPONENT_HOSTPORT = "HOSTPORT";

    /** Pseudo field for the path and query portion of the URL. */
    public static final String COMPONENT_PATHQUERY = "PATHQUERY";

    /**
     * Creates an instance.
     * @param request the request which contains the URL.
     */
    public UrlFieldFacade(final HttpRequestFieldFacade request)
    {
        // The relative identifier is the literal "URL", and the display name is whatever
        // TextFactory returns for that key.
        super(request, new FieldFacadeRelativeUID("URL"), TextFactory.getText("URL"));
    }

    /** {@inheritDoc} */
    @Override
    public Collection<? extends FieldFacade> getChildren()
    {
        // A new map is built on each call, so removing the nulls through values() changes only
        // this call's map and leaves just the components that could be determined.
        Collection<? extends FieldFacade> children = getComponents().values();
        children.removeAll(Collections.singleton(null));
        return children;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, FieldFacade> getComponents()
    {
        // Components that cannot be determined are mapped to null.
        Map<String, FieldFacade> components = new HashMap<>(3);
        // The URL is needed only for the path-and-query component; host-and-port is looked up
        // separately because it may come from a header instead.
        HttpUrl url = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest().getRequestLine().getUrl();
        // This is null when the URL is relative and the request has no Host header.
        BaseBinaryValueFieldData hostPortField = getHostPortField();
        HostPortFieldFacade hostField = null;
        if (hostPortField != null)
            hostField = new HostPortFieldFacade(this, hostPortField);
        // Both keys are always present, with null standing for a component that could not be
        // determined.
        components.put(COMPONENT_HOSTPORT, hostField);
        components.put(COMPONENT_PATHQUERY, getPathQuery(url));
        return components;
    }


    /**
     * Returns the host-and-port bytes as a field over the peeked byte array plus an offset and
     * length, or null when neither the URL nor a Host header supplies them.
     */
    private BaseBinaryValueFieldData getHostPortField()
    {
        HttpRequest request = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
        RequestLine tline = request.getRequestLine();
        HttpUrl url = tline.getUrl();
        HttpUrlMap map = url.getMap();
        // The OR test below passes when either offset is non-zero and neither is negative; for
        // example, start 7 and end 21 give a 14-byte field starting at offset 7.
        int start = map.getHostStart();
        int end = map.getHostPortEnd();
        // An absolute form URL carries the host and port in the request line itself.
        if ((start | end) > 0)
            return new BaseBinaryValueFieldData(tline.peekBytes(), start, end - start);

        // Okay, so given a relative form URL, we look at the Host header...
        HeaderSet headers = request.getHeaders();
        // A negative index means the header is absent.
        int host = headers.findHeaderByID(HeaderID.HOST);

        // Without a Host header there is no host field.
        if (host < 0)
            return null;

        // The field spans only the header value, taken from the header set's own bytes.
        return new BaseBinaryValueFieldData(headers.peekBytes(), headers.getHeaderValueStart(host), headers.getHeaderValueLength(host));
    }

    /**
     * Wraps the URL's parsed path-and-query data, or returns null when the URL yields none.
     */
    private PathQueryFieldFacade getPathQuery(final HttpUrl url)
    {
        BaseParsedComponentFieldData<?> pathQuery = url.createPathAndQueryField();
        if (pathQuery != null)
        {
            return new PathQueryFieldFacade(this, pathQuery);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public FieldData getField()
    {
        // This repeats the host-and-port lookup of getHostPortField inline, so the two must change
        // together. The LinkedHashMap keeps host-and-port ahead of path-and-query in the
        // composite.
        Map<String, FieldData> components = new LinkedHashMap<>(3);

        HttpRequest request = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
        RequestLine tline = request.getRequestLine();
        HttpUrl url = tline.getUrl();
        HttpUrlMap map = url.getMap();
        int start = map.getHostStart();
        int end = map.getHostPortEnd();
        BaseBinaryValueFieldData hostPort = null;
        // An absolute form URL carries the host and port in the request line itself.
        if ((start | end) > 0)
            hostPort = new BaseBinaryValueFieldData(tline.peekBytes(), start, end - start);
        else
        {
            // Okay, so given a relative form URL, we look at the Host header...
            HeaderSet headers = request.getHeaders();
            int host = headers.findHeaderByID(HeaderID.HOST);

            // Without a Host header there is no host field.
            if (host >= 0)
                hostPort = new BaseBinaryValueFieldData(headers.peekBytes(), headers.getHeaderValueStart(host), headers.getHeaderValueLength(host));
        }

        // Null values are kept here, unlike in getChildren, so the composite always carries both
        // keys.
        components.put(COMPONENT_HOSTPORT, hostPort);
        BaseParsedComponentFieldData<?> pathQuery = url.createPathAndQueryField();
        components.put(COMPONENT_PATHQUERY, pathQuery);

        // The composite is rebuilt from the current request bytes on every call.
        return new BaseComponentFieldData<>(components);
    }

    /** {@inheritDoc} */
    @Override
    public String getStringValue()
    {
        // The full URL is rebuilt by the request, which is told whether the transaction is secure.
        HttpTransaction trans = ((HttpRequestFieldFacade)getParent()).getTransaction();
        return trans.getRequest().getFullURL(trans.isSecure());
    }

    /** {@inheritDoc} */
    @Override
    public UrlDataSource getCurrentSource(final boolean exact)
    {
        // Returns the URL part of the parent's current source; the exact flag is not consulted
        // here.
        return ((HttpRequestFieldFacade)getParent()).getCurrentSource().getUrlSource();
    }

    /** {@inheritDoc} */
    @Override
    public UrlDataSource getRecordedSource()
    {
        // Only this method checks the parent's type, and it returns null instead of failing on the
        // cast.
        FieldFacade parent = getParent();
        if (!(parent instanceof HttpRequestFieldFacade))
            return null;
        // A new source is built on each call from the parent's recorded message and is marked with
        // the Recorded author.
        return new BaseUrlDataSource(DataSourceInitializer.createAutomaticContext(), DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), (HttpRequest)((HttpRequestFieldFacade)parent).getMessage());
    }

    /** {@inheritDoc} */
    @Override
    public void setSource(DataSource value, boolean inheritFromRecorded, DataSourceReplacementConflictHandler conflictHandler)
    {
        UrlDataSource urlvalue;
        try
        {
            // Any source other than a URL source is reported as a DataSourceReplacementException,
            // with the cast failure as its cause.
            urlvalue = (UrlDataSource)value;
        }
        catch (ClassCastException e)
        {
            throw new DataSourceReplacementException(TextFactory.getText("UrlFieldFacade.noturlsource"), e);
        }
        DataSourceReplacementContext context = new DataSourceReplacementContext(conflictHandler);
        // inheritFromRecorded is passed as the exact flag. The current URL source is then marked
        // for substitution by the new one, and applyReplacements carries out the change with
        // conflicts settled by the given handler.
        context.substitueReplacement(getCurrentSource(inheritFromRecorded), urlvalue);
        applyReplacements(context);
    }

    /**
     * This is the host-and-port child over a binary value. Its sources are the host-address part
     * of the parent's URL source.
     */
    static class HostPortFieldFacade extends BaseBinaryFieldFacade
    {
        public HostPortFieldFacade(final UrlFieldFacade parent, final BinaryValueFieldData field)
        {
            super(parent, new FieldFacadeRelativeUID(UrlFieldFacade.COMPONENT_HOSTPORT), UrlFieldFacade.COMPONENT_HOSTPORT, field);
        }

        /** {@inheritDoc} */
        @Override
        public DataSource getCurrentSource(final boolean exact)
        {
            // This always asks the parent for the exact current source and casts it to a URL
            // source.
            return ((UrlDataSource)getParent().getCurrentSource(true)).getHostAddressSource();
        }

        /** {@inheritDoc} */
        @Override
        public DataSource getRecordedSource()
        {
            // This goes through the parent's recorded source, so it gets a newly built source each
            // time.
            return ((UrlDataSource)getParent().getRecordedSource()).getHostAddressSource();
        }

        /** {@inheritDoc} */
        @Override
        public String getDisplayName()
        {
            return TextFactory.getText("HostPortFieldFacade.name");
        }

        /** {@inheritDoc} */
        @Override
        public Collection<FieldType> getTypes()
        {
            // The facade reports exactly one type, HostPort.
            return Collections.singletonList(FieldType.HostPort);
        }
    }

    /**
     * Wraps a path and query field.
     */
    public static class PathQueryFieldFacade extends ComponentBinaryFieldFacade
    {
        /**
         * C'tor.
         * @param parent parent.
         * @param value field to wrap.
         */
        public PathQueryFieldFacade(final UrlFieldFacade parent, final ParsedComponentFieldData<?> value)
        {
            // This is the path-and-query child over parsed component data, keyed by the same
            // pseudo-field name the parent uses.
            super(parent, new FieldFacadeRelativeUID(UrlFieldFacade.COMPONENT_PATHQUERY), UrlFieldFacade.COMPONENT_PATHQUERY, value);
        }

        /** {@inheritDoc} */
        @Override
        public DataSource getCurrentSource(final boolean exact)
        {
            // This is the path part of the parent's exact current URL source.
            return ((UrlDataSource)getParent().getCurrentSource(true)).getPathSource();
        }

        /** {@inheritDoc} */
        @Override
        public DataSource getRecordedSource()
        {
            // This is the path part of a newly built recorded URL source.
            return ((UrlDataSource)getParent().getRecordedSource()).getPathSource();
        }
    }

}
