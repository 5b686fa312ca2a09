/*
 * Report model for one test case or one replay of it. It feeds a report with summary figures, page
 * lists, replay listings, per-page trend rows and errors. The constructor chosen sets _testcase
 * and, for a replay, _replay. Replay-wide views such as replay counts, replay lists and trends
 * read from the parent test case, so a replay's report shows the same columns as the original.
 * Image statistics and most lists are computed on first request and cached, so later changes to
 * the test case are not reflected. Errors come from ErrorModeler for a replay and from the
 * original's own transactions otherwise.
 */
package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.report.failures.ErrorModel;
import com.dalvinia.report.failures.ErrorModeler;
import com.dalvinia.report.testcase2.PageAnalysisFacade;
import com.dalvinia.report.testcase2.TestcaseAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

public class TestcaseReportModel
{
    // _testcase is the current testcase: either the original
    // testcase or the testcase of a replay.

    public TestcaseReportModel(HTTPTestCase testcase)
    {
        _testcase = testcase;
        _replay = null;
    }

    public TestcaseReportModel(HTTPTestCaseReplay replay)
    {
        // _replay is only set when the test case is a replay,
        // otherwise it is null.
        _replay = replay;
        // Summary figures then describe the replay's own run, while replay-wide views use
        // _replay.getParent().
        _testcase = replay.getTestcase();
    }

    public HTTPTestCase getTestcase()
    {
        return _testcase;
    }

    // ----------------------------------------------------------------------
    // Summary information
    // ----------------------------------------------------------------------

    public String getName()
    {
        return _testcase.getName();
    }

    public String getParentName()
    {
        if (_replay == null)
            return null;

        // Only replays have a parent; the original's report gets null.
        return _replay.getParent().getName();
    }

    public boolean isReplay()
    {
        if (_replay == null)
            return false;
        else
            return true;
    }

    public String getTotalDuration()
    {
        return _testcase.getDurationString();
    }

    public String getNumberPages()
    {
        return NumberUtil.formatInteger(_testcase.getCompositeSize());
    }

    public String getNumberErrors()
    {
        // Builds and caches the error list on first use.
        return NumberUtil.formatInteger(getErrors().size());
    }

    public String getNumberTransactions()
    {
        return NumberUtil.formatInteger(_testcase.getNumHits());
    }

    public String getNumberImages()
    {
        return NumberUtil.formatInteger(calculateNumberImages());
    }

    public long calculateNumberImages()
    {
        // Cached after the first count.
        if (_number_images >= 0)
            return _number_images;

        // The enumerator visits every transaction and ImageCounter counts the images; a result of
        // 0 is cached too, since only -1 means not yet counted.
        ImageCounter image_counter = new ImageCounter();
        new TestCaseEnumerator(_testcase, image_counter).enumerate();
        _number_images = image_counter._count;
        return _number_images;
    }

    public String getTotalSize()
    {
        return NumberUtil.formatBytes(_testcase.getSize());
    }

    public String getAveragePageSize()
    {
        // Float division of total bytes by page count, for example 300000 bytes over 4 pages gives
        // 75000.
        return NumberUtil.formatBytes((float)_testcase.getSize() / _testcase.getCompositeSize());
    }

    public String getTotalImageSize()
    {
        return NumberUtil.formatBytes(calculateTotalImageSize());
    }

    public long calculateTotalImageSize()
    {
        // Cached after the first calculation.
        if (_total_image_size >= 0)
            return _total_image_size;

        ImageTotalSizeCalculator size_calculator = new ImageTotalSizeCalculator();
        new TestCaseEnumerator(_testcase, size_calculator).enumerate();
        _total_image_size = size_calculator._size;
        return _total_image_size;
    }

    public String getAverageImageSize()
    {
        long num_images = calculateNumberImages();
        float avg_image_size;
        // Zero images give 0 instead of dividing; for example 3 images totalling 30000 bytes
        // average 10000.
        if (num_images == 0)
            avg_image_size = 0;
        else
            avg_image_size = (float)calculateTotalImageSize() / num_images;
        return NumberUtil.formatBytes(avg_image_size);
    }

    public void settingsUpdated()
    {
        // Nothing to do.
    }
    
    /**
     * Unlike the page facades, a new test case facade is created on every call.
     */
    public TestcaseAnalysisFacade getTestcaseAnalysisFacade()
    {
        // TestcaseAnalysisFacade can be used to access the analyzers for the test case.
        return TestcaseAnalysisFacade.createAnalysisFacade(_testcase);
    }
    
    public List<PageAnalysisFacade> getPageAnalysisFacades()
    {
        // Built once with one facade per page index from getNumberPages and getPage, then reused.
        if (_page_analyses == null)
        {
            // PageAnalysisFacade can be used to access analyzers for the page.
            _page_analyses = new ArrayList<PageAnalysisFacade>(_testcase.getNumberPages());
            for (int i = 0; i < _testcase.getNumberPages(); i++)
            {
                WebPage page = _testcase.getPage(i);
                _page_analyses.add(new PageAnalysisFacade(_testcase, page));
            }
        }
        return _page_analyses;
    }

