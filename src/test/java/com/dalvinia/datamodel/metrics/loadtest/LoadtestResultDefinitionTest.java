package com.dalvinia.datamodel.metrics.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.NativeArrayMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.DetailedPageDurationAnalyzer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The definition tree of a load test result hands out the set ids that the metric sets of the
 * result are stored and looked up by.
 */
public class LoadtestResultDefinitionTest
{
    @Test
    public void setIdsAreUniqueAndFoundInTheTree()
    {
        LoadtestResultDefinition def = new LoadtestResultDefinition();
        EngineMetricSetDefinition engine = new EngineMetricSetDefinition(def.getNextSetID(), "engine1");
        def.getEngineDefinition().addEngineDefinition(engine);

        Set<Integer> ids = new HashSet<Integer>();
        ids.add(def.getSetId());
        ids.add(def.getTestSummaryDefinition().getSetId());
        ids.add(def.getServerDefinition().getSetId());
        ids.add(def.getEngineDefinition().getSetId());
        ids.add(engine.getSetId());
        assertEquals(5, ids.size());
        assertEquals(2, def.getTestSummaryDefinition().getSetId());

        assertSame(def.getTestSummaryDefinition(), def.findDefinition(def.getTestSummaryDefinition().getSetId()));
        assertSame(engine, def.findDefinition(engine.getSetId()));
        assertSame(def.getEngineDefinition(), def.findDefinitionParent(engine));
        assertNull(def.findDefinition(def.getNextSetID()));
    }

    @Test
    public void preparedMapHoldsASetForEachDefinition()
    {
        LoadtestResultDefinition def = new LoadtestResultDefinition();
        EngineMetricSetDefinition engine = new EngineMetricSetDefinition(def.getNextSetID(), "engine1");
        def.getEngineDefinition().addEngineDefinition(engine);

        MetricSetMap map = new MetricSetMap();
        map.prepareSets(def.getTestSummaryDefinition());
        map.prepareSets(def.getServerDefinition());
        map.prepareSets(def.getEngineDefinition());

        assertNotNull(map.getSet(def.getTestSummaryDefinition().getSetId()));
        assertEquals(engine.getSetId(), map.getSet(engine.getSetId()).getSetId());
    }

    @Test
    public void samplesAddedOutOfTimeOrderAreFound()
    {
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        MetricSet set = new MetricSet(def);
        set.setSampleOrderingEnforced(false);
        long[] times = {3000L, 1000L, 2000L};
        ISample[] samples = new ISample[times.length];
        for (int i = 0; i < times.length; i++)
        {
            samples[i] = new Sample(1);
            samples[i].setMetric(0, times[i]);
            set.addSample(samples[i]);
        }
        for (int i = 0; i < times.length; i++)
            assertEquals(i, set.indexOf(samples[i]));
    }

    @Test
    public void samplesAddedToANativeArraySetAreCountedAndRemoved()
    {
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        NativeArrayMetricSet set = new NativeArrayMetricSet(def);
        set.removeAllSamples();
        for (long time : new long[] {1000L, 2000L})
        {
            ISample sample = new Sample(1);
            sample.setMetric(0, time);
            set.addSample(sample);
        }
        assertEquals(2, set.getNumberSamples());
        assertEquals(2000L, ((Number) set.getLastSample().getMetric(0)).longValue());
        set.removeSample(set.getSample(0));
        assertEquals(1, set.getSampleList().size());
    }

    @Test
    public void maximumOfDurationDetailsIncludesTheFirstSample()
    {
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        MetricSet set = new MetricSet(def);
        set.setSampleOrderingEnforced(false);
        int[][] durations = {{700, 300}, {200, 400}};
        for (int[] d : durations)
        {
            ISample sample = new Sample(1);
            sample.setMetric(0, new DurationDetailMetric(new int[d.length], d));
            set.addSample(sample);
        }
        MetricSetAnalysisFacade facade = new MetricSetAnalysisFacade(def, set);
        assertEquals(700, facade.computeMetricMaximum(0).intValue());
        assertSame(set.getSample(0), facade.findSampleByMetricMaximum(0));
    }

    @Test
    public void pageDurationShareGoalNeedsTheWholeShare()
    {
        // 13 of 15 pages within the goal is 86.7 %, short of a 90 % goal; 15 of 25 is exactly 60 %.
        assertEquals(Status.FAILED, pageDurationShare(0.9f, 15, 13));
        assertEquals(Status.PASSED, pageDurationShare(0.9f, 15, 14));
        assertEquals(Status.PASSED, pageDurationShare(0.6f, 25, 15));
        assertEquals(Status.FAILED, pageDurationShare(0.6f, 25, 14));
    }

    private static Status pageDurationShare(float fraction, int pages, int within_goal)
    {
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        int[] durations = new int[pages];
        for (int i = 0; i < pages; i++)
            durations[i] = i < within_goal ? 500 : 1500;
        ISample sample = new Sample(1);
        sample.setMetric(0, new DurationDetailMetric(new int[pages], durations));
        DetailedPageDurationAnalyzer analyzer = new DetailedPageDurationAnalyzer(fraction);
        analyzer.analyze(def, sample, Collections.<PerformanceGoal>singletonList(new PageDurationGoal(1000)));
        return analyzer.getResult().getStatus();
    }
}
