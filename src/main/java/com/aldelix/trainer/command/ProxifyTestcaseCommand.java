/*
 * Brings each transaction of a test case in line with the proxy selector, which decides per host
 * and URL whether a proxy is used. The traversal calls transaction for each transaction, and a
 * system property picks one of two paths. The data-source path runs proxifyStartline and
 * stripProxyHeaders, which swap in new field sources authored by the proxifier. The legacy path
 * removes filters tagged "Proxify" from earlier runs and adds fresh ones. One UserState, given its
 * own parameter provider, serves every transaction, and the count of changed transactions is kept
 * for getChangedTransactionCount.
 */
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
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

public class ProxifyTestcaseCommand extends TestcaseTraversalCommand
{
	/**
	 * Decides whether a request is proxied: a non-null proxy address means it is. The constructor
	 * rejects null.
	 */
	private final iProxyAddressFactory _proxy_selector;
	/**
	 * Goes up by at most one per transaction call on either path, and is never reset.
	 */
	private int _changed;

	public ProxifyTestcaseCommand(HTTPTestCase testcase, iProxyAddressFactory proxyselector, Repository repo)
	{
		// Builds a fresh provider over every data set in the repository.
		this(new ParameterSetProvider(repo.getDatasetList().toArray(new DataSet[0])), testcase, proxyselector);
	}

	public ProxifyTestcaseCommand(HTTPTestCase testcase, iProxyAddressFactory proxyselector, ParameterSetProvider psp)
	{
		// Hands on the result of createIndependantCopy, not the caller's provider itself.
		this(psp.createIndependantCopy(), testcase, proxyselector);
	}

