package app.sevenzip;

import java.io.File;
import java.io.IOException;

/**
 * Extracción y creación de ficheros 7z.
 */
public final class SevenZipUtil {

    private SevenZipUtil() { }

    public static final void extractArchive(String archive, File outputDir) throws IOException {
        // TODO area files
    }

    public static final void compressFiles(String archive, File[] files) throws IOException {
        // TODO area files
    }
}
