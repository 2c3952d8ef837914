/*
 * Runs the command-line watcher as a separate process on folders made fresh for each test, copies
 * documents in, and reads the process's log file until expected lines appear. Each test then reads
 * the copied files back with POI or OpenPDF to check that authors were removed or replaced and
 * that modification times carry the expected sub-second marker. The installation's monitor.key
 * file and the trial state are reset before each test, and the process is stopped in tearDown so
 * the next test can start its own watcher. One test calls the watcher's helpers directly to check
 * the marker times, the sync.properties rows and the folder checks.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import app.model.CleanReport;
import app.model.FileMetadata;
import testutil.Cli;
import view.MetaCleanCL;

/**
 * Watching folders (-watchDir DIR, -preprocess, -watchDir sync): the real watchers started as users start them.
 * The folders are made under target (not under the temporary folder, whose files the watchers leave alone).
 */
class WatchFoldersTest {

    /**
     * The installation directory the tests work in; the sync test writes its template and
     * sync.properties here, and monitor.key lives under it.
     */
    private static final File INSTALL = new File("target/classes").getAbsoluteFile();
    private static final File KEY = new File(INSTALL, "activation/monitor.key");

    private Path dir;
    private Process watcher;
    private File output;

    @BeforeEach
    void setUp() throws IOException {
        // Resetting the trial and deleting a leftover key keeps an earlier run from counting as
        // used trial files or as a monitor that is still running.
        Cli.resetTrial();
        KEY.delete();
        Files.createDirectories(Paths.get("target/watch-tests"));
        // A new uniquely named folder per test, so files from an earlier test never reach a new
        // watcher.
        dir = Files.createTempDirectory(Paths.get("target/watch-tests").toAbsolutePath(), "watch");
        output = new File(dir.toFile(), "output.log");
    }

