package com.dalvinia.plugin.wpicore;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the desktop program through the launch the build writes (program/target/osgi/run.sh)
 * under Xvfb in a network namespace of its own (its ports and multicast stay apart), with the test classes as a fragment of the plug-in, and runs every *InWorkbench
 * class inside a workbench of its own (WorkbenchTestRunner), or those whose name matches -DinWorkbench=REGEX.
 * A fresh home folder holds the workspace.
 */
public class DesktopWorkbenchTest {

    @Test
    public void inWorkbenchTestsPass() throws Exception {
        Path testClasses = new File("program/target/test-classes").getAbsoluteFile().toPath();
        List<String> tests;
        try (Stream<Path> files = Files.walk(testClasses)) {
            tests = files.map(f -> testClasses.relativize(f).toString()).filter(f -> f.endsWith("InWorkbench.class"))
                .map(f -> f.replace(".class", "").replace('/', '.')).filter(f -> f.matches(System.getProperty("inWorkbench", ".*"))).sorted().collect(Collectors.toList());
        }
        // each class in a workbench of its own, so what one leaves behind doesn't meet the next
        StringBuilder failures = new StringBuilder();
        for (String test : tests)
            failures.append(run(testClasses, test));
        assertEquals("", failures.toString());
    }

    /** Starts the workbench with a fresh home to run the class; its outcome and console if it failed, else "". */
    private static String run(Path testClasses, String test) throws Exception {
        File home = Files.createTempDirectory("desktop").toFile();
        File osgi = new File("program/target/osgi").getAbsoluteFile(), configuration = new File(home, "configuration");
        configuration.mkdirs();
        // the application mode chosen at an earlier start, in the settings of the program's workspace: no mode dialog at start
        File settings = new File(home, "PeltaNor7/.metadata/.plugins/com.dalvinia.wpicore/SystemProperties.properties");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "RememberedApplicationMode=DEMO\n".getBytes(StandardCharsets.UTF_8));
        String ini = new String(Files.readAllBytes(new File(osgi, "configuration/config.ini").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(configuration, "config.ini").toPath(), ini.replace("osgi.bundles=\\\n",
            "osgi.bundles=\\\n reference:file:" + testClasses + ",\\\n").getBytes(StandardCharsets.UTF_8));
        String run = new String(Files.readAllBytes(new File(osgi, "run.sh").toPath()), StandardCharsets.UTF_8)
            .replace(new File(osgi, "configuration").getPath(), configuration.getPath());
        File result = new File(home, "result.txt"), console = new File(home, "console.txt");

        ProcessBuilder builder = new ProcessBuilder("unshare", "-n", "sh", "-c",
            "ip link set lo up; exec xvfb-run -a -s '-screen 0 1280x800x24' sh -c \"$0\"", run)
            .redirectErrorStream(true).redirectOutput(console);
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home + " -Dwpicore.tests=" + test
            + " -Dwpicore.tests.result=" + result);
        Process process = builder.start();
        boolean ended = process.waitFor(10, TimeUnit.MINUTES);
        if (!ended)
            process.destroyForcibly();
        String log = new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8);
        String outcome = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
        System.out.print(outcome.isEmpty() ? "no outcome " + test + "\n" : outcome);
        if (!ended || !outcome.startsWith("OK "))
            return outcome + (ended ? "" : "the workbench did not end\n") + log + "\n";
        return "";
    }
}
