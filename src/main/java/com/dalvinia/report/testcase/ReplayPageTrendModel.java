/*
 * One row of a per-page trend table across the original recording and its replays, for one page
 * index and one measure, duration or size. Column 0 reads the original test case, and column n
 * reads the test case of replay n-1. Each column uses the page at the same child index. The row
 * color comes from the chart palette by page index.
 */
package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.dalvinia.chart.WpiChartFactory;

public class ReplayPageTrendModel
{
    public ReplayPageTrendModel(HTTPTestCase testcase, int trend_type, int page_index)
    {
        _testcase = testcase;
        _trend_type = trend_type;
        _page_index = page_index;
    }

    public String getColor()
    {
        return WpiChartFactory.getDefaultColorHtmlCode(_page_index);
    }

    public String getPageName()
    {
        return _testcase.getTitle((WebPage)_testcase.childAt(_page_index));
    }

    public String getValue(int replay_index)
    {
        try
        {
            // Durations print as a plain number, while sizes go through integer formatting.
            if (_trend_type == TREND_DURATION)
                return Long.toString(getValueLong(replay_index));
            else
                return NumberUtil.formatInteger(getValueLong(replay_index));
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // A column whose lookup throws ArrayIndexOutOfBoundsException, for example a page
            // index past that run's pages, yields an empty cell.
            return "";
        }
    }

    /**
     * Empty values become &nbsp; so the HTML table cell still renders.
     */
    public String getValueTC(int replay_index)
    {
        String value = getValue(replay_index);

        if (value.length() == 0)
            return "&nbsp;";
        else
            return value;
    }

    public long getValueLong(int replay_index)
    {
        HTTPTestCase this_case;
        // Index 0 is the original; replay_index 2, for example, reads getReplay(1).
        if (replay_index == 0)
            this_case = _testcase;
        else
            this_case = _testcase.getReplay(replay_index-1).getTestcase();

        WebPage page = (WebPage)this_case.childAt(_page_index);
        if (_trend_type == TREND_DURATION)
            return page.getDuration();
        else
            return page.getTotalSize();
    }

    private HTTPTestCase _testcase;
    private int _trend_type, _page_index;
    
    /**
     * Trend types passed to the constructor; any value other than TREND_DURATION is read as size.
     */
    public static final int TREND_DURATION = 1;
    public static final int TREND_SIZE = 2;
}
