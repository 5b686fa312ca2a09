package com.dalvinia.coreole.content;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.LPLONG;
import com.dalvinia.com.server.WinInetHttpInfo;
import com.dalvinia.com.server.WinInetHttpInfoAdapter;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.coreole.protocols.WinInetInfoMap;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.ContentParserFactory;
import com.dalvinia.net.http.parsing.ContentSavingParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.content.ContentRequestIntercept;
import com.dalvinia.plugin.wpicore.content.ContentRequestInterceptMatch;
import com.dalvinia.plugin.wpicore.content.HttpStringUrlParser;
import com.dalvinia.plugin.wpicore.content.LazyContentIntercept;
import com.dalvinia.plugin.wpicore.content.LazyContentInterceptCallback;
import com.dalvinia.plugin.wpicore.content.LazyContentInterceptor;
import com.dalvinia.plugin.wpicore.content.SelectionMatch;
import com.dalvinia.plugin.wpicore.content.TransactionMatch;
import com.dalvinia.plugin.wpicore.content.UrlParser;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.ClassUtils;
import com.dalvinia.windows.inet.CacheEntry;
import com.dalvinia.windows.inet.InetCache;
import com.dalvinia.windows.inet.WinInetOptions;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.BufferOverflowException;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Protocol handler that serves http and https requests from recorded transactions found through
 * the intercept, not the network. It also answers HTTP info queries from the stored request and
 * response.
 */
public class TransactionProtocol extends BaseProtocol implements WinInetHttpInfo
{
	public TransactionProtocol (IUnknown outer_unknown, ContentRequestIntercept intercept) {
		super(outer_unknown);
		_intercept = intercept;
	}
	
	public TransactionProtocol (ContentRequestIntercept intercept) {
		_intercept = intercept;
	}
	
	@Override
	protected void createAdapters() {
		super.createAdapters();
		new WinInetHttpInfoAdapter<TransactionProtocol>(WinInetHttpInfo.DEFINITION, this);
	}

	/**
	 * Returns TRUE when a transaction is found and FALSE when none is. It returns null when none
	 * is found yet but a lazy lookup still waits for its callback, so callers compare by identity
	 * with Boolean.FALSE. A hit cancels the pending listener, so a late callback fails its
	 * compare-and-set and cannot replace the transaction.
	 */
	private synchronized Boolean findUrl(UrlParser url_parser) {
		_transaction = _intercept.findTransaction(url_parser, getLazyIntercept());
		if (_transaction != null) {
			if (_lazy_intercept != null)
				_lazy_intercept.cancelListeners();
			return Boolean.TRUE;
		} else {
			return (_lazy_intercept != null && _lazy_intercept.isWaitingForCallback()) ? null : Boolean.FALSE;
		}
	}
	
	/**
	 * Created only on first use and only when bind flag 1 is set; otherwise this stays null and
	 * lookups cannot be deferred.
	 */
	private synchronized LazyContentIntercept getLazyIntercept() {
		if (_lazy_intercept == null && testBindFlag(1)) {
			_lazy_intercept = new LazyContentInterceptImp();
		}
		return _lazy_intercept;
	}
	
	@Override
	protected synchronized boolean initializeUrl(String url) {
		boolean success = super.initializeUrl(url);
		if (success) {
			try {
				setUrlParser(new HttpStringUrlParser(url));
			} catch (MalformedURLException ex) {
				Debug.log.out("TransactionProtocol.initializeUrl(): error parsing url "+url, ex);
				setErrorCode(-2146697214);
				return false;
			}

			// A null result means the lookup is pending, so initialization still succeeds and the
			// transaction arrives later through notifyContentFound.
			Boolean found = findUrl(_url_parser);
			if (found == Boolean.FALSE) {
				if (TransactionProtocolFactory.DEBUG_TXN_PROTOCOL) {
					Debug.log.out("TransactionProtocol.initializeUrl: unable to locate URL " + url);
				}
				int err = -2146697210;
				
				// if we're aggregated inside the default browser, let the default
				// handler try to download a resource that isn't in the content viewer.
				if (allowMissingResourceDownloadThroughDefaultHandler())
					err = -2146697199;
				
				setErrorCode(err);
				return false;
			}
		}
		return success;
	}

