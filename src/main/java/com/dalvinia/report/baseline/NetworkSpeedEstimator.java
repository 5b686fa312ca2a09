/*
 * Estimates a top network speed from a load profile's recorded transactions. The constructor
 * repeatedly enumerates the profile with itself as listener, and transaction() keeps the highest
 * speed seen among responses above a size threshold. The threshold halves after each pass until a
 * speed is found or it drops below 10.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;

public class NetworkSpeedEstimator extends LoadProfileEnumerationAdapter {

    public NetworkSpeedEstimator(LoadProfile profile) {

        // Thresholds tried are 2000, 1000, 500, 250, 125, 62, 31 and 15; after the pass at 15 it
        // becomes 7 and the constructor returns with speed 0, skipping the debug log.
        while (_max_network_speed == 0) {

            LoadProfileEnumerator enumerator = new LoadProfileEnumerator(profile, this);
            enumerator.enumerate();

            // Try again, but with a smaller size threshold:
            _size_threshold = _size_threshold / 2;
            if (_size_threshold < 10) {
                return;
            }
        }

        if (_debug_progress) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("NetworkSpeedEstimator.NetworkSpeedEstimator() - ");
            buffer.append("max network speed is ");
            buffer.append(_max_network_speed);
            Debug.log.out(buffer.toString());
        }
    }

    public int getMaxNetworkSpeed() {
        return _max_network_speed;
    }

    public NetworkSpeedSetting getEstimatedNetworkSpeed() {
        return NetworkSpeedSettingManager.getInstance().getSettingForValue(_max_network_speed);
    }

    @Override
    public void  transaction(HttpTransaction transaction, int level) {
    	long response_size = transaction.getMetrics().getResponseSize();
    	// -1 never exceeds the non-negative maximum, so a skipped transaction changes nothing.
    	int network_speed = -1;
    	if (response_size > _size_threshold && transaction.getMetrics().getResponseDuration() > 0) {
    		// This is 8000 times size over duration; for example, 4000 over 20 gives 1,600,000.
    		network_speed = (int) ((8000.0f * response_size) / transaction.getMetrics().getResponseDuration());
    	}

    	if (network_speed > _max_network_speed) {
    		_max_network_speed = network_speed;
    	}
    }


    private int _max_network_speed = 0;
    private int _size_threshold = 2000; // Only responses larger than this are used.
    public static boolean _debug_progress = DebugProperties.getDebugState("NetworkSpeedEstimator.progress");
}
