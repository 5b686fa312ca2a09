/*
 * Turns test case enumeration callbacks into root data source notifications for one listener. Only
 * two callbacks act: each browser step reports every data source its step collects, and each HTTP
 * transaction reports its request data source; the test case, web page and load profile callbacks
 * do nothing. No state is kept between callbacks beyond the listener.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.BrowserTestCaseEnumerationListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Traverses the recorded dataset calling {@link DataSourceEnumerationListener#dataSourceRoot(DataSource)} for
 * each transaction's request DataSource and each browser step's DataSources.
 */
public final class DataSourceEnumerator implements HTTPTestCaseEnumerationListener, BrowserTestCaseEnumerationListener, LoadProfileEnumerationListener {
    private final DataSourceEnumerationListener _listener;

    public DataSourceEnumerator(DataSourceEnumerationListener listener) {
        _listener = listener;
    }

    @Override
    public void browserTestCase(SteppedTestcase testcase) {

    }

    @Override
    public void browserStep(BrowserStepFacade testcase) {
        // The step fills this list, then each collected source is forwarded in list order.
        List<DataSource<RealBrowser>> data_sources = new ArrayList<>();
        testcase.toStep().getDatasources(data_sources);
        for (DataSource ds : data_sources) {
            _listener.dataSourceRoot(ds);
        }
    }

    @Override
    public void testCase(HTTPTestCase testcase, int number) throws RuntimeException {

    }

    @Override
    public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException {

    }

    @Override
    public void webPage(WebPage page, int number) throws RuntimeException {

    }

    @Override
    public void webPageCompleted(WebPage page) throws RuntimeException {

    }

    @Override
    public void transaction(HttpTransaction txn, int number) throws RuntimeException {
        // Only the request side is reported, once per transaction.
        _listener.dataSourceRoot(txn.getRequestDataSource());
    }

    @Override
    public void loadProfile(LoadProfile profile) throws RuntimeException {

    }

    @Override
    public void loadProfileEntry(LoadProfileEntry entry) throws RuntimeException {

    }
}
