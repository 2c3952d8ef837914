/*
 * End-to-end and rule-level tests for folder walking, file-type filters, zip and 7z handling,
 * metadata search, spreadsheet export, logging and the trial limit. Job tests run Cli.run with -d,
 * -type, -r, -metadata, -o and related options against a JUnit temporary folder and check the
 * printed text or the written files. Rule tests call AppUtils, ZipCompressor, SevenZipUtil and
 * ZipExtractor directly. The fixture helpers build docx files that have a creator and ODT files
 * that have an initial creator and a Department user field. The tests share static state in
 * MetaCleanCL: setUp fixes its resource bundle, archive tests expect tempZipXxDir to be empty
 * afterwards, and search files are written into the license install folder and deleted in finally.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.meta.Meta;

import app.model.FileMetadata;
import app.sevenzip.SevenZipUtil;
import app.zip.ZipCompressor;
import app.zip.ZipExtractor;
import testutil.Cli;
import view.MetaCleanCL;

class FoldersAndArchivesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        Cli.resetTrial();
        // The bundle is a static field shared by every run; fixing it to US English makes the
        // printed messages match the English strings asserted below.
        MetaCleanCL.bundle = ResourceBundle.getBundle("properties.MyResources", Locale.US);
    }

    // ---- Jobs, run as users run them ----

    @Test
    void cleansMatchingFilesOfFolderAndSubfoldersIntoOutput() throws Exception {
        File in = dir.resolve("in").toFile();
        File out = dir.resolve("out").toFile();
        docx(new File(in, "a.docx"), "Alice");
        docx(new File(in, "sub/c.docx"), "Carol");
        odt(new File(in, "left.odt"), "Olga");
        // The types "pdf,mo" leave out the .odt file. With -r the subfolder file is included, and
        // it is written at the top of out beside a.docx, not under sub.
        String printed = Cli.run("-d", in.getPath(), "-type", "pdf,mo", "-r", "-metadata", "remove", "-o", out.getPath());
        assertTrue(printed.contains("Processed file: " + out.getPath() + File.separator + "a.docx"), printed);
        assertEquals(Arrays.asList("a.docx", "c.docx"), sorted(out.list()));
        // defaultString maps null to "", so the check passes whether the creator was removed or
        // emptied.
        assertEquals("", StringUtils.defaultString(creator(new File(out, "c.docx"))));
        // The input file keeps its creator because with -o the tool writes the cleaned copy
        // elsewhere.
        assertEquals("Carol", creator(new File(in, "sub/c.docx")));
    }

    @Test
    void cleansDocumentsInsideZipAnd7zAndRebuildsThemInPlace() throws Exception {
        File content = dir.resolve("content").toFile();
        docx(new File(content, "a.docx"), "Alice");
        docx(new File(content, "inner/b.docx"), "Bob");
        FileUtils.writeStringToFile(new File(content, "readme.txt"), "readme", StandardCharsets.UTF_8);
        File zip = dir.resolve("z/pack.zip").toFile();
        File sevenZ = dir.resolve("s/pack.7z").toFile();
        zip.getParentFile().mkdirs();
        sevenZ.getParentFile().mkdirs();
        ZipCompressor zipper = new ZipCompressor();
        // With the content folder as base path, entry names are relative, such as inner/b.docx,
        // which the later lookups rely on.
        zipper.setBasePath(content.getPath());
        zipper.addFiles(content);
        zipper.writeZip(zip.getPath());
        SevenZipUtil.compressFiles(sevenZ.getPath(), new File[] {content});

        // Giving the archive's folder with type zip makes the tool extract the zip, clean the
        // documents inside and rebuild the zip at its original path.
        String printed = Cli.run("-d", zip.getParent(), "-type", "zip", "-metadata", "remove");
        assertTrue(printed.contains("Processed file: " + zip.getPath()), printed);
        try (ZipFile file = ZipFile.builder().setFile(zip).get()) {
            assertEquals("", StringUtils.defaultString(creator(file.getInputStream(file.getEntry("inner/b.docx")))));
            // readme.txt is not a document, so it comes back unchanged inside the rebuilt archive.
            assertEquals("readme", new String(file.getInputStream(file.getEntry("readme.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }

        printed = Cli.run("-d", sevenZ.getParent(), "-type", "7z", "-metadata", "remove");
        assertTrue(printed.contains("Processed file: " + sevenZ.getPath()), printed);
        List<String> names = new ArrayList<>();
        try (SevenZFile file = SevenZFile.builder().setFile(sevenZ).get()) {
            for (SevenZArchiveEntry entry; (entry = file.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().equals("a.docx")) {
                    assertEquals("", StringUtils.defaultString(creator(file.getInputStream(entry))));
                }
            }
        }
        assertTrue(names.containsAll(Arrays.asList("a.docx", "inner/b.docx", "readme.txt")), names.toString());
        // Each run leaves nothing behind in the shared extraction folder.
        assertEquals(0, new File(MetaCleanCL.tempZipXxDir).list().length);
    }

    @Test
    void searchShowsOnlyTheFilesWhoseMetadataMatch() throws Exception {
        // The search asks for author "finance" and the custom field Department "Sales". fin.odt
        // matches both ("Finance team", "Sales and Finance"); other.odt fails on the author;
        // sales.docx has no Department field and its author does not contain "finance".
        File search = searchFile("author=finance\nDepartment=Sales\n");
        try {
            odt(dir.resolve("fin.odt").toFile(), "Finance team");
            odt(dir.resolve("other.odt").toFile(), "Marketing");
            docx(dir.resolve("sales.docx").toFile(), "Sales");
            String printed = Cli.run("-d", dir.toString(), "-type", "oo,mo", "-search", "metasearch-51", "-metadata", "view");
            assertTrue(printed.contains("Metadata of the file: " + dir.resolve("fin.odt")), printed);
            assertTrue(printed.contains("Finance team"), printed);
            assertFalse(printed.contains("other.odt") || printed.contains("sales.docx"), printed);
        } finally {
            search.delete();
        }
    }

    @Test
    void exportWritesOneRowPerFileAndRefusesMultimedia() throws Exception {
        File in = dir.resolve("in").toFile();
        odt(new File(in, "fin.odt"), "Finance team");
        docx(new File(in, "a.docx"), "Alice");
        docx(dir.resolve("zipped/b.docx").toFile(), "Bob");
        ZipCompressor zipper = new ZipCompressor();
        zipper.setBasePath(dir.resolve("zipped").toString());
        zipper.addFiles(dir.resolve("zipped").toFile());
        zipper.writeZip(new File(in, "pack.zip").getPath());
        File xls = dir.resolve("out/meta.xls").toFile();
        // Including zip in the types makes the tool also export the documents inside pack.zip. The
        // sheet then has a header row plus three file rows, so getLastRowNum is 3.
        String printed = Cli.run("-d", in.getPath(), "-type", "pdf,oo,mo,zip", "-metadata", "export", "-fileExp", xls.getPath());
        assertTrue(printed.contains("Exporting metadata to " + xls.getPath()), printed);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFSheet sheet = book.getSheetAt(0);
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("File name", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Author", sheet.getRow(0).getCell(5).getStringCellValue());
            assertEquals(new File(in, "a.docx").getPath(), sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Microsoft Office", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Open Office", sheet.getRow(2).getCell(1).getStringCellValue());
            // Column 2 holds the containing archive's path, or "---" for a file that is not inside
            // an archive; column 5 holds the author.
            assertEquals("---", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals("Finance team", sheet.getRow(2).getCell(5).getStringCellValue());
            // A file from an archive is named by its path inside the extracted folder, here the
            // separator followed by b.docx.
            assertEquals(File.separator + "b.docx", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals(new File(in, "pack.zip").getPath(), sheet.getRow(3).getCell(2).getStringCellValue());
        }
        assertEquals(0, new File(MetaCleanCL.tempZipXxDir).list().length);

        File xls2 = dir.resolve("out/mm.xls").toFile();
        printed = Cli.run("-d", in.getPath(), "-type", "pdf,mm", "-metadata", "export", "-fileExp", xls2.getPath());
        assertTrue(printed.contains("The option -metadata export is not available for MultiMedia files."), printed);
        // When the types include mm, export is refused before any spreadsheet is created.
        assertFalse(xls2.exists());

        // A name without a folder is written in the working folder
        File bare = new File("export-" + System.nanoTime() + ".xls");
        try {
            printed = Cli.run("-d", in.getPath(), "-type", "oo", "-metadata", "export", "-fileExp", bare.getName());
            assertTrue(printed.contains("Exporting metadata to " + bare.getName()), printed);
            try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(bare))) {
                assertEquals("Finance team", book.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());
            }
        } finally {
            bare.delete();
        }
    }

    @Test
    void logOptionWritesTheRunMessagesToTheLogFile() throws Exception {
        File doc = dir.resolve("a.docx").toFile();
        docx(doc, "Alice");
        File log = dir.resolve("out/run.log").toFile();
        // With -log, the run messages go to the log file instead of the console; the file on disk
        // is run_0.log, not run.log.
        String printed = Cli.run("-f", doc.getPath(), "-metadata", "remove", "-log", log.getPath(), "-logSize", "1");
        assertFalse(printed.contains("Processed file"), printed);
        String written = FileUtils.readFileToString(dir.resolve("out/run_0.log").toFile(), StandardCharsets.UTF_8);
        assertTrue(written.contains("INFO Processed file: " + doc.getPath()), written);
    }

    @Test
    void trialRefusesFourFilesAndEmptyFolderHasNoFiles() throws Exception {
        File four = dir.resolve("four").toFile();
        for (int i = 1; i <= 4; i++) {
            docx(new File(four, "d" + i + ".docx"), "Alice");
        }
        // Four documents and no other options: the run is refused, and the first file's creator
        // shows that nothing was processed.
        String printed = Cli.run("-d", four.getPath());
        assertTrue(printed.contains("The trial version can process up to 3 files at a time and 4 files were selected."), printed);
        assertEquals("Alice", creator(new File(four, "d1.docx")));

        File none = dir.resolve("none").toFile();
        FileUtils.writeStringToFile(new File(none, "a.txt"), "text", StandardCharsets.UTF_8);
        // The only file has a type outside mo, so the run reports that no files were found.
        printed = Cli.run("-d", none.getPath(), "-type", "mo", "-metadata", "remove");
        assertTrue(printed.contains("No files were found to be processed."), printed);
    }

    // ---- Rules ----

    @Test
    void typeGroupsGiveExtensionsForContainsAndForTheWatcherRegex() {
        // "mo" expands to a pipe-joined list that starts with doc|dot|docx and ends with vsd.
        String mo = AppUtils.getAllowedExtensions("mo");
        assertTrue(mo.startsWith("doc|dot|docx") && mo.endsWith("|vsd"), mo);
        // Input is trimmed, lower-cased and stripped of leading dots, and repeats are dropped:
        // "oo" gives odt|ods|odp, then pdf and docx, and the second pdf is dropped.
        assertEquals("odt|ods|odp|pdf|docx", AppUtils.getAllowedExtensions("oo, PDF,.DOCX,pdf"));
        String mm = AppUtils.getAllowedExtensions("mm");
        assertTrue(StringUtils.contains(mm, "jpg") && StringUtils.contains(mm, "mp3") && StringUtils.contains(mm, "avi"));
        assertTrue(AppUtils.getAllowedExtensions(null).contains("rtf") && !AppUtils.getAllowedExtensions(null).contains("zip"));
        // The pipe-joined list fits straight into a regex alternation; (?i) makes the match
        // case-insensitive, and the $ anchor rejects "zip.txt".
        String regex = "^.*\\.(?i)(" + AppUtils.getAllowedExtensions("pdf,zip,7z") + ")$";
        assertTrue(Pattern.matches(regex, "Report.PDF") && Pattern.matches(regex, "a.7z"));
        assertFalse(Pattern.matches(regex, "a.docx") || Pattern.matches(regex, "zip.txt"));
    }

    @Test
    void folderListingFollowsTypesRecursionAndSkipsTempFolders() throws Exception {
        touch(dir.resolve("a.docx"));
        touch(dir.resolve("sub/b.PDF"));
        touch(dir.resolve("sub/c.txt"));
        // The non-recursive listing returns only a.docx; the recursive one adds sub/b.PDF despite
        // its upper-case extension, and c.txt is never listed.
        assertEquals(Arrays.asList(dir.resolve("a.docx").toString()), list(dir, "pdf,mo", false));
        assertEquals(Arrays.asList(dir.resolve("a.docx").toString(), dir.resolve("sub/b.PDF").toString()), list(dir, "pdf,mo", true));

        //  Inside an extracted archive the document types asked count, all of them when only zip/7z was asked
        Path extracted = new File(MetaCleanCL.tempZipXxDir, "tempZip_51").toPath();
        try {
            touch(extracted.resolve("x.docx"));
            touch(extracted.resolve("y.zip"));
            // With only "zip" asked, every document type counts inside the extracted folder, so
            // x.docx is listed and the nested y.zip is not.
            assertEquals(Arrays.asList(extracted.resolve("x.docx").toString()), list(extracted, "zip", true));
            // With "pdf,zip", only pdf counts inside the extracted folder, so x.docx is left out
            // too.
            assertEquals(Arrays.asList(), list(extracted, "pdf,zip", true));
            // Listing the folder that contains the extraction area never descends into folders
            // named tempZipMCCL.
            assertFalse(list(new File(MetaCleanCL.tempZipXxDir).getParentFile().toPath(), "docx", true).toString().contains("tempZipMCCL"));
        } finally {
            FileUtils.deleteDirectory(extracted.toFile());
        }
    }

    @Test
    void archivesAreFoundExtractedAndRebuiltWithRelativeEntries() throws Exception {
        Path content = dir.resolve("content");
        touch(content.resolve("top.txt"));
        touch(content.resolve("inner/deep.txt"));
        Path folder = dir.resolve("folder");
        ZipCompressor zipper = new ZipCompressor();
        zipper.setBasePath(content.toString());
        zipper.addFiles(content.toFile());
        Files.createDirectories(folder.resolve("sub"));
        zipper.writeZip(folder.resolve("a.zip").toString());
        SevenZipUtil.compressFiles(folder.resolve("sub/b.7z").toString(), new File[] {content.toFile()});
        FileUtils.writeStringToFile(folder.resolve("broken.zip").toFile(), "not a zip", StandardCharsets.UTF_8);
        // A file given by a bare name keeps that name in the 7z
        SevenZipUtil.compressFiles(dir.resolve("pom.7z").toString(), new File[] {new File("pom.xml")});
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(dir.resolve("pom.7z").toFile()).get()) {
            assertEquals("pom.xml", sevenZ.getNextEntry().getName());
        }

        // Uses the same raw map keys as the list helper; findArchives maps each archive path to
        // the folder it was extracted into.
        HashMap options = new HashMap();
        options.put("inputDirectory", folder.toString());
        options.put("recursive", "true");
        options.put("type", "zip,7z");
        Map<String, String> found = AppUtils.findArchives(options);
        try {
            // Only a.zip and sub/b.7z are found, in that order; broken.zip holds plain text and
            // does not appear.
            assertEquals(Arrays.asList(folder.resolve("a.zip").toString(), folder.resolve("sub/b.7z").toString()), new ArrayList<>(found.keySet()));
            for (String extractedDir : found.values()) {
                assertTrue(extractedDir.startsWith(MetaCleanCL.tempZipXxDir));
                assertTrue(new File(extractedDir, "inner/deep.txt").isFile() && new File(extractedDir, "top.txt").isFile());
            }
            // Without recursive, the 7z that sits in sub is not found.
            options.put("type", "7z");
            options.remove("recursive");
            assertTrue(AppUtils.findArchives(options).isEmpty());
        } finally {
            // findArchives leaves its extracted folders in place, so the test deletes them itself.
            for (String extractedDir : found.values()) {
                FileUtils.deleteDirectory(new File(extractedDir));
            }
        }

        File evil = dir.resolve("evil.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(evil)) {
            // The entry name "../evil.txt" resolves to a path outside the target folder x.
            out.putArchiveEntry(new ZipArchiveEntry("../evil.txt"));
            out.write(1);
            out.closeArchiveEntry();
        }
        // extract throws IOException for that entry, and the check after it shows no file was
        // written beside x.
        assertThrows(IOException.class, () -> new ZipExtractor().extract(evil.getPath(), dir.resolve("x").toString(), false));
        assertFalse(dir.resolve("evil.txt").toFile().exists());
    }

    @Test
    void searchMatchesEveryGivenValueAndReportsUnreadableSearchFiles() throws Exception {
        // "FINANCE" matches in any case, the empty subject places no condition, and the bad-date
        // file goes under its own number.
        File search = searchFile("author=FINANCE\nsubject=\nDepartment=Sales\n");
        File badDate = searchFile("creationDate=yesterday\n");
        try {
            File match = dir.resolve("match.odt").toFile();
            File otherAuthor = dir.resolve("other.odt").toFile();
            odt(match, "Finance team");
            odt(otherAuthor, "Marketing");
            // loadSearch takes a bare name and reads it from the install folder; on success the
            // result is not dirty.
            FileMetadata criteria = AppUtils.loadSearch("metasearch-51");
            assertFalse(criteria.isDirty());
            assertTrue(AppUtils.matchesSearch(criteria, match.getPath()));
            assertFalse(AppUtils.matchesSearch(criteria, otherAuthor.getPath()));
            // Changing one criterion makes the same file fail, because every given value must
            // match.
            criteria.getProperties().put("Department", "Legal");
            assertFalse(AppUtils.matchesSearch(criteria, match.getPath()));

            FileMetadata missing = AppUtils.loadSearch("metasearch-59");
            // A missing search file comes back dirty, with the file name in getOriginalName.
            assertTrue(missing.isDirty() && missing.getOriginalName().contains("metasearch-59.properties"), missing.getOriginalName());
            // A value that is not a valid date marks the search as dirty; here the search is
            // loaded by its full path.
            assertTrue(AppUtils.loadSearch(badDate.getPath()).isDirty());
        } finally {
            search.delete();
            badDate.delete();
        }
    }

    @Test
    void externalVolumesAreNotLocal() throws Exception {
        assertTrue(AppUtils.isLocalDrive(dir.toString()));
        // On this path layout a folder under /media counts as external, and the run refuses it.
        assertFalse(AppUtils.isLocalDrive("/media/usb/docs"));
        String printed = Cli.run("-d", "/media/usb/docs", "-type", "mo", "-metadata", "view");
        assertTrue(printed.contains("External or network volumes can not be processed"), printed);
    }

    // ---- Helpers ----

    private static List<String> list(Path folder, String type, boolean recursive) {
        // A missing recursive key means the listing is not recursive; expandFiles returns the
        // matching paths as an array.
        HashMap options = new HashMap();
        options.put("inputDirectory", folder.toString());
        options.put("type", type);
        if (recursive) {
            options.put("recursive", "true");
        }
        return Arrays.asList(AppUtils.expandFiles(options));
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        // Sorting with null uses natural order, because File.list returns names in no defined
        // order.
        list.sort(null);
        return list;
    }

    private static void touch(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, "x".getBytes(StandardCharsets.UTF_8));
    }

    private static File searchFile(String text) throws IOException {
        // Writes into the install folder, where loadSearch reads bare names. Text that starts with
        // creationDate goes to metasearch-52, anything else to metasearch-51.
        File file = new File(MetaCleanCL.license.getInstallDir(), text.startsWith("creationDate") ? "metasearch-52.properties" : "metasearch-51.properties");
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static void docx(File file, String author) throws IOException {
        file.getParentFile().mkdirs();
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 20; i++) {
                doc.createParagraph().createRun().setText("Line " + i);
            }
            // Only the creator is set, so search, export and clean checks all go through that one
            // field.
            doc.getProperties().getCoreProperties().setCreator(author);
            doc.write(out);
        }
    }

    private static String creator(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return creator(in);
        }
    }

    /**
     * Takes a stream so that entries read straight from zip and 7z files can be checked without
     * extracting them.
     */
    private static String creator(InputStream in) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(in)) {
            return doc.getProperties().getCoreProperties().getCreator();
        }
    }

    private static void odt(File file, String author) throws Exception {
        file.getParentFile().mkdirs();
        TextDocument doc = TextDocument.newTextDocument();
        Meta meta = new Meta(doc.getMetaDom());
        // The export test reads this initial creator back as the author in column 5.
        meta.setInitialCreator(author);
        // A string-typed user field; its value contains "Sales", which the Department search
        // criterion matches.
        meta.setUserDefinedData("Department", "string", "Sales and Finance");
        doc.save(file);
        doc.close();
    }
}
