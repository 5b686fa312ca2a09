package com.aldelix.trainer.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.ProgramProcess;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.util.Version;

/**
 * A remote load engine started as its user starts it, reached by a controller through the RMI
 * names it binds on a localhost registry.
 */
public class RemotePlaybackEngineRmiTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ProgramProcess engine;

    @BeforeClass
    public static void startEngine() throws Exception
    {
        final Properties settings = new Properties();
        settings.setProperty("EngineRMIAddress", "127.0.0.1");
        engine = new ProgramProcess(RemotePlaybackEngine.class, tmp.getRoot(), settings);
        engine.await(TextFactory.getText("console.LoadEngine.ready"));
    }

    @AfterClass
    public static void quitEngine() throws Exception
    {
        try {
            engine.type(TextFactory.getText("console.ExitWatcher.quit"));
            assertTrue(engine.process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, engine.process.exitValue());
        }
        finally {
            engine.process.destroy();
        }
    }

    /** The controller's checks before a test: the engine is idle and reports this version. */
    @Test
    public void engineIsIdleAndReportsAVersionTheControllerAccepts() throws Exception
    {
        EngineMonitor.validateForCommand(RemotePlaybackEngine.getInstance("127.0.0.1", engine.port, null));
        final IAgentApplication control = RemotePlaybackEngine.getAgentControl("127.0.0.1", engine.port, null);
        final Version found = new Version(AgentApplication.getVersion(control));
        assertTrue(found.toString(), Version.fromFixedPrecisionInteger(SystemProperties.getVersion()).matchesMajorMinor(found));
        assertTrue(control.isIdle());
    }

    /** A file the controller sends by name lands below the engine's folder, and only there. */
    @Test
    public void sentFileNamesStayInTheEngineFolder() throws Exception
    {
        final iPlaybackEngine remote = RemotePlaybackEngine.getInstance("127.0.0.1", engine.port, null);
        final byte[] content = "sent".getBytes(StandardCharsets.US_ASCII);
        // the name the controller gives client certificates
        remote.sendFile(content, SystemProperties.resolveDirectoryName(SystemProperties.DEFAULT_PREFERENCES_LOCATION, "certificates/client/") + "sent.jks");
        assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "certificates/client/sent.jks").toPath()));

        final File outside = new File(tmp.getRoot().getParentFile(), tmp.getRoot().getName() + "-sent.txt");
        try {
            remote.sendFile(content, "certificates/../../" + outside.getName());
            fail("the file was written outside the engine folder");
        }
        catch (IOException expected) {
        }
        finally {
            assertFalse(outside.delete());
        }
    }

    /** An upgrade sends only the files the engine lacks; the engine lists and deletes its files. */
    @Test
    public void applicationControlFiltersListsAndDeletesFiles() throws Exception
    {
        final IAgentApplication control = RemotePlaybackEngine.getAgentControl("127.0.0.1", engine.port, null);
        final File dir = tmp.newFolder("files");
        final File same = new File(dir, "same.txt");
        final File changed = new File(dir, "changed.txt");
        Files.write(same.toPath(), "kept".getBytes(StandardCharsets.US_ASCII));
        Files.write(changed.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        final FileChecksumGenerator checksums = new FileChecksumGenerator();
        // paths go over RMI relative to a folder both sides know
        final String folder = SystemFileBase.TEMP_DIR.getFile().toPath().relativize(dir.toPath()).toString();
        final FilePath remote_dir = new FilePath(SystemFileBase.TEMP_DIR, folder);
        final FileMetaInfo same_info = FileMetaInfo.createWithChecksums(new FilePath(remote_dir, same.getName()), checksums);
        final FileMetaInfo changed_info = FileMetaInfo.createWithChecksums(new FilePath(remote_dir, changed.getName()), checksums);
        Files.write(changed.toPath(), "new".getBytes(StandardCharsets.US_ASCII));

        final Collection<FileMetaInfo> missing = control.filterOutAvailableCopies(Arrays.asList(same_info, changed_info));
        assertEquals(Collections.singletonList(changed_info), missing);

        control.deleteFiles(Collections.singleton(new FilePath(remote_dir, changed.getName())));
        assertFalse(changed.exists());
        final Collection<FileMetaInfo> listed = control.listAvailableFilesIn(remote_dir, new SuffixFilter(".txt"));
        assertEquals(1, listed.size());
        assertEquals(same, listed.iterator().next().getFile());
    }
}
