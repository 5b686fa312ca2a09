package com.dalvinia.agent.server;

import com.aldelix.io.MeteredInputStream;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Parses agent log files and merges their samples and errors into a load test result.
 */
public class AgentLogParser
{
	/**
	 * Creates a new parser for reading metric data into a given result.
	 * @param file     The log file containing an agent's collected metrics
	 * @param result   The result to which parsed metrics should be added.
	 */
	public AgentLogParser(final File file, final LoadtestResult result)
	{
		if (null == file | null == result)
			throw new NullPointerException();

		_file = file;
		_test_result = result;
	}

	/**
	 * Returns the number of bytes read from the file so far.
	 */
	public long getBytesRead()
	{
		long bts = _bytes_read;
		if (null != _binary_input)
			bts = _binary_input.getBytesRead();
		return bts;
	}

	public int getSamplesRead()
	{
		return _samples_read;
	}

	public int getSamplesAdded()
	{
		return _samples_added;
	}

	public int getErrorsRead()
	{
		return _errors_read;
	}

	public int getErrorsAdded()
	{
		return _errors_added;
	}

	/**
	 * Returns the log file read by this parser.
	 */
	public File getFile()
	{
		return _file;
	}

	private void openInputStream() throws IOException
	{
		InputStream in = new FileInputStream(_file);
		in = new BufferedInputStream(in, AgentCacheFile.SUGGESTED_BUFFER_SIZE);
		in = _binary_input = new MeteredInputStream(in);

		_logfile_version = (byte)in.read();
		switch (_logfile_version)
		{
			case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V1:
			case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2:
			case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V3:
				_object_input = new ObjectInputStream(in);
				break;
			default:
				throw new LogFileFormatException("Unrecognized file format");
		}
	}

	/**
	 * Parses the entire log file and merges its data into the associated LoadtestResult, then marks the merge of the
	 * server definition as completed.
	 */
	public void parse() throws IOException
	{
		boolean rethrow_close = false;
		try
		{
			openInputStream();
			readHeaders();
			mergeEvents();
			rethrow_close = true;
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new LogFileFormatException("Unusable reference in log file", cnfe);
		}
		finally
		{
			closeStream(rethrow_close);
			if (AgentCacheFile.DEBUG_FILE_PARSE)
				Debug.log.out(generateStatusMessage());
		}

		synchronized (MetricStorageService.getModificationLock())
		{
			_server_definition.setMergeCompleted(Boolean.TRUE);
		}
	}

	private void loadManualLogHeaders() throws IOException
	{
		try
		{
			openInputStream();
			readTestDescriptionHeaders(IServerMonitorAgent.MANUAL_TEST_ID);
			readManualConfiguration();
		}
		catch (ClassCastException cce)
		{
			throw new LogFileFormatException("Invalid entry in log file", cce);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new LogFileFormatException("Unusable reference in log file", cnfe);
		}
	}

	/**
	 * Parses just the headers of a log file to gather enough information for the user to name a ServerDefinition. The
	 * log's full contents will be merged under that name when its test data is imported.
	 */
	public void initializeManualTestSettings() throws IOException
	{
		try
		{
			loadManualLogHeaders();
		}
		catch (IOException ie)
		{
			closeStream(false);
			throw ie;
		}
	}

	public void closeStream(final boolean rethrow_close) throws IOException
	{
		try
		{
			InputStream closeme = _object_input;
			if (null == closeme)
				closeme = _binary_input;

			if (null != closeme)
				closeme.close();
		}
		catch (final IOException ie)
		{
			if (rethrow_close)
				throw ie;
			Debug.log.out("AgentLogParser.closeStream() - unable to close stream", ie);
		}
		finally
		{
			if (null != _binary_input)
			{
				_bytes_read = _binary_input.getBytesRead();
				_binary_input = null;
				_object_input = null;
			}
		}
	}

	public void mergeManualTestResults() throws IOException
	{
		boolean rethrowclose = false;
		try
		{
			mergeEvents();
		}
		catch (ClassCastException cce)
		{
			throw new LogFileFormatException("Invalid entry in log file", cce);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new LogFileFormatException("Unusable reference in log file", cnfe);
		}
		finally
		{
			closeStream(rethrowclose);
		}

		synchronized (MetricStorageService.getModificationLock())
		{
			_server_definition.setMergeCompleted(Boolean.TRUE);
		}
	}

	/**
	 * Reads the test name and verifies the test id recorded in the stream.
	 */
	private void readTestDescriptionHeaders(UUID expected_test_id) throws IOException, ClassNotFoundException, ClassCastException
	{
		_test_name = (String)_object_input.readObject();
		if (!expected_test_id.equals(_object_input.readObject()))
			throw new LogFileFormatException("File contains data for different test");
	}

