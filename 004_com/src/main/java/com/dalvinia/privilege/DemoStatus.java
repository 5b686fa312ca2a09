package com.dalvinia.privilege;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Use this class to determine the status of your demo.
 * 
 * Use <code>getInstance</code> if you don't want to block.
 */
public class DemoStatus // FIXME check all uses, and perhaps should use PrivilegeManager.getPrivilegeSet().isDemo and isDemoExpired
{
	
	/**
	 * Get the status of the demo.
	 * 
	 * The demo status will be updated in a background thread if necessary, and
	 * this call will return immediately. Block on the result of this call if
	 * you need the <code>DemoStatus</code> immediately.
	 *
	 * Providers are tried from the highest priority down; the first one that
	 * succeeds within 10 seconds is used, otherwise a default status results.
	 * 
	 */
	public static synchronized Future<DemoStatus> getInstance()
	{
		// Fails fast because with no providers the lookup could only produce the default.
		if(PROVIDERS.isEmpty())
		{
			throw new RuntimeException("Tried to call getInstance() without setting " +
				"up any DemoStatusProviders. New unit test? Call " +
				"DemoStatus.setupDemoStatusProvidersForTesting");
		}
		
		// A completed future, even a failed one, is reused. Only a cancelled or cleared one starts
		// a new lookup; setDemoStatusProvider and resetForTesting clear it.
		if( _demo == null || _demo.isCancelled() ) // FIXME !isDone???
		{
			// Called in thread pool because we need to have a timeout for each provider
			final ExecutorService executor = Executors.newCachedThreadPool();
					
			_demo = executor.submit(new Callable<DemoStatus>()
			{
				public DemoStatus call() throws Exception
				{
					// descendingMap gives the highest priority key first.
					for(Map.Entry<Integer,Callable<DemoStatus>> provider : PROVIDERS.descendingMap().entrySet())
					{
						try
						{
							// The pool is cached, so this nested submit gets its own thread
							// instead of waiting behind the outer task. Each provider has its own
							// 10-second limit, so N failing providers can take up to N×10 seconds.
							// A timeout, an exception or a failed storeFile moves on to the next
							// provider.
							DemoStatus result = executor.submit(provider.getValue()).get(10,TimeUnit.SECONDS);
							// The winning status is written back so FROM_FILE can read it on a
							// later lookup.
							result.storeFile();
							return result;
						}
						catch( Exception e )
						{
							Debug.log.out("While determining demo status - " + e);
						}						
					}
					
					// All providers failed: the default of 30 days from now.
					return new DemoStatus();
				}
			});
		}
		
		return _demo;
	}
	
	public static DemoStatus waitForInstance()
	{
		Future<DemoStatus> instance = getInstance();
		
		try
		{
			// This 30-second wait can expire before the providers finish, since each may take 10
			// seconds. The default is then returned while the lookup keeps running.
			return instance.get(30, TimeUnit.SECONDS);
		}
		catch( Exception e )
		{
			Debug.log.out("Error while updating demo status - ",e);
			return new DemoStatus(); // Hope this is the default
		}
	}
	
	public static File getDemoTimeFile()
	{
		File file = WPTFileUtilities.getPrefsFolder();
		return new File(file,"version.txt"); // FIXME .settings
	}
	
