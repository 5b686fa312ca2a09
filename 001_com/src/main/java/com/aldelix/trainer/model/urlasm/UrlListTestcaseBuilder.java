package com.aldelix.trainer.model.urlasm;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.repository.Repository;

import java.net.MalformedURLException;

public class UrlListTestcaseBuilder {
	/**
	 * Constructor for creating a testcase from a SINGLE multi-line String containing one url per line.
	 * 
	 * @param repository repository to add testcase to.
	 * @param name testcase name.
	 * @param urls String containing urls to be pulled down as part of testcase. one url per line.
	 */
	public UrlListTestcaseBuilder(Repository repository, String name, String urls) {
		_repository = repository;
		_name = name;
		_urls = urls;
	}
	
	/**
	 * Constructor for creating a testcase from multiple URLs.
	 * @param repository repository to add testcase to.
	 * @param name testcase name.
	 * @param urls Strings containing urls to be pulled down as part of testcase. one url per string.
	 */
	public UrlListTestcaseBuilder(Repository repository, String name, String[] urls) {
		_repository = repository;
		_name = name;
		_url_list = urls;
	}

	/**
	 * All URLs are parsed into the request before any fetch, so a malformed URL throws before any
	 * network traffic.
	 */
	public HTTPTestCase build() throws MalformedURLException {
		UrlAssemblyRequest request = new UrlAssemblyRequest();
		// _urls is set only by the single-string constructor; otherwise the array is used.
		if ( _urls == null ) {
			for (String url : _url_list) {
				request.addUrl(url);
			}
		} else {
			request.addUrlList(_urls);
		}

		HTTPTestCase tc = UrlAssembler.createTestcaseFromURLs(request);

		StatusCodeValidationRule validation_rule = new StatusCodeValidationRule();

		// Give each page a default think time of 10 seconds and a status code
		// validator on its first transaction.
		for (WebPage page : tc.getWebPages() ) {
			page.setTimeDelay(DEFAULT_THINK_TIME);

			// get(0) needs every page to have at least one transaction. Only that first
			// transaction gets the status code check.
			HttpTransaction transaction = (HttpTransaction) page.getTransactions().get(0);
			transaction.getValidators()
				.addActor(validation_rule.getValidatorFor(transaction));
		}
		
		// Replaces the random UUID name given during assembly.
		tc.setName(_name);
		// The testcase reaches the repository only after every URL has been fetched.
		_repository.addTestcase(tc);

		return tc;
	}

	private Repository _repository;
	private String _name;
	private String[] _url_list = null;
	private String _urls = null;
	/**
	 * In milliseconds: 10000 is the 10 seconds named above.
	 */
	private static final long DEFAULT_THINK_TIME = 10000;
}
