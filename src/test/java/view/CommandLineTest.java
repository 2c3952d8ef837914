/*
 * Tests the command-line program's options, activation and trial limits. Some tests run it through
 * Cli in a separate JVM and some call AppUtils directly in this JVM. Both paths share the trial
 * counter in the system temporary folder and its copy under target/classes/activation, which is
 * reset before each test. Expected messages come from the resource bundle, with the placeholders
 * XXX and YYY filled in the way the program is expected to fill them.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.util.AesStringCipher;
import app.util.AppUtils;
import testutil.Cli;

class CommandLineTest {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("properties.MyResources", Locale.US);

    @TempDir
    Path dir;

    @BeforeEach
    void newTrial() {
        Cli.resetTrial();
    }

    @Test
    void helpPrintsTheUsage() throws Exception {
        String out = Cli.run("-help");
        assertTrue(out.contains("USAGE:") && out.contains("-watchDir [full_path_to_input_files_directory|sync]"), out);
        assertFalse(out.contains("-updateMetaClean -->"), "the trial is not offered the update");
    }

    @Test
    void versionPrintsTheTrialEdition() throws Exception {
        // trim() drops the line ending, so the label must match exactly.
        assertEquals("MetaClean Command Line v.3.4.4 -Personal Edition (Trial License)-", Cli.run("-v").trim());
    }

    @Test
    void metaCleanIdIsBuiltFromTheComputerName() throws Exception {
        // The printed ID must decrypt with AesStringCipher to this computer's host name.
        assertEquals(AppUtils.getHostName(), AesStringCipher.decrypt(Cli.run("-MetaCleanID").trim()));
    }

    /**
     * A malformed code and a code built the same way for another host name must give two distinct
     * messages, and activationCode in the key file must stay empty.
     */
    @Test
    void activationRefusesCodesNotMadeForThisComputer() throws Exception {
        assertTrue(Cli.run("-activate", "0123456789abcdef").contains(BUNDLE.getString("cadenaActivacionIncorrecta")));
        String otherComputer = AesStringCipher.encrypt(AesStringCipher.encrypt("another-computer") + "22");
        assertTrue(Cli.run("-activate", otherComputer).contains(BUNDLE.getString("cadenaActivacionDeOtroEquipo")));
        String key = FileUtils.readFileToString(new File("target/classes/activation/activation.key"), StandardCharsets.ISO_8859_1);
        // Either line ending is accepted, as the key file may use the platform's separator.
        assertTrue(key.contains("activationCode=\n") || key.contains("activationCode=\r\n"), "the trial stays in force");
    }

    /**
     * Four files in one run exceed the batch limit and are refused before any is counted. Runs of
     * 2 and 1 files then count 3. checkStatus(TRIAL_FILES - 4, true) adds enough to reach
     * TRIAL_FILES - 1, which is still "correcto". One more file reaches TRIAL_FILES, "excedido",
     * and every later run is refused.
     */
    @Test
    void trialRefusesMoreThanThreeFilesAndCountsAcrossRuns() throws Exception {
        String[] args = {"-f", "", "", "", "", "-metadata", "remove"};
        for (int i = 1; i <= 4; i++) {
            File file = dir.resolve("doc" + i + ".pdf").toFile();
            FileUtils.writeStringToFile(file, "x".repeat(600), StandardCharsets.UTF_8);
            args[i] = file.getPath();
        }
        String out = Cli.run(args);
        assertTrue(out.contains(BUNDLE.getString("LicenciaTrialBatchProcess").replace("XXX", "4")), out);
        // checkStatus(0, false) reads the status without counting anything.
        assertEquals("correcto", AppUtils.checkStatus(0, false), "no file was counted");

        Cli.run("-f", args[1], args[2], "-metadata", "view");
        Cli.run("-f", args[3], "-metadata", "view");
        AppUtils.checkStatus(AppUtils.TRIAL_FILES - 4, true);
        assertEquals("correcto", AppUtils.checkStatus(0, false));
        Cli.run("-f", args[1], "-metadata", "view");
        assertEquals("excedido", AppUtils.checkStatus(0, false));
        assertTrue(Cli.run("-f", args[1], "-metadata", "view").contains(BUNDLE.getString("msgMaxFilesReached")));
    }

    /**
     * Steps through each status. The counter deleted after the limit gives
     * "excedidoSegundaVuelta". A deleted counter is restored from its copy. An edited count gives
     * "manipulado". A counter that cannot be created gives "errorCreacionFicherosTemporales". A
     * temporary folder that is not a directory gives the temporary-folder message.
     */
    @Test
    void trialStatusesThatTheLicenceReads() throws Exception {
        File counter = new File(System.getProperty("java.io.tmpdir"), ".metaCleanCL.trial");
        assertEquals("correcto", AppUtils.checkStatus(0, false));
        assertEquals("excedido", AppUtils.checkStatus(AppUtils.TRIAL_FILES, true));
        counter.delete();
        assertEquals("excedidoSegundaVuelta", AppUtils.checkStatus(0, false));

        Cli.resetTrial();
        AppUtils.checkStatus(2, true);
        counter.delete();
        assertEquals("correcto", AppUtils.checkStatus(1, true), "a deleted counter is taken back from its copy");
        // The counter text starts with the count and a colon: counting 2, then 1, gives "3:".
        assertTrue(FileUtils.readFileToString(counter, StandardCharsets.UTF_8).startsWith("3:"));
        // Keeps the text after the colon and sets the count to 0, which checkStatus must report as
        // "manipulado".
        FileUtils.writeStringToFile(counter, "0:" + FileUtils.readFileToString(counter, StandardCharsets.UTF_8).split(":")[1], StandardCharsets.UTF_8);
        assertEquals("manipulado", AppUtils.checkStatus(0, false));
        assertTrue(Cli.run("-f", counter.getPath(), "-metadata", "view").contains(BUNDLE.getString("msgFicherosTmpManipulados")));

        Cli.resetTrial();
        // A symbolic link into a folder that does not exist, so the counter cannot be created
        // through it.
        Files.createSymbolicLink(counter.toPath(), dir.resolve("missing/counter"));
        try {
            assertEquals("errorCreacionFicherosTemporales", AppUtils.checkStatus(0, false));
        } finally {
            counter.delete();
        }
        String tmp = System.getProperty("java.io.tmpdir");
        File notADirectory = dir.resolve("file").toFile();
        Files.writeString(notADirectory.toPath(), "x");
        // A path under a regular file can never become a directory. Cli.command hands this JVM's
        // java.io.tmpdir on to the child.
        String unwritable = new File(notADirectory, "tmp").getPath();
        System.setProperty("java.io.tmpdir", unwritable);
        try {
            assertTrue(Cli.run("-f", notADirectory.getPath(), "-metadata", "view").contains(BUNDLE.getString("msgFicherosTmp").replace("XXX", unwritable)));
            System.setProperty("java.io.tmpdir", tmp);
            // Uses up the trial in the real temporary folder, then switches back to the unusable
            // one.
            AppUtils.checkStatus(AppUtils.TRIAL_FILES, true);
            System.setProperty("java.io.tmpdir", unwritable);
            assertEquals("excedidoSegundaVuelta", AppUtils.checkStatus(0, false), "a used-up trial stays refused in any temporary folder");
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    /**
     * parseArgs maps each option to the key the program reads, and -r becomes "true". Any wrong
     * combination gives a map holding only the "error" key.
     */
    @Test
    void parseArgsGivesTheKeysThatMetaCleanReads() throws Exception {
        HashMap options = AppUtils.parseArgs(new String[] {"-d", "/in", "-type", "pdf,mo", "-r", "-search", "metasearch-1", "-metadata", "export",
            "-fileExp", "/out/m.xls", "-o", "/out", "-preprocess", "true", "-protectPdfSigned", "false"}, BUNDLE);
        assertEquals("/in", options.get("inputDirectory"));
        assertEquals("pdf,mo", options.get("type"));
        assertEquals("true", options.get("recursive"));
        assertEquals("metasearch-1", options.get("metaSearch"));
        assertEquals("/out/m.xls", options.get("fileExport"));
        assertEquals("/out", options.get("outputDirectory"));
        assertEquals("false", options.get("ProtectMetadatosPDFSigned"));
        // Two files, a and b, give "a:>separador:::b", so the files are joined by that separator.
        assertEquals("a:>separador:::b", AppUtils.parseArgs(new String[] {"-f", "a", "b", "-metadata", "view"}, BUNDLE).get("inputFiles"));
        assertTrue(((String) AppUtils.parseArgs(new String[] {"-watchDir", "sync"}, BUNDLE).get("configSync")).endsWith("sync.properties"));
        assertTrue(((String) AppUtils.parseArgs(new String[] {"-updateMetaClean"}, BUNDLE).get("updateMetaClean")).contains("-updateMetaClean"));
        assertEquals(BUNDLE.getString("ScheduledTaskMsg9"), AppUtils.parseArgs(new String[] {"-metadata", "view"}, BUNDLE).get("error"));
        for (String[] wrong : new String[][] {{"-x"}, {"-d"}, {"-d", "/in", "-f", "a"}, {"-d", "/in", "-watchDir", "/w"}, {"-f", "a", "-r"},
                {"-f", "a", "-type", "pdf"}, {"-f", "a", "-metadata", "clean"}, {"-f", "a", "-metadata", "export"}}) {
            HashMap error = AppUtils.parseArgs(wrong, BUNDLE);
            assertEquals(1, error.size(), String.join(" ", wrong));
            assertTrue(error.containsKey("error"), String.join(" ", wrong));
        }
        // The child prints ScheduledTaskMsg6 with XXX and YYY replaced by the two conflicting
        // options.
        assertTrue(Cli.run("-f", "a", "-r").contains(BUNDLE.getString("ScheduledTaskMsg6").replace("XXX", "-f").replace("YYY", "-r")));
    }
}
