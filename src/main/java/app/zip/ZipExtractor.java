/*
 * Unpacks every entry of a ZIP archive under one output folder, creating that folder first. Each
 * target path is checked to stay inside the folder before anything is written for it. In flat mode
 * only the last name segment of each entry is kept and directory entries are skipped, so files
 * with the same name from different folders overwrite one another. Otherwise the archive's folder
 * tree is rebuilt.
 */
package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Extrae el contenido de un fichero ZIP en una carpeta.
 */
public class ZipExtractor {

    /**
     * Extrae zipFile en outputDir; con flat, todos los ficheros quedan en outputDir sin sus subcarpetas.
     */
    public final void extract(String zipFile, String outputDir, boolean flat) throws IOException {
        File out = new File(outputDir);
        out.mkdirs();
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File target = flat ? new File(out, new File(entry.getName()).getName()) : new File(out, entry.getName());
                // Normalizing removes ".." segments, so an entry such as "../x" resolves outside
                // out and aborts the whole extraction with an IOException.
                if (!target.toPath().normalize().startsWith(out.toPath().normalize())) throw new IOException("Invalid entry in " + zipFile + ": " + entry.getName());
                if (entry.isDirectory()) {
                    if (!flat) {
                        target.mkdirs();
                    }
                    continue;
                }
                // Needed because an archive may hold files without entries for their folders.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
