package app.factory;

import app.model.FileMetadata;

/**
 * Lee las propiedades de un documento Office 2007+.
 */
public final class Office2007MetadataReader {

    private Office2007MetadataReader() { }

    public static final FileMetadata Office2007(String path) {
        // TODO area office
        return new FileMetadata();
    }
}
