/*
 * Builds the data behind a baseline report for one load profile. It keeps a single-user bandwidth
 * analysis plus one analysis per ramp step, from the first step up to the estimated peak. The step
 * analyses are turned into a two-metric set of users against bandwidth, and a min/max bandwidth
 * facade reads that set. Everything is built lazily and cached. settingsUpdated drops the cached
 * set and facade and rebuilds the analyses, so later reads use the new recording bandwidth.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.report.baseline2.ProfileGoalsAnalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the report
 */
public class BaselineReportModel
{
    public BaselineReportModel(LoadProfile profile, BaselineAnalysisSettings settings)
    {
        _profile = profile;
        _settings = settings;
        _set_def = new MetricSetDefinition(0);
        // Metric order matters: TOTAL_USERS is index 0 and BANDWIDTH_OUT is index 1, matching the
        // Sample slots filled in getMetricSet.
        _set_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
        _set_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
    }

	public LoadProfile getProfile()
	{
		return _profile;
	}

    /**
     * Called when settings used for baseline analysis are updated.
     */
    public void settingsUpdated()
    {
        // With the cached set and facade cleared, the next getMetricSet or
        // getBandwidthRequirementAnalysis call rebuilds them from the new settings; the goals
        // analysis is kept.
        _set = null;
        _bandwidth_analysis = null;
        createBandwidthAnalyses();
    }

	public String getName()
	{
		return _profile.getName();
	}

	public String getPeakUsers()
	{
		return NumberUtil.formatInteger(_profile.getEstimatedMaxUsers());
	}

	public String getBandwidthRequired()
	{
		return "???";
	}
	
	public boolean isZeroThinkTimeUsed()
	{
		// see if any entry has specified using no ttg
		for (LoadProfileEntry e : _profile.getEntries())
		{
			// Matches using equals against a fresh NoTTG, so the result depends on NoTTG equality;
			// returns true at the first match and false for a profile with no entries.
			if (e.getThinkTimeGenerator().equals(new NoTTG()))
			{
				 return true;
			}
		}
		
		return false;
	}
	
	public BandwidthAnalysisModel getSingleUserAnalysis()
	{
		if (_single_user_analysis == null)
		{
			createBandwidthAnalyses();
		}
		return _single_user_analysis;
	}		
	
	public BandwidthAnalysisModel getPeakUserAnalysis()
	{
		if (_user_analysis == null)
		{
			createBandwidthAnalyses();
		}
		// The last entry has the highest user count, because steps are added in ascending order.
		return _user_analysis.get(_user_analysis.size()-1);
	}

	private void createBandwidthAnalyses()
	{	
		_single_user_analysis = new BandwidthAnalysisModel(_profile, _settings.getRecordingBandwidth(_profile));
		_user_analysis = new ArrayList<BandwidthAnalysisModel>();
		
		// Requires the VU profile to be a VUProfileStep; its per-step increase sets the user step
		// size.
		long ramp_users = ((VUProfileStep)_profile.getVUProfile()).getIncreaseUsers();
		long max_users = _profile.getEstimatedMaxUsers();
		// An increase of zero, or one larger than the peak, collapses to a single step at the
		// peak.
		if (ramp_users == 0 || ramp_users > max_users) { ramp_users = max_users; }
		
		// Example: an increase of 10 with a peak of 35 gives steps of 10, 20 and 30; the peak
		// itself is added only when it is a multiple of the step. Math.max keeps the step at least
		// 1 when the peak is 0, so the loop ends after one step at 0 users.
		for (long i = ramp_users; i <= max_users; i += Math.max(ramp_users, 1))
		{
			_user_analysis.add(new BandwidthAnalysisModel(_profile, i, _settings.getRecordingBandwidth(_profile)));
		}
	}
	
    /**
     * Returns metric set definition necessary for bandwidth analysis.
     * @return  metric set definition.
     */
    public MetricSetDefinition getMetricSetDefinition()
    {
        return _set_def;
    }

    /**
     * Returns metric set for current profile
     * @return metric set.
     */
    public MetricSet getMetricSet()
    {
        if(_set==null)
        {
            _set=new MetricSet(_set_def);
            // Rebuilds the analyses so the samples reflect the current settings, giving one sample
            // per user step.
            createBandwidthAnalyses();
            for(BandwidthAnalysisModel bam:_user_analysis)
            {
                Sample s=new Sample(2);
                s.setMetric(0,bam.getTotalUsersValue());
                s.setMetric(1,bam.getTotalBandwidthValue());
                _set.addSample(s);
            }
        }
        return _set;
    }

    public BandwidthRequirementAnalysisFacade getBandwidthRequirementAnalysis()
    {
        if(_bandwidth_analysis==null)
        {
            // Building the facade calls getMetricSet, so it analyses the same cached samples.
            _bandwidth_analysis= new BandwidthRequirementAnalysisFacade(getMetricSetDefinition(),getMetricSet());
        }
        return _bandwidth_analysis;
    }

    /**
     * @return goal analysis for this report.
     */
    public ProfileGoalsAnalysis getProfileGoalsAnalysis()
    {
        if(_goals_analysis==null)
        {
            _goals_analysis=new ProfileGoalsAnalysis(_profile);
        }
        return _goals_analysis;
    }


    private LoadProfile _profile;
    private BaselineAnalysisSettings _settings;
	
	private BandwidthAnalysisModel _single_user_analysis;
	private List<BandwidthAnalysisModel> _user_analysis;


    private MetricSetDefinition _set_def;
    private MetricSet _set;

    private BandwidthRequirementAnalysisFacade _bandwidth_analysis;

    private ProfileGoalsAnalysis _goals_analysis;
    

}
