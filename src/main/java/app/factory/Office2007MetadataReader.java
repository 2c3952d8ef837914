package app.factory;

import java.io.File;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;

import app.metadata.MetadataCleaner;
import app.model.FileMetadata;

/**
 * Lee las propiedades de un documento Office 2007+.
 */
public final class Office2007MetadataReader {

    private Office2007MetadataReader() { }

    /**
     * Propiedades básicas, extendidas y personalizadas del documento; con un error, dirty y la clave del mensaje.
     */
    public static final FileMetadata Office2007(String path) {
        FileMetadata metadata = new FileMetadata();
        String error = DocumentMetadataFactory.checkFile(path);
        // An OLE2 file is never opened as a package here.
        if (error == null && DocumentMetadataFactory.isOle2(path)) {
            // Un contenedor OLE2 con EncryptedPackage es un documento con contraseña; otro OLE2 no es Office 2007+
            error = DocumentMetadataFactory.hasEntry(path, "EncryptedPackage") ? "ficheroProtegido" : "ficheroCorrupto";
        }
        if (error == null) {
            OPCPackage pkg = null;
            try {
                // Opened read-only. revert in finally closes the package without saving, on every
                // path.
                pkg = OPCPackage.open(new File(path), PackageAccess.READ);
                // Replaces the empty metadata only on success. On failure, the empty one is what
                // gets flagged dirty.
                metadata = MetadataCleaner.readMetadata(new POIXMLProperties(pkg));
            } catch (Exception e) {
                error = "ficheroCorrupto";
            } finally {
                if (pkg != null) {
                    pkg.revert();
                }
            }
        }
        if (error != null) {
            metadata.setDirty(true);
            metadata.setOriginalName(error);
        }
        metadata.setParentName(path);
        metadata.setDocumentType("Microsoft Office 2007+");
        return metadata;
    }
}
