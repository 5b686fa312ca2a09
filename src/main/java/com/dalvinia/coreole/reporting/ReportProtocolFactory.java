/*
 * Acts as the COM class factory and URL-info provider for the wpireport scheme. It creates
 * ReportProtocol instances, answers parse, combine, compare and query requests by parsing URLs
 * with ReportUrlStringParser, and forwards report lookups to the ReportManager. It also owns two
 * executors on a dedicated low-priority thread group that ReportProtocol uses for background
 * generation. initReportProtocol builds and registers the single shared instance once on a
 * protocol task and publishes it in FACTORY, which peekFactory reads. disposeImpl shuts both
 * executors down.
 */
package com.dalvinia.coreole.reporting;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.Apartment;
import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.CharacterBuffer;
import com.dalvinia.com.client.IInternetSession;
import com.dalvinia.com.server.ClassFactory;
import com.dalvinia.com.server.InterfaceDefinition;
import com.dalvinia.com.server.InternetProtocolInfo;
import com.dalvinia.com.server.InternetProtocolInfoAdapter;
import com.dalvinia.com.server.MethodTable;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.coreole.protocols.BaseProtocolFactory;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.ReportUrlParser;
import com.dalvinia.report.ReportUrlStringParser;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.DecoratedThreadFactory;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.nio.BufferOverflowException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Class factory for the wpireport protocol. It creates the ReportProtocol instances, answers the protocol info queries for report URLs and owns the thread pools
 * used to assemble report content in the background.
 *
 */
public class ReportProtocolFactory extends BaseProtocolFactory implements InternetProtocolInfo {

