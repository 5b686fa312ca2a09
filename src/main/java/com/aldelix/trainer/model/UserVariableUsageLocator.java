/*
 * Collects the user variable names a test case uses from two places: UserStateSource data sources
 * the test case references, found through DataSourceAnalyzer, and extractors on each transaction,
 * walked with a TransactionIterator. Each find method fills a new TreeSet through its gather
 * method, so results are sorted and free of duplicates. The gather methods add to any collection
 * the caller passes, so a List would keep repeats.
 */
package com.aldelix.trainer.model;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class UserVariableUsageLocator
{
	public static SortedSet<String> findReferencedUserVariables(HTTPTestCase testcase)
	{
		SortedSet<String> results = new TreeSet<String>();
		gatherReferencedUserVariables(testcase,results);
		return results;
	}

	public static void gatherReferencedUserVariables(HTTPTestCase testcase, Collection<String> vars)
	{
		for (UserStateSource uv: DataSourceAnalyzer.findReferencedDataSourcesOfType(testcase,UserStateSource.class))
		{
			vars.add(uv.getVariableName());
		}
	}

	public static SortedSet<String> findExtractedUserVariables(HTTPTestCase testcase)
	{
		SortedSet<String> results = new TreeSet<String>();
		gatherExtractedUserVariables(testcase,results);
		return results;
	}

	public static void gatherExtractedUserVariables(HTTPTestCase testcase,Collection<String> vars)
	{
		TransactionIterator ti = new TransactionIterator(testcase);
		ti.seekToBeginningOfTestcase();

		while(ti.next())
		{
			HttpTransaction txn = ti.getTransaction();
			HttpExtractorList extractors = txn.getExtractors();

			for (int i = 0; i < extractors.size(); ++i)
			{
				HttpExtractor extractor = extractors.get(i);
				// Null entries in an extractor list are skipped rather than dereferenced.
				if (extractor == null)
					continue;

				vars.addAll(extractor.getUserVariableNames());
			}
		}
	}

	public static SortedSet<String> findAllKnownUserVariables(HTTPTestCase testcase)
	{
		SortedSet<String> results = new TreeSet<String>();
		// Both gathers share one set, so a variable both referenced and extracted is listed once.
		gatherReferencedUserVariables(testcase,results);
		gatherExtractedUserVariables(testcase,results);

		return results;
	}

}
