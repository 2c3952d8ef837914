package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs MetaClean Command Line as its users do, in a JVM of its own with the test class path,
 * the install folder target/classes and the temporary folder of the tests.
 */
public final class Cli {

    private Cli() { }

    public static List<String> command(String... args) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Read at each call, so a tmpdir set by a test reaches the child, which then uses the same
        // trial counter as checkStatus in the test JVM.
        command.add("-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("view.MetaCleanCL");
        for (String arg : args) {
            command.add(arg);
        }
        return command;
    }

    /** Runs the program to its end and returns what it printed. */
    public static String run(String... args) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command(args)).redirectErrorStream(true).start();
        // Closing stdin makes any prompt read end of stream instead of waiting.
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        // A child still running after 120 s is killed, and what it printed is still returned.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Starts the program (a watcher) and leaves it running. */
    public static Process start(File output, String... args) throws IOException {
        return new ProcessBuilder(command(args)).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** A new trial: removes the trial counter of the temporary folder and its copy in the install folder. */
    public static void resetTrial() {
        new File(System.getProperty("java.io.tmpdir"), ".metaCleanCL.trial").delete();
        new File("target/classes/activation/.metaCleanCL.trial").delete();
    }
}
