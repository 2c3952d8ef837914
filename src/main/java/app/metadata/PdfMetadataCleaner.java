/*
 * Rewrites a PDF's Info dictionary and XMP packet into a separate output file according to a
 * FileMetadata template, then hands the result to AppUtils.finishFile. cleanPdf passes fixed gates
 * before writing: an encrypted file, a signed file without the clean-signed option, a DLP term in
 * a custom key, or dummy mode each return a key early. Otherwise it builds newInfo, where a null
 * value deletes a key, stamps it with PdfStamper, and either removes the XMP stream or regenerates
 * it from the merged values. With tracing on, the metadata found before cleaning is passed to
 * AppUtils.restoreMetadata at the end.
 */
package app.metadata;

import app.factory.PdfMetadataReader;
import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.xml.xmp.XmpWriter;

import view.MetaCleanCL;

/**
 * Limpia o aplica una plantilla a los metadatos de un PDF: diccionario Info y metadatos XMP.
 */
public final class PdfMetadataCleaner {

    /** Claves estándar del diccionario Info; las demás son propiedades personalizadas. */
    private static final List<String> INFO_KEYS = Arrays.asList("Title", "Subject", "Author", "Keywords", "Creator",
            "Producer", "CreationDate", "ModDate", "Trapped");

    private PdfMetadataCleaner() { }

