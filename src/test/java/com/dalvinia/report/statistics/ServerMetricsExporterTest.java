package com.dalvinia.report.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerMetricsExporterTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anExistingFileIsKeptWhenTheConfigurationSaysNotToOverwrite() throws Exception
	{
		File file = tmp.newFile("run-server-metrics.csv");
		Files.write(file.toPath(), "earlier export".getBytes());
		LoadtestResult result = new LoadtestResult(new LoadtestResultDefinition(), null, null);
		ServerMetricsExporter exporter = new ServerMetricsExporter(result, new ExportConfiguration(ExportFormat.TIME_SERIES, file, "run", false));
		try
		{
			exporter.export();
			fail("exported over an existing file");
		}
		catch (IOException expected)
		{
		}
		assertEquals("earlier export", new String(Files.readAllBytes(file.toPath())));
	}
}