	/**
	 * Returns {@code true} if this content viewer can allow resources to be downloaded
	 * through the default page handle in cases where a resource isn't part of a given 
	 * web page collecting the data.
	 * 
	 * @return {@code true} if this content viewer can allow resources to be downloaded
	 * through the default page handle in cases where a resource isn't part of a given 
	 * web page collecting the data.
	 */
	private boolean allowMissingResourceDownloadThroughDefaultHandler() {
		return isAggregated() 
				&& SystemProperties.getInstance().isContentViewerPassthroughEnabled();
	}
	
	/**
	 * Disposes the previous parser before replacing it; passing null just releases the current
	 * one.
	 */
	private synchronized void setUrlParser(UrlParser url) {
		if (_url_parser != null)
			_url_parser.dispose();
		_url_parser = url;
	}
	
	@Override
	protected void initializeDataStream(String url) throws NoSuchElementException, IOException {
		HttpResponse response;
		
		ByteArrayBuffer content = null;
		synchronized (this) {
			if (!isRunning()) {
				//since we have been cancelled before getting this far, just return
				return;
			}
			
			// A pending lazy lookup means data will arrive through the callback; only a finished
			// lookup with no match is an error.
			if (_transaction == null) {
				if (_lazy_intercept != null &&_lazy_intercept.isWaitingForCallback())
					return;
				throw new NoSuchElementException(url);
			}
			
			response = _transaction.getResponse();
			// The chain records every transaction this instance has served, and add returns false
			// for one seen before. A redirect loop among recorded transactions therefore stops
			// following and serves the redirect response itself. Selection matches are never
			// followed.
			if (_transaction_chain.add(_transaction) && !(_transaction instanceof SelectionMatch) && HttpTypeClassifier.getResponseType(_transaction.getResponse()) == 300) {
				String location_header = response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
				
				if (location_header != null) {
					
					//first, see if this redirect URL is something we know about
					ContentRequestInterceptMatch txn_copy = _transaction;
					// The Location value is resolved against the current URL, so relative targets
					// work.
					UrlParser url_parser = _url_parser.resolve(location_header);
					String redirect_full_url;
					Boolean found = findUrl(url_parser);
					// findUrl overwrote _transaction, so a miss restores the original and serves
					// the redirect response. A hit or a pending lookup switches to the resolved
					// URL and posts event 3 with it. Only a found transaction gets a
					// StreamInitializerEvent.
					if (found == Boolean.FALSE) {
						//not cached, reset the transaction back to the one for the original URL
						_transaction = txn_copy;
						redirect_full_url = null;
						url_parser.dispose();
					} else {
						//this is a known url, go back to the top and reinitialize the stream with this URL.
						setUrlParser(url_parser);
						
						redirect_full_url = url_parser.toExternalForm();

						ProgressEvent progress;
						if (Boolean.TRUE.equals(found))
							progress = new StreamInitializerEvent(3, redirect_full_url);
						else
							progress = new ProgressEvent(3, redirect_full_url);
						
						progress.post();
						return;
					}
					
				}
			}
			
		}
		
		//content not handled by the saving parser gets a custom notification to the viewers.
		if (ContentParserFactory.getContentParserType(response) != ContentSavingParser.class)
			new ProgressEvent(24, null).run();
		
		// Fetched outside the lock; isRunning is checked again below because cancellation can
		// happen in between.
		content = response.getContent();
	
		synchronized (this) {
			if (!isRunning()) {
				//since we have been cancelled before getting this far, just return
				return;
			}
			
			sendHeaders();
			
			if (content == null) {
				//use an empty array rather than a null input
				setInput(ByteArrayUtils.EMPTY_DATA);
			} else {
				// The length comes from getDataLength, not from the peeked array; a null head is
				// replaced by an empty array.
				byte[] stream_head = content.peekByteArray();
				if (stream_head == null)
					stream_head = ByteArrayUtils.EMPTY_DATA;
				setInput(stream_head, content.getDataLength());
			}
		}
		
		
		//determine the status code for this HTTP request.
		String statusMsg = HttpConstants._SUCCESS_OK;
		// When masking applies, the recorded status is hidden and 200 OK is reported instead.
		int statusCode = 200;
		synchronized (this) {
			if (_transaction == null) {
				//resources were released in the meantime, just return
				return;
			}
			if (!doesResponseRequireStatusCodeMasking()) {
				StatusLine status_line = _transaction.getResponse().getStatusLine();
				statusCode = status_line.getStatusCode();
				statusMsg = status_line.getReasonPhrase();
			}
		}
		
		dataStreamCompleted(0, statusCode, statusMsg);
	}

