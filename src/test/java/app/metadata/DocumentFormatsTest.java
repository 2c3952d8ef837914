/*
 * Tests the command-line run and the PDF and AVI cleaners on ODF, PDF, RTF, MP3 and AVI files
 * built inside the test with the format libraries. Each test gets a fresh temporary folder and
 * trial state. The template properties file is written by one test and deleted after every test.
 * The builders at the end put fixed metadata values into each file, which the tests then look for
 * in the printed output or read back with the same libraries. They also build a keytool-signed
 * PDF, an owner-password PDF, a tagged MP3 and an AVI assembled from RIFF chunks.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.odftoolkit.simple.Document;
import org.odftoolkit.simple.SpreadsheetDocument;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.meta.Meta;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import app.model.FileMetadata;
import testutil.Cli;

class DocumentFormatsTest {

    @TempDir
    File dir;

    /**
     * Shares its name with the "template-31" metadata argument used in
     * templateWritesItsValuesToOdtPdfAndMp3; removeTemplate deletes it so no other test finds it.
     */
    static final File TEMPLATE = new File("target/classes/template-31.properties");

    @BeforeEach
    void newTrial() {
        Cli.resetTrial();
    }

    @AfterEach
    void removeTemplate() {
        TEMPLATE.delete();
    }

    @Test
    void viewPrintsOdfPdfAndRtfMetadata() throws Exception {
        String out = Cli.run("-f", odf(new File(dir, "a.odt")).getPath(), pdf(new File(dir, "b.pdf"), null).getPath(),
                rtf(new File(dir, "c.rtf")).getPath(), "-metadata", "view");
        // Dates print day first: the ODF creation date set to 4 March 2019, 05:06:07 appears as
        // "04/03/2019, 05:06:07". The RTF revtim yr2018 mo6 dy7 hr8 min9 appears as "07/06/2018,
        // 08:09:00", with zero seconds because the RTF gives none.
        for (String line : new String[] {"Title: Odf Title", "Author: Odf Author", "Keywords: odfkey1,odfkey2", "Created: 04/03/2019, 05:06:07",
                "Comments: Odf Comments", "Title: Pdf Title", "Subject: Pdf Subject", "Application: Pdf Creator Tool",
                "Custom properties: {Client=Pdf Client}", "Title: Rtf Title", "Company: Rtf Company", "Manager: Rtf Manager",
                "Category: Rtf Category", "Modified: 07/06/2018, 08:09:00"}) {
            assertTrue(out.contains(line), line + " in " + out);
        }
        // The PDF creation date is set when the file is generated, so only its shape is matched,
        // after the b.pdf heading and its dashes.
        assertTrue(out.matches("(?s).*b\\.pdf\\s+-+\\s+Title: Pdf Title.*Created: \\d\\d/\\d\\d/\\d{4}, .*"), out);
    }

    @Test
    void viewPrintsEachMp3TagUnderItsVersion() throws Exception {
        String out = Cli.run("-f", mp3(new File(dir, "d.mp3")).getPath(), "-metadata", "view");
        int v1 = out.indexOf("---- ID3v1 Tags ----"), v2 = out.indexOf("---- ID3v2 Tags ----");
        // v1 > 0 shows the ID3v1 header was printed. The index comparisons then place each tag
        // line after the header of its own version.
        assertTrue(v1 > 0 && v1 < out.indexOf("Artist: V1 Artist") && out.indexOf("Comment: V1 Comment") < v2, out);
        assertTrue(v2 < out.indexOf("Artist: V2 Artist") && v2 < out.indexOf("Album: V2 Album") && v2 < out.indexOf("Comment: V2 Comment"), out);
    }

    @Test
    void removeLeavesNoMetadataInCopiesOrInPlace() throws Exception {
        File a = odf(new File(dir, "a.odt")), b = pdf(new File(dir, "b.pdf"), null), c = rtf(new File(dir, "c.rtf"));
        // Kept to prove the sources are byte-for-byte unchanged when -o sends the results to
        // another folder.
        byte[][] before = {Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()), Files.readAllBytes(c.toPath())};
        File out = new File(dir, "out");
        out.mkdir();
        String printed = Cli.run("-f", a.getPath(), b.getPath(), c.getPath(), "-metadata", "remove", "-o", out.getPath());
        assertTrue(printed.contains("Processed file: " + new File(out, "b.pdf").getPath()), printed);
        assertTrue(Arrays.deepEquals(before, new byte[][] {Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()), Files.readAllBytes(c.toPath())}));

        Meta odt = Document.loadDocument(new File(out, "a.odt")).getOfficeMetadata();
        assertEquals("", odt.getTitle());
        assertEquals("", odt.getInitialCreator());
        assertNull(odt.getUserDefinedDataValue("Client"));
        // A year after 2019 shows the 2019 creation date of the source was replaced rather than
        // kept.
        assertTrue(odt.getCreationDate().get(Calendar.YEAR) > 2019);
        PdfReader pdf = new PdfReader(new File(out, "b.pdf").getPath());
        assertTrue(pdf.getInfo().isEmpty(), pdf.getInfo().toString());
        assertNull(pdf.getMetadata());
        String rtfText = new String(Files.readAllBytes(new File(out, "c.rtf").toPath()), StandardCharsets.ISO_8859_1);
        // The RTF is read as ISO-8859-1, as it was written. The info group must shrink to only the
        // version entry, the user property must be gone and the accented body text must survive.
        assertTrue(rtfText.contains("{\\info{\\vern57}}") && !rtfText.contains("Rtf Client") && rtfText.contains("Caf\u00e9 MetaClean test"), rtfText);

        File d = mp3(new File(dir, "d.mp3")), e = odf(new File(dir, "e.ods"));
        printed = Cli.run("-f", d.getPath(), e.getPath(), "-metadata", "remove");
        assertTrue(printed.contains("Processed file: " + d.getPath()), printed);
        Mp3File mp3 = new Mp3File(d.getPath());
        assertFalse(mp3.hasId3v1Tag() || mp3.hasId3v2Tag());
        // mp3() builds 40 frames, so the audio must come through the tag removal intact.
        assertEquals(40, mp3.getFrameCount());
        assertEquals("", Document.loadDocument(e).getOfficeMetadata().getTitle());
    }

    @Test
    void templateWritesItsValuesToOdtPdfAndMp3() throws Exception {
        // Project is not a standard field; it should come back as a custom property in ODT and
        // PDF. modificationDateFile should become the file's own modification time.
        Files.write(TEMPLATE.toPath(), ("title=Template Title\nauthor=Template Author\nkeywords=tkey1, tkey2\n"
                + "application=Template App\nproducer=Template Producer\ncreationDate=01/02/2020, 03:04:05\n"
                + "modificationDate=02/03/2021, 04:05:06\nmodificationDateFile=05/06/2022, 07:08:09\nProject=Apollo\n")
                .getBytes(StandardCharsets.UTF_8));
        File a = odf(new File(dir, "a.odt")), b = pdf(new File(dir, "b.pdf"), null), d = mp3(new File(dir, "d.mp3"));
        String printed = Cli.run("-f", a.getPath(), b.getPath(), d.getPath(), "-metadata", "template-31");
        assertTrue(printed.contains("Processed file: " + d.getPath()), printed);

        Meta odt = Document.loadDocument(a).getOfficeMetadata();
        assertEquals("Template Title", odt.getTitle());
        assertEquals("Template Author", odt.getInitialCreator());
        assertEquals(2020, odt.getCreationDate().get(Calendar.YEAR));
        assertEquals("Apollo", odt.getUserDefinedDataValue("Project"));
        // The source's own custom property is dropped while the template's one is added.
        assertNull(odt.getUserDefinedDataValue("Client"));

        PdfReader pdf = new PdfReader(b.getPath());
        Map<String, String> info = pdf.getInfo();
        assertEquals("Template Title", info.get("Title"));
        // Subject is not in the template, so the source value is expected to remain.
        assertEquals("Pdf Subject", info.get("Subject"));
        assertEquals("tkey1, tkey2", info.get("Keywords"));
        assertEquals("Template App", info.get("Creator"));
        assertEquals("Template Producer", info.get("Producer"));
        assertEquals("Apollo", info.get("Project"));
        assertNull(info.get("Client"));
        // PdfDate.decode turns the Info date string into a Calendar, which formatDate prints in
        // the template's own format for the comparison.
        assertEquals("01/02/2020, 03:04:05", app.util.AppUtils.formatDate(PdfDate.decode(info.get("CreationDate"))));
        assertEquals("02/03/2021, 04:05:06", app.util.AppUtils.formatDate(PdfDate.decode(info.get("ModDate"))));
        String xmp = new String(pdf.getMetadata(), StandardCharsets.UTF_8);
        assertTrue(xmp.contains("Template Title") && xmp.contains("Template Producer") && !xmp.contains("Pdf Title"), xmp);

        Mp3File mp3 = new Mp3File(d.getPath());
        assertFalse(mp3.hasId3v1Tag());
        assertEquals("Template Title", mp3.getId3v2Tag().getTitle());
        assertEquals("Template Author", mp3.getId3v2Tag().getArtist());
        // The source's V2 album is not kept, and no ID3v1 tag is written.
        assertNull(mp3.getId3v2Tag().getAlbum());
        // Compared in whole seconds, since file systems may store modification times with less
        // than millisecond precision.
        assertEquals(app.util.AppUtils.parseDate("05/06/2022, 07:08:09").getTimeInMillis() / 1000, d.lastModified() / 1000, "the template's file date, to the second");
    }

    @Test
    void signedProtectedDamagedAndAlertedFilesAreLeftAndReported() throws Exception {
        // The owner password with a null user password gives an encrypted PDF that opens without a
        // password, with only printing allowed.
        File signed = signedPdf(new File(dir, "s.pdf")), locked = pdf(new File(dir, "p.pdf"), "owner");
        File badPdf = new File(dir, "bad.pdf"), badOdt = new File(dir, "bad.odt"), badRtf = new File(dir, "bad.rtf"), badMp3 = new File(dir, "bad.mp3");
        byte[] noise = new byte[2000];
        // Seed 7 gives the same 2000 random bytes for all four damaged files, none of them a valid
        // file of its format.
        new java.util.Random(7).nextBytes(noise);
        for (File bad : new File[] {badPdf, badOdt, badRtf, badMp3}) {
            Files.write(bad.toPath(), noise);
        }
        byte[] signedBytes = Files.readAllBytes(signed.toPath()), lockedBytes = Files.readAllBytes(locked.toPath());

        String out = Cli.run("-f", signed.getPath(), locked.getPath(), badPdf.getPath(), "-metadata", "remove");
        assertTrue(out.contains("Signed PDF file, not processed to keep the signature valid: " + signed.getPath()), out);
        assertTrue(out.contains("Password protected PDF file, not processed: " + locked.getPath()), out);
        assertTrue(out.contains("The file is damaged or its format is not valid: " + badPdf.getPath()), out);
        // Byte equality shows the signed and the protected files were left untouched.
        assertArrayEquals(signedBytes, Files.readAllBytes(signed.toPath()));
        assertArrayEquals(lockedBytes, Files.readAllBytes(locked.toPath()));

        out = Cli.run("-f", badOdt.getPath(), badRtf.getPath(), badMp3.getPath(), "-metadata", "remove");
        for (File bad : new File[] {badOdt, badRtf, badMp3}) {
            assertTrue(out.contains("Error in file: " + bad.getPath() + " :::: "), out);
        }
        out = Cli.run("-f", badMp3.getPath(), badRtf.getPath(), pdf(new File(dir, "b.pdf"), null).getPath(), "-metadata", "view");
        // view must go on past the broken MP3, whose library message is printed, and still print
        // the PDF's title.
        assertTrue(out.contains("No mpegs frames found") && out.contains("Title: Pdf Title"), out);

        //  -protectPdfSigned false: processed by an incremental update that keeps the signature
        out = Cli.run("-f", signed.getPath(), "-metadata", "remove", "-protectPdfSigned", "false");
        assertTrue(out.contains("Processed file: " + signed.getPath()), out);
        PdfReader reader = new PdfReader(signed.getPath());
        // The signature survives, Title is removed, and two revisions remain: the signed one plus
        // the appended update.
        assertEquals(Arrays.asList("Signature1"), reader.getAcroFields().getSignatureNames());
        assertNull(reader.getInfo().get("Title"));
        assertEquals(2, reader.getAcroFields().getTotalRevisions());

        //  Keyword alert on a custom Info value: the file is left
        java.lang.reflect.Field terms = app.util.LicenseManager.class.getDeclaredField("dlpTagLabels");
        terms.setAccessible(true);
        terms.set(view.MetaCleanCL.license, new String[] {"confidential"});
        File alerted = new File(dir, "alert.pdf"), target = new File(dir, "alert-out.pdf");
        PdfStamper stamper = new PdfStamper(new PdfReader(pdf(new File(dir, "plain.pdf"), null).getPath()), new FileOutputStream(alerted));
        HashMap<String, String> client = new HashMap<>();
        client.put("Client", "Strictly Confidential");
        stamper.setMoreInfo(client);
        stamper.close();
        FileMetadata remove = new FileMetadata();
        remove.setReadOnly(true);
        // An alert gives "correcto::::DlpWarning" and writes no target. The same call on
        // plain.pdf, which has no Client value, gives plain "correcto".
        assertEquals("correcto::::DlpWarning", PdfMetadataCleaner.cleanPdf(alerted.getPath(), target.getPath(), remove, false));
        assertFalse(target.exists());
        assertEquals("correcto", PdfMetadataCleaner.cleanPdf(new File(dir, "plain.pdf").getPath(), target.getPath(), remove, false));
    }

    @Test
    void aviCleanerTurnsInfoAndDateChunksIntoJunk() throws Exception {
        File avi = avi(new File(dir, "f.avi")), out = new File(dir, "out.avi");
        byte[] before = Files.readAllBytes(avi.toPath());
        FileMetadata remove = new FileMetadata();
        remove.setReadOnly(true);
        // Called on an AVI file. The source must stay unchanged and the copy must keep its exact
        // length, with the INFO list and the IDIT chunk each turned into one of the two JUNK
        // chunks counted below.
        assertEquals("correcto", Mp3MetadataCleaner.cleanMp3(avi.getPath(), out.getPath(), remove, false));
        assertArrayEquals(before, Files.readAllBytes(avi.toPath()));
        byte[] after = Files.readAllBytes(out.toPath());
        String text = new String(after, StandardCharsets.ISO_8859_1);
        assertEquals(before.length, after.length);
        assertTrue(text.startsWith("RIFF") && text.contains("hdrl") && text.contains("movi") && text.contains("idx1"), text);
        assertFalse(text.contains("INFO") || text.contains("Avi Title") || text.contains("IDIT") || text.contains("2018"), text);
        assertEquals(2, text.split("JUNK", -1).length - 1);

        // With the last argument true, the result is written back over the source and no out file
        // is left behind.
        assertEquals("correcto", Mp3MetadataCleaner.cleanMp3(avi.getPath(), out.getPath(), remove, true));
        assertArrayEquals(after, Files.readAllBytes(avi.toPath()));
        assertFalse(out.exists());
        // Cut to 300 bytes, the file is reported as "ficheroCorrupto" and no output is written.
        Files.write(avi.toPath(), Arrays.copyOf(before, 300));
        assertEquals("ficheroCorrupto", Mp3MetadataCleaner.cleanMp3(avi.getPath(), out.getPath(), remove, false));
        assertFalse(out.exists());
    }

    // ------------------------------------------------------------------ input files

    static File odf(File file) throws Exception {
        Document doc;
        // An .ods name gives an empty spreadsheet; any other name gives a text document with one
        // paragraph.
        if (file.getName().endsWith(".ods")) {
            doc = SpreadsheetDocument.newSpreadsheetDocument();
        } else {
            doc = TextDocument.newTextDocument();
            ((TextDocument) doc).addParagraph("MetaClean test document with some text.");
        }
        Meta meta = doc.getOfficeMetadata();
        meta.setTitle("Odf Title");
        meta.setSubject("Odf Subject");
        meta.setInitialCreator("Odf Author");
        meta.setCreator("Odf Editor");
        meta.setDescription("Odf Comments");
        meta.setKeywords(Arrays.asList("odfkey1", "odfkey2"));
        Calendar created = Calendar.getInstance();
        created.set(2019, Calendar.MARCH, 4, 5, 6, 7);
        meta.setCreationDate(created);
        // A custom user-defined string property, which removal must drop and the template must not
        // keep.
        meta.setUserDefinedData("Client", "String", "Odf Client");
        doc.save(file);
        return file;
    }

    static File pdf(File file, String owner) throws Exception {
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        if (owner != null) {
            // STANDARD_ENCRYPTION_128 with a null user password: readers open the file, but it is
            // encrypted and owner-protected.
            writer.setEncryption(null, owner.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        doc.addTitle("Pdf Title");
        doc.addSubject("Pdf Subject");
        doc.addAuthor("Pdf Author");
        doc.addKeywords("pdfkey");
        doc.addCreator("Pdf Creator Tool");
        // addHeader stores a custom Info entry, printed by view as "Custom properties: {Client=Pdf
        // Client}".
        doc.addHeader("Client", "Pdf Client");
        // Called before open so the XMP stream is written along with the Info dictionary.
        writer.createXmpMetadata();
        doc.open();
        doc.add(new Paragraph("MetaClean test document with some text."));
        doc.close();
        return file;
    }

    /** A PDF signed with a key made by keytool (adbe.x509.rsa_sha1, signature made with the JDK). */
    static File signedPdf(File file) throws Exception {
        // The signature goes over a separate unsigned copy. The old keystore is deleted because
        // keytool -genkeypair fails when the alias already exists.
        File unsigned = pdf(new File(file.getParentFile(), "unsigned-" + file.getName()), null);
        File store = new File(file.getParentFile(), "sign.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sign",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=MetaClean Test", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());

        // A '\0' version keeps the source PDF's version in the signed output.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(unsigned.getPath()), new FileOutputStream(file), '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        PdfDictionary crypto = new PdfDictionary();
        crypto.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
        // With adbe.x509.rsa_sha1 the certificate goes in the Cert entry and Contents holds the
        // raw RSA signature, wrapped as a DER octet string.
        crypto.put(PdfName.SUBFILTER, PdfName.ADBE_X509_RSA_SHA1);
        crypto.put(PdfName.CERT, new PdfString(keys.getCertificate("sign").getEncoded()));
        crypto.put(PdfName.M, new PdfDate(Calendar.getInstance()));
        appearance.setCryptoDictionary(crypto);
        Map<PdfName, Integer> sizes = new HashMap<>();
        // 1026 is the size reserved for Contents: 512 bytes written as 1024 hex digits, plus the
        // two angle brackets.
        sizes.put(PdfName.CONTENTS, 1026);
        appearance.preClose(sizes);
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign((PrivateKey) keys.getKey("sign", "secret".toCharArray()));
        // The range stream is every byte of the file except the reserved Contents hole, so that is
        // what gets signed.
        rsa.update(appearance.getRangeStream().readAllBytes());
        byte[] contents = new byte[512];
        // A DER OCTET STRING header: tag 0x04, then long-form length 0x82 0x01 0x00, that is 256.
        // Byte 3 stays zero, and the 256-byte signature of the 2048-bit key follows at offset 4.
        // The remaining bytes stay zero to fill the 512 reserved.
        contents[0] = 0x04;
        contents[1] = (byte) 0x82;
        contents[2] = 0x01;
        System.arraycopy(rsa.sign(), 0, contents, 4, 256);
        PdfDictionary update = new PdfDictionary();
        update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
        appearance.close(update);
        return file;
    }

    static File rtf(File file) throws Exception {
        // The info group holds every field the view and remove tests check, plus \vern57, which
        // removal keeps. The é is written as a single ISO-8859-1 byte, and the body is repeated 20
        // times.
        String text = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\r\n"
                + "{\\info{\\title Rtf Title}{\\subject Rtf Subject}{\\author Rtf Author}{\\keywords rtfkey}"
                + "{\\doccomm Rtf Comments}{\\operator Rtf Editor}{\\*\\manager Rtf Manager}{\\*\\company Rtf Company}"
                + "{\\creatim\\yr2018\\mo2\\dy3\\hr4\\min5}{\\revtim\\yr2018\\mo6\\dy7\\hr8\\min9}"
                + "{\\version2}{\\*\\category Rtf Category}{\\vern57}}{\\*\\userprops {\\propname Client}\\proptype30{\\staticval Rtf Client}}\r\n"
                + "\\pard\\f0 Caf\u00e9 " + "MetaClean test document with some text. ".repeat(20) + "\\par}";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** An MP3 of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with ID3v1 and ID3v2 tags. */
    static File mp3(File file) throws Exception {
        File bare = new File(file.getParentFile(), "bare-" + file.getName());
        // Each frame is 417 bytes, since 144 × 128000 / 44100 ≈ 417.96 without padding. Only the
        // 4-byte header of each frame is set and the rest stays zero, which gives silence.
        byte[] frames = new byte[417 * 40];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x44;
        }
        Files.write(bare.toPath(), frames);
        // Mp3File needs real frames to parse, so the bare frames are written first. The tagged
        // file is then saved to the target name and the bare copy removed.
        Mp3File mp3 = new Mp3File(bare.getPath());
        ID3v1Tag v1 = new ID3v1Tag();
        v1.setArtist("V1 Artist");
        v1.setTitle("V1 Title");
        v1.setComment("V1 Comment");
        mp3.setId3v1Tag(v1);
        ID3v24Tag v2 = new ID3v24Tag();
        v2.setArtist("V2 Artist");
        v2.setTitle("V2 Title");
        v2.setAlbum("V2 Album");
        v2.setComment("V2 Comment");
        mp3.setId3v2Tag(v2);
        mp3.save(file.getPath());
        bare.delete();
        return file;
    }

    /**
     * A RIFF chunk: a 4-character id, a little-endian 32-bit size whose top byte is left zero (so
     * under 16 MiB), the data, and a pad byte after odd-sized data that the size does not count.
     * Example: "Avi Software\0" is 13 bytes, so its size field is 13 and one zero byte follows.
     */
    static byte[] chunk(String id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), 0});
        out.writeBytes(data);
        if (data.length % 2 == 1) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Only the list type and its chunks; chunk("LIST", …) or chunk("RIFF", …) adds the id and size
     * around it.
     */
    static byte[] list(String type, byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] c : chunks) {
            out.writeBytes(c);
        }
        return out.toByteArray();
    }

    /** A small AVI: header list with a recording date, an INFO list and one video frame. */
    static File avi(File file) throws Exception {
        // Headers are zero-filled and only their sizes matter. The IDIT text is 25 bytes, so it is
        // padded. This date chunk sits inside hdrl, while INFO is a separate list the cleaner must
        // blank.
        byte[] hdrl = chunk("LIST", list("hdrl", chunk("avih", new byte[56]),
                chunk("LIST", list("strl", chunk("strh", new byte[56]), chunk("strf", new byte[40]))),
                chunk("IDIT", "MON JAN 01 10:00:00 2018\n".getBytes(StandardCharsets.ISO_8859_1))));
        byte[] info = chunk("LIST", list("INFO", chunk("INAM", "Avi Title\0".getBytes(StandardCharsets.ISO_8859_1)),
                chunk("IART", "Avi Artist\0".getBytes(StandardCharsets.ISO_8859_1)),
                chunk("ISFT", "Avi Software\0".getBytes(StandardCharsets.ISO_8859_1))));
        // One zeroed 600-byte video frame, followed at the top level by a 16-byte zeroed idx1, so
        // that movi and idx1 can be checked after cleaning.
        byte[] movi = chunk("LIST", list("movi", chunk("00dc", new byte[600])));
        Files.write(file.toPath(), chunk("RIFF", list("AVI ", hdrl, info, movi, chunk("idx1", new byte[16]))));
        return file;
    }
}
