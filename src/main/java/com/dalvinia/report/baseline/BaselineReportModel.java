package com.dalvinia.report.baseline;

import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.engines.CloudEngineAssignmentRule;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentRule;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.report.baseline2.ProfileGoalsAnalysis;

import java.util.ArrayList;
import java.util.List;

/** Data object for the Baseline Report of a LoadProfile.
 */
public class BaselineReportModel 
{
	private LoadProfile _profile;
	private BaselineAnalysisSettings _settings;
	private BandwidthAnalysisModel _single_user_analysis;
	private List<BandwidthAnalysisModel> _user_analysis;
	private MetricSetDefinition _set_def;
	private IMetricSet _set;
    private BandwidthRequirementAnalysisFacade _bandwidth_analysis;

    private ProfileGoalsAnalysis _goals_analysis;
    private Double _peak_rps; // Lazy-loaded requests per second calculation

    // Geographic distribution data
    private List<RegionInfo> _geographic_distribution;

    public BaselineReportModel(LoadProfile load_profile, BaselineAnalysisSettings settings) {
		_profile = load_profile;
		_settings = settings;
		
        // The order matters: TOTAL_USERS is metric 0 and BANDWIDTH_OUT is metric 1, matching the
        // setMetric indices in getMetricSet().
        _set_def = new MetricSetDefinition(0);
        _set_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
        _set_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
	}

    /** Expose the actual load profile for UI display purposes */
    public LoadProfile getProfile() {
        return _profile;
    }

    // Rebuild the bandwidth analyses.
    public void	settingsUpdated() {
		// This replaces both the single-user and plateau analyses, and drops the values cached
		// from them, such as the metric set and peak rate.
		_set = null;
		_bandwidth_analysis = null;
		_peak_rps = null;
		createBandwidthAnalyses();
	}

    public String getName() {
    	return _profile.getName();
    }
    
    public String getPeakUsers() {
    	return NumberUtil.formatInteger(_profile.getEstimatedMaxUsers());
    }
    
    public String getBandwidthRequired() {
    	return "???";
    }
    
    public boolean isZeroThinkTimeUsed() {
		for (LoadProfileEntry entry : _profile.getEntries()) {
			// This compares against a new NoTTG, so it relies on NoTTG's equals rather than on
			// identity.
			if (entry.getThinkTimeGenerator().equals(new NoTTG())) {
				return true;
			}
		}
		return false;
    }

    
    public BandwidthAnalysisModel getSingleUserAnalysis() {
		// Built lazily; the same call also builds the plateau analyses.
		if (_single_user_analysis == null) {
			createBandwidthAnalyses();
		}
		return _single_user_analysis;
    }
    
    public BandwidthAnalysisModel getPeakUserAnalysis() {
		if (_user_analysis == null) {
			createBandwidthAnalyses();
		}
		// The list always has at least one element. The last one is treated as the peak: it comes
		// from the last plateau, or from the estimated max users when there are no plateaus.
		return _user_analysis.get(_user_analysis.size() - 1);
    }

    private void createBandwidthAnalyses() {
        // Prepare all of the data for the template to access
		_single_user_analysis = new BandwidthAnalysisModel(_profile, _settings.getRecordingBandwidth(_profile));
		_user_analysis = new ArrayList<BandwidthAnalysisModel>();
		long[] user_increments = TestPlanSimulationRunner.getPlateaus(_profile);
		long max_users = _profile.getEstimatedMaxUsers();
		// With no plateaus, a single analysis at the estimated max users is used.
		if (user_increments.length == 0) {
			user_increments = new long[] {max_users};
		}

		for (long users_for_analysis : user_increments) {
			_user_analysis.add(new BandwidthAnalysisModel(_profile, users_for_analysis, _settings.getRecordingBandwidth(_profile)));
		}
    }


	// Metric set for analysis
	
	public MetricSetDefinition getMetricSetDefinition() {
		return _set_def;
	}
	
	public IMetricSet getMetricSet() {
		if (_set == null) {
			// Create the metric set from the bandwidth analyses:
			_set = new MetricSet(_set_def);
			// The analyses are rebuilt even if they already exist, so the samples reflect the
			// current settings.
			createBandwidthAnalyses();
			for (BandwidthAnalysisModel model : _user_analysis) {
				// There are two slots, one per metric definition, and one sample is added per
				// plateau.
				ISample sample = new Sample(2);
				sample.setMetric(0, model.getTotalUsersValue());
				sample.setMetric(1, model.getTotalBandwidthValue());
				_set.addSample(sample);
			}
		}
		return _set;
	}


	// Bandwidth requirement Analysis
	
	public BandwidthRequirementAnalysisFacade getBandwidthRequirementAnalysis() {
		if (_bandwidth_analysis == null) {
			// Built once from the first metric set and then cached.
			_bandwidth_analysis = new BandwidthRequirementAnalysisFacade(getMetricSetDefinition(), getMetricSet());
		}
		return _bandwidth_analysis;
	}


    // Profile Goals analysis

    public ProfileGoalsAnalysis getProfileGoalsAnalysis() {
        if (_goals_analysis == null) {
            _goals_analysis = new ProfileGoalsAnalysis(_profile);
        }
        return _goals_analysis;
    }


    // Calculated Metrics

