package com.dalvinia.commandline;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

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

	@Test
	public void sslOnAFreshInstallHandsTheGeneratedRootCertificateToOpen() throws Exception
	{
		// macOS "open" is outside: a stand-in on the PATH keeps a copy of the file it is handed
		File bin = _tmp.newFolder("bin"), home = _tmp.newFolder("home"), opened = new File(bin, "opened.cer");
		Files.write(new File(bin, "open").toPath(), ("#!/bin/sh\ncp \"$1\" " + opened + "\n").getBytes());
		new File(bin, "open").setExecutable(true);
		ProcessBuilder cli = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
			"-cp", System.getProperty("java.class.path"), CLIDispatcher.class.getName(), "ssl").directory(_tmp.getRoot()).inheritIO();
		cli.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, cli.start().waitFor());

		try (FileInputStream in = new FileInputStream(opened))
		{
			assertNotNull(CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		assertArrayEquals(Files.readAllBytes(new File(home, ".peltanor/rootCA5.cer").toPath()), Files.readAllBytes(opened.toPath()));
	}
}
