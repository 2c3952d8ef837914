package app.factory;

import app.model.FileMetadata;

/**
 * Lee los metadatos de un PDF.
 */
public final class PdfMetadataReader {

    private PdfMetadataReader() { }

    public static final FileMetadata read(FileMetadata metadata) {
        // TODO area formats
        return metadata;
    }
}
