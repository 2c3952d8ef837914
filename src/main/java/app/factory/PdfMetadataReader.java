package app.factory;

import app.model.FileMetadata;

import java.io.File;
import java.util.Map;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.PdfReader;

/**
 * Lee los metadatos de un PDF.
 */
public final class PdfMetadataReader {

    private PdfMetadataReader() { }

    /**
     * Lee el diccionario Info del PDF cuya ruta está en getParentName(); las fechas se guardan
     * como cadenas PDF (D:...), creación en setKeywords y modificación en setCreator.
     * Devuelve un FileMetadata nuevo: el recibido es la plantilla común a todos los ficheros.
     */
    public static final FileMetadata read(FileMetadata template) {
        // Only the path is taken from the template. The returned object starts empty.
        String path = template.getParentName();
        FileMetadata metadata = new FileMetadata();
        metadata.setParentName(path);
        PdfReader reader = null;
        try {
            reader = new PdfReader(path);
            fillMetadata(reader.getInfo(), metadata);
        } catch (BadPasswordException e) {
            metadata.setDirty(true);
            metadata.setOriginalName("ficheroProtegido");
        } catch (Exception e) {
            // File state is checked before the exception. Missing, empty and unreadable take
            // precedence, then corrupt. Otherwise the raw exception message becomes the key.
            metadata.setDirty(true);
            File file = new File(path);
            if (!file.exists()) {
                metadata.setOriginalName("ficheroNoExiste");
            } else if (file.length() == 0) {
                metadata.setOriginalName("ficheroVacio");
            } else if (!file.canRead()) {
                metadata.setOriginalName("PermisosLectura");
            } else if (e instanceof InvalidPdfException || e.toString().contains("NullPointerException") || e.getMessage() == null) {
                metadata.setOriginalName("ficheroCorrupto");
            } else {
                metadata.setOriginalName(e.getMessage());
            }
        } finally {
            // The reader is closed on every path.
            if (reader != null) {
                reader.close();
            }
        }
        return metadata;
    }

    /**
     * Vuelca las entradas del diccionario Info en los campos de FileMetadata; las demás claves
     * son propiedades personalizadas.
     */
    public static final FileMetadata fillMetadata(Map<String, String> info, FileMetadata metadata) {
        // Fills and returns the same object that was passed in. Dates stay as raw PDF date
        // strings, Creator goes to applicationName, and Trapped is dropped.
        for (Map.Entry<String, String> entry : info.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case "Title": metadata.setTitle(value); break;
                case "Subject": metadata.setSubject(value); break;
                case "Author": metadata.setAuthor(value); break;
                case "Keywords": metadata.setKeywords(value); break;
                case "Creator": metadata.setApplicationName(value); break;
                case "Producer": metadata.setProducer(value); break;
                case "CreationDate": metadata.setCreateDateTime(value); break;
                case "ModDate": metadata.setLastSaveDateTime(value); break;
                case "Trapped": break;
                default: metadata.getProperties().put(entry.getKey(), value);
            }
        }
        return metadata;
    }
}
