package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

/**
 * 	Encapsulates an error that occured on a playback engine.
 */
public class EngineError extends PlaybackError {
	
	private EngineError( long time, String description, String engine_name, int uid ) {
		super( time, description, uid );
		_engine_name = engine_name;
	}
	
	/**
	 *	Records an engine error and stores it into the metric data set.
	 *	@param ex	exception (may be <code>null</code>) associated with the error
	 *	@param query_time	timestamp that can be used to query metrics for the error
	 */
	public static void storeErrorInTest( String property_key, String engine_name, Throwable ex, 
			LiveMetricService service, long query_time, SaveSchedulingPriority priority ) 
	{
		if ( property_key == null )
			property_key = "no_message";
		EngineError error;
		// The service lookup, start time and summary set id are read under the storage
		// modification lock, so all three come from the same active test.
		synchronized ( MetricStorageService.getModificationLock() ) {
			if ( service == null )
				service = LiveMetricService.getActiveInstance();
			LoadtestResult test = service.getTest();
			long test_time = test.getStartTime();
			// A start time of 0 means no start was recorded, and the error time stays 0. Otherwise
			// it is elapsed time: a start of 1000 and a current time of 61000 gives 60000 ms.
			if ( test_time != 0 )
				test_time = System.currentTimeMillis() - test_time;
			error = new EngineError( test_time, TextFactory.getText( "EngineError." + property_key, 
					engine_name ), engine_name, test.getDefinition().getTestSummaryDefinition().getSetId() );
		}
		error.setLongDescription( TextFactory.getText( "EngineError.longdesc", 
				DateUtil.toElapsedTimeString( System.currentTimeMillis() - query_time, 0 ) ) );
		error.setException( ex );
		// Recording is scheduled outside the lock and happens asynchronously.
		MetricStorageService.schedule( new RecordErrorEvent( priority, error, service ) );
	}
	
	public String getEngineName() {
		return _engine_name;
	}
	
	/**
	 * Property key for storeErrorInTest, looked up as "EngineError.send_configuration_failure".
	 */
	public static final String SUBMIT_TEST_CONFIGURATION_KEY = "send_configuration_failure";

	private final String _engine_name;
	
	private static final long serialVersionUID = -760572343846348613L;
}
