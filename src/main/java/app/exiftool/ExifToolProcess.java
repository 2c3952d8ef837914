package app.exiftool;

import java.io.File;
import java.util.Map;

import app.report.MetadataReport;
import flags.ExifToolFlags;

/**
 * Proceso exiftool (LicenseManager.getToolPath()) que lee y escribe los metadatos de imágenes, audio y vídeo.
 */
public class ExifToolProcess {

    public ExifToolProcess(ExifToolOption... options) {
        // TODO area exiftool
    }

    public final MetadataReport readMetadata(File file, ExifToolFlags... flags) throws java.io.IOException {
        // TODO area exiftool
        return new MetadataReport();
    }

    public final String writeMetadata(File file, Map<String, String> tags, String outputDir) throws java.io.IOException {
        // TODO area exiftool
        return "error";
    }

    public final void stop() {
        // TODO area exiftool
    }
}
