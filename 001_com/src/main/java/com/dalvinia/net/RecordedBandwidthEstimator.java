/*
 * Keeps a running estimate of server bandwidth from recorded HTTP transactions. Each candidate
 * gets a confidence of response duration / (duration + time to first byte), and its speed comes
 * from the SpeedMeasurement given at construction. The candidate replaces the stored estimate when
 * its confidence is clearly higher, or when its confidence is not much lower and its speed is
 * higher.
 */
package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.text.MessageFormat;

public class RecordedBandwidthEstimator {
    
    private final SpeedMeasurement _speed_measurement;
    
    /**
     * When true, update(HttpTransaction) builds the request URL so that each decision is logged.
     */
    public static boolean DEBUG_CANDIDATES = false;
    
    /**
     * Starts at 0, so the first candidate with a positive confidence gives an infinite increase
     * and is always accepted.
     */
    private double _confidence = 0;
    
    private double _bytes_per_sec = 0;
    
    // always use candidate if the confidence increased by this much
    private static final double ACCEPT_ANY_CONFIDENCE_IMPROVEMENT = 0.25;
    
    // if confidence is within this threshold, use higher bandwidth
    private static final double MINIMUM_CONFIDENCE_IMPROVEMENT = -0.25;
    
    public RecordedBandwidthEstimator(final SpeedMeasurement inMeasurement)
    {
        if (inMeasurement == null)
        {
            throw new NullPointerException("speed measurement");
        }
        _speed_measurement = inMeasurement;
    }

    public RecordedBandwidthEstimator()
    {
        _speed_measurement = DownloadSpeedMeasurement.INSTANCE;
    }
    
    /**
     * The URL is built only for debugging, and a non-null URL is what turns on the log line below.
     */
    public boolean update(final HttpTransaction inCandidate)
    {
        String url = null;
        if (DEBUG_CANDIDATES)
        {
            url = inCandidate.getRequest().getFullURL(inCandidate.isSecure());
        }
        return update(url, inCandidate.getMetrics());
    }
        
    public boolean update(final String inURL,
        final HttpTransactionMetrics inMetrics)
    {
        final double duration = inMetrics.getResponseDuration();
        
        final double confidence =
            duration / (duration + inMetrics.getTimeToFirstByte());
        final double bytes_per_sec = _speed_measurement.getSpeedBps(inMetrics);
        // The relative change from the stored confidence. For example, stored 0.8 and candidate
        // 0.6 give -0.25, which is accepted only if it is faster, while 0.5 gives -0.375 and is
        // rejected. A candidate confidence of 0 against the initial 0 gives NaN, which fails both
        // tests.
        final double increase = (confidence - _confidence) / _confidence;
        final boolean ret = (increase >= ACCEPT_ANY_CONFIDENCE_IMPROVEMENT) ||
            ((increase >= MINIMUM_CONFIDENCE_IMPROVEMENT) &&
                (bytes_per_sec > _bytes_per_sec));
        if (ret)
        {
            _confidence = confidence;
            _bytes_per_sec = bytes_per_sec;
        }
        if (inURL != null)
        {
            Debug.log.out(MessageFormat.format(
                "RBE: conf={0,number,000%}, improve={1,number,0.00}, BpS={2,number,#,###}, accept={3}, URL={4}",
                confidence,
                increase,
                bytes_per_sec,
                ret,
                inURL));
        }
        return ret;
    }
    

    
    public double getConfidence()
    {
        return _confidence;
    }
    
    // use the speed measurement set at construction
    public double getBandwidthFromServerInBytesPerSecond()
    {
        return _bytes_per_sec;
    }
    
    public double getBandwidthFromServerInBitsPerSecond()
    {
        // Converts bytes to bits.
        return _bytes_per_sec * 8.;
    }
    
    @Override
    public String toString()
    {
        return "BpS: " + _bytes_per_sec + " with confidence: " + _confidence;
    }
}
