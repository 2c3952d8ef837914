package app.zip;

import java.io.File;
import java.io.IOException;

/**
 * Crea un fichero ZIP con el contenido de una carpeta.
 */
public class ZipCompressor {

    public final void setOutputPath(String outputPath) {
        // TODO area files
    }

    public final void setBasePath(String basePath) {
        // TODO area files
    }

    public final void addFiles(File file) {
        // TODO area files
    }

    public final void writeZip(String zipFile) throws IOException {
        // TODO area files
    }
}
