package app.metadata;

import app.model.FileMetadata;

/**
 * Limpia los metadatos de un vídeo .avi.
 */
public final class Mp3MetadataCleaner {

    private Mp3MetadataCleaner() { }

    public static final String cleanMp3(String inputFile, String outputFile, FileMetadata metadata, Boolean replace) {
        // TODO area formats
        return "error";
    }
}
