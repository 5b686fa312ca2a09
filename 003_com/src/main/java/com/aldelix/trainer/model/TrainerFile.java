package com.aldelix.trainer.model;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.FileProgressAdapter;
import com.aldelix.io.InterruptPollingOutputStream;
import com.aldelix.io.ProgressInputStream;
import com.aldelix.model.Set;
import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.filter.AuthorizationHeaderFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TrainerFile
{
	// version of this file
	private TrainerFileID _file_id = new TrainerFileID(TrainerFileID.CURRENT_VERSION);
	private SetTestCases _test_cases = new SetTestCases();
	private SetLoadProfiles _profiles = new SetLoadProfiles();
	private SetParameters _parameters = new SetParameters();
	private SetTestResults _test_results = new SetTestResults();
	private ArrayList<LoadtestResult> _loadtest_result = new ArrayList<LoadtestResult>();

	static final int IO_BUFFER_SIZE = SystemProperties.getInstance().getWptIoBufferSize();

	public TrainerFile()
	{
	}

	/**
	 * @param file the file on disk to restore from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void restoreFromDisk(
			File file)
			throws IOException, ClassNotFoundException
	{
		restoreFromDisk(file, null, null);
	}

	public void restoreFromDisk(
			File file,
			iProcessListener listener)
			throws IOException,
			ClassNotFoundException
	{
		restoreFromDisk(file, listener, null);
	}

	public void restoreFromDisk(
			File file,
			FileInputProgressListener listener)
			throws IOException,
			ClassNotFoundException
	{
		restoreFromDisk(file, null, listener);
	}

	// Input stream whose underlying stream can be swapped while reading
	static class RedirectableInputStream extends FilterInputStream
	{
		RedirectableInputStream(
				InputStream input)
		{
			super(input);
		}

		InputStream getCurrentInput()
		{
			return in;
		}

		void redirectInput(
				InputStream input)
		{
			in = input;
		}

		void buffer()
		{
			redirectInput(new BufferedInputStream(getCurrentInput(), IO_BUFFER_SIZE));
		}
	}

	/**
	 * @param file the file on disk to restore from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void restoreFromDisk(
			File file,
			iProcessListener listener,
			FileInputProgressListener progress)
			throws IOException,
			ClassNotFoundException
	{
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 0, "opening file"));
		}
		if (progress != null)
		{
			progress.bytesRead(0, 0, file.length());
		}
		FileInputStream fis = new FileInputStream(file);
		IOException deferred_exception = null; // defer exception until finally completes
		try
		{
			InputStream stream = fis;
			if (progress != null)
			{
				stream = new ProgressInputStream(stream, new FileProgressAdapter(progress, file));
			}
			restoreFromAndCloseUnbufferedStream(stream, listener);
		}
		catch (IOException ex)
		{
			deferred_exception = ex;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (IOException ex)
			{
				if (deferred_exception == null)
				{
					deferred_exception = ex;
				}
			}
		}
		if (deferred_exception != null)
		{
			throw deferred_exception;
		}
	}

	private void restoreFromAndCloseUnbufferedStream(
			InputStream unbuffered,
			iProcessListener listener)
			throws IOException,
			ClassNotFoundException
	{
		RedirectableInputStream redirectble_stream = new RedirectableInputStream(unbuffered);
		ObjectInputStream ois = new ObjectInputStream(redirectble_stream);
		Object recovered_object = ois.readObject();

		if (recovered_object instanceof TrainerFileID)
		{
			// Found a file ID
			_file_id = (TrainerFileID) recovered_object;
			if (_file_id.isCompressed())
			{
				InputStream gzip = new GZIPInputStream(redirectble_stream.getCurrentInput(), IO_BUFFER_SIZE);
				redirectble_stream.redirectInput(gzip);
			}
			redirectble_stream.buffer();
			recovered_object = ois.readObject();
		}
		else
		{
			// Did not find a file id, must be version 23 or earlier
			_file_id = new TrainerFileID(TrainerFileID.VERSION_23);

			redirectble_stream.buffer();
		}

		if (_file_id.getVersion() > getCurrentVersion())
		{
			ois.close();
			throw new FutureVersionException();
		}

		if (_file_id.getVersion() < TrainerFileID.VERSION_27)
		{
			ois.close();
			throw new ObsoleteVersionException();
		}

		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 5, "reading Business Cases"));
		}
		restoreTestCases(recovered_object);
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 20, "reading Profiles"));
		}
		restoreLoadProfiles(ois.readObject());
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 40, "reading DataSets"));
		}
		restoreParameters(ois.readObject());
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 50, "reading Test Results"));
		}

		_loadtest_result.clear();

		// Partially deserialized results are collected into _loadtest_result
		LoadtestResult.setPartialResultStorage(_loadtest_result);
		try
		{
			restoreTestResults(ois.readObject());
		}
		catch (IOException ex)
		{
			if (SystemProperties.getInstance().isPartialTestResultsRecoverEnabled() == false)
			{
				throw ex;
			}
		}
		finally
		{
			LoadtestResult.setPartialResultStorage(null);
		}

		ois.close();

		upgrade();

		if (SystemProperties.getInstance().reAnalyzeWptFileOnOpen())
		{
			 reAnalyzeFile();
		}
 	}

	private boolean upgrade()
	{
		boolean needs_saving = false;

		if (_file_id.getVersion() < TrainerFileID.VERSION_31)
		{
			_test_cases.upgrade31();
			needs_saving = true;
		}

		if (_file_id.getVersion() < TrainerFileID.VERSION_34)
		{
			// Convert test results into loadtest results
			_loadtest_result = LoadtestResultUpgrader.convert(_test_results);

			_test_cases.upgrade34();

			upgrade3x();
			_test_results = null;

			needs_saving = true;
		}

		if (_file_id.getVersion() < TrainerFileID.VERSION_35)
		{
			upgrade35();
			needs_saving = true;
		}

		if (_file_id.getVersion() < TrainerFileID.VERSION_42)
		{
			reconfigureAuthentication(true);
			needs_saving = true;
		}

		if (_file_id.getVersion() < TrainerFileID.VERSION_43)
		{
			// Authentication was already reconfigured above if an earlier upgrade ran
			if (!needs_saving)
			{
				reconfigureAuthentication(false);
			}
			upgrade43();
			needs_saving = true;
		}

		return needs_saving;
	}

	// Rebuild the collection of load profiles from the results
	private void upgrade3x()
	{
		for (LoadtestResult result : _loadtest_result)
		{
			LoadProfile profile = result.getParentProfile();
			if (_profiles.indexOf(profile) == -1)
			{
				_profiles.addElement(profile);
			}
		}
	}

	private void upgrade35()
	{
		Enumeration testcases = _test_cases.elements();
		while (testcases.hasMoreElements())
		{
			HTTPTestCase tc = (HTTPTestCase) testcases.nextElement();
			reAnalyzePageTransactionsIn(tc);
			for (int i = 0; i < tc.getNumberReplays(); i++)
			{
				reAnalyzePageTransactionsIn(tc.getReplayTestcase(i));
			}
		}
	}

	private void reconfigureAuthentication(boolean do_speculative_upgrades_accounting)
	{
		if (SystemProperties.getInstance().getBypassWptAuthenticationUpgrade())
		{
			return;
		}
		HashMap<ParamID, Identity> pre_existing_ID_store = new HashMap<ParamID, Identity>();
		
		for (Enumeration tests = _test_cases.elements(); tests.hasMoreElements();)
		{
			HTTPTestCase test_case = (HTTPTestCase) tests.nextElement();
			new AuthenticationOrganizer(test_case, do_speculative_upgrades_accounting).run();
			// Create an authentication identity if the test case has none yet
			createIdentity(test_case, pre_existing_ID_store);
		}
	}
	
	private void createIdentity(HTTPTestCase test_case, Map<ParamID,Identity> pre_existing_ID_store)
	{
		// An identity already exists, nothing to create
		final Identity id = test_case.getIdentity(null);
		if (id != null)
		{
			return;
		}
		
		TransactionIterator txns = new TransactionIterator(test_case);
		while (txns.next())
		{
			List intercepted =  txns.getTransaction().getInterceptedTransactions();
			if (intercepted == null || intercepted.isEmpty())
			{
				continue;
			}
			for (Iterator i = intercepted.iterator(); i.hasNext();)
			{
				HttpTransaction inner = (HttpTransaction) i.next();
				HttpFilterList filters = inner.getFilters();
				for (int j = 0; j < filters.size(); j++)
				{
					HttpFilter filter = filters.get(j);
					if (filter instanceof AuthorizationHeaderFilter)
					{
						Identity org_idty = ((AuthorizationHeaderFilter)filter).createIdentity(_parameters,pre_existing_ID_store);
						if (org_idty != null)
						{
							// Use the first identity found; authentication is speculative only for the base filter class
							test_case.setIdentity(null,org_idty);
							test_case.setSpeculativeAuthentication(filter.getClass() == AuthorizationHeaderFilter.class);
							return;
						}
					}
				}
			}
		}
	}

	private void upgrade43()
	{
		new TestCaseEnumerator(_test_cases, new AuthenticationApplicator()).enumerate();
	}

	/* This method is meant to re-analyze the web pages in the file to pick up corrections or improvements
	in the transaction parser since the time the file was saved.
	*/
	private void reAnalyzeFile()
	{
		Enumeration testcases = _test_cases.elements();
		while (testcases.hasMoreElements())
		{
			reAnalyzePageTransactionsIn((HTTPTestCase) testcases.nextElement());
		}
	}

	/** Iterate through web pages and run the re-parser on page_transactions
	@param testcase the test case containing web pages.
	*/
	private void reAnalyzePageTransactionsIn(
			HTTPTestCase testcase)
	{
		Enumeration pages = testcase.getChildren();
		while (pages.hasMoreElements())
		{
			WebPage page = (WebPage) pages.nextElement();
			page.reAnalyzePageTransaction();
		}
	}

	/** Restore test cases from the specified Object, either a Set or SetTestCases
	 * If Set, translate the Set to a SetTestCases.
	@param result Set or SetTestCases, parameter must not be null
	 */
	private void restoreTestCases(
			Object result)
	{
		if (result instanceof SetTestCases)
		{
			// if SetTestCases found, map SetTestCases to our Collection
			_test_cases = (SetTestCases) result;
		}
		else if (result instanceof Set)
		{
			// if Set found, map Set to our Collection
			_test_cases = new SetTestCases((Set) result);
		}
		else
		{
			String message = "Unexpected object found while restoring Trainer file.\n" + "Expected SetTestCases or Set.\n"
					+ "Found " + result.getClass().getName();
			Debug.log.out(message);
			throw new IllegalArgumentException(message);
		}
	}

	/** Restore LoadProfiles from the specified Object, either a Set or SetLoadProfiles
	 * If Set, translate the Set to a SetLoadProfiles.
	 * @param result Set or SetLoadProfiles, parameter must not be null
	 */
	private void restoreLoadProfiles(
			Object result)
	{
		if (result instanceof SetLoadProfiles)
		{
			// if SetLoadProfiles found, map SetLoadProfiles to our Collection
			_profiles = (SetLoadProfiles) result;
		}
		else if (result instanceof Set)
		{
			// if Set found, map Set to our Collection
			_profiles = new SetLoadProfiles((Set) result);
		}
		else
		{
			String message = "Unexpected object found while restoring Trainer file.\n" + "Expected SetLoadProfiles or Set.\n"
					+ "Found " + result.getClass().getName();
			Debug.log.out(message);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 @param result SetParameters, parameter must not be null
	 */
	private void restoreParameters(
			Object result)
	{
		if (result instanceof SetParameters)
		{
			_parameters = (SetParameters) result;
		}
		else
		{
			String message = "Unexpected object found while restoring Trainer file.\n" + "Expected SetParameters.\n"
					+ "Found " + result.getClass().getName();
			Debug.log.out(message);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @param result SetTestResults, Set or ArrayList, parameter must not be null
	 */
	private void restoreTestResults(
			Object result)
	{
		if (result instanceof SetTestResults)
		{
			// if SetTestResults found, map SetTestResults to our Collection
			_test_results = (SetTestResults) result;
		}
		else if (result instanceof Set)
		{
			// if Set found, map Set to our Collection
			_test_results = new SetTestResults((Set) result);
		}
		else if (result instanceof ArrayList)
		{
			// Current loadtest results serialization format
			_loadtest_result = (ArrayList)result;
		}
		else
		{
			String message = "Unexpected object found while restoring Trainer file.\n" + "Expected SetTestResults or Set.\n"
					+ "Found " + result.getClass().getName();
			Debug.log.out(message);
			throw new IllegalArgumentException(message);
		}
	}

	// Output stream whose underlying stream can be swapped while writing
	static class RedirectableOutputStream extends FilterOutputStream
	{
		RedirectableOutputStream(
				OutputStream output)
		{
			super(output);
		}

		void redirectOutput(
				OutputStream output)
		{
			out = output;
		}

		OutputStream getCurrentOutput()
		{
			return out;
		}

		@Override
		public void write(
				byte b[],
				int off,
				int len)
				throws IOException
		{
			// Write the whole block at once instead of byte by byte
			out.write(b, off, len);
		}
	}

	public void saveToDisk(
			File file,
			iProcessListener listener)
			throws IOException
	{
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 0, 0, "opening file"));
		}

		// open file now
		FileOutputStream fos = new FileOutputStream(file);

		try
		{
			RedirectableOutputStream redirectable_stream = new RedirectableOutputStream(fos);
			serializeToStream(redirectable_stream, listener);
		}
		catch (final Throwable t)
		{
			try
			{
				fos.close();
			}
			catch (Throwable t1)
			{
				Debug.log.out("TrainerFile.saveToDisk - save failed - unable to close file output stream", t1);
			}
			rethrowSaveException(t);
		}
	}

	public static void rethrowSaveException(
			final Throwable t) throws IOException
	{
		if (t instanceof IOException)
		{
			throw (IOException) t;
		}
		else if (t instanceof Error)
		{
			throw (Error) t;
		}
		else if (t instanceof RuntimeException)
		{
			throw (RuntimeException) t;
		}
		else
		{
			throw new RuntimeException(t);
		}
	}

	private void serializeToStream(
			RedirectableOutputStream redirectable_stream,
			iProcessListener listener)
			throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(redirectable_stream);

		TrainerFileID file_id = new TrainerFileID(getCurrentVersion(), (SystemProperties.getInstance()
				.isFileCompressionPreferred()));

		oos.writeObject(file_id);
		oos.flush();

		// The file id is written uncompressed; everything after it goes through the redirected streams
		redirectable_stream.redirectOutput(new InterruptPollingOutputStream(redirectable_stream.getCurrentOutput()));

		if (file_id.isCompressed())
		{
			GZIPOutputStream gzip = new GZIPOutputStream(redirectable_stream.getCurrentOutput(), IO_BUFFER_SIZE);
			redirectable_stream.redirectOutput(gzip);
		}

		redirectable_stream.redirectOutput(new BufferedOutputStream(redirectable_stream.getCurrentOutput(), IO_BUFFER_SIZE));

		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 1, 5, "writing Business Cases"));
		}

		oos.writeObject(_test_cases);
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 1, 30, "writing Profiles"));
		}

		oos.writeObject(_profiles);
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 1, 45, "writing DataSets"));
		}

		oos.writeObject(_parameters);
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 1, 60, "writing Test Results"));
		}

		oos.writeObject(_loadtest_result);
		
		if (listener != null)
		{
			listener.update(new ProcessEvent(null, 1, 100, "done"));
		}

		// Closing also finishes the GZIP stream, if any, and closes the file
		oos.close();
	}

	public SetTestCases getTestCases()
	{
		return _test_cases;
	}

	public SetLoadProfiles getProfiles()
	{
		return _profiles;
	}

	public SetParameters getParameters()
	{
		return _parameters;
	}

	public SetTestResults getTestResults()
	{
		return _test_results;
	}
	
	public ArrayList<LoadtestResult> getLoadtestResults()
	{
		return _loadtest_result;
	}

	public int getVersion()
	{
		return _file_id.getVersion();
	}

	public static int getCurrentVersion()
	{
		return TrainerFileID.CURRENT_VERSION;
	}
}
