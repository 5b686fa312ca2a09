/*
 * Builds a follow-up request when a response redirects, by rewriting the data sources of the
 * request that was just sent. reissueRequest lets only the SEE_OTHER, FOUND and MOVED_TEMP
 * statuses through, and sendRedirect does the work. It reads and encodes the Location header and
 * runs cookie and active extractors on the redirect response. It then works out the new URL, which
 * is either the absolute Location or the Location resolved against the old request URL. Finally it
 * walks the old request's source tree with a replacement context that swaps in the URL, can drop
 * the body, adds a cookie header source when none exists and can turn the method into GET.
 */
package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class RedirectInterceptor extends TransactionInterceptor {

	private final boolean _browser_retains_method_on_10_redirect		= false;

	// replacement values used when rewriting a redirected request
	static final ConstantDataSource NO_BODY;
	static final ConstantDataSource NO_BODY_LENGTH;
	static final ConstantDataSource GET_METHOD;

	static {
		// Shared constants are authored under their own Authenticator context, unlike the
		// per-redirect Redirector context made in sendRedirect.
		final DataSourceInitializer dynamicsources = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
		NO_BODY			= new ByteArrayDataSource<Http>(dynamicsources, ByteArrayUtils.EMPTY_DATA);
		NO_BODY_LENGTH	= new ByteArrayDataSource<Http>(dynamicsources, new byte[] { '0' });
		GET_METHOD		= new ByteArrayDataSource<Http>(dynamicsources, HttpRequestMethod.GET.getBytes());
	}

	public RedirectInterceptor(final HttpAssemblerAdapter assembler) {
		super(assembler);
	}

	/**
	 * Returning null tells the caller that no follow-up request is made, which is the case for
	 * every status not listed below and for a response with no Location header.
	 */
	@Override
	protected RequestDataSource reissueRequest(final RequestDataSource baserequest, final HttpResponse response) throws OutOfDataError, TransactionInterceptException {
		final boolean removebody;
		// SEE_OTHER and FOUND drop the body, and possibly the method, while MOVED_TEMP resends the
		// request unchanged apart from its URL.
		switch(response.getStatusLine().getStatusCode()) {
			case HttpConstants.REDIR_SEE_OTHER:
				removebody = true;
				break;
			case HttpConstants.REDIR_FOUND:
				removebody = true;
				break;
			case HttpConstants.REDIR_MOVED_TEMP:
				removebody = false;
				break;
			default:
				return null;
		}
		return sendRedirect(baserequest, removebody, response);
	}

	/** return true if this is a status that we will dynamically redirect and it has a Location header */
	public static boolean canHandleAsDynamicRedirect(final HttpResponse response) {
		switch(response.getStatusLine().getStatusCode()) {
		case HttpConstants.REDIR_FOUND:
		case HttpConstants.REDIR_SEE_OTHER:
		case HttpConstants.REDIR_MOVED_TEMP:
			break;
		default:
			return false;
		}
		// findHeaderByID gives a negative index when the header is absent.
		final int locationindex = response.getHeaders().findHeaderByID(HeaderID.LOCATION);
		return locationindex >= 0;
	}

	@Override
	protected RequestDataSource getRequestToModify() {
		return _assembler.getNextRequest();
	}

	/**
	 * Wraps the Location value inside the header set's own byte array rather than copying it, and
	 * hands the encoder a read-only view so it cannot write into the header bytes. Returns null
	 * when there is no Location header.
	 */
	public static ByteBuffer getSanitizedLocation(final HeaderSet headers) {
		// compute an encoded location for the redirected request
		final int location = headers.findHeaderByID(HeaderID.LOCATION);
		if(location < 0) {
			return null;
		}
		final ByteBuffer locationbuffer = ByteBuffer.wrap(headers.peekBytes(), headers.getHeaderValueStart(location), headers.getHeaderValueLength(location));
		return HttpUrl.WHOLE_URL_ENCODER.transform(locationbuffer.asReadOnlyBuffer());
	}

	private RequestDataSource sendRedirect(final RequestDataSource base, final boolean removebody, final HttpResponse response) throws OutOfDataError, TransactionInterceptException {
		final HeaderSet headers = response.getHeaders();
		final ByteBuffer relativelocation_bytes = getSanitizedLocation(headers);
		if(relativelocation_bytes == null) {
			return null;
		}
		// Decoding consumes the buffer it reads, so it works on a read-only duplicate and
		// relativelocation_bytes keeps its position for the toByteArray call in the absolute-URL
		// branch.
		final String relativelocation = HttpConstants.getDefaultHeaderCharset().decode(relativelocation_bytes.asReadOnlyBuffer()).toString();

		// Extractors run on the redirect response before the new request sources are built, so
		// whatever they store in the user state is in place first.
		runExtractors(response);

		final DataSource headersource = base.getHeaderSource();
		final DataSource startlinesource = base.getStartLineSource();

		final DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Redirector);

		// the URL value for the new request
		final ConstantDataSource newurlsource;
		if(StringUtils.startsWithIgnoreCase(relativelocation, "http://") || StringUtils.startsWithIgnoreCase(relativelocation, "https://")) {
			final byte[] url = ByteBufferUtils.toByteArray(relativelocation_bytes);
			newurlsource = new ByteArrayDataSource<Http>(dsinit, url);
		} else {
			try {
				final String sourceurl = DataSourceAssembler.getValueAsString(getDataSourceAssembler(), base.getUrlSource());
				final URL contexturl = new URL(sourceurl);
				final URL targeturl = new URL(contexturl, relativelocation);
				newurlsource = new FixedValueSource<Http>(dsinit, targeturl.toExternalForm());
			} catch(final MalformedURLException mue) {
				// A base URL or Location that java.net.URL cannot parse aborts the redirect as an
				// intercept failure.
				throw new TransactionInterceptException(mue);
			}
		}

		// The method comes from the transaction's parsed request line, not from the base data
		// source.
		final HttpRequestMethod method = _assembler.getAssembler().getTransaction().getRequest().getRequestLine().getMethod();
		// POST with FOUND gives makeget true, and HEAD with FOUND stays HEAD. POST with MOVED_TEMP
		// keeps POST because removebody is false.
		final boolean makeget = removebody && method != HttpRequestMethod.GET && method != HttpRequestMethod.HEAD;
		// map keeps every source unchanged and only records whether the headers already contain a
		// cookie header source. finishReplacement changes just two nodes: the header source and
		// the start line source.
		final DataSourceReplacementContext<Http> replacer = new DataSourceReplacementContext<Http>(new DataSourceReplacementContext.PostChildReplacementFilter<Http>() {
			@Override
			public DataSource map(final DataSource orig, final DataSourceReplacementContext context) {
				if(orig instanceof CookieHeaderDataSource) {
					_needs_cookie_header = false;
				}
				return orig;
			}

			@Override
			public DataSource finishReplacement(final CompoundDataSource orig, final DataSource childrenreplaced, final DataSourceReplacementContext context) {
				if(orig == headersource) {
					if(_needs_cookie_header) {
						// headers were not derived from a previous sources with a cookie header, we need to prepend a cookie header source
						return new ConcatenatingDataSource<Http>(dsinit, new CookieHeaderDataSource(dsinit, -1, newurlsource), childrenreplaced);
					} else {
						return childrenreplaced;
					}
				} else if(orig == startlinesource) {
					// Only a start line built as region replacements with a URL path region can be
					// rewritten; otherwise the method stays as it was.
					if(makeget && childrenreplaced instanceof RegionReplacerDataSource<?>) {
						final RegionReplacerDataSource<Http> childregions = (RegionReplacerDataSource<Http>)childrenreplaced;
						for(final RegionReplacerDataSource.Replacement replacement : childregions.getReplacements()) {
							if(replacement.getDataSource() instanceof RequestLineUrlPathSource) {
								// Everything in front of the URL path region, which is the old
								// method, is replaced by the GET bytes.
								return childregions.replaceRegion(0, replacement.getOffset() - 1, GET_METHOD, context);
							}
						}
					}
				}
				return childrenreplaced;
			}

			// Starts true for each replacement context, and finishReplacement reads it when the
			// header source is finished, so it reflects only the sources map has seen by then.
			private boolean _needs_cookie_header = true;
		}, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED, null);
		// The URL is always replaced. The body becomes the empty source only for SEE_OTHER and
		// FOUND.
		replacer.substitueReplacement(base.getUrlSource(), newurlsource);
		if(removebody) {
			replacer.substitueReplacement(base.getBodySource(), NO_BODY);
		}
		return (RequestDataSource)base.replaceReferences(replacer);
	}

	/**
	 * Runs every CookieExtractor among the post-processors first, then each active extractor, all
	 * against the original request and the redirect response, storing into the user state behind
	 * the assembler.
	 */
	private void runExtractors(final HttpResponse response) throws OutOfDataError {
		final DataSourceAssembler dsassembler = _assembler.getAssembler();
		final HttpTransaction txn = dsassembler.getTransaction();
		final UserState state = dsassembler.getContextualUserState().dubiousGetBackingUserState();
		final TransactionProcessorList processors = txn.getPostProcessors();
		for(int i = 0, size = processors.size(); i < size; ++i) {
			final TransactionProcessor processor = processors.getProcessor(i);
			if(processor instanceof CookieExtractor) {
				((CookieExtractor)processor).extractData(txn.getRequest(), response, state, dsassembler);
			}
		}
		// An extractor whose source cannot be found in the redirect response is skipped, and the
		// rest still run.
		for(final HttpExtractor extractor : txn.getExtractors().getActiveExtractors()) {
			try {
				extractor.extractData(txn.getRequest(), response, state, dsassembler);
			} catch(final ExtractorSourceNotFoundException enfe) {
			}
		}
	}

	@Override
	public void reset() {
	}
}
