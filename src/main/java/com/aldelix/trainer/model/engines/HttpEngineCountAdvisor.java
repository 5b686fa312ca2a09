package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.NetworkSpeedEstimator;

public class HttpEngineCountAdvisor implements EngineCountAdvisor {

    public HttpEngineCountAdvisor(LoadProfile profile) {

        _profile = profile;
    }

    @Override
    public int estimateEnginesRequired(long estimated_peak_users) {

        NetworkSpeedEstimator speed_estimator = new NetworkSpeedEstimator(_profile);
        BandwidthAnalysisModel analysis_model = new BandwidthAnalysisModel(_profile, estimated_peak_users,
                speed_estimator.getEstimatedNetworkSpeed());

        // First account for the actual bandwidth

        long bandwidth = analysis_model.getTotalBandwidthValue();
        // A long divided by a double gives a real quotient. For example, 25,000,000 B/s /
        // 10,625,000 is 2.35, which rounds up to 3 engines.
        int engines_at_bandwidth_cap = (int) Math.ceil(bandwidth / ESTIMATED_BANDWIDTH_PER_CLOUD_ENGINE_BpS);

        // Then account for the hardcoded limit on number of users per engine.

        int engines_at_software_cap = (int) Math.ceil(estimated_peak_users / MAX_RECOMMENDED_USERS_PER_ENGINE);
        // Users are also divided by a double, so 2,500 users gives 2.5, which rounds up to 3. The
        // larger of the two caps wins.
        return Math.max(engines_at_bandwidth_cap, engines_at_software_cap);
    }

    private final LoadProfile _profile;

    /**
     * Estimated bandwidth capacity for a single cloud engine, in bytes per second.
     */
    private static final double ESTIMATED_BANDWIDTH_PER_CLOUD_ENGINE_BpS = 1.0625E07;
    private static final double MAX_RECOMMENDED_USERS_PER_ENGINE = 1000;
}
