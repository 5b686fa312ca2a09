package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.UrlQueryParameterFilter;
import com.dalvinia.repository.WptRepository;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The check of a load profile before its load test.
 */
public class TestcasePreparationTest {

    @Test
    public void aDatasetParameterNamingAMissingDatasetOrFieldFailsValidation() {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.create("GET /find?user=joe HTTP/1.1", new String[] {"Host: site.test"}, new byte[0]));
        txn.getFilters().addFilter(new UrlQueryParameterFilter(0, new ParamID("people", "name"), 50));
        HTTPTestCase testcase = new HTTPTestCase("Find");
        testcase.add(new WebPage(txn));
        LoadProfile profile = new LoadProfile("load");
        profile.add(new LoadProfileEntry(testcase));
        WptRepository repo = new WptRepository(new TrainerFile());

        try {
            TestcasePreparation.validateForLoadTest(repo, profile);
            fail("a missing dataset passed");
        } catch (ReplayValidationFailure failure) {
            assertEquals("Testcase Find uses dataset people, which does not exist.", failure.getMessage());
        }

        repo.addDataset(new DataSet("people", new String[] {"login"}, new String[][] {{"ann"}}));
        try {
            TestcasePreparation.validateForLoadTest(repo, profile);
            fail("a missing field passed");
        } catch (ReplayValidationFailure failure) {
            assertEquals("Testcase Find uses field name of dataset people, which does not exist.", failure.getMessage());
        }

        repo = new WptRepository(new TrainerFile());
        repo.addDataset(new DataSet("people", new String[] {"name"}, new String[][] {{"ann"}}));
        TestcasePreparation.validateForLoadTest(repo, profile);
    }
}
