/*
 * Orders sibling nodes by category, so group nodes always appear as Testcases, Datasets, Load
 * Configurations, Reports.
 */
package com.peltanor.plugin.wpicore.navigator2;

import org.eclipse.jface.viewers.ViewerSorter;

public class NavigatorSorter extends ViewerSorter {

	@Override
	public int category(Object element) {
		if ( element instanceof NavigatorTreeElement ) {
			NavigatorTreeElement navElement = (NavigatorTreeElement) element;
			switch ( navElement.getType() ) {
				case TESTCASES:
					return 1;

				case DATASETS:
					return 2;
					
				case LOAD_CONFIGURATIONS:
					return 3;
					
				case REPORTS:
					return 4;
					
				case TESTCASE_REPORTS:
					return 5;
					
				case BASELINE_REPORTS:
					return 6;
					
				case LOAD_TEST_REPORTS:
					return 7;
					
				default:
					;
			}
		}
		
		// Repositories and model items share category 0, so among themselves they are ordered by
		// the sorter's default label comparison.
		return 0;
	}
}
