package app.zip;

import java.io.IOException;

/**
 * Extrae el contenido de un fichero ZIP en una carpeta.
 */
public class ZipExtractor {

    public final void extract(String zipFile, String outputDir, boolean flat) throws IOException {
        // TODO area files
    }
}
