package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.text.MessageFormat;

/**
 * This class is used to associate an estimated bandwidth with an recorded
 * web page.
 *
 */
public class RecordedBandwidthEstimator {
	
	/**
	 * Starts at 0, so the first update divides by zero. A positive conf gives +Infinity and is
	 * accepted, while a conf of 0 gives NaN and is rejected.
	 */
	private double _confidence = 0.0;
	private double _bytes_per_sec = 0.0;
	private final SpeedMeasurement _speed_measurement;
	
	/* If confidence improves by at least this limit then it will be accepted */
	private static final double ACCEPT_ANY_CONFIDENCE_IMPROVEMENT = 0.25;
	
	/* percentage of confidence reduction that is acceptable */
	private static final double MINIMUM_CONFIDENCE_IMPROVEMENT = -0.25;
	
	/**
	 * Static, so it switches URL logging on for every estimator.
	 */
	public static boolean DEBUG_CANDIDATES = false;
	
	/*****************************************************************************************
	 *   C O N S T R U C T O R S
	 ****************************************************************************************/
	
	/**
	 * Construct a new bandwidth measurement using the provided measurement criteria.
	 * @param speedmeasure <code>SpeedMeasurement</code> to use to measure bandwidth.
	 *  Cannot be null.
	 */
	public RecordedBandwidthEstimator(SpeedMeasurement speedmeasure) {
		if (speedmeasure == null) throw new NullPointerException("speed measurement");
		_speed_measurement = speedmeasure;
	}
	
	/**
	 * Constructs measurement using estimated download speed.
	 */
	public RecordedBandwidthEstimator() {
		_speed_measurement = DownloadSpeedMeasurement.INSTANCE;
	}
	    
	/**
	 * If the given transaction improves the estimate then it will update
	 * its estimate from the latest values
	 * @param txn <code>HttpTransaction</code>
	 * @return <code>boolean</code> indicates if updated or not
	 */
	public boolean update(HttpTransaction txn) {
		// The URL is built only when debugging, which skips the string work otherwise.
		String DEBUG_url = null;
		if (DEBUG_CANDIDATES)
			DEBUG_url = txn.getRequest().getFullURL(txn.isSecure());
		return update(DEBUG_url, txn.getMetrics());
	}
	
	/**
	 * Attempt to update the data from a resource.  If {@code DEBUG_url}
	 * is not {@code null} then a debug message indicating decision
	 * on the resource will be displayed.
	 * @param DEBUG_url <code>String</code> Url of resource.
	 * @param metrics <code>HttpTransactionMetrics</code> metrics to use.
	 * @return <code>boolean</code> indicates if updated or not
	 */
	public boolean update(String DEBUG_url, HttpTransactionMetrics metrics) {
	    /* confidence is higher if response duration is much larger
	     *  than time to first byte. 
	     */
	    double response_delay_ms = metrics.getResponseDuration();
		// With non-negative times this lies between 0 and 1, for example 900 ms response and 100
		// ms to first byte give 0.9. If both are 0 it is NaN, which fails every comparison below,
		// so the update is rejected.
		double conf = response_delay_ms / (response_delay_ms + metrics.getTimeToFirstByte());
		double bytespersec = _speed_measurement.getSpeedBps(metrics);
        
		/* get the improvement in confidence as a percentage */
		double confimprovement = (conf - _confidence)/_confidence;
		/* accept this update if the confidence has improved enough */
		boolean accept = (confimprovement >= ACCEPT_ANY_CONFIDENCE_IMPROVEMENT || 
							(confimprovement >= MINIMUM_CONFIDENCE_IMPROVEMENT && bytespersec > _bytes_per_sec));
	
        // if accepted then update
		if (accept) {
		    _confidence = conf;
		    _bytes_per_sec = bytespersec;
		}

		if (DEBUG_url != null) {
		    Debug.log.out(MessageFormat.format("RBE: conf={0,number,000%}, improve={1,number,0.00}, " +
		    		"BpS={2,number,#,###}, accept={3}, URL={4}", conf,
		    		confimprovement, bytespersec, accept, DEBUG_url));
		}
		return (accept);
	}
	
	/**
	 * Returns the current confidence.
	 * @return <code>double</code> confidence
	 */
	public double getConfidence(){
		return _confidence;
	}
	
	/**
	 * Gets the bandwidth (based on the current calculation method) in bytes per second.
	 * @return <code>double</code>
	 */
	public double getBandwidthFromServerInBytesPerSecond(){
	    return _bytes_per_sec;
	}

	/**
	 * Gets the bandwidth (based on the current calculation method) in bits per second.
	 * @return <code>double</code>
	 */
	public double getBandwidthFromServerInBitsPerSecond(){
        // Bytes × 8, for example 125,000 B/s is 1,000,000 bps.
        return _bytes_per_sec * 8.0;
	}
	
	@Override
	public String toString(){
		return "BpS: " + _bytes_per_sec + " with confidence: " + _confidence;
	}
}
