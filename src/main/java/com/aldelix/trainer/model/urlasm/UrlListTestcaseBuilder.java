package com.aldelix.trainer.model.urlasm;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.repository.Repository;

import java.net.MalformedURLException;

public class UrlListTestcaseBuilder
{
    /**
     * 10 * 1000L = 10,000. The L makes the product a long.
     */
    private static final long DEFAULT_THINK_TIME = 10 * 1000L;

    private Repository _repository;
    private String _url_list[] = null;
    private String _urls = null;
    private String _name;

    /**
     * url_list holds one URL per line. Blank lines are skipped, and each line is trimmed before
     * parsing.
     */
    public UrlListTestcaseBuilder(Repository repo, String testcase_name, String url_list)
    {
        _repository = repo;
        _name = testcase_name;
        _urls = url_list;
    }
    /**
     *
     * @param repo
     * @param testcase_name - name of testcase to be created
     * @param url_list list of urls
     */
    public UrlListTestcaseBuilder(Repository repo, String testcase_name, String url_list[])
    {
        _repository = repo;
        _name = testcase_name;
        _url_list = url_list;
    }

    /**
     *
     * @return The HTTPTestcase.
     * @throws MalformedURLException
     */
    public HTTPTestCase build() throws MalformedURLException
    {
        UrlAssemblyRequest assembly_request = new UrlAssemblyRequest();
        // A non-null _urls takes precedence. The array constructor leaves _urls null, so it always
        // takes the array branch.
        if (_urls == null)
        {
            for (String url : _url_list)
            {
                assembly_request.addUrl(url);
            }
        }
        else
        {
            assembly_request.addUrlList(_urls);
        }
        HTTPTestCase testcase = UrlAssembler.createTestcaseFromURLs(assembly_request);
        // setting the delay between pages in the testcase
        StatusCodeValidationRule validation_rule = new StatusCodeValidationRule();
        for (WebPage page : testcase.getWebPages())
        {
            page.setTimeDelay(DEFAULT_THINK_TIME);
            // Only the first transaction of each page gets status-code validation. This requires
            // every page to hold at least one transaction, or get(0) throws.
            HttpTransaction txn = page.getTransactions().get(0);
            txn.getValidators().addActor(validation_rule.getValidatorFor(txn));
        }

        // these are the bare minimum things needed in a testcase to run it
        // and to discover its identity later
        testcase.setName(_name);
        // The name is set before the testcase is added, so the repository sees it under that name.
        _repository.addTestcase(testcase);

        return testcase;
    }
}