	/**
	 * Writes the license version and the termination timestamp (base 36) to the demo time file.
	 */
	private void storeFile() throws Exception
	{
		Properties p = new Properties();
		// "t" is written in base 36, e.g. 1000000 ms is stored as "lfls"; FROM_FILE parses it back
		// with the same radix.
		p.setProperty("v", Long.toString(CurrentLicenseVersion.get()));
		p.setProperty("t", Long.toString(_demo_terminates_at, 36));
		
		Writer out = new BufferedWriter(new FileWriter(getDemoTimeFile()));
		
		try
		{
			p.store(out, "");
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * This provider gives the user 30 days to use the product.
	 */
	public static final Callable<DemoStatus> FROM_DEFAULT = new Callable<DemoStatus>()
	{
		public DemoStatus call() throws Exception
		{
			DemoStatus demo = new DemoStatus();
			demo.setTimeLeft(DemoStatus.DEFAULT_TIME_LEFT);
			return demo;
		}
	};

	/**
	 * Look at the <code>version.txt</code> file in the configuration directory.
	 */
	public static final Callable<DemoStatus> FROM_FILE = new Callable<DemoStatus>()
	{
		public DemoStatus call() throws Exception
		{
			Properties p = new Properties();

			// A missing file throws here, so this provider fails and the next one is tried.
			Reader in = new BufferedReader(new FileReader(DemoStatus.getDemoTimeFile()));
			
			try
			{
				p.load(in);
			}
			finally
			{
				in.close();
			}
			
			// A missing "v" or "t" makes parseLong throw NumberFormatException, failing this
			// provider the same way.
			long version = Long.parseLong(p.getProperty("v"));
			
			// A file written under an older license version is rejected. An equal or newer version
			// is accepted.
			if( version < CurrentLicenseVersion.get() )
			{
				throw new Exception("version.txt is old.");
			}
			
			DemoStatus result = new DemoStatus();
			
			result.setTerminationTimestamp(Long.parseLong(p.getProperty("t"),36));

			return result;
		}
	};
	
	/**
	 * Will doing anything but save/load tests result in undefined behavior? 
	 */
	// FIXME not defined - what is the appropriate definition?
	public boolean hasAnyAmountOfDemoTimeRemaining()
	{
		return true;
	}
	
	// FIXME not defined - what is the appropriate definition?
	public boolean isDemoTimeAboutToRunOut()
	{
		return false;
	}
	
	/**
	 * Sets the time left on the demo.
	 * Use setTerminationTimestamp to set the timeout to an absolute time.
	 * 
	 * @param ms the demo is good for another ms milliseconds.
	 */
	public void setTimeLeft(long ms)
	{
		// Relative to now. A negative ms gives a timestamp in the past.
		_demo_terminates_at = System.currentTimeMillis() + ms;
	}
	
	/**
	 * The demo is good for (rtn) more milliseconds.
	 */
	public long getTimeLeft()
	{
		// Negative once the termination time has passed.
		return _demo_terminates_at - System.currentTimeMillis();
	}
	
	/**
	 * Set the demo to expire at an absolute time.
	 * Use setTimeLeft to set the timeout to a relative time.
	 * 
	 * @param l milliseconds since January 1, 1970, 00:00:00 GMT
	 */
	public void setTerminationTimestamp(long l)
	{
		_demo_terminates_at = l;
	}
	
	/**
	 * @return milliseconds since January 1, 1970, 00:00:00 GMT when the demo will terminate.
	 */
	public long getTerminationTimestamp()
	{
		return _demo_terminates_at;
	}
	
	public Date getTerminationDate()
	{
		return new Date(_demo_terminates_at);
	}
	
	/**
	 * Add a DemoStatusProvider to the bunch.
	 * 
	 * In cases where more than one provider results in a demo status object,
	 * the provider with the highest priority, i.e., the greatest number,
	 * is used.
	 * 
	 * @param priority higher numbers will be tried first
	 * @param status callable. Should throw an exception if valid status cannot be obtained
	 */
	public static void setDemoStatusProvider(int priority, Callable<DemoStatus> status)
	{
		// A provider with an equal priority replaces the previous one. Clearing _demo makes the
		// next getInstance rerun the providers.
		PROVIDERS.put(priority,status);
		_demo = null;
	}
	
	/**
	 * Clear the list of PROVIDERS, and set only one provider,
	 * the default provider.
	 * 
	 * Only call this method in JUnit tests to reset the list of providers.
	 */
	public static void setupDemoStatusProvidersForTesting()
	{
		resetForTesting();
		
		// Integer.MAX_VALUE makes FROM_DEFAULT the first provider tried.
		setDemoStatusProvider(Integer.MAX_VALUE,FROM_DEFAULT);
	}
	
	/**
	 * Clear the list of PROVIDERS.
	 * 
	 * Call this method in JUnit tests to ensure the test uses the providers that it wants.
	 */
	public static void resetForTesting()
	{
		PROVIDERS.clear();
		_demo = null;
	}
	
	/**
	 * A plain new instance expires 30 days after it is constructed.
	 */
	private long _demo_terminates_at = System.currentTimeMillis() + DEFAULT_TIME_LEFT;
	
	private static TreeMap<Integer,Callable<DemoStatus>> PROVIDERS = new TreeMap<Integer,Callable<DemoStatus>>();
		
	/**
	 * 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms (30 days). The long literal keeps the product
	 * from overflowing int.
	 */
	public static final long DEFAULT_TIME_LEFT = 1000l * 60 * 60 * 24 * 30;

	protected static Future<DemoStatus> _demo = null;
}
