package com.dalvinia.report.statistics;

import static org.junit.Assert.assertEquals;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestResultsExporterTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTestcaseTableKeepsItsUsersColumn() throws Exception
	{
		LoadtestResultDefinition definition = new LoadtestResultDefinition();
		ProfileEntryMetricSetDefinition entry_def = new ProfileEntryMetricSetDefinition(definition.getNextSetID(), null);
		entry_def.setName("Login");
		entry_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		entry_def.addDefinition(PredefinedMetricDefinition.USERS);
		definition.getTestSummaryDefinition().getProfileEntryDefinitions().add(entry_def);
		File file = tmp.newFile("results.csv");
		new TestResultsExporter(new LoadtestResult(definition, null, null), file).export();
		List<String> lines = Files.readAllLines(file.toPath());
		String header = lines.get(lines.indexOf("Testcase: Login (1)") + 1);
		assertEquals(header, 2, header.split(", ").length);
	}
}