    // ----------------------------------------------------------------------
    // Page information
    // ----------------------------------------------------------------------

    public List<PageModel> getPages()
    {
        if (_pages == null)
        {
            _pages = new ArrayList<PageModel>();

            // One PageModel per child of the test case, with its position as the index.
            for (int i = 0; i < _testcase.getCompositeSize(); i++)
                _pages.add(new PageModel(_testcase, (WebPage)_testcase.childAt(i), i));
        }

        return _pages;
    }

    // ----------------------------------------------------------------------
    // Replay information
    // ----------------------------------------------------------------------

    public int getNumberReplays()
    {
        // A replay reports the parent's replay count, so both reports show the same number.
        if (_replay == null)
            return _testcase.getNumberReplays();
        else
            return _replay.getParent().getNumberReplays();
    }

    public List<Integer> getReplayNumbers()
    {
        // Determine number of replays.
        HTTPTestCase testcase = _testcase;
        if (_replay != null)
            testcase = _replay.getParent();
        // The count includes the original recording, so 3 replays give the list 0, 1, 2, 3.
        int num_replays = testcase.getNumberReplays() + 1;

        // Create list.
        List<Integer> replays = new ArrayList<Integer>(num_replays);
        for (int i = 0; i < num_replays; i++)
            replays.add(i);
        
        return replays;
    }

    public List<ReplayModel> getReplays()
    {
        if (_replays == null)
        {
            HTTPTestCase testcase = _testcase;
            if (_replay != null)
                testcase = _replay.getParent();
            
            ArrayList<ReplayModel> replays = new ArrayList<ReplayModel>(testcase.getNumberReplays() + 1);
            // Number 0 is the original recording and replays are numbered from 1, matching the
            // column index that ReplayPageTrendModel expects.
            replays.add(new ReplayModel(testcase, 0));
            
            for (int i = 0; i < testcase.getNumberReplays(); i++)
                replays.add(new ReplayModel(testcase.getReplay(i), i+1));
            
            _replays = replays;
        }        

        return _replays;
    }

    public List<ReplayPageTrendModel> getPageDurationTrend()
    {
        if (_duration_trend == null)
        {
            HTTPTestCase testcase = _testcase;
            if (_replay != null)
                testcase = _replay.getParent();
            
            _duration_trend = new ArrayList<ReplayPageTrendModel>();
            // One duration row per page of the parent test case, whose page order defines the
            // rows.
            for (int i = 0; i < testcase.getCompositeSize(); i++)
                _duration_trend.add(new ReplayPageTrendModel(testcase, ReplayPageTrendModel.TREND_DURATION, i));
        }
    
        return _duration_trend;
    }

    public List<ReplayPageTrendModel> getPageSizeTrend()
    {
        if (_size_trend == null)
        {
            HTTPTestCase testcase = _testcase;
            if (_replay != null)
                testcase = _replay.getParent();
            
            _size_trend = new ArrayList<ReplayPageTrendModel>();
            // Same rows as the duration trend but measuring total page size.
            for (int i = 0; i < testcase.getCompositeSize(); i++)
                _size_trend.add(new ReplayPageTrendModel(testcase, ReplayPageTrendModel.TREND_SIZE, i));
        }
    
        return _size_trend;
    }

    // ----------------------------------------------------------------------
    // Error information
    // ----------------------------------------------------------------------
    
    public List<Object> getErrors()
    {
        // If there's already a list, return the list.
        if (_errors != null)
            return _errors;

        // Otherwise, create the list.
        _errors = new ArrayList<Object>();
        // For a replay, errors come from the replay's result as ErrorModel objects, which is why
        // the list holds Object.
        if (isReplay())
        {
            List<ErrorModel> errors = ErrorModeler.createDefaultTestErrors(_replay.getResult()).createModels();
            for (ErrorModel model : errors)
                _errors.add(model);
        }
        else
        {
            // For the original, each transaction with a non-null error adds a TestcaseErrorModel
            // straight into _errors during enumeration.
            TestCaseEnumerator enumerator = new TestCaseEnumerator(_testcase, new TestCaseEnumerationAdapter()
            {
                public void transaction(HttpTransaction txn, int number)
                {
                    if (txn.getError() != null)
                        _errors.add(new TestcaseErrorModel(_testcase, txn));
                }
            });
            enumerator.enumerate();
        }

        return _errors;
    }

    /**
     * -1 marks a value not yet computed, since 0 is a valid cached result.
     */
    private long       _total_image_size = -1;
    private long       _number_images = -1;
    private List<PageModel> _pages = null;
    private List<ReplayModel> _replays = null;
    private List<ReplayPageTrendModel> _duration_trend = null;
    private List<ReplayPageTrendModel> _size_trend     = null;
    /**
     * Holds ErrorModel objects for a replay or TestcaseErrorModel objects for the original, never
     * both.
     */
    private List<Object> _errors = null;
    private List<PageAnalysisFacade> _page_analyses;

    private HTTPTestCase _testcase;
    /**
     * Null for the original test case; isReplay and the parent lookups test this field.
     */
    private HTTPTestCaseReplay _replay;
}
