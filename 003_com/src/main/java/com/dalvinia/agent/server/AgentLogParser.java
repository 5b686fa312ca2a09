/*
 * Reads an agent cache log and merges its samples and errors into a LoadtestResult. For a normal
 * test, parse opens the file, checks the headers against the result's test id, set and metric
 * list, merges events and closes. For a manual test, initializeManualTestSettings reads the
 * headers against MANUAL_TEST_ID and computes a time shift, createDefinition registers a new
 * server definition, and mergeManualTestResults then merges the events from the still-open stream.
 * The streams, server definition, elapsed-time index and time shift are shared across these calls.
 * Every change to the result is made under MetricStorageService's modification lock, and the read
 * and added counts feed generateStatusMessage.
 */
package com.dalvinia.agent.server;

import com.aldelix.io.MeteredInputStream;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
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

public class AgentLogParser
{
		
		public AgentLogParser(File file,LoadtestResult test)
		{
				super();
				// Both arguments are required; either null throws NullPointerException.
				if ((null==file)|(null==test)) throw new NullPointerException();

				_file=file;
				_test_result=test;
		}


		public long getBytesRead()
		{
				// While a stream is open the live count comes from the metered stream; after
				// closeStream the count saved at close is returned.
				long rv=this._bytes_read;
				if (null!=_binary_input) rv=_binary_input.getBytesRead();
				return (rv);
		}

		public int getSamplesRead()
		{
				return (_samples_read);
		}
		
		public int getSamplesAdded()
		{
				return (_samples_added);
		}
		
		public int getErrorsRead()
		{
				return (_errors_read);
		}

		public int getErrorsAdded()
		{
				return (_errors_added);
		}
		
		public File getFile()
		{
				return (_file);
		}
		
		
		
		public void parse() throws IOException
		{
				// clean becomes true only when all steps finish, so a close failure is thrown only
				// on success; otherwise it is logged and the original exception propagates.
				boolean clean=false;

				try
				{
						openInputStream();
						
						readHeaders();
						mergeEvents();

						clean=true;
				}
				catch (ClassNotFoundException e)
				{
						throw new LogFileFormatException("Unusable reference in log file",e);
				}
				finally
				{
						closeStream(clean);
						
						if (AgentCacheFile.DEBUG_FILE_PARSE) Debug.log.out(generateStatusMessage());
				}
			

				//set this to complete after reading.
				synchronized (MetricStorageService.getModificationLock()) {
					// Reached only when parsing did not throw, so the merge is marked complete
					// only for a fully read log.
					_server_definition.setMergeCompleted(Boolean.TRUE);	
				}

		}

		/**
		 * Opens a stream to an agent manual test log, parsed up to where the remaining test data
		 * can be passed to mergeManualTestResults to complete adding results to the LoadtestResult. 
		 *
		 * Preconditions:
		 *	-	Test Result data structure is prepared to receive results (needed to determine time adjustment).
		 */		
		private void loadManualLogHeaders() throws IOException
		{
				// On success the stream is left open, positioned just after the start date, so
				// mergeManualTestResults can continue reading events.
				try
				{
						openInputStream();
					
						readTestDescriptionHeaders(IServerMonitorAgent.MANUAL_TEST_ID);
						readManualConfiguration();
				}
				catch (ClassCastException e)
				{
						throw new LogFileFormatException("Invalid entry in log file",e);
				}
				catch (ClassNotFoundException e)
				{
						throw new LogFileFormatException("Unusable reference in log file",e);
				}
		}