	/**
	 * Returns {@code true} if the status code of the associated HTTP response
	 * requires friendly status code masking to be enforced, otherwise returns
	 * {@code false}.
	 * 
	 * @return {@code true} if the status code of the associated HTTP response
	 * requires friendly status code masking to be enforced, otherwise returns
	 * {@code false}.
	 */
	private synchronized boolean doesResponseRequireStatusCodeMasking() {
		// True only for selection matches whose response type is above 200, and only while the
		// flag set by resetStatusCodeMasking is on.
		return MASK_STATUS_CODE_FOR_SELECTIONS 
				&& _transaction instanceof SelectionMatch 
				&& HttpTypeClassifier.getResponseType(_transaction.getResponse()) > 200;
	}
	
	@Override
	protected synchronized String getMimeType() {
		// Null when the response has no Content-Type value map; requires a current transaction.
		final HeaderValueAttributesMap headers = _transaction.getResponse().getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		return headers == null ? null : headers.getBaseValue();
	}

	@Override
	protected synchronized CacheEntry createCacheEntry(int entry_type) throws IOException {
		//determine file extension for cache item
		String ext = null;
		String mime_type = getMimeType();
		if (mime_type != null) {
			int slash_idx = mime_type.lastIndexOf('/');
			if (slash_idx >= 0)
				ext = mime_type.substring(slash_idx + 1);
		}
		if (ext == null) {
			String short_url = _transaction.getRequest().getRequestLine().getUrl().getLastPathSegment();
			if (short_url != null) {
				int dot_idx = short_url.lastIndexOf('.');
				if (dot_idx >= 0)
					ext = short_url.substring(dot_idx + 1);
			}
		}
		return InetCache.createCacheEntry(getUrl(), entry_type, ext);
	}

	@Override
	protected void releaseResources() {
	   // The lazy intercept is detached under the lock and cancelled after leaving it.
	   LazyContentInterceptImp lazy_intercept;
      synchronized (this) {
         super.releaseResources();
         _transaction = null;
         lazy_intercept = _lazy_intercept;
         _lazy_intercept = null;
      }
      if (lazy_intercept != null)
         lazy_intercept.cancelListeners();
      setUrlParser(null);
	}
	
	/**
	 * Uses the response unless the request-headers bit is set in option; then it uses the request
	 * and echoes that bit into flags.
	 */
	private BaseMessage getMessageForQueryInfo(int option, LPLONG flags) {
		BaseMessage msg = _transaction.getResponse();
		//request headers flag
		if ((option & 0x80000000) != 0) {
			if (flags != null) flags.set(0x80000000);
			msg = _transaction.getRequest();
		}
		return msg;
	}
	
