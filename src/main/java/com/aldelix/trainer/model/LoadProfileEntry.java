package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Describes the characteristics of one test script to test.
 * <br>
 * Title: LoadProfileEntry <br>
 * Description: Class instance contains all parameters used
 * in loadtest of one test script (called here "Test Case").
 */
public class LoadProfileEntry implements Cloneable, Serializable
{
	/**
	 * Kept fixed so that profiles serialized with this class still deserialize. Changing it makes
	 * previously saved entries unreadable.
	 */
	private static final long serialVersionUID = 8952188578739929557L;

	/**
	 * Constructs new LoadProfileEntry with default <code>ThinkTimeGenerator</code>.
	 * 
	 * @param _test test case this profile will represent
	 */
	public LoadProfileEntry(HTTPTestCase _test)
	{
		// Every other method dereferences _testcase without a check, so a missing test case is
		// rejected here.
		if (_test == null)
			throw new IllegalArgumentException("Testcase must be defined");
		_testcase = _test;
	}

	/**
	 * Constructs a LoadProfileEntry for any kind of test case, such as a real browser test case.
	 *
	 * @param test test case this profile will represent
	 */
	public LoadProfileEntry(com.dalvinia.realbrowsers.model.testcase.ITestcase test)
	{
		setTestcase(test);
	}

	/**
	 * Replaces the test case this entry runs.
	 *
	 * @param test the new test case; an HTTPTestCase is kept as the HTTP test case of the entry
	 */
	public void setTestcase(com.dalvinia.realbrowsers.model.testcase.ITestcase test)
	{
		if (test == null)
			throw new IllegalArgumentException("Testcase must be defined");
		if (test instanceof HTTPTestCase)
		{
			_testcase = (HTTPTestCase) test;
			_other_testcase = null;
		}
		else
		{
			_testcase = null;
			_other_testcase = test;
		}
	}

	/** Creates a copy of this LPE, but does not deep copy the HTTPTestCase object. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly. The copy shares the test case, the think-time
		// generator and the proxy calculator with this entry.
		return super.clone();
	}

	public String getName()
	{
		return getITestcase().getName();
	}

	/**
	 * Get the weight number assigned to this test case.
	 * 
	 * @return weighted number assigned to this test case
	 */
	public int getWeight()
	{
		return _user_distribution_weight;
	}

	/**
	 * Assign this test case a relative weight.<br/>
	 * This allows certain test cases to appear more
	 * probable versus the other test cases that are replayed.
	 * 100 is the default. The weight must be greater than 0.
	 * 
	 * @param _w weight value assigned to this test case
	 */
	public void setWeight(int _w)
	{
		if (_w <= 0)
			throw new IllegalArgumentException("Weight must be > 0");
		_user_distribution_weight = _w;
	}

	/**
	 * Access the configured network speed for the test case
	 * which this object represents.
	 * 
	 * @return <code>NetworkSpeedSetting</code> which governs the download speed for VUs executing this test case
	 * 
	 * @see NetworkAddressFactory
	 * @see NetworkSpeedSetting
	 * @see NetworkSpeedSettingManager
	 */
	public NetworkSpeedSetting getSpeed()
	{
		// Only a raw int is stored, and it is mapped back to a setting on each call. The setting
		// returned is whichever one the manager matches to that value.
		return NetworkSpeedSettingManager.getInstance().getSettingForValue(_bandwidth_BpS);
	}

	/**
	 * Adjust the network download speed to be
	 * simulated for VUs wrapping this test case
	 * 
	 * @param _speed new <code>NetworkSpeedSetting</code> for VUs executing this test case
	 * 
	 * @see NetworkAddressFactory
	 * @see NetworkSpeedSetting
	 * @see NetworkSpeedSettingManager
	 */
	public void setSpeed(NetworkSpeedSetting _speed)
	{
		// A null setting throws NullPointerException here. Only the setting's old download speed
		// is kept, not the setting object.
		this.setSpeedBitsPerSecond(_speed.getOldDownloadSpeedBitsPerSec());
	}