    @AfterEach
    void tearDown() throws Exception {
        // stop() runs before the folder is deleted, so the watcher never sees its folder vanish
        // while it is running.
        stop();
        KEY.delete();
        FileUtils.deleteDirectory(dir.toFile());
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------------

    @Test
    void watchDirCleansCopiedDocumentsAndStopsOnSigterm() throws Exception {
        Path watched = Files.createDirectory(dir.resolve("in"));
        start("-watchDir", watched.toString(), "-r", "-type", "docx,pdf", "-metadata", "remove");
        assertTrue(KEY.exists(), "monitor.key marks the running monitor");
        // A second start while the first watcher runs is expected to refuse with this message.
        assertTrue(Cli.run("-watchDir", watched.toString(), "-type", "docx", "-metadata", "remove").contains("MetaClean is already monitoring"));
        // The children are taken while the watcher is alive, because once it ends they are no
        // longer listed under it; they are checked after stop().
        List<ProcessHandle> children = watcher.descendants().collect(Collectors.toList());

        copyIn(docx("Secret Author"), watched.resolve("a.docx"));
        copyIn(pdf(), watched.resolve("b.pdf"));
        copyIn(text(), watched.resolve("c.txt"));
        Path sub = Files.createDirectory(watched.resolve("sub"));
        // The pause lets the new sub folder be seen before a file is copied into it, so the
        // recursive watch is expected to catch d.docx.
        Thread.sleep(500);
        copyIn(docx("Secret Author"), sub.resolve("d.docx"));

        waitFor("Metadata updated: " + watched.resolve("a.docx"));
        waitFor("Metadata updated: " + watched.resolve("b.pdf"));
        waitFor("Metadata updated: " + sub.resolve("d.docx"));
        assertNull(creator(watched.resolve("a.docx")));
        assertNull(creator(sub.resolve("d.docx")));
        assertFalse(pdfAuthor(watched.resolve("b.pdf")));
        // c.txt holds 2000 bytes, so it clears the 500-byte limit and is skipped only because of
        // its type.
        assertFalse(read().contains("c.txt"), "a .txt is not of -type docx,pdf");

        stop();
        assertFalse(KEY.exists(), "SIGTERM removes monitor.key");
        // An empty list would make the loop below prove nothing, so at least one child process
        // must have been seen.
        assertFalse(children.isEmpty());
        for (ProcessHandle child : children) {
            assertFalse(child.isAlive(), "no inotifywait left running: " + child.info().command().orElse(""));
        }
    }

    @Test
    void preprocessCleansTheFilesAlreadyThereThenWatches() throws Exception {
        Path watched = Files.createDirectory(dir.resolve("in"));
        copyIn(docx("Secret Author"), watched.resolve("old.docx"));
        start("-watchDir", watched.toString(), "-type", "docx", "-metadata", "remove", "-preprocess", "true");
        // start() returns only after "Monitor started on directory", so preprocessing of old.docx
        // must already be done when this runs.
        assertNull(creator(watched.resolve("old.docx")));
        // After a remove, the cleaned file's modification time ends in .999 seconds.
        assertTrue(Files.getLastModifiedTime(watched.resolve("old.docx")).toString().endsWith(".999Z"));

        copyIn(docx("Secret Author"), watched.resolve("new.docx"));
        waitFor("Metadata updated: " + watched.resolve("new.docx"));
        assertNull(creator(watched.resolve("new.docx")));
    }

    @Test
    void watchDirSyncTreatsEachFolderWithItsOwnRow() throws Exception {
        Path removed = Files.createDirectory(dir.resolve("remove"));
        Path templated = Files.createDirectory(dir.resolve("template"));
        File template = new File(INSTALL, "template-61.properties");
        File sync = new File(INSTALL, "sync.properties");
        File syncCopy = new File(dir.toFile(), "sync.properties.orig");
        // The test overwrites the installation's sync.properties, so a copy is kept and put back
        // in the finally block.
        FileUtils.copyFile(sync, syncCopy);
        try {
            // The file name template-61 is what metadata2=template-61 refers to; the empty logFile
            // row is part of the written config.
            FileUtils.writeStringToFile(template, "author=Watch Author 61\nmodificationDateFile=02/02/2024, 10:45:00\n", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(sync, "directory1=" + removed + "\ntype1=docx\nrecursive1=yes\nmetadata1=remove\n"
                    + "directory2=" + templated + "\ntype2=docx\nmetadata2=template-61\nlogFile=\n", StandardCharsets.UTF_8);
            start("-watchDir", "sync");
            // start() only waits for the first "Monitor started" line, so this waits for the
            // second row's folder as well.
            waitFor("Monitor started on directory: " + templated);

            // A second start while one runs
            assertTrue(Cli.run("-watchDir", "sync").contains("MetaClean is already monitoring directories"));

            copyIn(docx("Secret Author"), removed.resolve("r.docx"));
            copyIn(docx("Secret Author"), templated.resolve("t.docx"));
            copyIn(text(), removed.resolve("c.txt"));
            // A .docx of 100 zero bytes, under the 500-byte limit, so it should stay out of the
            // log.
            Files.write(removed.resolve("small.docx"), new byte[100]);
            Path folder = Files.createDirectory(dir.resolve("folder"));
            copyIn(docx("Secret Author"), folder.resolve("m.docx"));
            // The folder is filled outside and then moved in whole, so the watcher sees a
            // ready-made folder appear rather than files arriving one by one.
            Files.move(folder, removed.resolve("folder"));
            waitFor("Metadata updated: " + removed.resolve("r.docx"));
            waitFor("Metadata updated: " + templated.resolve("t.docx"));
            waitFor("Metadata updated: " + removed.resolve("folder").resolve("m.docx"));

            assertNull(creator(removed.resolve("r.docx")));
            assertTrue(Files.getLastModifiedTime(removed.resolve("r.docx")).toString().endsWith(".999Z"));
            assertEquals("Watch Author 61", creator(templated.resolve("t.docx")));
            // A template keeps its own date and time and adds 888 ms as the marker, for example
            // 10:45:00.000 becomes 10:45:00.888.
            assertEquals(AppUtils.parseDate("02/02/2024, 10:45:00").getTimeInMillis() + 888,
                    Files.getLastModifiedTime(templated.resolve("t.docx")).toMillis());
            assertFalse(read().contains("c.txt") || read().contains("small.docx"), "other types and files under 500 bytes are left alone");
        } finally {
            FileUtils.copyFile(syncCopy, sync);
            template.delete();
        }
    }

    @Test
    void zipCopiedInIsCleanedInsideAndRebuilt() throws Exception {
        Path watched = Files.createDirectory(dir.resolve("in"));
        start("-watchDir", watched.toString(), "-type", "zip,docx", "-metadata", "remove");
        Path zip = dir.resolve("archive.zip");
        // The zip is built in the test folder, which is not watched, and only then copied in
        // complete.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("inner.docx"));
            Files.copy(docx("Secret Author"), out);
            out.closeEntry();
        }
        copyIn(zip, watched.resolve("archive.zip"));
        waitFor("Metadata updated: " + watched.resolve("archive.zip"));

        Path inner = dir.resolve("inner.docx");
        // The rebuilt archive's first entry is extracted beside it so that its creator can be
        // read.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(watched.resolve("archive.zip").toFile()))) {
            assertEquals("inner.docx", in.getNextEntry().getName());
            Files.copy(in, inner);
        }
        assertNull(creator(inner));
    }