	@Override
	public synchronized int QueryInfo(int option, BinaryBuffer buffer, LPLONG flags) {
		if (TransactionProtocolFactory.DEBUG_TXN_PROTOCOL) {
			StringBuilder msg = new StringBuilder(100).append(this)
					.append(".WinInetHttpInfo::QueryInfo for option ");
			final int base_query_code = option & 0x0FFFFFFF;
			msg.append(ClassUtils.findConstant(WinInetHttpInfo.class, "HTTP_QUERY_", base_query_code))
					.append(base_query_code == 65535 ? 
						" (for header "+ ( buffer == null ? null : new String(buffer.getValue(buffer.getAsciiStringLength())) ) +')' : "")
					.append(" with flags ")
					.append(ClassUtils.getFlags(WinInetHttpInfo.class, "HTTP_QUERY_FLAG_", true, option & 0xF0000000 ))
					.append(" and flag control ")
					.append(flags == null ? null : Integer.toString(flags.get()));
			Debug.log.out(msg.toString());
		}
		
		// flags is cleared first; only modifier bits that were actually honored are set back.
		if (flags != null)
			flags.set(0);
		
		if (_transaction == null)
			return -2146697201;

		try {
			switch(option & 0x0FFFFFFF) {
			
				case 18 : // version
					String version = _transaction.getResponse().getStatusLine().getVersionString();
					buffer.setOleString(version);
					return 0;
					
				case 19 : // status code

					// A masked status is reported as unsupported so the recorded code is never
					// exposed.
					if (doesResponseRequireStatusCodeMasking()) {
						return -2147221248;
					}

					StatusLine statusLine = _transaction.getResponse().getStatusLine();
										
					// numeric result requested
					if ((option & 0x20000000) != 0) {
						try {
							buffer.set(statusLine.getStatusCode());
							if (flags != null)
								flags.set(0x20000000);
							return 0;
						} catch (NumberFormatException ex) {
							Debug.log.out("TransactionProtocol::QueryInfo(STATUS_CODE)", ex);
							if (flags == null)
								return -2147467259;
							//fallthrough to the text form of the status code
						}
					}
					buffer.setOleString(statusLine.getStatusCodeString());
					return 0;
					
				case 20 : // status text
					String status = _transaction.getResponse().getStatusLine().getReasonPhrase();
					buffer.setOleString(status);
					return 0;
					
				// Each field runs from name start to value end and ends with a zero byte; one more
				// zero byte ends the list. For example, "Host: a" and "Accept: b" give "Host:
				// a\0Accept: b\0\0".
				case 21 : { // raw headers, each terminated by a null byte
					HeaderSet headers = getMessageForQueryInfo(option, flags).getHeaders();
					HeaderSetMap hsd = headers.getMap();
					for (int i = 0; i < hsd.getNumberHeaders(); i++) {
						//write the whole field
						int start_index = hsd.getHeaderStartIndex(i);
						int end_index = hsd.getHeaderValueIndex(i) + hsd.getHeaderValueLength(i); 
						buffer.append(headers.peekBytes(), start_index, end_index - start_index);
						buffer.append(RAW_STRING_TERMINATOR);
					}
					buffer.append(RAW_STRING_TERMINATOR);
					return 0;
				}
				
				case 22 : { // raw header block
					HeaderSet headers = getMessageForQueryInfo(option, flags).getHeaders();
					buffer.set(headers.peekBytes(), headers.getLength());
					return 0;
				}
					
				// The header name arrives as an ASCII string in the same buffer and is matched
				// ignoring case. The first match's value overwrites the buffer.
				case 65535 : { // custom header named in the buffer
					byte[] query = buffer.getValue(buffer.getAsciiStringLength());
					HeaderSet headers = getMessageForQueryInfo(option, flags).getHeaders();
					HeaderSetMap hsd = headers.getMap();
					for (int i = 0; i < hsd.getNumberHeaders(); i++) {
						if (ByteArrayUtils.equalsSubarrayIgnoreCase(headers.peekBytes(), 
											hsd.getHeaderNameIndex(i), hsd.getHeaderNameLength(i),
											query)) 
						{
							buffer.set(headers.peekBytes(), hsd.getHeaderValueIndex(i), hsd.getHeaderValueLength(i));
							return 0;
						}
					}
					// no header fields found.
					return 1;
				}
				
				case 45 : { // request method
					buffer.setOleString(_transaction.getRequest().getRequestLine().getMethod().toString());
					if (flags != null && ((option & 0x80000000) != 0))
						flags.set(0x80000000);
					return 0;
				}
				
				// Only the numeric form is answered here; the text form falls through to the
				// generic header lookup.
				case 5 : { // content length
					if ((option & 0x20000000) != 0) {
						buffer.set(getMessageForQueryInfo(option, flags).getContentLength());
						if (flags != null)
							flags.set(flags.get() | 0x20000000);
						return 0;
					}
					break;
				}
				
			}
			// Generic path: the query code is mapped to a header ID. The buffer is emptied first
			// so that a miss leaves it empty.
			HeaderID query_constant = WinInetInfoMap.getHttpQueryHeader(option & 0x0FFFFFFF);
			if (query_constant == null)
				return -2147221248; // unknown or unsupported codes
			
			buffer.set(ByteArrayUtils.EMPTY_DATA);
			// system time results are not supported
			if ((option & 0x40000000) != 0)
				return 1;
			
			//check response headers if available
			HeaderSet all_headers = ((HttpMessage)getMessageForQueryInfo(option, flags)).getHeaders();
			int header_index = all_headers.findHeaderByID(query_constant);
			
			//otherwise check the request headers
			if (header_index < 0 && (option & 0x80000000) == 0) {
				all_headers = ((HttpMessage)_transaction.getRequest()).getHeaders();
				header_index = all_headers.findHeaderByID(query_constant);
				if (header_index < 0)
					return 1;
			}
			if (header_index < 0)
				return 1;

			if ((option & 0x20000000) != 0) {
				int n = ByteArrayUtils.parseIntegerValue(all_headers.peekBytes(), 
							all_headers.getHeaderValueStart(header_index), 
							all_headers.getHeaderValueLength(header_index));
				buffer.set(n);
				if (flags != null)
					flags.set(flags.get() | 0x20000000);
			} else {
				HeaderSetMap hsd = all_headers.getMap();
				buffer.set(all_headers.peekBytes(), hsd.getHeaderValueIndex(header_index), hsd.getHeaderValueLength(header_index));
			}
			return 0;
			
		} catch (BufferOverflowException ex) {
			// this exception is thrown by the buffer when the output buffer is not big enough
			// to retrieve all the requested output.
			return 1;
		}
	}
	
