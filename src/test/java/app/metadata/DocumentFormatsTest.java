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

    static final File TEMPLATE = new File("target/classes/template-31.properties");

    @BeforeEach
    void newTrial() {
        Cli.resetTrial();
    }

    @AfterEach
    void removeTemplate() {
        TEMPLATE.delete();
    }

    // ------------------------------------------------------------------ input files

    static File odf(File file) throws Exception {
        Document doc;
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
        meta.setUserDefinedData("Client", "String", "Odf Client");
        doc.save(file);
        return file;
    }

    static File pdf(File file, String owner) throws Exception {
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        if (owner != null) {
            writer.setEncryption(null, owner.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        doc.addTitle("Pdf Title");
        doc.addSubject("Pdf Subject");
        doc.addAuthor("Pdf Author");
        doc.addKeywords("pdfkey");
        doc.addCreator("Pdf Creator Tool");
        doc.addHeader("Client", "Pdf Client");
        writer.createXmpMetadata();
        doc.open();
        doc.add(new Paragraph("MetaClean test document with some text."));
        doc.close();
        return file;
    }

    /** A PDF signed with a key made by keytool (adbe.x509.rsa_sha1, signature made with the JDK). */
    static File signedPdf(File file) throws Exception {
        File unsigned = pdf(new File(file.getParentFile(), "unsigned-" + file.getName()), null);
        File store = new File(file.getParentFile(), "sign.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sign",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=MetaClean Test", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());

        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(unsigned.getPath()), new FileOutputStream(file), '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        PdfDictionary crypto = new PdfDictionary();
        crypto.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
        crypto.put(PdfName.SUBFILTER, PdfName.ADBE_X509_RSA_SHA1);
        crypto.put(PdfName.CERT, new PdfString(keys.getCertificate("sign").getEncoded()));
        crypto.put(PdfName.M, new PdfDate(Calendar.getInstance()));
        appearance.setCryptoDictionary(crypto);
        Map<PdfName, Integer> sizes = new HashMap<>();
        sizes.put(PdfName.CONTENTS, 1026);
        appearance.preClose(sizes);
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign((PrivateKey) keys.getKey("sign", "secret".toCharArray()));
        rsa.update(appearance.getRangeStream().readAllBytes());
        byte[] contents = new byte[512];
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
        String text = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\r\n"
                + "{\\info{\\title Rtf Title}{\\subject Rtf Subject}{\\author Rtf Author}{\\keywords rtfkey}"
                + "{\\doccomm Rtf Comments}{\\operator Rtf Editor}{\\*\\manager Rtf Manager}{\\*\\company Rtf Company}"
                + "{\\*\\category Rtf Category}{\\creatim\\yr2018\\mo2\\dy3\\hr4\\min5}{\\revtim\\yr2018\\mo6\\dy7\\hr8\\min9}"
                + "{\\version2}{\\vern57}}{\\*\\userprops {\\propname Client}\\proptype30{\\staticval Rtf Client}}\r\n"
                + "\\pard\\f0 " + "MetaClean test document with some text. ".repeat(20) + "\\par}";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** An MP3 of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with ID3v1 and ID3v2 tags. */
    static File mp3(File file) throws Exception {
        File bare = new File(file.getParentFile(), "bare-" + file.getName());
        byte[] frames = new byte[417 * 40];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x44;
        }
        Files.write(bare.toPath(), frames);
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
        byte[] hdrl = chunk("LIST", list("hdrl", chunk("avih", new byte[56]),
                chunk("LIST", list("strl", chunk("strh", new byte[56]), chunk("strf", new byte[40]))),
                chunk("IDIT", "MON JAN 01 10:00:00 2018\n".getBytes(StandardCharsets.ISO_8859_1))));
        byte[] info = chunk("LIST", list("INFO", chunk("INAM", "Avi Title\0".getBytes(StandardCharsets.ISO_8859_1)),
                chunk("IART", "Avi Artist\0".getBytes(StandardCharsets.ISO_8859_1)),
                chunk("ISFT", "Avi Software\0".getBytes(StandardCharsets.ISO_8859_1))));
        byte[] movi = chunk("LIST", list("movi", chunk("00dc", new byte[600])));
        Files.write(file.toPath(), chunk("RIFF", list("AVI ", hdrl, info, movi, chunk("idx1", new byte[16]))));
        return file;
    }
}
