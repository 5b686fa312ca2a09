package com.dalvinia.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import elreren.net.MulticastProperties;

/**
 * Starts an engine or agent main in its own JVM, as its user does from an install folder: the
 * working folder (a temporary one) holds config/ and the settings file, with the RMI registry on
 * a free localhost port. The LAN announcement group points at this machine. Started from the
 * workbench, the system properties program.root (the project's folder) and program.class.path
 * stand for the working folder and class path of the tests.
 */
public class ProgramProcess
{
    public final Process process;
    public final int port;
    public final File output;
    private final Writer _console;

    /** options: more JVM options for the program, such as -D settings */
    public ProgramProcess(Class<?> main, File dir, Properties settings, String... options) throws IOException
    {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings.setProperty("RmiRegistryPort", Integer.toString(port));
        settings.setProperty("RmiEnginePort", Integer.toString(port));
        try (OutputStream out = new FileOutputStream(new File(dir, "SystemProperties.properties"))) {
            settings.store(out, null);
        }
        final Path config = new File(System.getProperty("program.root", "."), "src/main/resources/config/perf-lin").toPath();
        final Path target = dir.toPath().resolve("config/perf-lin");
        Files.createDirectories(target);
        try (Stream<Path> files = Files.list(config)) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, target.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        output = new File(dir, "console.txt");
        final ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + dir, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-Djava.rmi.server.hostname=127.0.0.1",
                "-cp", System.getProperty("program.class.path", System.getProperty("java.class.path")), ProgramProcess.class.getName(), main.getName());
        builder.command().addAll(1, Arrays.asList(options));
        process = builder
            .directory(dir).redirectErrorStream(true).redirectOutput(output).start();
        _console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Types a line on the program's console. */
    public void type(String line) throws IOException
    {
        _console.write(line + "\n");
        _console.flush();
    }

    /** Waits until the console shows the text; fails if the program ends first or after 30 s. */
    public String await(String text) throws Exception
    {
        for (int i = 0; i < 300; i++) {
            final String shown = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            if (shown.contains(text)) return shown;
            if (!process.isAlive()) break;
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    /** The started JVM: announces to this machine, then runs the program's main. */
    public static void main(String[] args) throws Exception
    {
        MulticastProperties.setGroupAddress("127.0.0.1");
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