    public static final String cleanPdf(String inputFile, String outputFile, FileMetadata metadata, Boolean replace) {
        // The returned outcome: a message key, or whatever finishFile returns.
        String result = "NoInicializado";
        FileMetadata previous = null;
        PdfReader reader = null;
        PdfStamper stamper = null;
        // Kept outside the try so the finally block can tell whether writing stopped midway; each
        // is set back to null after a successful close.
        FileOutputStream output = null;

        // The stamper reads the input while writing the output, so the two paths must differ.
        if (inputFile.contentEquals(outputFile)) {
            return "ScheduledTaskMsg14";
        }

        try {
            // Makes sure the shared temporary directory exists before any processing.
            if (!new File(MetaCleanCL.tempZipDir).exists()) {
                new File(MetaCleanCL.tempZipDir).mkdirs();
            }

            reader = new PdfReader(inputFile);

            //  Un PDF cifrado (con contraseña) no se reescribe: la copia perdería la protección
            if (reader.isEncrypted()) {
                result = "PDFContrasenaNoProcesado";
                return result;
            }

            Map<String, String> info = reader.getInfo();

            //  Metadatos encontrados antes de limpiar
            if (MetaCleanCL.license.isTraceEnabled()) {
                previous = PdfMetadataReader.fillMetadata(info, new FileMetadata());
                previous.setParentName(inputFile);
                previous.setDocumentType("PDF");
            }

            //  Los PDF firmados se dejan como están salvo -protectPdfSigned false
            boolean signed = !reader.getAcroFields().getSignatureNames().isEmpty();
            if (signed && !metadata.isCleanSignedPdf()) {
                result = "correctoPDFSigned";
                return result;
            }

            //  Alerta de palabras clave en las propiedades personalizadas
            if (MetaCleanCL.license.isDlpEnabled()) {
                // Only non-standard keys are searched; a match on any term returns at once with a
                // warning key and nothing is written.
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    for (String term : MetaCleanCL.license.getDlpTagLabels()) {
                        // Blank terms are skipped because an empty term would match every value;
                        // the comparison is trimmed and case-insensitive.
                        if (!INFO_KEYS.contains(entry.getKey()) && entry.getValue() != null && !term.trim().isEmpty()
                                && entry.getValue().toLowerCase().contains(term.trim().toLowerCase())) {
                            if (previous != null) {
                                previous.setDlpTags(true);
                            }
                            MetaCleanCL.license.setSearchMatched(true);
                            result = "correcto::::DlpWarning";
                            return result;
                        }
                    }
                }
            }

            // Dummy mode comes after the DLP check, so a DLP warning takes precedence over the
            // dummy result.
            if (metadata.isDummy()) {
                result = "correcto::::Dummie";
                return result;
            }

            //  Nuevos valores del diccionario Info (null = se elimina la clave)
            HashMap<String, String> newInfo = new HashMap<String, String>();
            // Existing custom keys are always queued for deletion, and in read-only mode all
            // existing keys are; outside read-only mode the template's own properties below can
            // put custom keys back.
            for (String key : info.keySet()) {
                if (metadata.isReadOnly() || !INFO_KEYS.contains(key)) {
                    newInfo.put(key, null);
                }
            }
            // Read-only mode also deletes all nine standard keys, even ones absent from the file,
            // and ignores the template values.
            if (metadata.isReadOnly()) {
                for (String key : INFO_KEYS) {
                    newInfo.put(key, null);
                }
            } else {
                //  Sin valor en la plantilla el productor se conserva tal cual
                if (metadata.getProducer() == null && info.get("Producer") != null) {
                    newInfo.put("Producer", info.get("Producer"));
                }
                putValue(newInfo, "Title", metadata.getTitle());
                putValue(newInfo, "Subject", metadata.getSubject());
                putValue(newInfo, "Author", metadata.getAuthor());
                putValue(newInfo, "Keywords", metadata.getKeywords());
                putValue(newInfo, "Creator", metadata.getApplicationName());
                putValue(newInfo, "Producer", metadata.getProducer());
                // Template dates are converted to the D: form; a date that cannot be parsed throws
                // and lands in the generic error mapping.
                putValue(newInfo, "CreationDate", toPdfDate(metadata.getCreateDateTime()));
                putValue(newInfo, "ModDate", toPdfDate(metadata.getLastSaveDateTime()));
                // Template custom properties are applied last, so they override anything queued
                // above, including a deletion of the same key.
                for (Map.Entry<String, String> entry : metadata.getProperties().entrySet()) {
                    putValue(newInfo, entry.getKey(), entry.getValue());
                }
            }

            // From here on an exception leaves output non-null, so finally closes and deletes the
            // partial file.
            output = new FileOutputStream(outputFile);
            //  Un PDF firmado se actualiza de forma incremental para mantener válida la firma
            stamper = new PdfStamper(reader, output, '\0', signed);
            // setMoreInfo removes each key whose value is null and sets the others.
            stamper.setMoreInfo(newInfo);
            // Only a non-null ModDate is enforced; a deleted or untouched key leaves the stamper's
            // own handling.
            if (newInfo.containsKey("ModDate") && newInfo.get("ModDate") != null) {
                stamper.setEnforcedModificationDate(PdfDate.decode(newInfo.get("ModDate")));
            }

            //  Metadatos XMP: se eliminan al borrar, o se rehacen con los valores finales
            PdfObject xmp = reader.getCatalog().get(PdfName.METADATA);
            // Cases: read-only on an unsigned file removes any XMP; read-only on a signed file
            // rewrites existing XMP from the reduced values and adds none when absent; otherwise
            // XMP is always regenerated, even if the file had none.
            if (metadata.isReadOnly() && !signed) {
                if (xmp != null) {
                    PdfReader.killIndirect(xmp);
                    reader.getCatalog().remove(PdfName.METADATA);
                }
            } else if (!metadata.isReadOnly() || xmp != null) {
                // newInfo is replayed over the original map so the XMP matches the new Info
                // dictionary; for example Title=A, Author=B with newInfo Author=null, Title=C
                // gives only Title=C.
                Map<String, String> finalInfo = new HashMap<String, String>(info);
                for (Map.Entry<String, String> entry : newInfo.entrySet()) {
                    if (entry.getValue() == null) {
                        finalInfo.remove(entry.getKey());
                    } else {
                        finalInfo.put(entry.getKey(), entry.getValue());
                    }
                }
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                XmpWriter writer = new XmpWriter(packet, finalInfo);
                writer.close();
                stamper.setXmpMetadata(packet.toByteArray());
            }

            // Nulling the locals after a successful close keeps finally from deleting the finished
            // output or closing the reader there.
            stamper.close();
            stamper = null;
            output.close();
            output = null;
            reader = null;

            // finishFile runs only after the output stream is closed.
            result = AppUtils.finishFile(metadata, inputFile, outputFile, replace);

        } catch (BadPasswordException e) {
            // Thrown when opening needs a password; it maps to the same key as an encrypted file.
            result = "PDFContrasenaNoProcesado";
        } catch (Exception e) {
            // File-level causes are tested before the exception type: existence, size, then read
            // and write permission of the input.
            File file = new File(inputFile);
            if (!file.exists()) {
                result = "ficheroNoExiste";
            } else if (file.length() == 0) {
                result = "ficheroVacio";
            } else if (!file.canRead()) {
                result = "PermisosLectura";
            } else if (!file.canWrite()) {
                result = "PermisosEscritura";
            } else if (e instanceof InvalidPdfException || e.toString().contains("NullPointerException")) {
                // Invalid structure and null-pointer failures inside the parser both count as
                // corruption.
                result = "ficheroCorrupto";
            } else if (e.getMessage() != null) {
                result = e.getMessage();
            } else {
                result = "error";
            }
        } finally {
            try {
                // Non-null only when writing failed after the output was opened, so the partial
                // output is deleted.
                if (output != null) {
                    output.close();
                    new File(outputFile).delete();
                }
            } catch (Exception e) {
                //  El resultado ya indica el error
            }
            if (reader != null) {
                reader.close();
            }
            // Runs on every exit path, early returns included, once previous was captured.
            if (MetaCleanCL.license.isTraceEnabled() && previous != null) {
                AppUtils.restoreMetadata(previous, false);
            }
        }
        return result;
    }

    /**
     * Valor de la plantilla: null no cambia la clave, vacío la elimina.
     */
    private static void putValue(HashMap<String, String> info, String key, String value) {
        // Examples: null leaves the map as is, so a deletion queued earlier stands; an empty
        // string stores null to delete; "Report" stores "Report".
        if (value != null) {
            info.put(key, value.isEmpty() ? null : value);
        }
    }

    /**
     * Fecha de la plantilla (dd/MM/yyyy, HH:mm:ss) como fecha PDF (D:...).
     */
    private static String toPdfDate(String date) throws java.text.ParseException {
        // Null or blank dates pass through unchanged, so an empty string still deletes the key
        // through putValue.
        if (date == null || date.trim().isEmpty()) {
            return date;
        }
        // The text is parsed by AppUtils.parseDate; a string it cannot parse throws ParseException
        // to the caller.
        return new PdfDate(AppUtils.parseDate(date)).toString();
    }
}
