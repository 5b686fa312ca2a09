/*
 * Builds a table comparing each page of an HTTP test case across its replays. There is one column
 * per page, row 0 for the test case itself, and one further row per replay. Each cell holds either
 * the page duration scaled by 1/1000 or the page's total size, chosen by the constructor's type.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

public class PerformanceTrendDatasource extends DefaultTabularDatasource
{
	private HTTPTestCase _testcase;
	private int _type;

	public PerformanceTrendDatasource(int type, PropertyMap pm, HTTPTestCase testcase)
	{
		_type = type;
		_testcase = testcase;
		restoreProperties(pm);

		extractData();
	}

	/**
	 * Compute the values to present, and initialize the superclass accordingly
	 **/
	private void extractData()
	{
		int nr = 1 + _testcase.getNumberReplays();
		String[] rows = new String[nr];
		for (int i=0; i < nr; ++i)
		{
			rows[i] = Integer.toString(i);
		}

		String row_title = TextFactory.getText("Page");

		int nc = _testcase.getCompositeSize();
		String[] cols = new String[nc];
		for (int i=0; i < nc; ++i)
		{
			cols[i] = _testcase.getTitle((WebPage) _testcase.childAt(i));
		}
		init(rows, row_title, cols);

		// Data is indexed [column][row], so each page's values across all runs sit in one inner
		// array.
		Number data[][] = new Number[nc][nr];
		for (int page = 0; page < nc; ++page)
		{
			WebPage p = (WebPage) _testcase.childAt(page);
			data[page][0] = getValue(p);

			for (int row = 1; row < nr; ++row)
			{
				try
				{
					// Row r reads replay r-1. A replay with fewer pages throws here, which leaves
					// that cell null.
					HTTPTestCase tc = _testcase.getReplayTestcase(row-1);
					p = (WebPage)tc.childAt(page);
					data[page][row] = getValue(p);
				}
				catch (ArrayIndexOutOfBoundsException aioobe)
				{
					// The replay has no page at this position
					data[page][row] = null;
				}
			}
		}
		setData(data);
	}

	private Float getValue(WebPage p)
	{
		// Type 1 divides the duration by 1000, so 2500 gives 2.5. Any other type uses the total
		// size.
		if (_type == 1)
		{
			return p.getDuration() / 1000.0f;
		}
		else
		{
			return (float) p.getTotalSize();
		}
	}

	@Override
	public Object getSelectionItem(int row, int column)
	{
		return _testcase.childAt(row);
	}

	@Override
	public Object getParentItem()
	{
		return _testcase;
	}

	public int getType()
	{
		return _type;
	}
}
