package com.dalvinia.net.http;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.filter.DynamicContentLengthFilter;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/**
 * Applies default filters to httptransaction objects in order to
 * maintain the model as consistent as possible.
 */
public class DefaultFilterApplicator
extends TestCaseEnumerationAdapter
implements LoadProfileEnumerationListener
{
    public DefaultFilterApplicator()
    {
        // The shared filter carries TAG so transaction() can tell it apart from content-length
        // filters added by users, whose tag is null.
        _content_length_filter.setTag(TAG);
    }

    //
    //  LoadProfileEnumerationListener
    //
    public void loadProfile(LoadProfile load_profile)
    {}

    public void loadProfileEntry(LoadProfileEntry lpe)
    {
        // Each load profile entry replaces the host filter applied to the transactions that follow
        // it.
        setRedirectHost(lpe.getRedirectHost());
    }

    /**
     * Set the redirect host.
     * @param host
     */
    public void setRedirectHost(String host)
    {
        // A null or empty host turns redirection off; transaction() then removes the Host constant
        // filter it finds.
        if (host == null || host.length() == 0)
        {
            _host_filter = null;
        }
        else
        {
            _host_filter = new HeaderValueConstantFilter(HeaderID.HOST, host, 50);
            _host_filter.setTag(TAG);
        }
    }

    /**
     * Invoked for each HttpTransaction, causes destination host to be redirected.
     */
    public void transaction(HttpTransaction transaction, int trans_num)
    {
        HeaderValueConstantFilter host_filter = null;
        DynamicContentLengthFilter content_length_filter = null;
        //
        //  Add the content-length filter if it doesn't exist but is necessary
        //
        HttpFilterList filters = transaction.getFilters();
        boolean content_length_filter_required = false;
        // One pass records the last Host constant filter and the last content-length filter, and
        // marks whether any filter targets message segment 2, which is what makes a content-length
        // filter required.
        for (int i=0; i < filters.size(); i++)
        {
            HttpFilter filter = filters.getFilter(i);
            if (filter instanceof HeaderValueConstantFilter)
            {
                HeaderValueConstantFilter hvcf = (HeaderValueConstantFilter)filter;
                if (hvcf.getHeaderID().equals(HeaderID.HOST))
                {
                    host_filter = hvcf;
                }
            }
            else if (filter instanceof DynamicContentLengthFilter)
            {
                content_length_filter = (DynamicContentLengthFilter)filter;
            }
            if (filter.getMessageSegment() == 2)
            {
                content_length_filter_required = true;
            }
        }
        // The untagged filter must be dropped before the add below, so it is replaced by the
        // shared tagged one instead of sitting alongside it.
        if (content_length_filter != null && content_length_filter.getTag() == null)
        {
            filters.removeFilter(content_length_filter); //this filter came from the user, remove it
            content_length_filter = null;
        }
        if (content_length_filter_required && content_length_filter == null)
        {
            filters.addFilter(_content_length_filter);
        }
        // With no filter on segment 2, a tagged content-length filter already on the transaction
        // is no longer needed.
        if (!content_length_filter_required && content_length_filter != null)
        {
            filters.removeFilter(content_length_filter);
        }

        //
        //  Make sure the host is redirected if necessary without disturbing the
        //  filter (may be 1st or 2nd).
        //
        if (host_filter == null && _host_filter != null)
        {
            // The same _host_filter object is shared by every transaction it is added to.
            filters.addFilter(_host_filter); //this configures the destination host
        }
        else if (_host_filter == null)
        {
            filters.removeFilter(host_filter);
        }
        else
        {
            // The existing filter stays where it is in the list and only takes the new value, so
            // filter order is unchanged.
            host_filter.setValue(_host_filter.getValue());
        }
    }

    /** host filter */
    HeaderValueConstantFilter _host_filter = null;

    /** singleton content length filter for consistent length specification */
    DynamicContentLengthFilter _content_length_filter = new DynamicContentLengthFilter();

    /**
     * Turn debugging on or off
     */
    public static boolean _debug_apply = DebugProperties.getDebugState("DefaultFilterApplicator.apply");

    /** filter tag */
    public static final String TAG = "DefaultFilterApplicator";

	@Override
	public void browserStep(BrowserStepFacade navigation_step)
	{
	}

	@Override
	public void browserTestCase(SteppedTestcase testcase)
	{
	}
}
