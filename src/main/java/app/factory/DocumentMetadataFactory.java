/*
 * Reads the summary and document-summary property streams of a legacy Office file into a
 * FileMetadata, or reports why it cannot. create first checks existence and size with checkFile,
 * then inspects the first bytes: a file that starts like a ZIP is handed to
 * Office2007MetadataReader, and any other non-OLE2 file is marked corrupt. An OLE2 file is opened
 * read-only with POI and rejected if it holds an EncryptedPackage entry or none of the known main
 * streams; otherwise its properties are copied field by field. Errors are never thrown: the result
 * is flagged dirty and the message key goes into the original-name field.
 */
package app.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;

import app.model.FileMetadata;
import app.util.AppUtils;
import view.MetaCleanCL;

/**
 * Lee las propiedades de un documento Office 97 (OLE2).
 */
public final class DocumentMetadataFactory {

    // Cabeceras de un contenedor OLE2 y de un ZIP (Office 2007+)
    private static final byte[] OLE2_HEADER = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    private static final byte[] ZIP_HEADER = {'P', 'K', 3, 4};

    // 01/01/1601, origen de las fechas FILETIME
    private static final long FILETIME_ZERO = -11644473600000L;

    // Flujo principal de Word, Excel, PowerPoint y Visio
    private static final String[] OFFICE_STREAMS = {"WordDocument", "Workbook", "WORKBOOK", "Book", "PowerPoint Document", "VisioDocument"};

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private DocumentMetadataFactory() { }

