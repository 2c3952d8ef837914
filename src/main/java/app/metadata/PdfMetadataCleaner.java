package app.metadata;

import app.model.FileMetadata;

/**
 * Limpia o aplica una plantilla a los metadatos de un PDF.
 */
public final class PdfMetadataCleaner {

    private PdfMetadataCleaner() { }

    public static final String cleanPdf(String inputFile, String outputFile, FileMetadata metadata, Boolean replace) {
        // TODO area formats
        return "error";
    }
}
