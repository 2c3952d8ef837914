/*
 * Extracts a 7z archive into a folder and builds a 7z archive from files and folders, using Apache
 * Commons Compress. Extraction creates each entry under the output folder and rejects any entry
 * whose normalized path would leave it. Compression walks each given path in sorted order and
 * stores every file and subfolder under a name relative to a base folder. For a folder the base is
 * the folder itself; for a single file it is the file's parent.
 */
package app.sevenzip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * Extracción y creación de ficheros 7z.
 */
public final class SevenZipUtil {

    private SevenZipUtil() { }

    /**
     * Extrae el contenido del 7z en outputDir.
     */
    public static final void extractArchive(String archive, File outputDir) throws IOException {
        outputDir.mkdirs();
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                File target = new File(outputDir, entry.getName());
                // Both paths are normalized before the prefix test, so an entry named "../x"
                // resolves outside outputDir and raises an IOException. Entries already written
                // before that point stay on disk.
                if (!target.toPath().normalize().startsWith(outputDir.toPath().normalize())) throw new IOException("Invalid entry in " + archive + ": " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Entries can come before their folder entry, or with no folder entry at all, so
                // the parent is created for every file.
                target.getParentFile().mkdirs();
                try (InputStream in = sevenZ.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Crea el 7z con los ficheros dados; de una carpeta se guarda su contenido, con las rutas relativas a ella.
     */
    public static final void compressFiles(String archive, File[] files) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(new File(archive))) {
            for (File file : files) {
                // A relative name such as "a.txt" has a null parent; making it absolute gives it
                // the current folder as parent, which the base on the next line needs.
                file = file.getAbsoluteFile();	// un nombre sin carpeta también tiene la suya
                // The base folder itself is skipped below. The given folder therefore adds only
                // its contents, while a single file gets an entry named just by its file name.
                Path base = file.isDirectory() ? file.toPath() : file.toPath().getParent();
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    // Path sorting is lexicographic, so a folder comes before the paths inside it
                    // and folder entries precede their children in the archive.
                    for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                        if (path.equals(base)) {
                            continue;
                        }
                        // Entry names always use '/', whatever the platform separator, so names
                        // made on Windows read the same elsewhere.
                        out.putArchiveEntry(out.createArchiveEntry(path.toFile(), base.relativize(path).toString().replace(File.separatorChar, '/')));
                        if (Files.isRegularFile(path)) {
                            out.write(path);
                        }
                        out.closeArchiveEntry();
                    }
                }
            }
        }
    }
}