	/**
	 * MUST ONLY BE USED INTERNALLY,
	 * DO NOT MAKE PUBLIC!!!!!!!
	 * 
	 * @param bits_s
	 */
	void setSpeedBitsPerSecond(int bits_s)
	{
		// The value is passed unchanged to the incoming bandwidth throttle in createUserContext.
		this._bandwidth_BpS = bits_s;
	}

	/** Get the <code>ThinkTimeGenerator</code> so we can adjust the delay between page requests */
	public ThinkTimeGenerator getThinkTimeGenerator()
	{
		return _think_time_generator;
	}

	/**
	 * Share an existing <code>ThinkTimeGenerator</code> to either
	 * duplicate an existing generation policy, or share all generated data and distribution with other entries
	 * 
	 * @param generator existing <code>ThinkTimeGenerator</code> to share
	 */
	public void setThinkTimeGenerator(ThinkTimeGenerator generator)
	{
		// The instance is stored by reference, so entries given the same generator share its
		// state.
		this._think_time_generator = generator;
	}

	/**
	 * Describes start-sequence policy for the Virtual Users (VUs) testing this case.
	 * <br><br>
	 * Title: StartMode <br>
	 * Description: Using Eclipse-type enumeration pattern,
	 * allows to nicely represent preconfigured load start modes.
	 */
	public enum StartMode {
		/** All VUs start at the same time, run the same test time. */
		CONCURRENT,
		
		/** All VUs start at random time during the test. Default. */
		RANDOM;

		/**
		 * Provides the name of this object in selectable format, from the text resources
		 * 
		 * @return String
		 */
		@Override
		public String toString()
		{
			// The resource key is built from the constant name, for example
			// LoadProfileEntry.RANDOM. Renaming a constant needs a matching text entry.
			return TextFactory.getText("LoadProfileEntry." + this.name());
		}
	};

	/**
	 * Describes speed & timing of requests policy for the Virtual Users (VUs) testing this case.
	 * <br><br>
	 * Title: Pacing <br>
	 * Description: Using Eclipse-type enumeration pattern,
	 * allows to nicely represent preconfigured pacing modes.
	 */
	@Deprecated
	public enum Pacing {
		/* Replay test as fast as the server allows. */
		CONSECUTIVE,
		
		/* Replay the time difference between requests from recording (default pacing). */
		RECORDED,
	};

	/** Decribes the desired start mode of this Test Case when in multiple-test mode - see StartMode enum */
	public StartMode getStartMode()
	{
		return _startmode;
	}

	public void setStartMode(StartMode sm)
	{
		if (sm == null)
			throw new IllegalArgumentException("Start mode must be defined");
		_startmode = sm;
	}

	/** Get the delay added to every iteration of this test case - that means: once this test case has
		 * completed, pause for the specified time before repeating it. */
	public int getIterationDelayMs()
	{
		return _iteration_delay_ms;
	}

	public void setDelayMs(int d)
	{
		_iteration_delay_ms = d;
	}

	/** @deprecated Host redirects are no longer set on the load profile entry. */
	@Deprecated
	public String getRedirectHost()
	{
		return _redirect_host;
	}

	/**
	 * Values below 1 are replaced by DEFAULT_MAX_REPEATS and written back, so this getter can
	 * change the field. After setMaximumRepeats(0), this returns 100.
	 */
	public int getMaximumRepeats()
	{
		// Old test profiles will not have this data.
		if (this._max_repeats < 1)
			this._max_repeats = DEFAULT_MAX_REPEATS;
		return _max_repeats;
	}

	public void setMaximumRepeats(int maximumRepeats)
	{
		this._max_repeats = maximumRepeats;
	}

	/**
	 * @deprecated Host redirects are no longer set on the load profile entry.
	 * @param host
	 */
	@Deprecated
	public void setRedirectHost(String host)
	{
		Debug.log.out("Warning: called deprecated setRedirectHost(" + host + ")");
		_redirect_host = host;
	}

	public String getBrowser()
	{
		return _browser_user_agent;
	}

