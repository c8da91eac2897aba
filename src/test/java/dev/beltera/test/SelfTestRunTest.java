/*
 * Runs the whole launcher in a child JVM on the test's own class path with beltera.selftest set,
 * then checks that the child stops within ten minutes, exits with 0 and prints a pass line for
 * each of the four named suites as well as the overall pass line.
 */
package dev.beltera.test;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the launcher as the README does, with the mod's self-test switched on. */
class SelfTestRunTest {
    @Test
    void theModsSelfTestPassesAndStopsTheServer() throws Exception {
        Path run = Files.createTempDirectory("selftest");
        Path log = run.resolve("log.txt");
        // Output and errors share one log file so a failed assertion can show all of it; standard
        // input stays an open pipe that the test never writes to, so no commands reach the
        // launcher.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dbeltera.selftest=true",
                "-cp", System.getProperty("java.class.path"), "launcher.Main", "server", run.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        assertTrue(process.waitFor(10, TimeUnit.MINUTES), "the self-test run did not stop by itself");
        String output = Files.readString(log);
        assertEquals(0, process.exitValue(), output);
        for (String suite : new String[] {"RELEASE", "TREE", "ARRIVAL", "CONVERSION"}) assertTrue(output.contains("BELTERA " + suite + " SELFTEST PASS"), suite);
        assertTrue(output.contains("BELTERA SELFTEST PASS"));
    }
}