		public void initializeManualTestSettings() throws IOException {
			
			try
			{
				loadManualLogHeaders();
			}
			catch (IOException e)
			{
				//close stream if an exception occurs before returning settings.
				closeStream(false);
				throw e;
			}			
		}
		
		
		public void closeStream(boolean clean) throws IOException
		{
					try
					{
							// Closing the object stream also closes the metered stream beneath it;
							// the metered stream is closed directly when the object stream was
							// never created, for example after a bad version byte.
							InputStream input=_object_input;
							if (null==input) input=_binary_input;
							if (null!=input) input.close();
					}
					catch (IOException e)
					{
							if (clean) throw e;
							Debug.log.out("AgentLogParser.closeStream() - unable to close stream",e);
					}
					finally
					{
							if (null!=_binary_input)
							{
									// Saves the byte count and clears both streams, so a second
									// call does nothing and getBytesRead returns the saved count.
									_bytes_read=_binary_input.getBytesRead();						
									_object_input=null;
									_binary_input=null;
							}
					}
		}
		
		
		public void mergeManualTestResults() throws IOException
		{
				// clean stays false, so a failure to close is logged rather than thrown.
				boolean clean=false;
				try
				{
					mergeEvents();
				}
				catch (ClassCastException e)
				{
						throw new LogFileFormatException("Invalid entry in log file",e);
				}
				catch (ClassNotFoundException e)
				{
						throw new LogFileFormatException("Unusable reference in log file",e);
				}
				finally
				{
					closeStream(clean);
				}
				
				//merge completed
				synchronized (MetricStorageService.getModificationLock()) {
					_server_definition.setMergeCompleted(Boolean.TRUE);	
				}
			
		}
		
		
		public void createDefinition(String server_name,int set_id)
		{
				// Needs the configuration read by initializeManualTestSettings.
				if (null==_monitor_config) throw new IllegalStateException("Monitor configuration not initialized");
				
				_server_definition=new ServerMetricDefinition(set_id,server_name,ServerMonitorType.WP_ADVANCED);
				// Metrics are added in counter order, which is what lets readManualConfiguration
				// use a counter's list index as its metric index.
				for(CounterDescriptor ctd : _monitor_config.getCounters()) _server_definition.addDefinition(ctd.getMetricDefinition());

				synchronized (MetricStorageService.getModificationLock())
				{						
						_test_result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_server_definition);
						// Registers the definition and prepares its metric sets under the lock, so
						// mergeSample's getSet(set_id) lookup can find a set.
						_test_result.getMetricSetMap().prepareSets(_server_definition);						
				}
		}
		
		public Duration getLogLeadTime()
		{
				return Duration.millisecondsToDuration(_time_adjustment_ms);
		}
		
		public void setLogLeadTime(Duration lead_time)
		{
				// Lets a caller replace the computed shift before mergeManualTestResults applies
				// it to every event.
				_time_adjustment_ms=lead_time.toMilliSeconds();
		}

		
		/**
		 * Valid only after the configuration header has been read.
		 */
		public String getServerName() { return _monitor_config.getHostName(); }				
		public ServerMetricDefinition getDefinition() { return _server_definition; }
		
		public Date getLogStartTime() { return _log_start_date; }
		
		public String getTestName() { return _test_name; }
		
		private void openInputStream() throws IOException
		{
				InputStream in=new FileInputStream(_file);
				in=new BufferedInputStream(in,AgentCacheFile.SUGGESTED_BUFFER_SIZE);
				_binary_input=new MeteredInputStream(in);				
				
				
				// The first byte is the format version; -1 from an empty file is rejected by the
				// default branch.
				_logfile_version = (byte) _binary_input.read();				
				switch((byte) _logfile_version)
				{
						case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V3:
						case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2:
						case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V1:
								_object_input=new ObjectInputStream(_binary_input);
								//all is well
								break;
						default:
								throw new LogFileFormatException("Unrecognized file format");
				}
		}
		
		
		private void readHeaders() throws IOException, ClassNotFoundException
		{
				try
				{
						
						// Test name and test id come first; a file for another test is rejected
						// before anything is merged.
						readTestDescriptionHeaders(_test_result.getTestId());
						
						
						int set_id=_object_input.readInt();
						// Only V2 files hold one more object after the set id; it is read and
						// discarded to reach the configuration.
						if (_logfile_version == AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
								_object_input.readObject();						

						synchronized (MetricStorageService.getModificationLock())
						{
								try
								{
										// Any RuntimeException here, such as a failed cast or a
										// set that is not found, becomes a LogFileFormatException
										// naming the set id.
										_server_definition=(ServerMetricDefinition) _test_result.getDefinition().findDefinition(set_id);
										// mergeSample adjusts and checks elapsed time only when
										// this index is non-negative.
										_elapsed_time_index=_server_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
								}
								catch (RuntimeException e)
								{
										throw new LogFileFormatException("Test results specified for invalid set "+set_id,e);									
								}
						}

						
						
						_monitor_config=(MonitorConfiguration) _object_input.readObject();
						if (null==_monitor_config) throw new LogFileFormatException("Missing configuration header in log file");

						/**
						 * Fail if the logged metrics differ from the configured set.
						 */ 
						List configured_metrics=_monitor_config.getDefinitions().getDefinitionList();
						// List equality requires the same definitions in the same order.
						if (!_server_definition.getDefinitionList().equals(configured_metrics))
						{
								throw  new LogFileFormatException("Metrics collected differ from configured set: "+configured_metrics);									
						}
						
						
						_log_start_date=(Date) _object_input.readObject();
				}
				catch (ClassCastException e)
				{
						throw new LogFileFormatException("Invalid header in log file",e);
				}
				
		}


		private void readTestDescriptionHeaders(UUID expected_test_id) throws IOException,ClassNotFoundException,ClassCastException {
			_test_name=(String) _object_input.readObject();

			
			
			// Read as Object and compared with equals, so a null or wrongly typed id gives the
			// different-test error rather than a ClassCastException.
			Object test_id=_object_input.readObject();
			if (!expected_test_id.equals(test_id))
			{								
					throw new LogFileFormatException("File contains data for different test");
			}
		}
		
		/**
		 * Precondition:  test config headers have been read.
		 */
		private void readManualConfiguration() throws IOException,ClassNotFoundException,ClassCastException {
			
			// The logged set id is discarded; the manual path takes its set id from the
			// createDefinition caller.
			_object_input.readInt();
			if (_logfile_version == AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
					_object_input.readObject();						

			_monitor_config=(MonitorConfiguration) _object_input.readObject();
			if (null==_monitor_config) throw new LogFileFormatException("Missing configuration header in log file");
			// indexOf returns -1 when no CURRENT_TIME counter is configured, and then elapsed-time
			// shifting is skipped.
			_elapsed_time_index=_monitor_config.getCounters().indexOf(PredefinedCounterDescriptor.CURRENT_TIME);
			
			_log_start_date=(Date) _object_input.readObject();

			
			synchronized (MetricStorageService.getModificationLock())
			{
				// Shift is test start minus log start; the next step rounds it toward zero to
				// whole sampling intervals. Example: 10,500 ms with a 1,000 ms interval gives
				// 10,500 − 500 = 10,000; −1,500 gives −1,500 − (−500) = −1,000.
				_time_adjustment_ms=_test_result.getStartTime()-_log_start_date.getTime();
			}
			
			//trim to a whole number of sampling intervals.
			_time_adjustment_ms=_time_adjustment_ms-(_time_adjustment_ms%_monitor_config.getSamplingInterval().toMilliSeconds());
		}
		
		private void mergeEvents() throws IOException,ClassNotFoundException
		{
				try
				{
						boolean eof=false;
						while(!eof)
						{
								// readUnshared pairs with the writer's writeUnshared.
								Object current=_object_input.readUnshared();
								if (AgentCacheFile.LOG_TERMINATOR.equals(current))
								{
										eof=true;
								}
								else if (current instanceof SampleIdWrapper)
								{
										// The merge methods return true once an event lies past
										// the test duration, which ends the loop and leaves the
										// rest of the file unread.
										eof=mergeSample((SampleIdWrapper) current);
								}
								else if (current instanceof com.aldelix.util.Error)
								{
										eof=mergeError((com.aldelix.util.Error) current);
								}
								else
										throw new LogFileFormatException("Invalid event type in log file: "+Utils.lookupClass(current));
								
						}
				}
				catch (EOFException e)
				{
						// A log with no terminator ends in EOFException; events merged before that
						// point are kept.
						Debug.log.out("AgentCacheFile.readEvents() - returning from incomplete log file",e);
				}
		}
		
		private boolean mergeError(com.aldelix.util.Error event) throws LogFileFormatException
		{
				long time=event.getTime();
				// With a zero shift, times are left as logged.
				if (0!=_time_adjustment_ms)
				{
						time-=_time_adjustment_ms;
						// Events that fall before the test start after shifting are dropped.
						// Example: time 3,000 with shift 5,000 gives −2,000, which is skipped;
						// otherwise the event's time is rewritten in place.
						if (0>time) return (false);
						else
							event.setTime(time);
				}
				
				if(event instanceof PlaybackError) {
					PlaybackError pberror = (PlaybackError)event;
					// A set id of -1 is filled in with this parser's set id.
					if(pberror.getMetricSetId() == -1) {
						pberror.setMetricSetId(_server_definition.getSetId());
					}					
				}
				

				synchronized (MetricStorageService.getModificationLock())
				{
						// Past the test duration the merge stops; the event is neither counted nor
						// recorded.
						if (event.getTime()>_test_result.getDuration()) return (true);
						
						_errors_read++;
						
						// Events already present by equals are counted as read but not recorded or
						// counted as added.
						if(!_test_result.getErrors().contains(event))
						if(RecordErrorEvent.recordError(_test_result,event))
						{
												
							_errors_added++;
						}
				}
				return (false);
		}
		
		
		private boolean mergeSample(SampleIdWrapper event) throws LogFileFormatException 
		{
				//get server agent's metric set id (may be different than test collector's metric set id)
				int set_id=event.getMetricSetId();
				// Samples logged with no test set id are assigned to this definition's set; any
				// other id that differs is a format error.
				if (set_id == IServerMonitorAgent.NO_TEST_METRIC_SET_ID) {
					set_id = _server_definition.getSetId();
				} else if(set_id != _server_definition.getSetId()) {
						throw new LogFileFormatException("Cached samples contain metric for unexpected set id "+set_id);
				}
				
				Sample sample=event.getSample();
				// A wrapper without a sample is skipped and not counted.
				if (null==sample) return (false);
				
				synchronized (MetricStorageService.getModificationLock())
				{
						if (0<=_elapsed_time_index)
						{
								Object elapsed_time=sample.getMetric(_elapsed_time_index);
								if (elapsed_time instanceof Number)
								{
										long elapsed=((Number) elapsed_time).longValue();
										if (0!=_time_adjustment_ms)
										{
												// The elapsed-time metric is shifted in place; a
												// sample that lands before the test start is
												// dropped.
												elapsed-=_time_adjustment_ms;
												if (elapsed<0) return (false);
												sample.setMetric(_elapsed_time_index,Long.valueOf(elapsed));
										}
										
										// Samples with a non-numeric elapsed value skip both the
										// shift and this duration check and are always added.
										if (elapsed>_test_result.getDuration()) return (true);
								}
								
						}
						
						_samples_read++;
						
						// Counted as added only when the metric set accepts the sample.
						if (_test_result.getMetricSetMap().getSet(set_id).addSample(sample)) _samples_added++;						
				}
				return (false);
		}




		public String generateStatusMessage()
		{
				StringBuilder b=new StringBuilder(500);				
				b.append(TextFactory.getText("AgentLogParser.status_samples",_samples_added,_samples_read)).append('\n');
				b.append(TextFactory.getText("AgentLogParser.status_errors",_errors_added,_errors_read)).append('\n');
				
				long fs=getBytesRead();
				long is=_file.length();
				// Fraction of the file consumed; for an empty file both values are 0 and the ratio
				// is NaN.
				double pl=((double) fs)/(((double) is));
				b.append(TextFactory.getText("AgentLogParser.status_data",_file,Long.valueOf(fs),Long.valueOf(is),Double.valueOf(pl)));

				return (b.toString());
		}
		
		
		
		
		
		private int																											_samples_read=0,_errors_read=0;
		private int																											_samples_added=0,_errors_added=0;
		/**
		 * Byte count saved by closeStream once the metered stream is released.
		 */
		private long																										_bytes_read=0;
		private MeteredInputStream 	_binary_input=null;
		private ObjectInputStream _object_input=null;
		private final File																							_file;		
		private final LoadtestResult 																					_test_result;		
		private ServerMetricDefinition																_server_definition=null;
		/**
		 * -1 means no elapsed-time metric is known, so samples are merged without time shifting or
		 * duration checks.
		 */
		private int																											_elapsed_time_index=-1;
		/**
		 * Milliseconds subtracted from every event time and elapsed value; zero leaves times
		 * unchanged.
		 */
		private long 																										_time_adjustment_ms=0;
		private Date																											_log_start_date=null;
		private MonitorConfiguration																_monitor_config=null;
		private String 																										_test_name=null;
		/**
		 * Format byte from the file; only V2 changes how the headers are read.
		 */
		private byte 																										_logfile_version;
}