    /**
     * Propiedades de SummaryInformation y DocumentSummaryInformation; con un error, dirty y la clave del mensaje.
     */
    public static final FileMetadata create(String path) {
        // Filled even when an error is found, so the caller receives the path and document type
        // along with the error key; the ZIP branch instead returns the Office 2007 reader's own
        // result.
        FileMetadata metadata = new FileMetadata();
        String error = checkFile(path);
        // Only reached when checkFile passed, so the header check runs on an existing, non-empty
        // regular file.
        if (error == null && !isOle2(path)) {
            // A ZIP signature means a newer Office package under an old extension; it is delegated
            // as a whole and none of the steps below run.
            if (startsWith(path, ZIP_HEADER)) {
                // Documento Office 2007+ con la extensión de Office 97
                return Office2007MetadataReader.Office2007(path);
            }
            error = "ficheroCorrupto";
        }
        if (error == null) {
            // The second argument opens the container read-only, so the file is not modified;
            // try-with-resources closes it even when a property read throws.
            try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(path), true)) {
                DirectoryNode root = fs.getRoot();
                // An OLE2 wrapper holding EncryptedPackage is a password-protected document, so
                // its properties cannot be read here.
                if (root.hasEntry("EncryptedPackage")) {
                    error = "ficheroProtegido";
                } else if (Arrays.stream(OFFICE_STREAMS).noneMatch(root::hasEntry)) {
                    error = "ficheroCorrupto";
                } else {
                    // Each property stream is optional; a missing one leaves its fields null.
                    if (root.hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)) {
                        SummaryInformation si = (SummaryInformation) PropertySetFactory.create(root, SummaryInformation.DEFAULT_STREAM_NAME);
                        metadata.setTitle(si.getTitle());
                        metadata.setSubject(si.getSubject());
                        metadata.setAuthor(si.getAuthor());
                        metadata.setKeywords(si.getKeywords());
                        // The comments property is stored in the owner-name field.
                        metadata.setOwnerName(si.getComments());
                        metadata.setLastAuthor(si.getLastAuthor());
                        metadata.setRevNumber(si.getRevNumber());
                        metadata.setTemplate(si.getTemplate());
                        metadata.setApplicationName(si.getApplicationName());
                        // Integer division by 600,000,000, the number of 100-nanosecond ticks in a
                        // minute, truncates; for example 1,800,000,000 becomes 3.
                        metadata.setEditTime(si.getEditTime() / 600000000L);
                        metadata.setCreateDateTime(formatDate(si.getCreateDateTime()));
                        metadata.setLastSaveDateTime(formatDate(si.getLastSaveDateTime()));
                        metadata.setLastPrinted(formatDate(si.getLastPrinted()));
                    }
                    if (root.hasEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME)) {
                        DocumentSummaryInformation dsi = (DocumentSummaryInformation) PropertySetFactory.create(root, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
                        metadata.setCategory(dsi.getCategory());
                        metadata.setCompany(dsi.getCompany());
                        metadata.setManager(dsi.getManager());
                        metadata.setContentType(dsi.getPresentationFormat());
                        metadata.setStatusText(dsi.getContentStatus());
                        // Custom properties are also scanned for DLP terms, which can set flags
                        // both on this metadata and on the shared license object.
                        readCustomProperties(dsi.getCustomProperties(), metadata);
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing, including a failed cast of the property set, maps to
                // the same corrupt-file key.
                error = "ficheroCorrupto";
            }
        }
        if (error != null) {
            metadata.setDirty(true);
            metadata.setOriginalName(error);
        }
        metadata.setParentName(path);
        metadata.setDocumentType("Microsoft Office 97");
        return metadata;
    }

    /**
     * Copies every custom property into the properties map as text and raises the DLP flags when a
     * value contains a configured term; a null set of custom properties leaves the map untouched.
     */
    private static void readCustomProperties(CustomProperties custom, FileMetadata metadata) {
        if (custom == null) {
            return;
        }
        String[] terms = MetaCleanCL.license.getDlpTagLabels();
        for (String name : custom.nameSet()) {
            Object value = custom.get(name);
            // Dates go through formatDate to match the standard fields; other values use
            // String.valueOf, so a null value becomes the text null.
            String text = value instanceof Date ? formatDate((Date) value) : String.valueOf(value);
            metadata.getProperties().put(name, text);

            // Alerta de palabras clave en las propiedades personalizadas
            for (int i = 0; terms != null && i < terms.length; i++) {
                // Blank terms are skipped because an empty term would match every value; both
                // sides are trimmed and lower-cased, so "Secret " matches "top SECRET file".
                if (!terms[i].trim().isEmpty() && text.toLowerCase().contains(terms[i].trim().toLowerCase())) {
                    metadata.setDlpTags(true);
                    MetaCleanCL.license.setSearchMatched(true);
                }
            }
        }
    }

    /**
     * The comparison uses <=, so any value at or before the origin counts as empty, not only the
     * exact origin.
     */
    private static String formatDate(Date date) {
        // Una fecha a cero (01/01/1601) es una fecha sin valor
        return (date == null || date.getTime() <= FILETIME_ZERO) ? null : AppUtils.formatDate(DateUtils.toCalendar(date));
    }

    /**
     * ficheroNoExiste, ficheroVacio o null si el fichero se puede leer.
     */
    public static final String checkFile(String path) {
        File file = new File(path);
        // isFile is false for a missing path and also for a directory, so both get the same key.
        if (!file.isFile()) {
            return "ficheroNoExiste";
        }
        // A zero-length file gets its own key; any non-empty regular file passes, even if it
        // cannot be read.
        return file.length() == 0 ? "ficheroVacio" : null;
    }

    /**
     * El fichero es un contenedor OLE2 (Office 97).
     */
    public static final boolean isOle2(String path) {
        return startsWith(path, OLE2_HEADER);
    }

    /**
     * El fichero es un contenedor OLE2 con la entrada name en su raíz.
     */
    public static final boolean hasEntry(String path, String name) {
        // Non-OLE2 files are rejected before POI is called, so a ZIP or text file gives false
        // without an exception.
        if (!isOle2(path)) {
            return false;
        }
        // Opened read-only; any open or parse failure returns false instead of propagating.
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(path), true)) {
            return fs.getRoot().hasEntry(name);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads header.length bytes; a file shorter than the header, or one that cannot be opened,
     * compares as false.
     */
    private static boolean startsWith(String path, byte[] header) {
        byte[] start = new byte[header.length];
        try (InputStream in = new FileInputStream(path)) {
            return in.readNBytes(start, 0, start.length) == start.length && Arrays.equals(start, header);
        } catch (IOException e) {
            return false;
        }
    }
}