	/**
	 * A single zero byte, used to end strings and header lists.
	 */
	private static final byte[] RAW_STRING_TERMINATOR = new byte[1];
	
	private final ContentRequestIntercept _intercept;	
	
	@Override
	public synchronized int QueryOption(int option, BinaryBuffer buffer) {
		if (TransactionProtocolFactory.DEBUG_TXN_PROTOCOL)
			Debug.log.out(this+".WinInetInfo::QueryOption for option "+WinInetOptions.lookupOptionName(option));
		
		if (_transaction == null)
			return -2146697201;
		
		try {
			switch (option) {
			
				case 23: // request flags
					buffer.set(0);
					return 0;
					
				case 31: { // security flags
					// Secure transactions add 0x80000001 to the base value.
					int flags = 0xF380;

					if (_transaction.isSecure())
						flags |= 0x80000001; 
					
					buffer.set(flags);
					return 0;
				}
				
				case 34: // url
					buffer.set(_transaction.getRequest().getFullURL(_transaction.isSecure()).getBytes());
					buffer.append(RAW_STRING_TERMINATOR);  //add a NULL terminator in here.
					return 0;
				
				default:
					return -2147221248; // unknown or unsupported codes
			}
		} catch (NullPointerException ex) {
			if (buffer == null)
				return -2147467261;
			return -2147467259;
		} catch (BufferOverflowException ex) {
			// this exception is thrown by the buffer when the output buffer is not big enough
			// to retrieve all the requested output.
			return 1;
		}
	}