	public ReportProtocolFactory(ReportManager manager) {
		this._manager = manager;
		// All assembly threads share this group, so disposeImpl can mark it daemon as a whole.
		this._resource_assembly_threads = new ThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup(), "Report Protocol resource assemblers");
		SimpleThreadFactory base_factory = new SimpleThreadFactory();
		base_factory.setThreadGroup(this._resource_assembly_threads);
		base_factory.setPriority(3);
		DecoratedThreadFactory decorated_factory = new DecoratedThreadFactory(base_factory, new Apartment(4));
		// The cached pool grows on demand. The fixed pool below caps concurrent background
		// generation at maxPooledThreadSize threads.
		this._immediate_assembly_service = Executors.newCachedThreadPool(decorated_factory);
		this._pooled_assembly_service = Executors.newFixedThreadPool(ReportProtocolFactory.maxPooledThreadSize(), decorated_factory);
	}

	/**
	 * @return the max number of threads to use when async assembly of the report is enabled
	 */
	private static int maxPooledThreadSize() {
		// One thread is left for the rest of the process, with a floor of two: 8 processors give
		// 7, while 1 or 2 processors give 2.
		return Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
	}

	@Override
	protected void createAdapters() {
		super.createAdapters();
		// The adapter is constructed with this factory, and the returned object is not kept.
		new InternetProtocolInfoAdapter<ReportProtocolFactory>(InternetProtocolInfo.DEFINITION, this);
	}

	@Override
	protected BaseProtocol createProtocol() {
		return (new ReportProtocol(this));
	}

	@Override
	protected BaseProtocol createAggregateProtocol(IUnknown umknOuter) {
		return (new ReportProtocol(umknOuter, this));
	}

	@Override
	public int ParseUrl(final String pwzUrl, final int ParseAction, final CharacterBuffer pwzResult) {
		if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
			Debug.log.out("ReportProtocolFactory.ParseUrl(" + ClassUtils.findConstant(InternetProtocolInfo.class, "PARSE_", ParseAction) + ") url=" + pwzUrl);
		}
		try {
			ReportUrlStringParser url_parser = ReportProtocolFactory.getParser(pwzUrl);
			switch (ParseAction) {
				case 1: { // canonical form: full path followed by the properties in sorted order
					final StringBuilder canonical = new StringBuilder(80);
					canonical.append(url_parser.getFullPath());
					SortedMap<String, Object> props = new TreeMap<String, Object>();
					// The TreeMap orders keys so that the same properties in any order give one
					// canonical string, e.g. b=2 and a=1 become "?a=1&b=2".
					url_parser.storeProperties(props);
					if (!props.isEmpty()) {
						Object id = props.get(ReportManager.REPORT_ID_PARAM);
						if (id instanceof String) {
							// The string id is turned into an Integer so that it prints without
							// formatting differences, such as leading zeros. A non-numeric id
							// throws NumberFormatException, an IllegalArgumentException, and so
							// the catch below rejects the URL.
							props.put(ReportManager.REPORT_ID_PARAM, Integer.valueOf((String) id));
						}
						char c = '?';
						for (Map.Entry<String, Object> prop : props.entrySet()) {
							canonical.append(c);
							c = '&';
							canonical.append(prop.getKey());
							canonical.append('=');
							canonical.append(prop.getValue());
						}
					}
					pwzResult.set(canonical);
				}
					return 0;
				case 3:
					pwzResult.set(ReportProtocol.PROTOCOL_PREFIX);
					return 0;
				case 9:
					pwzResult.set(url_parser.getFullPath());
					return 0;
				case 13:
					pwzResult.set(ReportProtocol.PROTOCOL_NAME);
					return 0;
				case 17:
					pwzResult.set(pwzUrl);
					return 0;
				default:
					// Any action not listed here is refused with this error code rather than left
					// unanswered.
					return -2146697199;
			}
		} catch (IllegalArgumentException iax) {
			Debug.log.out("ReportProtocolFactory.ParseUrl - invalid URL parse requested (" + ClassUtils.findConstant(InternetProtocolInfo.class, "PARSE_", ParseAction) + ") url=" + pwzUrl, iax);
			return -2146697199;
		} catch (BufferOverflowException dropped) {
			// A BufferOverflowException from setting the result is turned into a return value of 1
			// instead of an error code.
			return 1;
		} finally {
			if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
				// The finally block also logs failed calls, showing whatever the result buffer
				// holds at that point.
				Debug.log.out("ReportProtocolFactory.ParseUrl(" + ClassUtils.findConstant(InternetProtocolInfo.class, "PARSE_", ParseAction) + ") url=" + pwzUrl + ", result=" + pwzResult.get());
			}
		}
	}

	@Override
	public int CombineUrl(final String pwzBaseUrl, final String pwzRelativeUrl, final int ICURFlags, final CharacterBuffer pszResult) {
		if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
			Debug.log.out("ReportProtocolFactory.CombineUrl(" + ClassUtils.getFlags(InternetProtocolInfo.class, "ICU_", true, ICURFlags) + "): " + pwzBaseUrl + " with " + pwzRelativeUrl); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			StringBuilder resolved = new StringBuilder();
			// A relative part that already contains a scheme separator is copied through
			// unchanged, without parsing the base URL.
			boolean absolute = pwzRelativeUrl.indexOf("://") >= 0;
			if (!absolute) {
				resolved.append(ReportProtocol.PROTOCOL_PREFIX);
				ReportUrlStringParser parser = ReportProtocolFactory.getParser(pwzBaseUrl);
				String[] path = parser.getReportPathSegments();
				// Every base segment except the last is kept as the directory. For example,
				// segments [a, b, c] with "d" give the prefix followed by "a/b/d".
				for (int pos = 0; pos < path.length - 1; pos++) {
					resolved.append(path[pos]);
					resolved.append('/');
				}
			}
			resolved.append(pwzRelativeUrl);
			pszResult.set(resolved);
			if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
				Debug.log.out("ReportProtocolFactory.CombineUrl: combined " + pwzBaseUrl + " with " + pwzRelativeUrl + " for result " + pszResult.get()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return 0;
		} catch (IllegalArgumentException iox) {
			Debug.log.out("ReportProtocolFactory.CombineUrl(" + ClassUtils.getFlags(InternetProtocolInfo.class, "ICU_", true, ICURFlags) + ")- invalid URL specified: " + pwzBaseUrl + " with " + pwzRelativeUrl, iox);
			return -2146697199;
		} catch (BufferOverflowException dropped) {
			return 1;
		}
	}

	@Override
	public int CompareUrl(final String url1, final String url2, final boolean fCompare) {
		if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
			Debug.log.out("ReportProtocolFactory.CompareUrl: " + url1 + " with " + url2); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ReportUrlStringParser parsed1 = ReportProtocolFactory.getOptionalParser(url1);
		ReportUrlStringParser parsed2 = ReportProtocolFactory.getOptionalParser(url2);
		// Two unparsable URLs are rejected with an error code, while a single unparsable URL
		// compares as different from a valid one.
		if ((parsed1 == null) && (parsed2 == null)) { return -2146697199; }
		return Utils.equal(parsed1, parsed2) ? 0 : 1;
	}

	/**
	 * @return a parser for the provided URL or null if the URL is invalid
	 */
	private static ReportUrlStringParser getOptionalParser(final String url) {
		try {
			return ReportProtocolFactory.getParser(url);
		} catch (IllegalArgumentException noop) {
			return null;
		}
	}

	/**
	 * @return a parser for the provided URL, raising IllegalArgumentException if necessary
	 */
	public static ReportUrlStringParser getParser(final String url) {
		return new ReportUrlStringParser(ReportProtocol.PROTOCOL_PREFIX, url);
	}

	@Override
	public int QueryInfo(String pwzUrl, int QueryOption, BinaryBuffer pBuffer) {
		if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
			Debug.log.out("ReportProtocolFactory.QueryInfo: option " + ClassUtils.findConstant(InternetProtocolInfo.class, "QUERY_", QueryOption) + " for url " + pwzUrl);
		}
		try {
			// The report is looked up before the option is checked, so every option, even the ones
			// answered with constants, makes a manager call.
			final ReportDispatchResult result = this.service(ReportProtocolFactory.getParser(pwzUrl));
			switch (QueryOption) {
				case 4: // content type of the report
					pBuffer.set(result.getContentType().getBytes());
					return 0;
				case 7:
				case 14:
					pBuffer.set(true);
					return 0;
				case 8:
				case 9:
				case 12:
				case 13:
				case 15:
					pBuffer.set(false);
					break;
				case 10: // whether the report is backed by a file
					pBuffer.set(result instanceof FileResource);
					return 0;
				default:
					return -2146697199;
			}
			return 0;
		} catch (BufferOverflowException dropped) {
			return 1;
		} catch (IllegalArgumentException iax) {
			// Malformed URLs give a different error code from the one for unsupported options.
			return -2146697214;
		}
	}

	public ReportDispatchResult service(ReportUrlParser parser) {
		String[] path = parser.getReportPathSegments();
		return this._manager.service(path, parser.getProperties());
	}

	void registerHandler(final IInternetSession session) {
		final MethodTable self = this.QueryInterface(ClassFactory.DEFINITION);
		// The reference id is derived from PROTOCOL_FACTORY_DEFINITION's interface id.
		final int hresult = session.RegisterNameSpace(self, ReportProtocolFactory.HANDLER_REFCLSID, ReportProtocol.PROTOCOL_NAME, null);
		if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
			Debug.log.out("ReportProtocolFactory.registerProtocolIntercepts - report protocol registered: " + CoreOlePlugin.lookupComError(hresult)); //$NON-NLS-1$
		}
		if (hresult == 0) {
			// The manager's base URL is switched to this scheme only when registration returned 0.
			ReportManager.setBaseURL(ReportProtocol.PROTOCOL_PREFIX);
		}
		self.Release(); // balances the QueryInterface above
	}

	public synchronized static void initReportProtocol() {
		// The class monitor, held by this static synchronized method and by the reset below,
		// guards FACTORY_INITIALIZER, so only one registration task is submitted at a time.
		if (ReportProtocolFactory.FACTORY_INITIALIZER == null) {
			ReportProtocolFactory.FACTORY_INITIALIZER = BaseProtocol.submitProtocolTask(new Runnable() {
				@Override
				public void run() {
					IInternetSession session = IInternetSession.getSession();
					boolean initialized = false;
					try {
						ReportProtocolFactory instance = new ReportProtocolFactory(ReportManager.getInstance());
						instance.registerHandler(session);
						ReportProtocolFactory.FACTORY = instance;
						initialized = true;
					} finally {
						session.Release(); // balances getSession
						if (!initialized) {
							synchronized (ReportProtocolFactory.class) {
								// Clearing the future after a failed registration lets a later
								// initReportProtocol call try again.
								ReportProtocolFactory.FACTORY_INITIALIZER = null;
							}
						}
					}
				}
			});
		}
	}

	public static ReportProtocolFactory peekFactory() {
		return (ReportProtocolFactory.FACTORY);
	}

	@Override
	protected void disposeImpl() {
		// A daemon thread group is destroyed by the JVM once its last thread ends. shutdown then
		// lets already queued generation tasks finish rather than interrupting them.
		_resource_assembly_threads.setDaemon(true);
		_immediate_assembly_service.shutdown();
		_pooled_assembly_service.shutdown();
		super.disposeImpl();
	}

	ExecutorService getAssemblyService(boolean async) {
		return async ? this._pooled_assembly_service : this._immediate_assembly_service;
	}

	/**
	 * @return the ReportResource associated with the provided URL, or null if the URL is not a report URL
	 */
	public ReportResource findResource(String url) {
		// The prefix is checked first so that non-report URLs return null instead of reaching the
		// parser, which throws IllegalArgumentException on invalid input.
		if (!url.startsWith(ReportProtocol.PROTOCOL_PREFIX)) { return null; }
		return this._manager.getResource(new ReportUrlStringParser(ReportProtocol.PROTOCOL_PREFIX, url));
	}

	final ReportManager _manager;
	private final ThreadGroup _resource_assembly_threads;
	public final ExecutorService _immediate_assembly_service;
	public final ExecutorService _pooled_assembly_service;

	static Future<?> FACTORY_INITIALIZER = null;
	/**
	 * Volatile because peekFactory reads it without the class lock while the registration task
	 * writes it on another thread.
	 */
	static volatile ReportProtocolFactory FACTORY = null;

	public static final InterfaceDefinition<ReportProtocolFactory> PROTOCOL_FACTORY_DEFINITION = new InterfaceDefinition<ReportProtocolFactory>(ClassFactory.DEFINITION, "{1440B320-F88D-4b59-BF55-F867B04109DA}");
	private static final int HANDLER_REFCLSID = OleTools.createRefClsId(ReportProtocolFactory.PROTOCOL_FACTORY_DEFINITION._riid);

	/**
	 * The flag is a mutable static, computed at class load from the base protocol flag and a debug
	 * property.
	 */
	public static boolean DEBUG_REPORT_PROTOCOL = BaseProtocolFactory.DEBUG_PROTOCOL || DebugProperties.getDebugState("CoreOle.Debug_Report");
}
