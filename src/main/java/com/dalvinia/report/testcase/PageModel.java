/*
 * Report view of one web page in a test case, giving each quantity both as a formatted string and
 * as a raw value. Sizes are formatted with NumberUtil.formatBytes and durations with DateUtil to
 * two units. Status and page size come from the page's main transaction found by
 * findPageTransaction, while total size covers the whole page. Transaction models are built on
 * first request and kept.
 */
package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class PageModel
{
    public PageModel(HTTPTestCase testcase, WebPage page, int index)
    {
        _testcase = testcase;
        _page = page;
        _index = index;
    }

    public int getIndex()
    {
        return _index;
    }

    public String getTitle()
    {
        return _testcase.getTitle(_page);
    }

    public String getTotalSize()
    {
        return NumberUtil.formatBytes(_page.getSize());
    }

    public long getTotalSizeLong()
    {
        return _page.getSize();
    }

    public String getDuration()
    {
        return DateUtil.toDurationString(_page.getDuration(), 2);
    }

    public long getDurationValue()
    {
        return _page.getDuration();
    }

    public int getStatus()
    {
        // This is the status of the main page transaction, not of images or other resources loaded
        // with it.
        return _page.getTransaction(_page.findPageTransaction()).getResponse().getStatusLine().getStatusCode();
    }

    public int getNumberUrls()
    {
        return _page.getCompositeSize();
    }

    public String getPageSize()
    {
        return NumberUtil.formatBytes(getPageSizeLong());
    }

    public long getPageSizeLong()
    {
        // Only the main transaction's size; getTotalSizeLong covers every resource of the page.
        return _page.getTransaction(_page.findPageTransaction()).getMetrics().getSize();
    }

    public String getThinkTime()
    {
        return DateUtil.toDurationString(_page.getTimeDelay(), 2);
    }

    public long getThinkTimeValue()
    {
        return _page.getTimeDelay();
    }

    public List<TransactionModel> getTransactions()
    {
        // Built once and cached, so transactions added to the page afterwards do not appear.
        if (_txns == null)
        {
            _txns = new ArrayList<TransactionModel>();
            // One TransactionModel per composite child, in page order.
            for (int i = 0; i < _page.getCompositeSize(); i++)
                _txns.add(new TransactionModel(_testcase, _page.getTransaction(i)));
        }
        return _txns;
    }

    private HTTPTestCase _testcase;
    private WebPage _page;
    private int _index;
    private List<TransactionModel> _txns;
}