	/**
	 * Initializes some parameters for a manually uploaded log file
	 */
	private void readManualConfiguration() throws IOException, ClassNotFoundException, ClassCastException
	{
		_object_input.readInt();
		if (_logfile_version == AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
			_object_input.readObject();
		_monitor_config = (MonitorConfiguration)_object_input.readObject();
		if (_monitor_config == null)
			throw new LogFileFormatException("Missing configuration header in log file");

		_elapsed_time_index = _monitor_config.getCounters().indexOf(PredefinedCounterDescriptor.CURRENT_TIME);

		_log_start_date = (Date)_object_input.readObject();
		// Convert the monitoring logging start time to match the result's start
		// time. The difference, and therefore the amount each sample time is
		// adjusted, is truncated to a multiple of the log sample interval.
		// During parsing, if the sample times are less than this difference,
		// they will be discarded.
		synchronized (MetricStorageService.getModificationLock())
		{
			_time_adjustment_ms = _test_result.getStartTime() - _log_start_date.getTime();
		}
		_time_adjustment_ms -= (_time_adjustment_ms % _monitor_config.getSamplingInterval().toMilliSeconds());
	}

	public void createDefinition(String name, int id)
	{
		if (null == _monitor_config)
			throw new IllegalStateException("Monitor configuration not initialized");
		_server_definition = new ServerMetricDefinition(id, name, ServerMonitorType.WP_ADVANCED);
		for (CounterDescriptor cd : _monitor_config.getCounters())
			_server_definition.addDefinition(cd.getMetricDefinition());
		synchronized (MetricStorageService.getModificationLock())
		{
			_test_result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_server_definition);

			// Create the metric sets for the new server definition
			_test_result.getMetricSetMap().prepareSets(_server_definition);
		}
	}

	/**
	 * Returns the time by which the log's timestamps will be adjusted as they get merged into the loadtest's timeline.
	 * This amount results from aligning the log start time with the test start time, truncated to a whole multiple
	 * of the sampling interval.
	 * @see MonitorConfiguration#getSamplingInterval()
	 */
	public Duration getLogLeadTime()
	{
		return Duration.millisecondsToDuration(_time_adjustment_ms);
	}

	/**
	 * Sets the time by which the log's timestamps will be adjusted as they get merged into the loadtest's timeline.
	 * @param adjustment Alternate time to be used for subtracting from all timestamps.
	 * @see MonitorConfiguration#getSamplingInterval()
	 */
	public void setLogLeadTime(final Duration adjustment)
	{
		_time_adjustment_ms = adjustment.toMilliSeconds();
	}

	public String getServerName()
	{
		return _monitor_config.getHostName();
	}

	/**
	 * Returns the metric definition to which samples from this file will be merged.
	 * @return null if the headers have not been read and no definition has been created
	 */
	public ServerMetricDefinition getDefinition()
	{
		return _server_definition;
	}

	/**
	 * Returns the logging start time encoded in the input file.
	 */
	public Date getLogStartTime()
	{
		return _log_start_date;
	}

	public String getTestName()
	{
		return _test_name;
	}

