package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

/**
 * Adjusts every transaction of a test case to the proxy configuration
 * supplied by an {@link iProxyAddressFactory}: start lines are proxified
 * or deproxified, and proxy-specific request headers are removed where
 * no proxy is required.
 */
public class ProxifyTestcaseCommand extends TestcaseTraversalCommand {

    /**
     * Builds the parameter provider from every data set in the repository, so that parameterized
     * hosts and URLs can be resolved while deciding whether a proxy is needed.
     */
    public ProxifyTestcaseCommand(HTTPTestCase bc, iProxyAddressFactory psf, Repository repo)
    {
        this(new ParameterSetProvider(repo.getDatasetList().toArray(new DataSet[0])), bc, psf);
    }

    /**
     * The provider handed on is the result of createIndependantCopy, not psp itself.
     */
    public ProxifyTestcaseCommand(HTTPTestCase bc, iProxyAddressFactory psf, ParameterSetProvider psp)
    {
        this(psp.createIndependantCopy(), bc, psf);
    }

    private ProxifyTestcaseCommand(ParameterSetProvider psp, HTTPTestCase bc, iProxyAddressFactory psf)
    {
        super("Proxify testcase", bc);
        // Every transaction asks this factory whether a proxy is required, so a missing factory is
        // rejected before any traversal.
        if (psf == null)
            throw new NullPointerException("proxyselector");
        _proxy_selector = psf;
        _userstate.setParameterProvider(new ParameterProvider(psp));
        {
            // Used only by the legacy path. The tag lets a later run find these filters and remove
            // them again.
            _remove_proxy_headers = new RemoveHeaderFilter[] 
               {   new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50), 
                   new RemoveHeaderFilter(HeaderID.PROXY_AUTHORIZATION, 50) 
               };
            for (RemoveHeaderFilter rhf : _remove_proxy_headers)
               rhf.setTag(PROXIFY_TAG);
        }
    }
    
    /* (non-Javadoc)
     * @see com.aldelix.command.Command#doUndo()
     */
    public void doUndo()
    {
    }
    
    /**
     * Counts the transactions changed since construction. Each visit adds at most one.
     */
    public int getChangedTransactionCount()
        { return _changed; }
    
    /* (non-Javadoc)
     * @see com.aldelix.command.Command#isUndoable()
     */
    public boolean isUndoable()
        { return false; }
    
    public final void transaction(HttpTransaction trans, int n)
    {
        // This system property selects between the filter-based legacy path and the data-source
        // path.
        if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
        {
            transaction_legacy(trans);
        } else
        {
            boolean un = ProxifyTestcaseCommand.proxifyStartline(trans, _proxy_selector, _userstate);
            // Both calls always run: the results are combined after, so header stripping is never
            // short-circuited by a changed start line.
            boolean deun = ProxifyTestcaseCommand.stripProxyHeaders(trans, _proxy_selector, _userstate);
            if (un || deun)
                _changed++;
        }
    }

    /**
     * This class holds the host name and the request URL together with
     * their data sources. These are determined dynamically because the
     * Virtual User may parametrize these strings when sending the requests.
     */
    private static class HostAndURL
    {
        /**
         * _host and _url stay null when no source yields them. A null _host is still passed to the
         * proxy lookup.
         */
        DataSource _host_source;
        UrlDataSource _url_source;
        String _host = null;
        String _url = null;
    };
    
    /**
     * This method extracts the host name and URL from data source
     * (created based on Virtual User parameters) or from header and start
     * line respectively in the absence of the data source. If these
     * can't be found, null values will be returned. 
     * 
     * @param trans
     * @param ust
     * @return a HostAndURL structure, with the host/url/datasources
     */
    private static HostAndURL guessHostAndURL(HttpTransaction trans, UserState ust)
    {
        // Host order: host data source, then the request line URL's host, then the Host header.
        // URL order: URL data source, then the recorded full URL. OutOfDataError is caught so the
        // next fallback applies.
        HostAndURL rv = new HostAndURL();
        rv._url_source = trans.getRequestDataSource().getUrlSource();
        rv._host_source = rv._url_source.getHostAddressSource();
        DataSourceAssembler assembler = new DataSourceAssembler(ust);
        assembler.setTransaction(trans);
        try {
            rv._host = assembler.getValueAsString(rv._host_source);
        } catch (OutOfDataError exp) 
        {
            // The host could not be resolved from its data source;
            // we will resort to the request line and the Host header below.
        }
        try {
            rv._url = assembler.getValueAsString(rv._url_source);
        } catch (OutOfDataError exp) 
        {
            // fall back to the recorded request URL below
        }
        
        if (rv._host == null)
        {
            // assume that url is hardcoded, try to extract host from url...
            rv._host = trans.getRequest().getRequestLine().getUrl().getHost();
        }
        
        if (rv._host == null)
        {
            // URL is not well hardcoded either, try header
            rv._host = 
                trans.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        }
        
        if (rv._url == null)
        {
            rv._url = trans.getRequest().getFullURL(false);
        }
        return rv;
    }

    /**
     * Returns true only when the start-line URI source was replaced. Secure transactions are never
     * changed.
     */
    public static boolean proxifyStartline(HttpTransaction trans, iProxyAddressFactory paf, UserState ust)
    {
        // An existing start-line data source is only replaced if it is of the
        // same type and was not assigned by the user.
        if (trans.isSecure())
            return false;
        HostAndURL han = guessHostAndURL(trans, ust);
        boolean should_proxify; 
        // A proxy is required exactly when the factory returns a non-null address. If the lookup
        // throws, the transaction is left untouched.
        try
        { should_proxify = paf.getProxyAddress(HostHeaderParser.getHost(han._host), han._url) != null; } 
        catch (Exception exp) 
        {
            Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+han._url, exp);
            return false;
        }
        HttpRequestFieldFacade hfh = new HttpRequestFieldFacade(trans);
        // Authored by the Proxifier so later runs treat it as automated. It wraps the existing URL
        // source with the wanted proxified state.
        RequestLineUrlPathSource rluf = new RequestLineUrlPathSource(
                DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier), 
                han._url_source, should_proxify);
        FieldFacade uf = (FieldFacade) hfh.getStartLine().getComponents().get("URI");
        DataSource cur_ds = uf.getCurrentSource(false);
        // With no current source, the new one is always set. Otherwise it is set only if the
        // current source has the same class, was not first authored by a human, and differs in
        // proxified state.
        if (!(cur_ds == null))
        {
            if ( !cur_ds.getClass().equals(rluf.getClass()) )
                return false;
            if (DataSourceAnalyzer.getInitialAuthor(cur_ds) instanceof HumanDataSourceAuthor)
                return false;
            // already in the desired state
            if (  ((RequestLineUrlPathSource)cur_ds).isProxified() == should_proxify)
                return false;
        }
        try
        { uf.setSource(rluf, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH); } 
        catch (DataSourceReplacementException e) 
        { Debug.log.out("ProxifyTestcaseCommand (when adjusting the startline) - ", e); return false; }
        return true;
    }

    /**
     * The same two headers the legacy path removes through filters.
     */
    private static final HeaderID PROXY_HEADERS[] = new HeaderID[] { 
        HeaderID.PROXY_CONNECTION, HeaderID.PROXY_AUTHORIZATION };

    /**
     * This method will remove the request headers that are specific
     * to a connection passing through a proxy. They are removed only
     * when no proxy is required for the request, and only while their
     * values were recorded or set by the Proxifier.
     * 
     * @param trans
     * @param paf
     * @param ust
     * @return true, if headers were removed. 
     */
    public static boolean stripProxyHeaders(HttpTransaction trans, iProxyAddressFactory paf, UserState ust)
    {
        boolean rv = false;
        HttpRequestFieldFacade refa = new HttpRequestFieldFacade(trans);
        HeaderSetFacade hsf = refa.getHeaderSet();
        HostAndURL han = guessHostAndURL(trans, ust);
        boolean should_proxify; 
        try
        { should_proxify = paf.getProxyAddress(HostHeaderParser.getHost(han._host), han._url) != null; } 
        catch (Exception exp) 
        {
            Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+han._url, exp);
            return false;
        }
        // Proxy headers are kept whenever a proxy is required.
        if (should_proxify)
            return false;
        for (HeaderID hid : PROXY_HEADERS)
        {
            NameValueFieldFacade[] nvff = hsf.getHeadersById(hid);
            for (NameValueFieldFacade nvff_part : nvff)
            {
                if (nvff_part == null)
                    continue;
                // A header with a foreign author is skipped, and the remaining headers are still
                // checked.
                DataSource cur_ds = nvff_part.getCurrentSource(false);
                // a header whose value was set by someone else is left alone
                if (cur_ds != null)
                    if (!AutomatedDataSourceAuthor.Proxifier.equals(DataSourceAnalyzer.getAuthor(cur_ds)))
                        if (!AutomatedDataSourceAuthor.Recorded.equals( DataSourceAnalyzer.getInitialAuthor(cur_ds)))
                            continue;
                try
                {
                    // Removal means an empty value authored by the Proxifier. On the next run that
                    // author passes the check above, so the header is not seen as foreign.
                    nvff_part.setSource(
                            new ByteArrayDataSource(
                                DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
                                new byte[0]), false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                    rv = true;                        
                } catch (DataSourceReplacementException exp)
                {
                    Debug.log.out("ProxifyTestcaseCommand - (when removing proxy headers) ", exp);
                }
            }
        }
        return rv;
    }
    
    /**
     * Filter-based variant. Filters added by earlier runs are removed first, so repeated runs
     * never stack filters and a changed proxy setting can reverse them.
     */
    public final void transaction_legacy(HttpTransaction trans)
    {
        if (trans.isSecure())
            return ;
        boolean changed = false;
        // first, remove filters that were added by this command
        {
            HttpFilterList hfl_source = trans.getFilters();
            // Walks backwards so removing a filter does not shift the indices still to be visited.
            for (int i = hfl_source.size() - 1; i >= 0; i--)
            {
                HttpFilter filter = hfl_source.getFilter(i);
                if (PROXIFY_TAG.equals(filter.getTag()))
                {
                    hfl_source.removeFilter(i);
                    changed = true;
                }
            }
        }
        
        // find the host name: use the Host header filter first, then the
        // request line, then the Host header itself
        String host = null;
        // * plus we see if it was already proxified or not to avoid 
        //   double proxifing
        HttpRequest hr = trans.getRequest();
        HeaderSet hs = hr.getHeaders();
        HttpFilter host_filter = null;
        host_filter = trans.getFilters().findHeaderValueFilter(hs.findHeaderByID(HeaderID.HOST));
        if (host_filter == null)
            host_filter = trans.getFilters().findHeaderValueConstantFilter(HeaderID.HOST);
        if (host_filter != null)
        {
            try
            {
                // Resolves the filtered Host value against this command's user state. On failure
                // the request line and the Host header are used instead.
                byte[] o1 = host_filter.resolveFilter(hr, _userstate, null, 
                        trans.getFilterMap(), null, null);
                host = new String(o1);
            } catch (Exception exp) { 
                // ignore exception; the host is taken from the request
                // line or the Host header below
            }
        }
        if (host == null)
        {
            host = hr.getRequestLine().getUrl().getHost();
            if (host == null)
                host = hs.getHeaderValueByID(HeaderID.HOST); 
        }
        // host name is used to identify the proxy. it can be null
        // in some strange cases
        boolean should_proxify; 
        String url = hr.getFullURL(false);
        try
        { should_proxify = _proxy_selector.getProxyAddress(HostHeaderParser.getHost(host), hr.getFullURL(false)) != null; } 
        catch (Exception exp) 
            { 
            Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+url, exp);
            return ; 
            }
        // The XOR is false when the wanted state matches the recorded start line. Then only the
        // removal of old filters, if any, counts as a change.
        if (! (should_proxify ^ 
                trans.getRequest().getRequestLine().isProxified()))
            // nothing to change since the start line is already
            // in the desired state
            {
            if (changed)
                _changed++;
            return ;
            }
        
        if (should_proxify)
        {
            // new data sources aren't created, we'll use filter
            trans.getFilters().addFilter(_proxify_startline_filter);
        } else
        {
            trans.getFilters().addFilter(_deproxify_startline_filter);
            // The Host header deproxify filter is added only when no filter already supplies the
            // Host value.
            if (host_filter == null)
            {
                trans.getFilters().addFilter(_deproxify_host_header);
            }
            for (RemoveHeaderFilter rh : _remove_proxy_headers)
            {
                // A remove filter is added only for headers present in the request (a found index
                // is >= 0).
                if (trans.getRequest().getHeaders().findHeaderByID(rh.getHeaderID()) >= 0)
                    trans.getFilters().addFilter(rh);
            }
        }
        changed = true;
        
        if (changed)
            _changed++;
    }
    
    /**
     * Tags the filter so the legacy pass can recognize and remove it on a later run.
     */
    private static HttpFilter initFilter(HttpFilter hf)
    {
        hf.setTag(PROXIFY_TAG);
        return hf;
    }
    
    private final UserState _userstate = new UserState();
    /**
     * These instances are shared by every transaction this command modifies.
     */
    private final HttpFilter _proxify_startline_filter = 
        initFilter(new ProxifyStartLineFilter());
    private final HttpFilter _deproxify_startline_filter =
        initFilter(new DeProxyifyStartLineFilter(50));
    private final HttpFilter _deproxify_host_header =
        initFilter(new DeProxyifyHostHeaderFilter(50));
    private final RemoveHeaderFilter _remove_proxy_headers[];
    private final iProxyAddressFactory _proxy_selector;
    
    private int _changed;
    /**
     * Marks the filters this command added, so later runs can remove them.
     */
    private static final String PROXIFY_TAG = "Proxify";
}
