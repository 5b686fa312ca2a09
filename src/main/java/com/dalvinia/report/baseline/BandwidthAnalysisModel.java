package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.NetworkSpeedSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class around LoadProfile used by FreeMarker templates to generate reports.
 */
public class BandwidthAnalysisModel 
{
	
	/**
	 * Constructor for generating report based on a single user load
	 * @param profile load profile to analyze
	 * @param rec_setting network speed used during recording
	 */
	public BandwidthAnalysisModel(LoadProfile profile, NetworkSpeedSetting rec_setting)
	{
		// _max_users stays -1 here, so analyze() gives each entry one user.
		this._profile = profile;
		_recording_bandwidth = rec_setting;
		// Field initializers run before the constructor body, so _max_users is already -1 when
		// analyze() runs.
		_testcase_models = analyze();
	}

	public BandwidthAnalysisModel(LoadProfile profile, long max_users, NetworkSpeedSetting rec_setting)
	{
		this._profile = profile;
		_max_users = max_users;
		_recording_bandwidth = rec_setting;
		_testcase_models = analyze();
	}
	
	public List<BandwidthAnalysisTestcaseModel> getTestcaseBandwidthAnalysis()
	{
		return _testcase_models;
	}
	
	public String getTotalUsers()
	{
		int users = 0;
		for (BandwidthAnalysisTestcaseModel bandwidthAnalysisTestcaseModel : _testcase_models) 
		{
			users += bandwidthAnalysisTestcaseModel.getNumUsers();
		}
		
		return NumberUtil.formatInteger(users);
	}

    /**
     * Returns the total number of users used for profile.
     * This includes all users in all testcase groupings.
     * @return total number of users.
     */
    public int getTotalUsersValue()
    {
        int users = 0;
        for (BandwidthAnalysisTestcaseModel bandwidthAnalysisTestcaseModel : _testcase_models)
        {
            users += bandwidthAnalysisTestcaseModel.getNumUsers();
        }

        return users;
    }

    /**
	 * Returns the combined download bandwidth of all users, rendered as text.
	 */
	public String getTotalUserBandwidth()
	{
        return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalUserBandwidthValue(),PlainContext.INSTANCE);
	}

    /**
     * Returns the combined download bandwidth of all users.
     */
    public double getTotalUserBandwidthValue()
    {
        double bandwidth = 0;
        for (BandwidthAnalysisTestcaseModel bandwidthAnalysisTestcaseModel : _testcase_models) 
        {
            // Download speed in bits per second times users. For example, 2 users at 1,000,000
            // bit/s add 2,000,000.
            bandwidth += (bandwidthAnalysisTestcaseModel.getEntry().getSpeed().getDownloadSpeedBitsPerSec() * bandwidthAnalysisTestcaseModel.getNumUsers());
        }
        return bandwidth;
    }


	/**
	 * Returns Bandwidth used by entire load by the profile.
	 * This includes all users in all testcase groupings.
	 */
	public String getTotalBandwidth()
	{
        return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalBandwidthValue(),PlainContext.INSTANCE);
	}

    /**
     * Returns the total load used for profile.
     * This includes all users in all testcase groupings.
     * @return total bandwidth load.
     */
    public long getTotalBandwidthValue()
    {
        long bandwidth = 0;
        for (BandwidthAnalysisTestcaseModel bandwidthAnalysisTestcaseModel : _testcase_models)
        {
            bandwidth += bandwidthAnalysisTestcaseModel.getBandwithReq();
        }

        return bandwidth;
    }

	/**
	 * Builds one testcase model per profile entry, with ids starting at 1. It also assigns
	 * _testcase_models itself.
	 */
	private ArrayList<BandwidthAnalysisTestcaseModel> analyze()
	{
		_testcase_models = new ArrayList<BandwidthAnalysisTestcaseModel>();
		int id = 1;
		for (LoadProfileEntry e : _profile.getEntries())
		{
			if (_max_users == -1) 
			{
				_testcase_models.add(new BandwidthAnalysisTestcaseModel(e.getTestcase(), id++, 1, e, _recording_bandwidth));
			}
			else
			{
				// Users per entry are max_users times weight / total weight, truncated. For
				// example, 100 users with weights 1 and 2 give 33 and 66, so the total is 99, not
				// 100.
				_testcase_models.add(new BandwidthAnalysisTestcaseModel(e.getTestcase(), id++, (int)(_max_users * ((float)e.getWeight()/_profile.getTotalWeight())), e, _recording_bandwidth));
			}
		}
		return _testcase_models;
	}

	public boolean hasFailedGoals()
	{
		for (BandwidthAnalysisTestcaseModel t : _testcase_models)
		{
			if (t.hasFailedGoals()) return true;
		}
		return false;
	}
	
	public String getGoalsSummary()
	{
		int total = 0;
		int passed = 0;
		for (BandwidthAnalysisTestcaseModel t : _testcase_models)
		{
			total += t.getNumberPages();
			passed += t.getNumberGoalsPassed();
		}
		
		// Pages count as the total and passed goals as the numerator. For example, 3 of 4 gives f
		// = 0.75.
		float f = total == 0 ? 0f : (float)passed/(float)total;
		
		StringBuilder sb = new StringBuilder();
		sb.append(NumberUtil.formatFractionAsPercent(f))
		  .append(" (").append(passed).append(" of ").append(total).append(")");
		
		return sb.toString();
	}
	
	private LoadProfile _profile;
	private long _max_users = -1;
	private NetworkSpeedSetting _recording_bandwidth;
	private ArrayList<BandwidthAnalysisTestcaseModel> _testcase_models = null; 

	/**
	 * Descriptions of network speeds
	 */
	public static final String[] NET_SPEED_DESCRIPTIONS = {
										"T1",
										"T1 (x2)",
										"T1 (x3)",
										"T2",
										"T2 (x2)",
										"T2 (x3)",
										"T2 (x4)",
										"T2 (x5)",
										"T2 (x6)",
										"T3",
										"OC1",
										"OC2",
										"OC3"};
	
	/**
	 * Download speeds.  The values don't include latency or connection time, just max bandwidth speeds.<br>
	 * These values depend on SystemProperties.isConvertBandwidthBytesToBitsEnabled().  If that
	 * setting is true, then the values are converted to bits.
	 */
	public static final long[] NET_SPEEDS = {
		1544 * 128, 
		1544 * 128 * 2, 
		4632 * 128, 
		6312 * 128,  
		12624 * 128,  
		6312 * 128 * 3, 
		6312 * 128 * 4,  
		6312 * 128 * 5,  
		6312 * 128 * 6,  
		44736 * 128,  
		51800 * 128,  
		103600 * 128, 
		155400 * 128};
	
	/**
	 * Scales the public array in place once, when the class is initialized. For example, 1544 *
	 * 128 = 197,632 becomes 1,581,056. The setting is read only at that time.
	 */
	static
	{
		if(SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled())
		{
			for (int i = 0; i < NET_SPEEDS.length; i++) 
			{
				NET_SPEEDS[i] *= 8;
			}
		}
	}
}
