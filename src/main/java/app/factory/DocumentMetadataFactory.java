package app.factory;

import app.model.FileMetadata;

/**
 * Lee las propiedades de un documento Office 97 (OLE2).
 */
public final class DocumentMetadataFactory {

    private DocumentMetadataFactory() { }

    public static final FileMetadata create(String path) {
        // TODO area office
        return new FileMetadata();
    }
}