	private ProxifyTestcaseCommand(ParameterSetProvider psp, HTTPTestCase testcase, iProxyAddressFactory proxyselector)
	{
		super("Proxify testcase", testcase);
		if(proxyselector == null)
			throw new NullPointerException("proxyselector");
		_proxy_selector = proxyselector;

		// _userstate is already set here, because field initializers run after the super call and
		// before this body, wherever they sit in the class. Its parameter provider feeds the
		// assembler in guessHostAndURL and the filter resolution in transaction_legacy.
		_userstate.setParameterProvider(new ParameterProvider(psp));

		// Tagging these with PROXIFY_TAG lets a later legacy pass find and strip them along with
		// the other filters this command added.
		_remove_proxy_headers = new RemoveHeaderFilter[] {
			new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50),
			new RemoveHeaderFilter(HeaderID.PROXY_AUTHORIZATION, 50)
		};
		for(RemoveHeaderFilter rhf : _remove_proxy_headers)
			rhf.setTag(PROXIFY_TAG);
	}

	/**
	 * Does nothing, which matches isUndoable returning false.
	 */
	@Override
	public void doUndo()
	{
	}

	public int getChangedTransactionCount()
	{
		return _changed;
	}

	@Override
	public boolean isUndoable()
	{
		return false;
	}

	@Override
	public final void transaction(HttpTransaction txn, int number)
	{
		SystemProperties sp = SystemProperties.getInstance();

		if(sp.getVirtualUserRunWithDatasources() == false)
			transaction_legacy(txn);
		else
		{
			// Both methods always run, because each result is computed in its own initializer; the
			// || only merges them afterwards, so a changed start line never skips the header pass.
			boolean
				proxify_startline = proxifyStartline(txn, _proxy_selector, _userstate),
				strip_proxy_headers = stripProxyHeaders(txn, _proxy_selector, _userstate);

			if(proxify_startline || strip_proxy_headers)
				_changed++;
		}
	}

	/**
	 * Holds best guesses at the request's host, which may carry a port, and its full URL. It also
	 * keeps the recorded URL data source, which may be null.
	 */
	private static class HostAndURL
	{
		String
			_host = null,
			_url = null;
		DataSource _url_source;
	}

	/**
	 * Fills each value from the assembled URL data source first and falls back only for fields
	 * still null. If assembling the HostPort field runs out of data but the URL assembles, the
	 * host comes from the request-line URL. Failing that, it comes from the Host header, and the
	 * URL falls back to getFullURL(false).
	 */
	private static HostAndURL guessHostAndURL(HttpTransaction txn, UserState userstate)
	{
		HostAndURL guess = new HostAndURL();

		{
			RequestDataSource request_source = txn.getRequestDataSource();
			guess._url_source = request_source.getUrlSource();
			if(guess._url_source != null)
			{
				DataSourceAssembler assembler = new DataSourceAssembler(userstate);
				assembler.setTransaction(txn);
				try
				{
					guess._host = HttpUrlFieldParser.getValueAsString(
						guess._url_source, HttpUrlFieldParser.UrlField.HostPort, assembler);
				}
				catch(OutOfDataError ex) {}
				try
				{
					guess._url = DataSourceAssembler.getValueAsString(assembler, guess._url_source);
				}
				catch(OutOfDataError ex) {}
			}
		}

		if(guess._host == null)
			guess._host = txn.getRequest().getRequestLine().getUrl().getHost();
		if(guess._host == null)
			guess._host = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
		if(guess._url == null)
			guess._url = txn.getRequest().getFullURL(false);
		return guess;
	}

	/**
	 * Returns false for secure transactions, when the proxy lookup fails, and when an existing URI
	 * source is kept. Otherwise it wraps the old URL source in a RequestLineUrlPathSource that
	 * carries the proxied flag, installs it on the URI field, and returns true.
	 */
	public static boolean proxifyStartline(HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate)
	{
		if(txn.isSecure()) return false;
		HostAndURL guess = guessHostAndURL(txn, userstate);

		boolean proxied;
		try
		{
			// Any exception from parsing or lookup is logged and treated as no change, so one odd
			// request does not halt the traversal.
			proxied = proxy_selector.getProxyAddress(
				HostHeaderParser.getHost(guess._host), guess._url
			) != null;
		}
		catch(Exception ex)
		{
			Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url, ex);
			return false;
		}

		HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
		RequestLineUrlPathSource new_source = new RequestLineUrlPathSource(
			DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier), guess._url_source, proxied);

		// The start-line component named "URI" is the field whose source is replaced.
		FieldFacade target = (FieldFacade)root_facade.getStartLine().getComponents().get("URI");

		// Do not replace datasource if
		//   - the source is not of same type as the proposed change
		//   - the source is entirely human-authored
		//   - the source does not need to change
		DataSource old_target_ds = target.getCurrentSource(false);
		if(old_target_ds != null)
		{
			if(!old_target_ds.getClass().equals(new_source.getClass()))
				return false;
			if(DataSourceAnalyzer.getInitialAuthor(old_target_ds) instanceof HumanDataSourceAuthor)
			// preserve human entries
				return false;
			if(((RequestLineUrlPathSource)old_target_ds).isProxified() == proxied)
			// the existing source is already in the wanted state
				return false;
		}

		try
		{
			// REPLACE_ALL is the conflict handler used for the start line; stripProxyHeaders uses
			// REPLACE_EXACT_MATCH instead.
			target.setSource(new_source, false, DataSourceReplacementConflictHandler.REPLACE_ALL);
		}
		catch(DataSourceReplacementException ex)
		{
			Debug.log.out("ProxifyTestcaseCommand (when adjusting the startline) - ", ex);
			return false;
		}
		// True is returned once the replacement was made. A DataSourceReplacementException is
		// logged and counts as no change.
		return true;
	}

	/**
	 * Acts only when the request is not proxied. Each Proxy-Connection and Proxy-Authorization
	 * header then gets an empty source authored by the proxifier. It returns true if at least one
	 * header was replaced; a failure on one header is logged and the loop moves on to the next.
	 */
	public static boolean stripProxyHeaders(HttpTransaction txn, iProxyAddressFactory proxy_selector, UserState userstate)
	{
		boolean changed = false;
		HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
		HeaderSetFacade headers_facade = root_facade.getHeaderSet();
		HostAndURL guess = guessHostAndURL(txn, userstate);

		boolean proxied;
		try
		{
			proxied = proxy_selector.getProxyAddress(
				HostHeaderParser.getHost(guess._host), guess._url
			) != null;
		}
		catch(Exception ex)
		{
			Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url, ex);
			return false;
		}

		// A proxied request keeps its proxy headers, and changed is still false here.
		if(proxied) return changed;

		for(HeaderID unwanted_headers : PROXY_HEADERS)
		for(NameValueFieldFacade proxy_header : headers_facade.getHeadersById(unwanted_headers))
		{
			if(proxy_header == null)
				continue;

			// Do not replace datasource if the source was neither
			// set by the proxifier nor originally recorded
			DataSource old_source = proxy_header.getCurrentSource(false);
			if(old_source != null)
			{
				if(!AutomatedDataSourceAuthor.Proxifier.equals(DataSourceAnalyzer.getAuthor(old_source))
					&& !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(old_source)))
					continue;
			}

			try
			{
				// An empty byte array becomes the header's value source.
				proxy_header.setSource(
					new ByteArrayDataSource<>(
						DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
						new byte[0]
					),
					false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
				changed = true;
			}
			catch(DataSourceReplacementException ex)
			{
				Debug.log.out("ProxifyTestcaseCommand - (when removing proxy headers) ", ex);
			}
		}
		return changed;
	}

	/**
	 * Removes every filter tagged PROXIFY_TAG, then works out the host, asks the selector, and
	 * adds filters only when the answer differs from the request line's proxified state.
	 */
	public final void transaction_legacy(HttpTransaction txn)
	{
		if(txn.isSecure()) return;

		boolean changed = false;

		HttpFilterList filters = txn.getFilters();
		// remove previously set proxy filters
		for(int f = (filters.size() - 1); f >= 0; f--)
		{
			HttpFilter filter = filters.getFilter(f);
			if(PROXIFY_TAG.equals(filter.getTag()))
			{
				filters.removeFilter(f);
				changed = true;
			}
		}

		// compute the replacement host (consider host:port)
		String host = null;
		HttpRequest request = txn.getRequest();
		HeaderSet headers = request.getHeaders();
		// A filter that already supplies the Host header value is preferred as the host source,
		// then a constant Host filter.
		HttpFilter host_port_filter = filters.findHeaderValueFilter(
			headers.findHeaderByID(HeaderID.HOST));
		if(host_port_filter == null)
			host_port_filter = filters.findHeaderValueConstantFilter(HeaderID.HOST);
		if(host_port_filter != null)
		{
			try
			{
				// The resolved bytes are decoded with the platform default charset. Any exception
				// leaves host null, and the fallbacks below take over.
				host = new String(host_port_filter.resolveFilter(request, _userstate, null, txn.getFilterMap(), null, null));
			}
			catch(Exception ex) {/*TODO: who knows what kind of header constructions are possible?*/}
		}

		if(host == null) // flow resumes
		{
			host = request.getRequestLine().getUrl().getHost();
			if(host == null)
				host = headers.getHeaderValueByID(HeaderID.HOST);
		}

		String url = request.getFullURL(false);

		// apply fix-ups to the request relating to a proxy
		boolean proxied;
		try
		{
			proxied = _proxy_selector.getProxyAddress(
				HostHeaderParser.getHost(host), request.getFullURL(false)) != null;
		}
		catch(Exception ex)
		{
			Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+url, ex);
			return;
		}

		// XOR is true only on a mismatch. If proxied is true and the line is not proxified, the
		// rewriting filter is added. If proxied is false and the line is proxified, the deproxify
		// filters are added. If the two agree, nothing is added.
		if(proxied ^ request.getRequestLine().isProxified())
		{
			// current proxy config is different than that appearing in the transaction
			if(proxied)
			{
				// add getfullurl rewriting filter (always)
				filters.addFilter(_proxify_startline_filter);
			}
			else
			{
				// add remove-proxy filters
				filters.addFilter(_deproxify_startline_filter);
				// The Host header is rewritten only when no filter already produces its value.
				if(host_port_filter == null)
					filters.addFilter(_deproxify_host_header);
				for(RemoveHeaderFilter rhf : _remove_proxy_headers)
				{
					// findHeaderByID returns a negative index when the header is absent, so only
					// headers actually present get a remove filter.
					if(headers.findHeaderByID(rhf.getHeaderID()) >= 0)
						filters.addFilter(rhf);
				}
			}
			changed = true;
		}
		// Removing old tagged filters also counts as a change. Re-adding the same filter on a
		// second run therefore still bumps _changed.
		if(changed)
			_changed++;
	}

	/**
	 * Tags a filter so the cleanup loop in transaction_legacy can recognise it later.
	 */
	private static HttpFilter initFilter(HttpFilter filter)
	{
		filter.setTag(PROXIFY_TAG);
		return filter;
	}

	/**
	 * Shared by every transaction this command visits.
	 */
	private final UserState _userstate = new UserState();

	private final HttpFilter _proxify_startline_filter = initFilter(new ProxifyStartLineFilter());
	private final HttpFilter _deproxify_startline_filter = initFilter(new DeProxyifyStartLineFilter(50));
	private final HttpFilter _deproxify_host_header = initFilter(new DeProxyifyHostHeaderFilter(50));
	private final RemoveHeaderFilter[] _remove_proxy_headers;

	/**
	 * The same header IDs that _remove_proxy_headers handles on the legacy path.
	 */
	private static final HeaderID[] PROXY_HEADERS = {HeaderID.PROXY_CONNECTION, HeaderID.PROXY_AUTHORIZATION};
	private static final String PROXIFY_TAG = "Proxify";

}
