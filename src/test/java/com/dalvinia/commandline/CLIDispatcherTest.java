package com.dalvinia.commandline;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command word as the launcher hands it over: unknown words only print the usage, known words
 * match in any case and set the install folders before their handler runs.
 */
public class CLIDispatcherTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void unknownCommandPrintsUsageAndKnownCommandIsDispatchedInAnyCase() throws Exception
	{
		File utils = _tmp.newFolder("utils5.0-1");
		String config_before = SystemProperties.getConfigFileLocation();

		assertEquals(-1, new CLIDispatcher().mainViaCliLauncher(new String[] {"frobnicate", "x.wpt"}, "5.0-1", utils));
		assertEquals(config_before, SystemProperties.getConfigFileLocation());

		// "RePlay" without its repository reaches the replay handler, which prints its help
		assertEquals(-1, new CLIDispatcher().mainViaCliLauncher(new String[] {"RePlay", "-w", _tmp.newFolder("ws").getPath()}, "5.0-1", utils));
		assertEquals(new File(utils, "config").getAbsolutePath() + File.separator, SystemProperties.getConfigFileLocation());
		assertEquals("5.0-1", SystemProperties.getInstance().getSoftwareVersion().toString());
	}
}
