/*
 * Records a playback engine failure as an error event in the live test's summary metric set.
 * storeErrorInTest builds the error under the metric storage modification lock and timestamps it
 * relative to the test start. It then adds localized short and long descriptions and the cause,
 * and schedules the error for saving with MetricStorageService. EngineConnectivity later reads
 * these errors back by engine name.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

public class EngineError
    extends PlaybackError
{

    /* Constructor */
    private EngineError (long time, String strError, String name, int metric_set) {
        super(time,strError,metric_set);
        _engine_name = name;
    }

    /** Adds an EngineError event to the live test of the specified service.
     *  If service is null, the active LiveMetricService is used.
     */
    public static void storeErrorInTest (String error_type, String engine_name, Throwable ex, LiveMetricService service, long request_initiated, SaveSchedulingPriority priority) {
        // A null type falls back to the text key EngineError.no_message.
        if (error_type == null) error_type = "no_message";

        EngineError error;
        synchronized (MetricStorageService.getModificationLock()) {
            // Calculate the relative test time at which the error occurred:
            if (service == null) service = LiveMetricService.getActiveInstance();
            LoadtestResult test = service.getTest();
            long timestamp = test.getStartTime();
            // A start time of 0 leaves the timestamp at 0. Otherwise it is the elapsed time in
            // milliseconds; for example, a start of 1000 read at 4500 gives 3500.
            if (timestamp != 0L) timestamp = System.currentTimeMillis() - timestamp;

            final String short_desc = TextFactory.getText("EngineError."+error_type,new Object[]{engine_name});
            // The error is filed in the test summary metric set, which is where EngineConnectivity
            // looks for engine errors.
            error = new EngineError(timestamp,short_desc,engine_name,test.getDefinition().getTestSummaryDefinition().getSetId());
        }

        // The long description gives the time elapsed from request_initiated up to now, formatted
        // by DateUtil.
        error.setLongDescription(
            TextFactory.getText(
                "EngineError.longdesc",
                new Object[] { DateUtil.toElapsedTimeString(System.currentTimeMillis()-request_initiated,0) }
            )
        );
        error.setException(ex);

        // The error is saved asynchronously with the caller's priority, against the same service
        // that supplied the test.
        MetricStorageService.schedule(new RecordErrorEvent(priority,error,service));    // Save the error
    }

    //--------------------------------------------------------------------------------------------
    /** @return The engine name associated with the error */
    public String getEngineName () { return _engine_name; }

    private final String _engine_name;
    /**
     * Passed as error_type, this value selects the text key
     * EngineError.send_configuration_failure.
     */
    public final static String SUBMIT_TEST_CONFIGURATION_KEY = "send_configuration_failure";
    private final static long serialVersionUID = -760572343846348613L;
}