	/**
	 * Reads the test description, set ID, monitor config, and log creation date header fields from the stream.
	 * @throws LogFileFormatException typically indicating that the file contains a different kind of log or a corrupt
	 * metric
	 */
	private void readHeaders() throws IOException, ClassNotFoundException
	{
		try
		{
			readTestDescriptionHeaders(_test_result.getTestId());
			final int result_set_id = _object_input.readInt();
			if (_logfile_version == AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
				_object_input.readObject();

			synchronized (MetricStorageService.getModificationLock())
			{

				try
				{
					_server_definition = (ServerMetricDefinition)_test_result.getDefinition()
							.findDefinition(result_set_id);
					_elapsed_time_index =
							_server_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				}
				catch (RuntimeException re)
				{
					throw new LogFileFormatException(
						"Test results specified for invalid set " + result_set_id, re);
				}
			}
			_monitor_config = (MonitorConfiguration)_object_input.readObject();
			if (_monitor_config == null)
				throw new LogFileFormatException("Missing configuration header in log file");
			final List<MetricDefinition> counters = _monitor_config.getDefinitions().getDefinitionList();
			if (!_server_definition.getDefinitionList().equals(counters))
				throw new LogFileFormatException("Metrics collected differ from configured set: " + counters);

			_log_start_date = (Date)_object_input.readObject();
		}
		catch (ClassCastException cce)
		{
			throw new LogFileFormatException("Invalid header in log file", cce);
		}
	}

	/**
	 * Reads events from the log file until the terminator, the end of the result, or the end of the file. The file
	 * must already be open and positioned at the start of its event data.
	 * @throws IOException if reading fails
	 * @throws LogFileFormatException if data in the stream does not match expected types
	 */
	private void mergeEvents() throws IOException, ClassNotFoundException
	{
		try
		{
			boolean done;
			do
			{
				final Object event = _object_input.readUnshared();
				if (AgentCacheFile.LOG_TERMINATOR.equals(event))
				{
					done = true;
				}
				else if (event instanceof SampleIdWrapper)
				{
					done = mergeSample((SampleIdWrapper)event);
				}
				else if (event instanceof com.aldelix.util.Error)
				{
					done = mergeError((com.aldelix.util.Error)event);
				}
				else
				{
					throw new LogFileFormatException("Invalid event type in log file: " + Utils.lookupClass(event));
				}
			}
			while (!done);
		}
		catch (final EOFException eof)
		{
			Debug.log.out("AgentCacheFile.readEvents() - returning from incomplete log file",
			              eof);
		}
	}

	/**
	 * Applies the time adjustment needed to conform log file time to test result time, then discards errors before
	 * the start of the result and stops at errors after its end.
	 * @param error Error data read from the input stream.
	 * @return true if the error lies beyond the end of the loadtest result.
	 */
	private boolean mergeError(final com.aldelix.util.Error error) throws LogFileFormatException
	{
		long time = error.getTime();
		if (_time_adjustment_ms != 0L)
		{
			time -= _time_adjustment_ms;
			if (time < 0)
				return false;
			error.setTime(time);
		}

		if (error instanceof PlaybackError)
		{
			final PlaybackError pe = (PlaybackError)error;
			if (pe.getMetricSetId() == -1)
				pe.setMetricSetId(_server_definition.getSetId());
		}
		synchronized (MetricStorageService.getModificationLock())
		{
			if (error.getTime() > _test_result.getDuration())
				return true;

			_errors_read++;
			if (!_test_result.getErrors().contains(error))
			{
				final boolean added = RecordErrorEvent.recordError(_test_result, error);
				if (added)
					_errors_added++;
			}
			return false;
		}
	}

	private boolean mergeSample(final SampleIdWrapper wrapper) throws LogFileFormatException
	{
		final int setid;
		// A set id of -1 is unknown, so this parser's set is used.
		final int readid = wrapper.getMetricSetId();
		if (readid == -1)
			setid = _server_definition.getSetId();
		else if (readid != _server_definition.getSetId())
			throw new LogFileFormatException (
				"Cached samples contain metric for unexpected set id " + readid);
		else
			setid = readid;

		final ISample sample = wrapper.getSample();
		// A wrapper may contain a null sample; it is skipped.
		if (sample == null)
			return false;
		synchronized (MetricStorageService.getModificationLock())
		{
			if (_elapsed_time_index >= 0)
			{
				Object elapsed_time = sample.getMetric(_elapsed_time_index);
				if (elapsed_time instanceof Number)
				{
					long time = ((Number)elapsed_time).longValue();
					if (_time_adjustment_ms != 0L)
					{
						time -= _time_adjustment_ms;
						if (time < 0)
							return false;
						sample.setMetric(_elapsed_time_index, elapsed_time = time);
					}
					if (time > _test_result.getDuration())
						return true;
				}
			}

			_samples_read += 1;
			final boolean added = _test_result.getMetricSetMap().getSet(setid).addSample(sample);
			if (added)
				_samples_added += 1;

			return false;
		}
	}

	public String generateStatusMessage()
	{
		final StringBuilder builder = new StringBuilder(500);
		builder.append(TextFactory.getText(
			"AgentLogParser.status_samples",
			new Object[]{Integer.valueOf(_samples_added), Integer.valueOf(_samples_read)}))
		.append('\n');
		builder.append(TextFactory.getText(
			"AgentLogParser.status_errors",
			new Object[]{Integer.valueOf(_errors_added), Integer.valueOf(_errors_read)}))
		.append('\n');
		final long bts_read = getBytesRead();
		final long bts_total = _file.length();
		builder.append(TextFactory.getText(
			"AgentLogParser.status_data",
			new Object[]{_file, Long.valueOf(bts_read), Long.valueOf(bts_total),
				Double.valueOf((double)bts_read / (double)bts_total)}));
		return builder.toString();
	}

	private int _samples_read = 0;
	private int _errors_read = 0;
	private int _samples_added = 0;
	private int _errors_added = 0;
	private long _bytes_read = 0L;
	private MeteredInputStream _binary_input = null;
	private ObjectInputStream _object_input = null;
	private final File _file;
	private final LoadtestResult _test_result;
	private ServerMetricDefinition _server_definition = null;
	private int _elapsed_time_index = -1;
	private long _time_adjustment_ms = 0L;
	/** Logging start time read from the file header. */
	private Date _log_start_date = null;
	private MonitorConfiguration _monitor_config = null;
	private String _test_name = null;
	private byte _logfile_version;
}