	/**
	 * @param browser Browser nickname for User-Agent purposes
	 */
	public void setBrowser(String browser)
	{
		_browser_user_agent = browser;
	}

	/**
	 * @param proxyCalculator
	 */
	public void setProxyCalculator(iProxyAddressFactory proxyCalculator)
	{
		_proxy_calculator = proxyCalculator;
	}

	/** Get the Test Case this Profile Entry 'wraps' */
	/**
	 * @return the testcase this entry runs, as any kind of testcase.
	 */
	public com.dalvinia.realbrowsers.model.testcase.ITestcase getITestcase()
	{
		return _testcase != null ? _testcase : _other_testcase;
	}

	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	/**
	 * Compares the settings of this LoadProfileEntry to those of another LoadProfileEntry.
	 * Note that the contents of the HTTPTestCase itself are not examined here.
	 * 
	 * @param another LoadProfileEntry to examine for discordant replay contents
	 * @return true if the load test replay information is identical
	 */
	public boolean contentsEqual(LoadProfileEntry another)
	{
		// Test cases are compared by identity. Two entries wrapping distinct but equal
		// HTTPTestCase objects are not equal here. Browser, proxy calculator and maximum repeats
		// take no part in the comparison.
		if (this.getITestcase() != another.getITestcase())
			return false;
		if (this._bandwidth_BpS != another._bandwidth_BpS)
			return false;
		if (!this._think_time_generator.equals(another.getThinkTimeGenerator()))
			return false;
		if (!this._startmode.equals(another.getStartMode()))
			return false;
		if (another._redirect_host != null && this._redirect_host == null)
			return false;
		if (this._redirect_host != null && another._redirect_host == null)
			return false;
		// This is reached only when both hosts are null or both are non-null. Two null hosts make
		// the condition false and count as equal.
		if ((this._redirect_host != null || another._redirect_host != null) && !this._redirect_host.equals(another._redirect_host))
			return false;

		if (this.getIterationDelayMs() != another.getIterationDelayMs())
			return false;

		if (this.getWeight() != another.getWeight())
			return false;

		// check the testcase separately
		return true;
	}

	/**
	 * Do whatever necessary to the internal test settings and
	 * parameters before the test case is going to run.
	 */
	public void prepareForTest()
	{
		// Let the HTTPTestCase do its thing...
		if (_testcase != null)
			_testcase.prepareForTest();

		// Set the parallel mode (multithread the testcase?)
		_parallel_mode = SystemProperties.getInstance().getVUParallelMode();
	}