    // ---------------------------------------------------------------------------------------------
    // Rules
    // ---------------------------------------------------------------------------------------------

    @Test
    void trialUsedUpStopsTheWatcher() throws Exception {
        // The test expects exactly one more file to be accepted: last.docx is cleaned and
        // over.docx hits the trial limit.
        assertEquals("correcto", AppUtils.checkStatus(AppUtils.TRIAL_FILES - 1, true));
        Path watched = Files.createDirectory(dir.resolve("in"));
        start("-watchDir", watched.toString(), "-type", "docx", "-metadata", "remove");
        copyIn(docx("Secret Author"), watched.resolve("last.docx"));
        waitFor("Metadata updated: " + watched.resolve("last.docx"));
        copyIn(docx("Secret Author"), watched.resolve("over.docx"));
        waitFor("The trial version has expired: the file " + watched.resolve("over.docx"));
        waitFor("watchDir process stopped: " + watched);
        // The file past the limit is left untouched, with its author still present.
        assertEquals("Secret Author", creator(watched.resolve("over.docx")));
    }

    @Test
    void processedFileMarksSyncRowsAndMonitorKey() throws Exception {
        // The English bundle makes checkDirectory return the English message asserted at the end.
        MetaCleanCL.bundle = ResourceBundle.getBundle("properties.MyResources", Locale.US);
        Path file = Files.write(dir.resolve("f.docx"), new byte[600]);
        FileMetadata remove = new FileMetadata();
        remove.setReadOnly(true);
        FileMetadata template = new FileMetadata();
        template.setModificationDateFile("02/02/2024, 10:45:00");
        long modified = AppUtils.parseDate("02/02/2024, 10:45:00").getTimeInMillis();
        // The notify flag is on the shared static license, so its value is saved and restored in
        // finally for the other tests.
        Boolean notify = MetaCleanCL.license.getNotifyFlag();
        try {
            // Sub-second times: .999 after remove, .888 after a template (its date and time kept)
            MetaCleanCL.license.setNotifyFlag(true);
            // With the flag on, the third argument picks the marker: after a remove, true reports
            // the file as done and false does not; after a template, false reports it as done.
            assertTrue(MetaCleanCL.shouldProcessFile(file.toString(), true, true));
            assertEquals("correcto", AppUtils.applyMetadata(remove, file.toString()));
            assertFalse(MetaCleanCL.shouldProcessFile(file.toString(), true, true));
            assertTrue(MetaCleanCL.shouldProcessFile(file.toString(), true, false));
            AppUtils.applyMetadata(template, file.toString());
            assertEquals(modified + 888, Files.getLastModifiedTime(file).toMillis());
            assertFalse(MetaCleanCL.shouldProcessFile(file.toString(), true, false));

            // Whole seconds only: the time of the day marks the file (and the seconds of its creation, where it can be set)
            MetaCleanCL.license.setNotifyFlag(false);
            AppUtils.applyMetadata(template, file.toString());
            assertTrue(Files.getLastModifiedTime(file).toString().endsWith("T13:44:17Z"));
            // Dividing by 86400000 gives the UTC day number, so the template's day is kept even
            // though the time of day is replaced.
            assertEquals(modified / 86400000L, Files.getLastModifiedTime(file).toMillis() / 86400000L);
            AppUtils.applyMetadata(remove, file.toString());
            assertTrue(Files.getLastModifiedTime(file).toString().endsWith("T12:43:16Z"));
        } finally {
            MetaCleanCL.license.setNotifyFlag(notify);
        }

        // Rows 3 to 5 of sync.properties, defaults and the log file in the installation directory
        Path sync = Files.write(dir.resolve("sync.properties"), ("directory3=/data/three\ntype3=pdf\nrecursive3=yes\nmetadata3=template-1\nprotectPdfSigned3=no\n"
                + "directory4=/data/four\ntype4=mo\n" + "directory5=/data/five\ntype5=oo\nrecursive5=true\nmetadata5=remove\n"
                + "logFile=resources/sync.log\n").getBytes(StandardCharsets.ISO_8859_1));
        // Only rows 3 to 5 are written, and the reader puts each row's values into separately
        // named CleanReport getters.
        CleanReport rows = AppUtils.readConfig(sync.toString(), "leeEntradas");
        // With no row 1 in the file, the input path is expected to be empty.
        assertEquals("", rows.getInputPath());
        // "yes" reads as true and protectPdfSigned3=no as false; in row 4 the missing recursive
        // reads as false, the missing metadata as remove, and the missing protection flag as true.
        assertEquals("/data/three|pdf|true|template-1|false", rows.getReportPath() + "|" + rows.getSizeText() + "|" + rows.wasCleaned() + "|"
                + rows.getTempFile() + "|" + rows.wasMetadataRemoved());
        assertEquals("/data/four|mo|false|remove|true", rows.getSourceName() + "|" + rows.getLogText() + "|" + rows.wasSkipped() + "|"
                + rows.getSummaryText() + "|" + rows.isVerbose());
        assertEquals("/data/five|oo|true|remove|true", rows.getErrorText() + "|" + rows.getTotalText() + "|" + rows.wasBackedUp() + "|"
                + rows.getNotesText() + "|" + rows.isFileCorrupt());
        // A relative logFile is resolved against the installation directory.
        assertEquals(new File(MetaCleanCL.license.getInstallDir(), "resources/sync.log").getPath(), rows.getResultText());

        // The monitor key, the watcher and the folder checks
        assertFalse(AppUtils.isSyncRunning(), "no other monitor runs");
        assertTrue(KEY.exists());
        assertTrue(AppUtils.isInotifyAvailable());
        assertEquals("", AppUtils.checkDirectory(dir.toString()));
        assertEquals("The directory to monitor does not exist: /data/three", AppUtils.checkDirectory("/data/three"));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private void start(String... args) throws Exception {
        watcher = Cli.start(output, args);
        // Blocks until the first folder is watched, so files copied in afterwards are not missed.
        waitFor("Monitor started on directory");
    }

    private void stop() throws InterruptedException {
        if (watcher != null) {
            // On Linux destroy() sends SIGTERM, which is the path that removes monitor.key; the
            // forced kill is used only if the process has not ended within 15 seconds.
            watcher.destroy();
            if (!watcher.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) {
                watcher.destroyForcibly();
            }
            // Clearing the field makes the second call in tearDown do nothing.
            watcher = null;
        }
    }

    private String read() throws IOException {
        // Returns an empty string until the watcher has created its log, so waitFor can poll
        // before the file exists.
        return output.exists() ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    private void waitFor(String text) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then fails with the whole log in the
        // message.
        for (int i = 0; i < 200 && !read().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(read().contains(text), "expected \"" + text + "\" in:\n" + read());
    }

    /** Copies a file into a watched folder as a user does: written beside it, then copied in. */
    private static void copyIn(Path source, Path target) throws IOException {
        // REPLACE_EXISTING lets a test copy over a file that is already there without failing.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private Path docx(String author) throws IOException {
        // Made inside the test folder, so tearDown deletes it along with everything else.
        Path file = Files.createTempFile(dir, "doc", ".docx");
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            document.createParagraph().createRun().setText("Watched document");
            // Sets the core-properties creator that creator() later reads back.
            document.getProperties().getCoreProperties().setCreator(author);
            document.write(out);
        }
        return file;
    }

    private Path pdf() throws Exception {
        Path file = Files.createTempFile(dir, "doc", ".pdf");
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        PdfWriter.getInstance(document, new FileOutputStream(file.toFile()));
        document.addAuthor("Secret Author");
        document.open();
        document.add(new Paragraph("Watched document"));
        // Closing the document writes and ends the PDF, including the Author entry.
        document.close();
        return file;
    }

    private Path text() throws IOException {
        // 2000 zero bytes, enough to pass the 500-byte limit.
        return Files.write(Files.createTempFile(dir, "text", ".txt"), new byte[2000]);
    }

    private static String creator(Path docx) throws IOException {
        try (InputStream in = new FileInputStream(docx.toFile()); XWPFDocument document = new XWPFDocument(in)) {
            String creator = document.getProperties().getCoreProperties().getCreator();
            // An empty creator counts as absent, so assertNull holds whether the cleaner removes
            // the field or blanks it.
            return creator == null || creator.isEmpty() ? null : creator;
        }
    }

    private static boolean pdfAuthor(Path pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.toString());
        try {
            Object author = reader.getInfo().get("Author");
            // True only when the info dictionary has a non-empty Author entry.
            return author != null && !author.toString().isEmpty();
        } finally {
            reader.close();
        }
    }
}