    /**
     * Get peak bandwidth in Gbps (gigabits per second).
     * Uses the total bandwidth of the peak user analysis.
     */
    public double getPeakBandwidthGbps() {
        // For example, 125,000,000 bytes/sec gives 1.0 Gbps.
        long bytesPerSecond = getPeakUserAnalysis().getTotalBandwidthValue();
        // Convert bytes/sec to Gbps: bytes * 8 bits / 1,000,000,000 = Gbps
        return (bytesPerSecond * 8.0) / 1_000_000_000.0;
    }

    /**
     * Get peak bandwidth formatted as a string (e.g., "1.24 Gbps")
     */
    public String getPeakBandwidthGbpsFormatted() {
        return String.format("%.2f Gbps", getPeakBandwidthGbps());
    }

    /**
     * Get peak requests per second.
     * Calculated at the peak user analysis level based on total users and test case throughput.
     */
    public double getPeakRequestsPerSecond() {
        if (_peak_rps == null) {
            calculateRequestsPerSecond();
        }
        return _peak_rps;
    }

    /**
     * Get peak requests per second formatted as a string with thousands separator.
     */
    public String getPeakRequestsPerSecondFormatted() {
        // The cast drops the fraction, so 99.9 shows as 99.
        return NumberUtil.formatInteger((long) getPeakRequestsPerSecond());
    }

    /**
     * Calculate the requests per second metric.
     * For each test case: RPS = (users * transactions_per_testcase) / testcase_duration_sec
     * Total RPS = sum of all test case RPS values
     */
    private void calculateRequestsPerSecond() {
        double rps = 0.0;
        BandwidthAnalysisModel peakAnalysis = getPeakUserAnalysis();

        for (BandwidthAnalysisTestcaseModel tcModel : peakAnalysis.getTestcaseBandwidthAnalysis()) {
            // The cast holds because the analysis only builds models for HTTPTestCase entries.
            HTTPTestCase tc = (HTTPTestCase) tcModel.getEntry().getITestcase();
            int transactions = tc.getNumberTransactions();
            long durationMs = tcModel.getTestcaseDurationValue();
            int users = tcModel.getNumUsers();

            // Testcases with zero or negative duration add nothing. For example, 50 users, 20
            // transactions and 10,000 ms give 100 requests per second.
            if (durationMs > 0) {
                // RPS for this test case = (users * transactions) / (duration in sec)
                rps += users * transactions * (1000.0 / durationMs);
            }
        }

        _peak_rps = rps;
    }

    // ====== Geographic Distribution ======

    /**
     * Data class for geographic region information.
     */
    public static class RegionInfo {
        private final String _name;
        private final String _aws_id;
        private final int _engine_count;
        private final double _percentage;

        public RegionInfo(String name, String aws_id, int engine_count, double percentage) {
            _name = name;
            _aws_id = aws_id;
            _engine_count = engine_count;
            _percentage = percentage;
        }

        public String getName() { return _name; }
        public String getAwsId() { return _aws_id; }
        public int getEngineCount() { return _engine_count; }
        public double getPercentage() { return _percentage; }
        /**
         * Rounds to a whole number, so 33.33 gives "33".
         */
        public String getPercentageFormatted() { return String.format("%.0f", _percentage); }
    }

    /**
     * Get geographic distribution of engines across cloud regions.
     * Only includes enabled cloud rules with engines assigned (getNumberEngines() > 0).
     */
    public List<RegionInfo> getGeographicDistribution() {
        if (_geographic_distribution == null) {
            calculateGeographicDistribution();
        }
        return _geographic_distribution;
    }

    /**
     * Calculate geographic distribution based on EngineAssignmentConfiguration.
     */
    private void calculateGeographicDistribution() {
        // The list starts empty and stays cached, so a null config or no engines yields an empty
        // list, not null.
        _geographic_distribution = new ArrayList<RegionInfo>();

        EngineAssignmentConfiguration config = _profile.getEngineAssignmentConfiguration();
        if (config == null) {
            return;
        }

        // Count total engines across all enabled cloud rules
        int total_engines = 0;
        // Both passes use the same filter, so the percentages of the listed regions add up to 100.
        for (EngineAssignmentRule rule : config.getRules()) {
            if (rule instanceof CloudEngineAssignmentRule) {
                CloudEngineAssignmentRule cloudRule = (CloudEngineAssignmentRule) rule;
                if (cloudRule.getEnabled() && cloudRule.getNumberEngines() > 0) {
                    total_engines += cloudRule.getNumberEngines();
                }
            }
        }

        // This also keeps the second pass from dividing by zero.
        if (total_engines == 0) {
            return;
        }

        // Build region info for each enabled cloud rule
        for (EngineAssignmentRule rule : config.getRules()) {
            if (rule instanceof CloudEngineAssignmentRule) {
                CloudEngineAssignmentRule cloudRule = (CloudEngineAssignmentRule) rule;
                if (cloudRule.getEnabled() && cloudRule.getNumberEngines() > 0) {
                    CloudDatacenter dc = cloudRule.getDatacenter();
                    // Left empty for datacenters that are not an AmazonRegion.
                    String aws_id = "";
                    if (dc instanceof AmazonRegion) {
                        aws_id = ((AmazonRegion) dc).getAWSRegionIdentifier();
                    }
                    // For example, rules with 3 and 1 engines give 75 and 25.
                    double percentage = (cloudRule.getNumberEngines() * 100.0) / total_engines;
                    _geographic_distribution.add(new RegionInfo(
                            dc.getRegionName(),
                            aws_id,
                            cloudRule.getNumberEngines(),
                            percentage));
                }
            }
        }
    }

}