	/**
	 * Make a <code>UserContext</code> from the described parameters.
	 * 
	 * @param _config the runtime replay configuration this load profile is being tested at
	 */
	public UserContext createUserContext(VUConfigurationData _config)
	{
		// Must include NetworkContext
		// addr supplier, hostname resolver, incoming bw throttle, and a proxy type.
		HostnameResolverFactory resolver_factory = LocalHostnameResolverFactory.INSTANCE;
		if (_config != null)
			resolver_factory = _config.getHostnameResolver();
		// Without a configuration, the local hostname resolver is used.
		NetworkContext nctx = new NetworkContext(null, NetworkAddressFactory.getNextAddress(), resolver_factory);

		// Scan for the use of "Identities for proxies" feature being enabled
		UncachedAuthenticationStateRegistry authState = null;
		if (_testcase != null && _testcase.useIdentitiesForProxies() == true)
		{
			Map<String, Identity> identities = _testcase.getIdentities();

			// It's possible the HTTPTestCase may not have any Identities defined
			// in which case the authState is left null.
			if (identities.isEmpty() == false)
				authState = new UncachedAuthenticationStateRegistry(new IdentitySupplier<Identity>(identities));
		}

		// Identities from the test case take precedence. Proxy credentials are consulted only when
		// they produced no auth state.
		if (authState == null && this._proxy_calculator.useProxy())
		{
			FixedIdentity proxyID = this._proxy_calculator.getProxyCredentials();
			if (proxyID != null)
			{
				authState = new UncachedAuthenticationStateRegistry(new IdentitySupplier<FixedIdentity>(proxyID));
			}
		}
		// authState is still null when there are neither test case identities nor proxy
		// credentials.
		nctx.setProxyCalculator(_proxy_calculator, authState);
		// Setup speed & destination
		nctx.getIncomingBandwidthThrottle().setBandwidthLimitbpS(_bandwidth_BpS);
		nctx.setHostRedirect(_redirect_host);
		// a browser testcase's browser makes its own connections
		if (_testcase != null)
		{
			nctx.setMaxConnectionsPerHost(_testcase.getNumberConnectionsPerHost());
			nctx.setDisableSNI(!_testcase.getUseSNI());
		}
		// Without a configuration, raw-content preservation, socket timeout and strict SSL checks
		// keep the NetworkContext's own values.
		if (_config != null)
		{
			nctx.setPreserveRawContent(_config.getVuPreserveRawContent());
			nctx.setSocketTimeout(_config.getVuHttpTimeout());

			// Only want to enforce strict cert checks during LT if
			// the configuration setting is "on".
			nctx.setUseStrictSSLSecurityChecks(_config.getUseStrictSslSecurityChecks());
		}

		UserContext uc = new UserContext(nctx);
		uc.setBcRepeatDelay(_iteration_delay_ms);
		// _parallel_mode is set only by prepareForTest. If that has not run, the int default 0 is
		// passed.
		uc.setParallelMode(_parallel_mode);

		uc.setThinkTimeGenerator(this._think_time_generator);

		return uc;
	}

	/* Makes sure that the TTG is not null after deserialization
	*		legacy code used the _pacing construct
	*	 which is now deprecated, but needs to be supported for old load profiles. */
	private void readObject(java.io.ObjectInputStream out) throws IOException, ClassNotFoundException
	{
		// The fields must be restored before the null check below can see what the stream
		// supplied.
		out.defaultReadObject();

		if (this._think_time_generator == null)
		{
			// If the stream carries no generator, the pacing field decides. RECORDED or a missing
			// pacing gives recorded think times, and any other value gives none. Either way the
			// generator is never null after reading.
			if (this._pacing == Pacing.RECORDED || this._pacing == null)
				this._think_time_generator = new RecordedTTG();
			else
				this._think_time_generator = new NoTTG();
		}
	}

	//  ----------[ Instance Variables ]---------- 

	// USEFUL
	private StartMode _startmode = StartMode.RANDOM;

	// NOT USEFUL
	private Pacing _pacing = Pacing.RECORDED;

	// DEPRECATED
	private String _redirect_host = null;

	// Make some loadtest features available
	private String _browser_user_agent = null;
	/**
	 * The constructor does not set this. createUserContext calls methods on it, so
	 * setProxyCalculator must be called before that.
	 */
	private iProxyAddressFactory _proxy_calculator;

	/** Delay before repeating this test case once it has completed */
	private int _iteration_delay_ms = 1000;

	private int _bandwidth_BpS = NetworkSpeedSettingManager.getInstance().getDefaultLoadTestSpeed();

	/**
	 * Number assigned to this load profile entry, relative to the others.
	 */
	private int _user_distribution_weight = 100;

	/* How many connections are allowed per-host from a VU? */
	private int _concurrent_connections = 2;

	/* After this number of iterations, the Virtual User
	 * using this test case will not loop, even if it can. */
	private int _max_repeats = DEFAULT_MAX_REPEATS;

	/* Describes if the test will be multi-threaded */
	private int _parallel_mode;

	/** Describes our test case payload and scenario.  Required by constructor. */
	private HTTPTestCase _testcase;

	/** A test case of another kind, such as a real browser test case; then _testcase is null. */
	private com.dalvinia.realbrowsers.model.testcase.ITestcase _other_testcase;

	/**
	 * Deserialization does not run this initializer, which is why readObject supplies a generator
	 * when the stream has none.
	 */
	private ThinkTimeGenerator _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();

	public final static int DEFAULT_MAX_REPEATS = 100;

}