  /**
   * Runs under this lock from the lazy callback. It installs the found transaction and posts event
   * 4 with its URL.
   */
  synchronized void notifyContentFound(HttpTransaction txn) {
    _transaction = new TransactionMatch(txn);
    new StreamInitializerEvent(4, txn.getRequest().getFullURL(txn.isSecure())).post();
  }

	private ContentRequestInterceptMatch _transaction = null;
	/**
	 * Insertion-ordered; releaseResources never clears it.
	 */
	private final Set<ContentRequestInterceptMatch> _transaction_chain = new LinkedHashSet<ContentRequestInterceptMatch>(4);
	
	private LazyContentInterceptImp _lazy_intercept = null;
	
	private UrlParser _url_parser = null;
	
	/**
	 * volatile because resetStatusCodeMasking writes it without the instance locks that readers
	 * hold.
	 */
	private static volatile boolean MASK_STATUS_CODE_FOR_SELECTIONS = true;
	
	/**
	 * Re-evaluates the masking of HTTP status codes when replaying selected content
	 * through the default web browser.
	 */
	public static void resetStatusCodeMasking() {
		// Follows the current user's browser setting: any value but "no" (ignoring case) keeps
		// masking on, including a null value. A missing key also turns it on, and an I/O error
		// leaves the previous state. When the system property is off, masking is always off.
		if (SystemProperties.getInstance().isContentViewerStatusCodeMaskingEnabled()) {
			try {
				RegistryKey key = RegistryRoot.HKEY_CURRENT_USER.openSubKey("Software\\Microsoft\\Internet Explorer\\Main", 1);
				try {
					MASK_STATUS_CODE_FOR_SELECTIONS = !"no".equalsIgnoreCase(key.getStringValue("Friendly http errors"));
				} finally {
					key.close();
				}
			} catch (NoSuchElementException ex) {
				MASK_STATUS_CODE_FOR_SELECTIONS = true;
			} catch (IOException ex) {
				Debug.log.out("TransactionProtocol.resetStatusCodeMasking - unable to detect current friendly error message state", ex);
			}
		} else {
			MASK_STATUS_CODE_FOR_SELECTIONS = false;
		}
	}
	
	/**
	 * Holds at most one pending interceptor. Only the first createCallback succeeds, and later
	 * ones get null until it is released. Each callback acts only if its interceptor is still
	 * registered, so at most one of dispose, cancel, found and not-found takes effect.
	 */
	class LazyContentInterceptImp implements LazyContentIntercept {
		
		public LazyContentInterceptCallback createCallback(final LazyContentInterceptor interceptor) {
			// Null is rejected because a null reference means no interceptor is registered.
			if (interceptor == null)
				throw new NullPointerException();
			if (!_interceptor.compareAndSet(null, interceptor))
				return null;
			
			return new LazyContentInterceptCallback() {
				
				public void dispose() {
					_interceptor.compareAndSet(interceptor, null);
				}
				
				public void contentNotFound() {
					// The lock is taken before the compare-and-set, so the outcome and the
					// protocol update are atomic with respect to findUrl and releaseResources.
					synchronized (TransactionProtocol.this) {
						if (_interceptor.compareAndSet(interceptor, null)) {
							TransactionProtocol.this.dataStreamCompleted(-2146697210, 404, HttpConstants._CLIENT_NOT_FOUND);
						}
					}
				}
				
				public void contentFound(HttpTransaction transaction) {
					synchronized (TransactionProtocol.this) {
						if (_interceptor.compareAndSet(interceptor, null)) {
							TransactionProtocol.this.notifyContentFound(transaction);
						}
					}
				}
			};
		}
		
		public boolean isWaitingForCallback() {
			return _interceptor.get() != null;
		}
		
		public void cancelListeners() {
			LazyContentInterceptor interceptor = _interceptor.getAndSet(null);
			if (interceptor != null)
				interceptor.cancel();
		}
		
		final AtomicReference<LazyContentInterceptor> _interceptor = new AtomicReference<LazyContentInterceptor>();
	}
}
