/*
 * Returns a new list holding, in their original order, the errors the load test result does not
 * mark as excluded. The input list is only read, and an empty input gives an empty list.
 */
package com.dalvinia.report.failures;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

public class ErrorExclusionFilter implements ErrorFilter {

	private final LoadtestResult _result;

	public ErrorExclusionFilter(LoadtestResult result) {
		_result = result;
	}

	@Override
	public List<Error> filter(List<Error> errors) {
		List<Error> filtered = new ArrayList<Error>();
		for(Error error : errors) {
			if (!_result.isErrorExcluded(error)) {
				filtered.add(error);
			}
		}
		return filtered;
	}

}
