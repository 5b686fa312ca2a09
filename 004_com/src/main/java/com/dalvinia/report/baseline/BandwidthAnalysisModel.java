/*
 * Builds, for one load profile, a per-testcase bandwidth breakdown and totals derived from it.
 * Each constructor stores its inputs and then runs analyze(), which turns every HTTP testcase
 * entry of the profile into a BandwidthAnalysisTestcaseModel holding a user share. The remaining
 * instance methods only read, sum or format that list, with the String getters rendering numeric
 * totals through the BANDWIDTH_OUT renderer or NumberUtil. The static NET_SPEEDS table is adjusted
 * once at class load according to a system property.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/** An analysis of a LoadProfile that calculates the bandwidth required for
 *  a specified number of concurrent users.
 */
public class BandwidthAnalysisModel {

    private LoadProfile _profile;

	public BandwidthAnalysisModel(LoadProfile profile, long max_users, NetworkSpeedSetting recording_bandwidth) {
		_profile = profile;
		_max_users = max_users;
		_recording_bandwidth = recording_bandwidth;
        // The fields _max_users and _recording_bandwidth must be set before analyze() runs,
        // because analyze() reads both.
        _testcase_models = analyze();
    }

	/**
	 * Field initializers run before this body, so _max_users stays -1 here and analyze() gives
	 * each HTTP testcase exactly one user.
	 */
	public BandwidthAnalysisModel(LoadProfile profile, NetworkSpeedSetting recording_bandwidth) {
		_profile = profile;
		_recording_bandwidth = recording_bandwidth;
        _testcase_models = analyze();
    }

	public List<BandwidthAnalysisTestcaseModel> getTestcaseBandwidthAnalysis() {
		return _testcase_models;
	}
	
	public String getTotalUsers() {
		int users = 0;
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			users += testcase.getNumUsers();
		}
		
		return NumberUtil.formatInteger(users);
	}
	
	public int getTotalUsersValue() {
		int users = 0;
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			users += testcase.getNumUsers();
		}
		
		return users;
	}
	
	public String getTotalUserBandwidth() {
		return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalUserBandwidthValue(), PlainContext.INSTANCE);
	}

	/** Returns the sum of the bandwidth being used by each user.
	 *  This is the download speed of the network. 
	 */
	public double getTotalUserBandwidthValue() {
		double bandwidth = 0;
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			// Each term is the entry's download speed in bits per second times its user count; for
			// example, 2 users on a 1,000,000 setting add 2,000,000.
			bandwidth += testcase.getEntry().getSpeed().getDownloadSpeedBitsPerSec() * testcase.getNumUsers();
		}
		
		return bandwidth;		
	}

	public String getTotalBandwidth() {
		return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalBandwidthValue(), PlainContext.INSTANCE);
	}
	
	public long getTotalBandwidthValue() {
		long bandwidth = 0;
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			// Each term is the testcase's required rate, derived from its size, user count and
			// estimated duration, summed into a long.
			bandwidth += testcase.getBandwithReq();			
		}
		
		return bandwidth;
	}
	
	private ArrayList<BandwidthAnalysisTestcaseModel> analyze() {
		_testcase_models = new ArrayList<BandwidthAnalysisTestcaseModel>();
		
		int count = 1;
		for (LoadProfileEntry entry : _profile.getEntries()) {
			ITestcase testcase = entry.getITestcase();

			// Entries whose testcase is not an HTTPTestCase are skipped and take no number, so
			// numbers run 1, 2, 3 over HTTP testcases only.
			if (testcase instanceof HTTPTestCase) {
				if (_max_users == -1) {
					// If max users is -1, then we allocate 1 user per testcase irregardless
					// of the profile-specified number of users.
					_testcase_models.add(new BandwidthAnalysisTestcaseModel((HTTPTestCase) testcase, count++, 1, entry, _recording_bandwidth));
				} else {
					// The share is max_users times entry weight over total weight, truncated by
					// the int cast: 100 users with weight 3 of 4 gives 75, while weights 1, 1, 1
					// give 33 each, so the shares can sum to less than max_users.
					_testcase_models.add(
							new BandwidthAnalysisTestcaseModel(
									(HTTPTestCase) testcase,
									count++,
									(int) ((float) _max_users * ((float) entry.getWeight() / (float) _profile.getTotalWeight())),
									entry,
									_recording_bandwidth));
				}
			}
		}

		return _testcase_models;
	}
	
	/** Returns true iff any of this model's testcases has failed one or more goals.
	 */
	public boolean hasFailedGoals() {
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			if (testcase.hasFailedGoals()) {
				return true;
			}
		}
		return false;
	}
	
	public String getGoalsSummary() {
		int pages = 0;
		int passed = 0;
		for (BandwidthAnalysisTestcaseModel testcase : _testcase_models) {
			pages += testcase.getNumberPages();
			passed += testcase.getNumberGoalsPassed();
		}
		// With no pages the fraction is 0 rather than a division by zero; for example, 3 passed of
		// 4 pages renders the percent of 0.75 followed by "(3 of 4)".
		float passed_percent = pages == 0 ? 0f : (float) passed / (float) pages;
		return NumberUtil.formatFractionAsPercent(passed_percent) + " (" + passed + " of " + pages + ")";
	}

    private long _max_users = -1;
    private NetworkSpeedSetting _recording_bandwidth;

    private ArrayList<BandwidthAnalysisTestcaseModel> _testcase_models = null;

    // Network speeds (in bytes/second)
    public static final String[] NET_SPEED_DESCRIPTIONS = {
        "T1", "T1 (x2)", "T1 (x3)", "T2", "T2 (x2)", "T2 (x3)", "T2 (x4)",
        "T2 (x5)", "T2 (x6)", "T3", "OC1", "OC2", "OC3"
    };
    public static final long[] NET_SPEEDS = {
        1544*128, 1544*128*2, 592896L, 6312*128, 1615872L, 6312*128*3, 6312*128*4,
        6312*128*5, 6312*128*6, 44736*128, 6630400L, 13260800L, 19891200L
    };

    static {
        // If enabled, convert the network speeds from bytes to bits.
        if (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() == true) {
            // This runs once when the class loads, and when the property is on every entry is
            // multiplied by 8, so all later readers see only the converted values.
            for (int i = 0; i < NET_SPEEDS.length; ++i) {
                NET_SPEEDS[i] = NET_SPEEDS[i] * 8;
            }
        }
    }
}
