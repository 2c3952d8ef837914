/*
 * Tests how the command-line tool reads, clears and rewrites the properties of Office files, using
 * Office 2007+ packages, binary workbooks and bare OLE2 containers built with Apache POI in a
 * per-test temporary folder. Most tests run Cli.run with -f and a -metadata action (view, remove
 * or template-N), then either search the printed text or reopen the written files to check each
 * property. The fixture helpers are meant to be called in order: ooxml, xls and ole2 first write a
 * complete file, and addPart and reviewed then reopen that saved package to change it. Other tests
 * call AppUtils, DocumentMetadataFactory and Office2007MetadataReader directly for status codes,
 * revision counts, per-file template copies and unreadable inputs.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.factory.DocumentMetadataFactory;
import app.factory.Office2007MetadataReader;
import app.model.FileMetadata;
import app.util.AppUtils;
import testutil.Cli;

class OfficeDocumentsTest {

    /**
     * The WordprocessingML namespace, bound to the prefix w in the raw XML that reviewed writes
     * for both the document part and the comments part.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * JUnit gives each test a new folder, so fixture names such as a.docx can repeat across tests
     * without clashing; file() resolves every fixture name inside it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void newTrial() {
        Cli.resetTrial();
    }

    private File file(String name) {
        return dir.resolve(name).toFile();
    }

    /** An Office 2007+ file with core, extended and custom properties. */
    private File ooxml(POIXMLDocument doc, String name) throws Exception {
        // Sets the properties on the in-memory document before write, so the saved package carries
        // core, extended and custom parts; the view test expects each of these exact values on its
        // own output line.
        POIXMLProperties.CoreProperties core = doc.getProperties().getCoreProperties();
        core.setTitle("My title");
        core.setSubjectProperty("My subject");
        core.setCreator("John Author");
        core.setKeywords("secret, plan");
        core.setDescription("Some comments");
        // Company and manager are reached through the underlying extended-properties object
        // because the core properties have no such fields.
        doc.getProperties().getExtendedProperties().getUnderlyingProperties().setCompany("ACME Corp");
        doc.getProperties().getExtendedProperties().getUnderlyingProperties().setManager("Jane Boss");
        // The one custom property, which view is expected to print as {Project=Apollo}.
        doc.getProperties().getCustomProperties().addProperty("Project", "Apollo");
        try (OutputStream out = new FileOutputStream(file(name))) {
            doc.write(out);
        }
        // The File is returned only after the stream has closed, so the caller always gets a
        // complete package on disk.
        return file(name);
    }

    private File docx(String name) throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // The single "Hello" paragraph is what the remove test reads back to prove that body text
        // survives cleaning.
        doc.createParagraph().createRun().setText("Hello");
        return ooxml(doc, name);
    }

    /**
     * Puts the same values as ooxml into the two OLE2 property sets, so view prints identical
     * lines for .docx and .xls files; only these files also get a creation time.
     */
    private static void fill(SummaryInformation si, DocumentSummaryInformation dsi) {
        si.setTitle("My title");
        si.setSubject("My subject");
        si.setAuthor("John Author");
        si.setKeywords("secret, plan");
        si.setComments("Some comments");
        // A fixed instant; the view test formats it with AppUtils.DATE_FORMAT instead of comparing
        // with a literal, so the check does not depend on the time zone.
        si.setCreateDateTime(new Date(1500000000000L));
        dsi.setCompany("ACME Corp");
        dsi.setManager("Jane Boss");
        CustomProperties custom = new CustomProperties();
        custom.put("Project", "Apollo");
        dsi.setCustomProperties(custom);
    }

    private File xls(String name, boolean properties) throws Exception {
        try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file(name))) {
            book.createSheet("S").createRow(0).createCell(0).setCellValue("Hi");
            // With properties false no property sets are created here, and view is then expected
            // to report that the file has no metadata.
            if (properties) {
                // Creates both property sets first, so the two getters below return objects that
                // fill can write into.
                book.createInformationProperties();
                fill(book.getSummaryInformation(), book.getDocumentSummaryInformation());
            }
            book.write(out);
        }
        return file(name);
    }

    /** An OLE2 container with the stream of an Office 97 program (or another one) and the property sets. */
    private File ole2(String name, String stream) throws Exception {
        // Builds an OLE2 file system by hand: a 4096-byte zero stream under the given name
        // (WordDocument for a Word file, Contents for a file the tool must reject) plus the two
        // standard property set streams.
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(); OutputStream out = new FileOutputStream(file(name))) {
            fs.createDocument(new ByteArrayInputStream(new byte[4096]), stream);
            SummaryInformation si = PropertySetFactory.newSummaryInformation();
            DocumentSummaryInformation dsi = PropertySetFactory.newDocumentSummaryInformation();
            fill(si, dsi);
            // The standard stream names are the ones PropertySetFactory.create looks up later when
            // the template test reads the values back.
            si.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            dsi.write(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            fs.writeFilesystem(out);
        }
        return file(name);
    }

    /** Adds a part to an Office 2007+ file, related to the part from. */
    private static void addPart(File file, String from, String name, String type, String relation, String xml) throws Exception {
        // The package is opened read-write, so closing it through try-with-resources saves the new
        // part and its relationship back into the same file.
        try (OPCPackage pkg = OPCPackage.open(file.getPath())) {
            PackagePart part = pkg.createPart(PackagingURIHelper.createPartName(name), type);
            try (OutputStream out = part.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // Without this relationship from the part named by from, nothing in the package would
            // point at the new part.
            pkg.getPart(PackagingURIHelper.createPartName(from)).addRelationship(part.getPartName(), TargetMode.INTERNAL, relation);
        }
    }

    /** A .docx with tracked changes (w:ins by an author) and/or a comment. */
    private File reviewed(String name, boolean changes, boolean comments) throws Exception {
        // Starts from a complete docx, then replaces document.xml with a minimal body whose only
        // text is "Hello"; with changes set, the run is wrapped in a w:ins element that has an
        // author attribute.
        File file = docx(name);
        // The resources close in reverse order: the part stream first, so its bytes are in place,
        // then the package, which saves. That save must finish before addPart reopens the same
        // file.
        try (OPCPackage pkg = OPCPackage.open(file.getPath());
                OutputStream out = pkg.getPart(PackagingURIHelper.createPartName("/word/document.xml")).getOutputStream()) {
            out.write(("<w:document xmlns:w=\"" + W + "\"><w:body><w:p>" + (changes ? "<w:ins w:id=\"1\" w:author=\"Bob\">" : "")
                    + "<w:r><w:t>Hello</w:t></w:r>" + (changes ? "</w:ins>" : "") + "</w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        if (comments) {
            // Adds a comments part holding one comment and links it from document.xml with the
            // relationship type that XWPFRelation.COMMENT defines.
            addPart(file, "/word/document.xml", "/word/comments.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml",
                    XWPFRelation.COMMENT.getRelation(), "<w:comments xmlns:w=\"" + W + "\"><w:comment w:id=\"0\" w:author=\"Ann\"><w:p><w:r><w:t>Note</w:t></w:r></w:p></w:comment></w:comments>");
        }
        return file;
    }

    /** The section that view printed for one file. */
    private static String section(String out, File file) {
        // Cuts the output from this file's header line to the next header. The search starts at
        // index 1 so that it skips the header the part itself begins with. If the path is missing,
        // indexOf gives -1 and substring throws, which fails the test.
        String part = out.substring(out.indexOf("Metadata of the file: " + file.getPath()));
        int next = part.indexOf("Metadata of the file: ", 1);
        // Example: for "Metadata of the file: a … Metadata of the file: b …" and file a, the text
        // is cut just before the second header; the last file's section runs to the end of the
        // output.
        return next < 0 ? part : part.substring(0, next);
    }

    private static String format(Date date) {
        // Uses the tool's own date pattern so expected strings match what it prints; null passes
        // through so an unset date compares as null.
        return date == null ? null : new SimpleDateFormat(AppUtils.DATE_FORMAT).format(date);
    }

    private static File template(int number, String text) throws Exception {
        // Writes template-N.properties into target/classes, where the test expects -metadata
        // template-N to find it. deleteOnExit only removes it when the JVM ends, so each test uses
        // its own number (21, 22, 23).
        File template = Paths.get("target", "classes", "template-" + number + ".properties").toFile();
        Files.write(template.toPath(), text.getBytes(StandardCharsets.UTF_8));
        template.deleteOnExit();
        return template;
    }

    @Test
    void viewPrintsEachFileUnderTheRightLabels() throws Exception {
        File docx = docx("a.docx");
        File xls = xls("b.xls", true);
        File empty = xls("c.xls", false);
        // All three files go through one run, so section splits the output by header before any
        // check.
        String out = Cli.run("-f", docx.getPath(), xls.getPath(), empty.getPath(), "-metadata", "view");
        for (File file : new File[] {docx, xls}) {
            String printed = section(out, file);
            for (String line : new String[] {"Title: My title", "Subject: My subject", "Author: John Author", "Keywords: secret, plan",
                "Comments: Some comments", "Company: ACME Corp", "Manager: Jane Boss", "Custom properties: {Project=Apollo}"}) {
                // The trailing "\n" makes each expected text the whole value of its line, not a
                // prefix of a longer one.
                assertTrue(printed.contains(line + "\n"), line + " in " + printed);
            }
        }
        // The creation time is checked only for the binary workbook, because fill is the only
        // helper that sets one.
        assertTrue(section(out, xls).contains("Created: " + format(new Date(1500000000000L))), out);
        assertTrue(section(out, empty).contains("The file has no metadata"), out);
    }

    @Test
    void removeEmptiesThePropertiesInPlaceOrIntoTheOutputFolder() throws Exception {
        File docx = docx("a.docx");
        String printer = "/word/printerSettings/printerSettings1.bin";
        // The printer settings part contains the author's name as plain bytes; in-place remove is
        // expected to swap the whole part for the install folder's template.bin.
        addPart(docx, "/word/document.xml", printer, "application/vnd.openxmlformats-officedocument.wordprocessingml.printerSettings",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/printerSettings", "Printer of John Author");
        File xls = xls("b.xls", true);
        File kept = docx("c.docx");
        File keptXls = xls("d.xls", true);
        byte[] original = Files.readAllBytes(kept.toPath());
        byte[] originalXls = Files.readAllBytes(keptXls.toPath());
        File outDir = file("out");
        // The first run cleans in place; the second, with -o, must leave its inputs untouched and
        // write cleaned copies with the same names into out.
        Cli.run("-f", docx.getPath(), xls.getPath(), "-metadata", "remove");
        Cli.run("-f", kept.getPath(), keptXls.getPath(), "-metadata", "remove", "-o", outDir.getPath());

        assertArrayEquals(original, Files.readAllBytes(kept.toPath()));
        assertArrayEquals(originalXls, Files.readAllBytes(keptXls.toPath()));
        try (OPCPackage pkg = OPCPackage.open(docx.getPath(), PackageAccess.READ)) {
            // The printer settings are those of the install folder, byte for byte
            assertArrayEquals(Files.readAllBytes(Paths.get("target", "classes", "resources", "template.bin")),
                    pkg.getPart(PackagingURIHelper.createPartName(printer)).getInputStream().readAllBytes());
        }
        for (File file : new File[] {docx, new File(outDir, "c.docx")}) {
            try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
                POIXMLProperties.CoreProperties core = doc.getProperties().getCoreProperties();
                assertEquals("Hello", doc.getParagraphs().get(0).getText());
                // In the cleaned packages the five core strings read back as null, while the
                // company reads back as an empty string, not null.
                assertEquals(Arrays.asList(null, null, null, null, null), Arrays.asList(core.getTitle(), core.getSubject(), core.getCreator(),
                        core.getKeywords(), core.getDescription()));
                assertEquals("", doc.getProperties().getExtendedProperties().getUnderlyingProperties().getCompany());
                assertEquals(0, doc.getProperties().getCustomProperties().getUnderlyingProperties().sizeOfPropertyArray());
            }
        }
        for (File file : new File[] {xls, new File(outDir, "d.xls")}) {
            try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
                assertEquals("Hi", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
                // In the binary workbook the cleared strings are empty, not null, and the custom
                // property map has no entries.
                assertEquals(Arrays.asList("", "", "", 0), Arrays.asList(book.getSummaryInformation().getTitle(),
                        book.getSummaryInformation().getAuthor(), book.getDocumentSummaryInformation().getCompany(),
                        book.getDocumentSummaryInformation().getCustomProperties().size()));
            }
        }
    }

    @Test
    void templateWritesItsValuesAndTheFileDates() throws Exception {
        // Seventeen keys: the document values, the property dates, and three file-system dates
        // (creationDateFile, modificationDateFile, lastAccessDateFile). Team is not one of the
        // named keys and is expected back as a custom property.
        template(21, "title=T title\nsubject=T subject\nauthor=T author\nkeywords=k1, k2\ncategory=T category\ncomments=T comments\n"
                + "company=T company\nmanager=T manager\nstatus=Final\nrevisionNumber=5\nTeam=Blue\ncreationDate=01/02/2024, 09:30:00\n"
                + "modificationDate=02/02/2024, 10:45:00\nlastPrintedDate=03/02/2024, 08:00:00\ncreationDateFile=01/02/2024, 09:30:00\n"
                + "modificationDateFile=04/02/2024, 12:00:00\nlastAccessDateFile=05/02/2024, 13:00:00\n");
        File pptx = ooxml(new XMLSlideShow(), "a.pptx");
        File doc = ole2("b.doc", "WordDocument");
        String out = Cli.run("-f", pptx.getPath(), doc.getPath(), "-metadata", "template-21");

        // File dates first: reading the files moves their last access
        for (File file : new File[] {pptx, doc}) {
            BasicFileAttributes times = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // The modification and access times come from the template's file-date keys, not from
            // the moment the tool wrote the file.
            assertEquals("04/02/2024, 12:00:00", format(new Date(times.lastModifiedTime().toMillis())));
            assertEquals("05/02/2024, 13:00:00", format(new Date(times.lastAccessTime().toMillis())));
        }

        // The order follows the getters below; the three dates are the creation, modification and
        // last-printed values of the template.
        List<String> expected = Arrays.asList("T title", "T subject", "T author", "k1, k2", "T category", "T comments", "T company",
                "T manager", "Final", "5", "Blue", "01/02/2024, 09:30:00", "02/02/2024, 10:45:00", "03/02/2024, 08:00:00");
        try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(pptx))) {
            POIXMLProperties.CoreProperties core = show.getProperties().getCoreProperties();
            POIXMLProperties props = show.getProperties();
            assertEquals(expected, Arrays.asList(core.getTitle(), core.getSubject(), core.getCreator(), core.getKeywords(), core.getCategory(),
                    core.getDescription(), props.getExtendedProperties().getUnderlyingProperties().getCompany(),
                    props.getExtendedProperties().getUnderlyingProperties().getManager(), core.getContentStatus(), core.getRevision(),
                    props.getCustomProperties().getUnderlyingProperties().getPropertyArray(0).getLpwstr(), format(core.getCreated()),
                    format(core.getModified()), format(core.getLastPrinted())), out);
        }
        // The second argument opens the container read-only, so reading it back leaves the file
        // unchanged.
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(doc, true)) {
            SummaryInformation si = (SummaryInformation) PropertySetFactory.create(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            DocumentSummaryInformation dsi = (DocumentSummaryInformation) PropertySetFactory.create(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            // Category, company, manager, content status and custom values live in the document
            // summary set; revision number, creation, last-save and last-printed times live in the
            // summary set.
            assertEquals(expected, Arrays.asList(si.getTitle(), si.getSubject(), si.getAuthor(), si.getKeywords(), dsi.getCategory(), si.getComments(),
                    dsi.getCompany(), dsi.getManager(), dsi.getContentStatus(), si.getRevNumber(), dsi.getCustomProperties().get("Team"),
                    format(si.getCreateDateTime()), format(si.getLastSaveDateTime()), format(si.getLastPrinted())));
        }
    }

    @Test
    void aTemplateWithAWrongNumberOrDateIsRefusedAndNoFileIsTouched() throws Exception {
        // "three" is not a number, and day 32 of month 13 is not a date; each template gets its
        // own number.
        template(22, "title=X\nrevisionNumber=three\n");
        template(23, "title=X\nmodificationDate=32/13/2024, 10:00:00\n");
        File docx = docx("a.docx");
        byte[] original = Files.readAllBytes(docx.toPath());
        long modified = docx.lastModified();
        assertTrue(Cli.run("-f", docx.getPath(), "-metadata", "template-22")
                .contains("Incorrect value in the metadata template for the key: revisionNumber"));
        assertTrue(Cli.run("-f", docx.getPath(), "-metadata", "template-23")
                .contains("Incorrect value in the metadata template for the key: modificationDate"));
        // The byte and timestamp checks show that the tool rejects the template before it writes
        // anything.
        assertArrayEquals(original, Files.readAllBytes(docx.toPath()));
        assertEquals(modified, docx.lastModified());
    }

    @Test
    void trackedChangesAndCommentsAreReportedAfterCleaning() throws Exception {
        // One fixture for each case (changes only, comments only, both), because the printed
        // wording differs for each combination.
        File changes = reviewed("changes.docx", true, false);
        File comments = reviewed("comments.docx", false, true);
        File both = reviewed("both.docx", true, true);
        String out = Cli.run("-f", changes.getPath(), comments.getPath(), both.getPath(), "-metadata", "remove");
        assertTrue(out.contains("The document has tracked changes, review them: " + changes.getPath()), out);
        assertTrue(out.contains("The document has comments, review them: " + comments.getPath()), out);
        assertTrue(out.contains("The document has tracked changes and comments, review them: " + both.getPath()), out);
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(both))) {
            // Even a document reported for review still has its title cleared by the same run.
            assertEquals(null, doc.getProperties().getCoreProperties().getTitle());
        }
    }

    @Test
    void fileStatusRevisionsAndTemplateCopies() throws Exception {
        File docx = docx("report-2024.docx");
        // The status codes are compared as the literal strings the method returns.
        assertEquals("correcto", AppUtils.checkFileStatus(docx.getPath(), "2"));
        assertEquals("ficheroNoExiste", AppUtils.checkFileStatus(file("none.docx").getPath(), "2"));
        // The owner-file name replaces the first two characters of "report-2024.docx" with "~$",
        // giving "~$port-2024.docx"; the file's presence alone makes the document count as open.
        File owner = file("~$port-2024.docx");
        owner.createNewFile();
        assertEquals("ficheroAbierto", AppUtils.checkFileStatus(docx.getPath(), "2"));
        // Each open marker is deleted before the next one is created, so each check tests one
        // cause alone.
        owner.delete();
        File lock = file(".~lock.report-2024.docx#");
        lock.createNewFile();
        assertEquals("ficheroAbierto", AppUtils.checkFileStatus(docx.getPath(), "2"));
        lock.delete();
        // An OS file lock held on the document is the third way checkFileStatus reports it as
        // open.
        try (RandomAccessFile file = new RandomAccessFile(docx, "rw"); FileLock held = file.getChannel().lock()) {
            assertEquals("ficheroAbierto", AppUtils.checkFileStatus(docx.getPath(), "2"));
        }

        // Revisions of a shared workbook
        File xlsx = file("rev.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            book.createSheet("S");
            book.write(out);
        }
        // A new workbook with no revision headers part gives "0".
        assertEquals("0", AppUtils.getRevisionCount(xlsx.getPath()));
        // The added part lists two header elements, one self-closing and one with a closing tag,
        // and the count returned is "2".
        addPart(xlsx, "/xl/workbook.xml", "/xl/revisions/revisionHeaders.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.revisionHeaders+xml",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders",
                "<headers xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><header guid=\"{1}\"/><header guid=\"{2}\"></header></headers>");
        assertEquals("2", AppUtils.getRevisionCount(xlsx.getPath()));

        // A template applied to one file leaves the next one as it was
        FileMetadata template = new FileMetadata();
        template.setModificationDateFile("04/02/2024, 12:00:00");
        // Changing the first result's file date and custom map must not reach the template or the
        // second result, so each call has to return a copy that shares no fields or maps with the
        // template.
        FileMetadata first = AppUtils.readMetadataFor(template, docx.getPath());
        first.setModificationDateFile("changed");
        first.getProperties().put("Team", "Blue");
        FileMetadata second = AppUtils.readMetadataFor(template, xlsx.getPath());
        assertEquals("04/02/2024, 12:00:00", second.getModificationDateFile());
        assertTrue(second.getProperties().isEmpty());
    }

    @Test
    void unreadableFilesAreReportedWithTheirMessage() throws Exception {
        // The fixtures: an OLE2 file whose stream is not WordDocument, an OLE2 Word file saved
        // with a .docx name, a docx saved with a .doc name, a package encrypted with a password,
        // and a zero-byte file.
        File notOffice = ole2("other.doc", "Contents");
        File reallyOle2 = ole2("really.docx", "WordDocument");
        File reallyZip = docx("really.doc");
        File isProtected = file("protected.docx");
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(); OPCPackage pkg = OPCPackage.open(new FileInputStream(docx("plain.docx")))) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.standard).getEncryptor();
            encryptor.confirmPassword("secret");
            // The package is written through the encryptor's stream into the OLE2 file system,
            // which is then saved as protected.docx.
            pkg.save(encryptor.getDataStream(fs));
            try (OutputStream out = new FileOutputStream(isProtected)) {
                fs.writeFilesystem(out);
            }
        }
        File empty = file("empty.doc");
        empty.createNewFile();

        String out = Cli.run("-f", notOffice.getPath(), reallyOle2.getPath(), isProtected.getPath(), "-metadata", "view");
        assertTrue(section(out, notOffice).contains("The file is damaged or its format is not valid\n"), out);
        assertTrue(section(out, reallyOle2).contains("The file is damaged or its format is not valid\n"), out);
        assertTrue(section(out, isProtected).contains("The file is password protected\n"), out);
        assertEquals("ficheroProtegido", AppUtils.checkFileStatus(isProtected.getPath(), "2"));

        // Files that the program skips for their size, read directly
        assertEquals(Arrays.asList("ficheroNoExiste", "ficheroVacio", "ficheroVacio", "ficheroCorrupto", "ficheroCorrupto"),
                Arrays.asList(Office2007MetadataReader.Office2007(file("none.docx").getPath()).getOriginalName(),
                        Office2007MetadataReader.Office2007(empty.getPath()).getOriginalName(),
                        DocumentMetadataFactory.create(empty.getPath()).getOriginalName(),
                        DocumentMetadataFactory.create(notOffice.getPath()).getOriginalName(),
                        Office2007MetadataReader.Office2007(reallyOle2.getPath()).getOriginalName()));
        // The empty file's metadata object is also marked dirty.
        assertTrue(DocumentMetadataFactory.create(empty.getPath()).isDirty());
        // A zip package named .doc still yields its title, so the factory goes by the file's
        // content, not its extension.
        assertEquals("My title", DocumentMetadataFactory.create(reallyZip.getPath()).getTitle());
    }
}
